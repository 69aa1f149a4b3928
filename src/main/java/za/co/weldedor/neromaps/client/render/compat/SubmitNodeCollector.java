package za.co.weldedor.neromaps.client.render.compat;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/**
 * Immediate-mode submit sink. Maps {@link #submitCustomGeometry} straight onto
 * {@code buffers.getBuffer} of the wrapped {@link MultiBufferSource}.
 */
public final class SubmitNodeCollector {
    private final MultiBufferSource buffers;

    public SubmitNodeCollector(final MultiBufferSource buffers) {
        this.buffers = buffers;
    }

    // Geometry is drawn immediately, so ordering has no effect.
    public SubmitNodeCollector order(final int order) {
        return this;
    }

    public void submitCustomGeometry(final PoseStack poseStack, final RenderType type, final CustomGeometryRenderer renderer) {
        renderer.render(poseStack.last(), buffers.getBuffer(type));
    }

    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer vertex);
    }
}
