// Stand-in for Minecraft's com.mojang.blaze3d.textures.GpuSampler (host program; not served by any registry).
package com.mojang.blaze3d.textures;

/** How a texture is sampled (filtering, wrapping); here only whether it filters linearly. */
public class GpuSampler {
    private final boolean linear;

    public GpuSampler(boolean linear) {
        this.linear = linear;
    }

    public boolean linear() {
        return linear;
    }
}
