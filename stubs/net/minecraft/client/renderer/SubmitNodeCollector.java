// Stand-in for Minecraft's net.minecraft.client.renderer.SubmitNodeCollector (host program; not served by any registry):
// here it keeps the submissions in a list that the host can replay into a vertex consumer.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.rendertype.RenderType;

/** Collects what renderers submit for the frame. */
public class SubmitNodeCollector implements OrderedSubmitNodeCollector {
    /** Writes vertices for custom geometry. */
    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }

    /** One submission: its order, the pose at the time, the render type and the geometry. */
    public record Submission(int order, PoseStack.Pose pose, RenderType renderType, CustomGeometryRenderer renderer) {
    }

    public final List<Submission> submissions = new ArrayList<>();

    /** The collector for submissions at that order. */
    public OrderedSubmitNodeCollector order(int order) {
        return (poseStack, renderType, renderer) ->
                submissions.add(new Submission(order, copy(poseStack.last()), renderType, renderer));
    }

    private static PoseStack.Pose copy(PoseStack.Pose pose) {
        return new PoseStack.Pose(new org.joml.Matrix4f(pose.pose()), new org.joml.Matrix3f(pose.normal()));
    }

    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        order(0).submitCustomGeometry(poseStack, renderType, renderer);
    }
}
