// Stand-in for Minecraft's com.mojang.blaze3d.textures.GpuTexture (host program; not served by any registry).
package com.mojang.blaze3d.textures;

/** A texture "on the GPU": here an ARGB pixel array that uploads are written into. */
public class GpuTexture implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    public GpuTexture(String label, int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getWidth(int mipLevel) {
        return width >> mipLevel;
    }

    public int getHeight(int mipLevel) {
        return height >> mipLevel;
    }

    /** Host: the pixel array itself (row-major ARGB). */
    public int[] pixels() {
        return pixels;
    }

    @Override
    public void close() {
    }
}
