// Stand-in for Minecraft's com.mojang.blaze3d.textures.GpuTexture (host program; not served by any registry).
package com.mojang.blaze3d.textures;

/** A texture "on the GPU": here an ARGB pixel array that uploads are written into. */
public class GpuTexture implements AutoCloseable {
    private final String label;
    private final int width;
    private final int height;
    private final int[] pixels;
    private boolean closed;

    public GpuTexture(String label, int width, int height) {
        this.label = label;
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public String getLabel() {
        return label;
    }

    public int getWidth(int mipLevel) {
        return width >> mipLevel;
    }

    public int getHeight(int mipLevel) {
        return height >> mipLevel;
    }

    /** Host: the ARGB colour at (x, y). */
    public int getPixel(int x, int y) {
        return pixels[y * width + x];
    }

    /** Host: the pixel array itself (row-major ARGB). */
    public int[] pixels() {
        return pixels;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
