// Stand-in for Minecraft's com.mojang.blaze3d.pipeline.RenderPipeline (host program; not served by any registry).
package com.mojang.blaze3d.pipeline;

/** A named way of drawing (shaders, blending); here only its name. */
public final class RenderPipeline {
    private final String location;

    public RenderPipeline(String location) {
        this.location = location;
    }

    @Override
    public String toString() {
        return "RenderPipeline[" + location + "]";
    }
}
