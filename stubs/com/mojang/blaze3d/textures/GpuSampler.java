// Stand-in for Minecraft's com.mojang.blaze3d.textures.GpuSampler (host program; not served by any registry).
package com.mojang.blaze3d.textures;

/** How a texture is sampled (filtering, wrapping); here only whether it filters linearly. */
public class GpuSampler {
    public GpuSampler(boolean linear) {
    }
}
