// Stand-in for Minecraft's net.minecraft.client.renderer.OrderedSubmitNodeCollector (host program; not served by any registry).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.rendertype.RenderType;

/** Takes geometry to draw at one order in the frame. */
public interface OrderedSubmitNodeCollector {
    void submitCustomGeometry(PoseStack poseStack, RenderType renderType,
                              SubmitNodeCollector.CustomGeometryRenderer renderer);
}
