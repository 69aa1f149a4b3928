// Stand-in for Minecraft's net.minecraft.client.gui.render.TextureSetup (host program; not served by any registry).
package net.minecraft.client.gui.render;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import org.jetbrains.annotations.Nullable;

/** The texture (if any) a GUI element is drawn with. */
public record TextureSetup(@Nullable GpuTextureView texture0, @Nullable GpuSampler sampler0) {
    private static final TextureSetup NONE = new TextureSetup(null, null);

    public static TextureSetup singleTexture(GpuTextureView texture, GpuSampler sampler) {
        return new TextureSetup(texture, sampler);
    }

    public static TextureSetup noTexture() {
        return NONE;
    }
}
