// Stand-in for Minecraft's com.mojang.blaze3d.systems.CommandEncoder (host program; not served by any registry).
package com.mojang.blaze3d.systems;

import java.nio.ByteBuffer;

import com.mojang.blaze3d.textures.GpuTexture;

/** Records work for the device; here uploads are carried out at once. */
public class CommandEncoder {
    /** Host: the number of uploads done through any encoder. */
    public static long uploads;

    /**
     * Copies a {@code width x height} block of RGBA bytes (R, G, B, A per pixel, rows packed) from the buffer's
     * position into the texture at (x, y). The buffer's position is left as it was.
     */
    public void writeToTexture(GpuTexture texture, ByteBuffer data, int mipLevel, int depthOrLayer,
                               int x, int y, int width, int height) {
        // This stub ignores mipLevel and depthOrLayer and writes straight into the pixel array,
        // unlike Minecraft, which uploads to the chosen level and layer on the GPU. Pixels outside
        // the texture or the buffer are skipped without an error.
        int[] dst = texture.pixels();
        int texWidth = texture.getWidth(0);
        int texHeight = texture.getHeight(0);
        int base = data.position();
        for (int row = 0; row < height; row++) {
            int ty = y + row;
            for (int col = 0; col < width; col++) {
                int tx = x + col;
                int o = base + (row * width + col) * 4;
                if (tx < 0 || ty < 0 || tx >= texWidth || ty >= texHeight || o + 3 >= data.limit()) {
                    continue;
                }
                int r = data.get(o) & 0xFF;
                int g = data.get(o + 1) & 0xFF;
                int b = data.get(o + 2) & 0xFF;
                int a = data.get(o + 3) & 0xFF;
                dst[ty * texWidth + tx] = a << 24 | r << 16 | g << 8 | b;
            }
        }
        uploads++;
    }
}
