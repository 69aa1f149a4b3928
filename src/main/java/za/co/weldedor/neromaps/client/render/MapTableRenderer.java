/*
 * Draws a map print flat on top of a table block. extractRenderState builds a WallPrint from the
 * block's dimension, its x and z position and its span, then has MapSurfaces fill the render state
 * with that area. submit hands the filled state back to MapSurfaces to draw. shouldRender culls
 * the table unless the camera is above its top face and within 32 blocks of it.
 */
package za.co.weldedor.neromaps.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import za.co.weldedor.neromaps.atlas.WallPrint;
import za.co.weldedor.neromaps.block.SimpleTickingBlockEntity;

/** The map table: the printed area around the table, drawn flat on its top. */
public class MapTableRenderer implements BlockEntityRenderer<SimpleTickingBlockEntity, MapSurfaceRenderState> {
    /** The view-distance sphere a block entity's render is culled to. */
    public static final int RANGE = 32;

    /** Inset so the print keeps off the table's edges. */
    private static final float INSET = 0.0625f;

    @Override
    public MapSurfaceRenderState createRenderState() {
        return new MapSurfaceRenderState();
    }

    public int getViewDistance() {
        return RANGE;
    }

    /**
     * The box covers just the table's own block.
     */
    public AABB getRenderBoundingBox(SimpleTickingBlockEntity be) {
        return new AABB(be.getBlockPos());
    }

    @Override
    public boolean shouldRender(SimpleTickingBlockEntity be, Vec3 cameraPos) {
        BlockPos pos = be.getBlockPos();
        // Comparing squared distance against RANGE squared avoids a square root; a camera 20
        // blocks above and 20 across gives 400 + 400 = 800 ≤ 1024, so the table is drawn.
        double dx = cameraPos.x - (pos.getX() + 0.5);
        double dy = cameraPos.y - (pos.getY() + MapSurfaces.TABLE_Y);
        double dz = cameraPos.z - (pos.getZ() + 0.5);
        // The top face only meets the eye from above.
        return dy > 0 && dx * dx + dy * dy + dz * dz <= (double) RANGE * RANGE;
    }

    @Override
    public void extractRenderState(SimpleTickingBlockEntity be, MapSurfaceRenderState s, float partialTick,
                                   Vec3 cameraPos, ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(be, s, partialTick, cameraPos, breakProgress);
        // These fields are set before the level check, so a block entity with no level still
        // yields a table state with no draws.
        s.draws = 0;
        s.table = true;
        if (be.getLevel() == null) return;
        WallPrint p = new WallPrint(be.getLevel().dimension().identifier().toString(),
                be.getBlockPos().getX(), be.getBlockPos().getZ(), be.span());
        // The last four bounds keep the print between 0.0625 and 0.9375 of the block on both axes,
        // a sixteenth of a block off each edge.
        MapSurfaces.fill(s, p.dimension(), p.lod(),
                p.panelMinX(0, 1), p.panelMinZ(0, 1), p.span(),
                INSET, 1f - INSET, INSET, 1f - INSET);
    }

    @Override
    public void submit(MapSurfaceRenderState s, PoseStack poseStack,
                       SubmitNodeCollector collector, CameraRenderState camera) {
        MapSurfaces.submit(s, poseStack, collector);
    }
}
