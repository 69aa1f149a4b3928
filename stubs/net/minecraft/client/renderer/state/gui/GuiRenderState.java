// Stand-in for Minecraft's net.minecraft.client.renderer.state.gui.GuiRenderState (host program; not served by any registry):
// here it keeps everything drawn in a frame in plain lists, so the host and tests can read them.
package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

/** Everything the GUI draws in one frame. */
public class GuiRenderState {
    /** A filled rectangle from (x0, y0) to (x1, y1), exclusive, in ARGB. */
    public record Fill(int x0, int y0, int x1, int y1, int argb) {
    }

    /** A line of text at (x, y). */
    public record Text(String text, int x, int y, int argb, boolean shadow) {
    }

    /** A textured rectangle. */
    public record Blit(Identifier texture, int x, int y, float u, float v, int width, int height,
                       int uWidth, int vHeight, int textureWidth, int textureHeight) {
    }

    public final List<Fill> fills = new ArrayList<>();
    public final List<Text> texts = new ArrayList<>();
    public final List<Blit> blits = new ArrayList<>();
    public final List<GuiElementRenderState> elements = new ArrayList<>();

    public void addGuiElement(GuiElementRenderState element) {
        elements.add(element);
    }

    /** Host: empties every list (start of a frame). */
    public void reset() {
        fills.clear();
        texts.clear();
        blits.clear();
        elements.clear();
    }
}
