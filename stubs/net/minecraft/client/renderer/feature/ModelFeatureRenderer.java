// Stand-in for Minecraft's net.minecraft.client.renderer.feature.ModelFeatureRenderer (host program; not served by any registry).
package net.minecraft.client.renderer.feature;

/** Draws submitted models; here only the crumbling-overlay type block-entity renderers receive. */
public class ModelFeatureRenderer {
    /** How far a block is broken (0..9), for the cracks drawn over it. */
    public record CrumblingOverlay(int progress) {
    }
}
