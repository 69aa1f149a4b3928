package za.co.weldedor.neromaps.client.render.compat;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Splits block entity rendering into {@code createRenderState -> extractRenderState -> submit}
 * and implements the single-call {@code render(be, partialTick, pose, buffers, light, overlay, cameraPos)}
 * on top of those three calls.
 *
 * <p>{@code submit} receives the camera as an opaque {@link CameraRenderState}; the legacy path
 * passes a shared empty instance.
 */
public interface LegacyBlockEntityRenderer<T extends BlockEntity, S extends BlockEntityRenderState>
        extends BlockEntityRenderer<T> {

    /** The render state object holding everything {@code submit} needs. */
    S createRenderState();

    /** Observe the world block entity per frame and snapshot what {@code submit} needs. */
    default void extractRenderState(
            final T be,
            final S state,
            final float partialTick,
            final Vec3 cameraPos,
            final ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        // No-op by default.
    }

    /** Compile geometry into sink shapes. */
    void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState cameraState);

    // Runs the three-call flow immediately: a fresh state per call, light copied in,
    // no crumbling overlay, and geometry drawn straight into the given buffers.
    @Override
    default void render(
            final T be,
            final float partialTick,
            final PoseStack poseStack,
            final MultiBufferSource buffers,
            final int light,
            final int overlay,
            final Vec3 cameraPos) {
        final S state = createRenderState();
        state.lightCoords = light;
        extractRenderState(be, state, partialTick, cameraPos, null);
        submit(state, poseStack, new SubmitNodeCollector(buffers), CameraRenderState.INSTANCE);
    }
}
