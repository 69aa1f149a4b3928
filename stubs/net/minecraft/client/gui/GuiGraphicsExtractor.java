// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphicsExtractor (host program; not served by any registry).
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import org.joml.Matrix3x2fStack;

/**
 * Collects what a screen or HUD layer draws into a {@link GuiRenderState}. Coordinates are recorded as given
 * (the current {@link #pose()} is not applied).
 */
public class GuiGraphicsExtractor {
    private final GuiRenderState state;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

    public GuiGraphicsExtractor(GuiRenderState state) {
        this.state = state;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void fill(int x0, int y0, int x1, int y1, int argb) {
        state.fills.add(new GuiRenderState.Fill(Math.min(x0, x1), Math.min(y0, y1),
                Math.max(x0, x1), Math.max(y0, y1), argb));
    }

    public void text(Font font, String text, int x, int y, int argb) {
        text(font, text, x, y, argb, true);
    }

    public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
        if (text != null) {
            state.texts.add(new GuiRenderState.Text(text, x, y, argb, shadow));
        }
    }

    public void text(Font font, Component text, int x, int y, int argb, boolean shadow) {
        // Only the plain text is kept. Minecraft draws the component's own colours and formats.
        text(font, text.getString(), x, y, argb, shadow);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v,
                     int width, int height, int uWidth, int vHeight, int textureWidth, int textureHeight) {
        state.blits.add(new GuiRenderState.Blit(texture, x, y, u, v, width, height, uWidth, vHeight,
                textureWidth, textureHeight));
    }
}
