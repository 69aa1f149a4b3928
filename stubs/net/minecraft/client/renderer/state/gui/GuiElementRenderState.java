// Stand-in for Minecraft's net.minecraft.client.renderer.state.gui.GuiElementRenderState (host program; not served by any registry).
package net.minecraft.client.renderer.state.gui;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import org.jetbrains.annotations.Nullable;

/** One piece of GUI geometry handed to the GUI renderer: how to draw it, where, and its vertices. */
public interface GuiElementRenderState {
    RenderPipeline pipeline();

    TextureSetup textureSetup();

    @Nullable ScreenRectangle scissorArea();

    @Nullable ScreenRectangle bounds();

    void buildVertices(VertexConsumer consumer);
}
