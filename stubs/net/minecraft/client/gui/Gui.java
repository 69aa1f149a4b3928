// Stand-in for Minecraft's net.minecraft.client.gui.Gui (host program; not served by any registry).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import org.jetbrains.annotations.Nullable;

/**
 * The in-game GUI: the open screen, the HUD layers, and the chat and action-bar lines, which the stand-in prints
 * ({@code [chat] text}, {@code [action bar] text}) and keeps in {@link #chatLines} and {@link #actionBarLines}.
 */
public class Gui {
    /** Whether the HUD is shown (F1 hides it). */
    public static final class Hud {
        private boolean hidden;

        public boolean isHidden() {
            return hidden;
        }

        /** Host: hides or shows the HUD. */
        public void setHidden(boolean hidden) {
            this.hidden = hidden;
        }
    }

    /** Host: one HUD layer, drawn once a frame. */
    @FunctionalInterface
    public interface Layer {
        void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker);
    }

    public final Hud hud = new Hud();
    /** Host: every chat line shown, translated. */
    public final List<String> chatLines = new ArrayList<>();
    /** Host: every action-bar line shown, translated. */
    public final List<String> actionBarLines = new ArrayList<>();
    /** Host: where shown lines are printed. */
    public Consumer<String> out = System.out::println;

    private final Minecraft minecraft;
    private final Map<Identifier, Layer> layers = new LinkedHashMap<>();
    private @Nullable Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public @Nullable Screen screen() {
        return screen;
    }

    /** Closes the open screen ({@code removed}) and opens the new one ({@code init} at the window's size). */
    public void setScreen(@Nullable Screen next) {
        Screen old = screen;
        if (old != null && old != next) {
            old.removed();
        }
        screen = next;
        if (next != null) {
            next.init(minecraft, minecraft.getWindow().getGuiScaledWidth(),
                    minecraft.getWindow().getGuiScaledHeight());
        }
    }

    /** Host: shows a chat line. */
    public void chat(Component message) {
        String text = message.getString();
        chatLines.add(text);
        out.accept("[chat] " + text);
    }

    /** Host: shows an action-bar line. */
    public void actionBar(Component message) {
        String text = message.getString();
        actionBarLines.add(text);
        out.accept("[action bar] " + text);
    }

    /** Host: adds (or replaces) a HUD layer, drawn after the ones added before it. */
    public void addLayer(Identifier id, Layer layer) {
        layers.put(id, layer);
    }

    /** Host: the HUD layers by id, in drawing order. */
    public Map<Identifier, Layer> layers() {
        return java.util.Collections.unmodifiableMap(layers);
    }

    /** Host: draws the HUD layers (unless the HUD is hidden), then the open screen. */
    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker delta, int mouseX, int mouseY) {
        if (!hud.isHidden()) {
            for (Layer layer : List.copyOf(layers.values())) {
                layer.extractRenderState(graphics, delta);
            }
        }
        Screen s = screen;
        if (s != null) {
            s.extractRenderState(graphics, mouseX, mouseY, delta.getGameTimeDeltaPartialTick(false));
        }
    }
}
