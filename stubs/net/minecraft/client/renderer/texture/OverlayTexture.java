// Stand-in for Minecraft's net.minecraft.client.renderer.texture.OverlayTexture (host program; not served by any registry).
package net.minecraft.client.renderer.texture;

/** The hurt/white-flash overlay; the mod only names "no overlay". */
public final class OverlayTexture {
    /** Packed overlay coordinates (u = 0, v = 10) meaning no overlay. */
    public static final int NO_OVERLAY = 10 << 16;

    private OverlayTexture() {
    }
}
