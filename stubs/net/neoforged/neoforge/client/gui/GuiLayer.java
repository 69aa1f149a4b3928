// Stand-in for NeoForge's net.neoforged.neoforge.client.gui.GuiLayer (host loader; not served by any registry).
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** One HUD layer, drawn every frame. */
@FunctionalInterface
public interface GuiLayer {
    void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker);
}
