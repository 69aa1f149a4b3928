// Stand-in for Minecraft's com.mojang.blaze3d.textures.GpuTextureView (host program; not served by any registry).
package com.mojang.blaze3d.textures;

/** A view of a texture, as bound for drawing. */
public class GpuTextureView {
    public GpuTextureView(GpuTexture texture) {
    }
}
