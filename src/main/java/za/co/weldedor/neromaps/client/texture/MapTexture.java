package za.co.weldedor.neromaps.client.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import za.co.weldedor.neromaps.engine.RgbaStaging;
import za.co.weldedor.neromaps.perf.PerfCounters;

/**
 * One persistent map texture: a registered {@link DynamicTexture} plus a
 * 16x16 staging buffer for patch uploads. Its estimated size is tracked in
 * {@link PerfCounters}.
 */
public final class MapTexture {

    public final Identifier id;
    public final int size;
    private final DynamicTexture texture;
    private final ByteBuffer staging;
    private boolean closed;

    public MapTexture(String name, int size) {
        this.id = Identifier.fromNamespaceAndPath("neromaps", "dynamic/" + name);
        this.size = size;
        this.texture = new DynamicTexture("neromaps " + name, size, size, true);
        Minecraft.getInstance().getTextureManager().register(id, texture);
        this.staging = RgbaStaging.allocate(16, 16);
        PerfCounters.textureBytes += bytes();
    }

    /** Estimated memory: 4 bytes per pixel, counted for a CPU and a GPU copy. */
    public long bytes() {
        return (long) size * size * Integer.BYTES * 2L;
    }

    public DynamicTexture texture() {
        return texture;
    }

    /** Upload a {@code 16x16} patch of the raster colour plane at pixel {@code (x, y)}. */
    public void upload16(int[] argb, int off, int stride, int x, int y) {
        RgbaStaging.copy(argb, off, stride, 16, 16, staging);
        RenderSystem.getDevice().createCommandEncoder()
            .writeToTexture(texture.getTexture(), staging, 0, 0, x, y, 16, 16);
    }

    /** Full-texture upload of a colour plane. */
    public void uploadAll(int[] argb) {
        NativeImage image = texture.getPixels();
        if (image == null) return;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) image.setPixel(x, y, argb[y * size + x]);
        }
        texture.upload();
    }

    public void close() {
        if (closed) return;
        closed = true;
        Minecraft.getInstance().getTextureManager().release(id);
        PerfCounters.textureBytes -= bytes();
    }
}
