// Stand-in for Forge's net.minecraftforge.client.gui.overlay.ForgeLayer (host loader; not served by any registry).
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** One HUD layer, drawn every frame. */
@FunctionalInterface
public interface ForgeLayer {
    void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker);
}
