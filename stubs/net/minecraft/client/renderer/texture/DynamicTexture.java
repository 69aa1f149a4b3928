// Stand-in for Minecraft's net.minecraft.client.renderer.texture.DynamicTexture (host program; not served by any registry).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import org.jetbrains.annotations.Nullable;

/** A texture made in code: an image in memory that {@link #upload()} copies to the GPU texture. */
public class DynamicTexture extends AbstractTexture {
    private @Nullable NativeImage pixels;

    public DynamicTexture(String label, int width, int height, boolean useCalloc) {
        this.pixels = new NativeImage(width, height, useCalloc);
        this.texture = new GpuTexture(label, width, height);
        this.textureView = new GpuTextureView(texture);
    }

    public @Nullable NativeImage getPixels() {
        return pixels;
    }

    /** Copies the image's pixels to the GPU texture. */
    public void upload() {
        if (pixels != null && texture != null) {
            int[] src = pixels.pixels();
            System.arraycopy(src, 0, texture.pixels(), 0, Math.min(src.length, texture.pixels().length));
        }
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
        super.close();
    }
}
