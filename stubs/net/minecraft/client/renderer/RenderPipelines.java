// Stand-in for Minecraft's net.minecraft.client.renderer.RenderPipelines (host program; not served by any registry).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

/** The game's built-in pipelines that the mod names. */
public final class RenderPipelines {
    public static final RenderPipeline GUI_TEXTURED = new RenderPipeline("minecraft:pipeline/gui_textured");

    private RenderPipelines() {
    }
}
