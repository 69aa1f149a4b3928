/*
 * Turns a printed region into at most MAX textured quads, one for each atlas tile it overlaps.
 * fill runs at extract time: it maps the region to world blocks, walks the tile indices it covers
 * and clips each one, storing the span and UV bounds in the render state. submit then replays each
 * stored piece as custom geometry, and quad, point and normal place that geometry on the table top
 * or the wall face turned by its quarter turns. TYPES is a static cache shared by every surface.
 */
package za.co.weldedor.neromaps.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;

import za.co.weldedor.neromaps.client.ColourTables;
import za.co.weldedor.neromaps.client.WallTiles;
import za.co.weldedor.neromaps.client.texture.MapTexture;
import za.co.weldedor.neromaps.tile.Tile;
import za.co.weldedor.neromaps.tile.TileKey;

/**
 * The geometry shared by the map table and wall maps: one quad per atlas tile the
 * printed region overlaps, textured with that tile's exact coverage.
 */
final class MapSurfaces {
    private MapSurfaces() {}

    /**
     * Packed light with both block and sky light at 15, so maps ignore world lighting.
     */
    static final int FULL_BRIGHT = 0xF000F0;

    /** Depth of a wall map's face within its block. */
    static final float WALL_Z = 0.9175f;

    /** Height of the table's printed face within its block. */
    static final float TABLE_Y = 0.6975f;

    /** One cached render type per texture; cleared once it grows past 64 entries. */
    private static final Map<Identifier, RenderType> TYPES = new HashMap<>();

    static RenderType type(Identifier texture) {
        RenderType type = TYPES.get(texture);
        if (type == null) {
            // The size check runs before put, so the cache holds up to 65 entries, then empties
            // entirely.
            if (TYPES.size() > 64) TYPES.clear();
            type = RenderTypes.entityTranslucentEmissive(texture);
            TYPES.put(texture, type);
        }
        return type;
    }

    /**
     * NORTH and any other direction give no turn.
     */
    static int quarterTurns(Direction facing) {
        return switch (facing) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        };
    }

    /** Fills a surface's draw list from the atlas, for the region [h0,h1] x [v0,v1]. */
    static void fill(MapSurfaceRenderState s, String dimension, int lod,
                           int wx0, int wz0, int span, float h0, float h1, float v0, float v1) {
        // Old texture entries past the new draws count are left in place but never read.
        s.draws = 0;
        // A tile's width in blocks doubles with each lod step.
        int tileBlocks = Tile.SIZE << lod;
        // Fractions of span become world blocks: wx0 100, span 64 and h0 0.125 give vx0 108; h1 1
        // gives 164.
        double vx0 = wx0 + h0 * span, vx1 = wx0 + h1 * span;
        double vz0 = wz0 + v0 * span, vz1 = wz0 + v1 * span;
        int tx0 = Math.floorDiv((int) Math.floor(vx0), tileBlocks);
        // Subtracting 1 after ceil keeps an end that lands on a tile border out of the next tile:
        // with 128-block tiles, vx1 256 gives tile 1, not 2; floorDiv keeps negative coordinates
        // in the right tile.
        int tx1 = Math.floorDiv((int) Math.ceil(vx1) - 1, tileBlocks);
        int tz0 = Math.floorDiv((int) Math.floor(vz0), tileBlocks);
        int tz1 = Math.floorDiv((int) Math.ceil(vz1) - 1, tileBlocks);
        for (int tz = tz0; tz <= tz1; tz++) for (int tx = tx0; tx <= tx1; tx++) {
            Tile tile = WallTiles.get(dimension, lod, tx, tz);
            // want runs for every overlapped tile, including those skipped on the next line.
            WallTiles.want(dimension, lod, tx, tz);
            // Tiles that aren't available, and pieces beyond MAX, are dropped for this frame.
            if (tile == null || s.draws >= MapSurfaceRenderState.MAX) continue;
            MapTexture mt = WallTiles.textures().texture(
                    TileKey.tile(lod, tx, tz), tile, WallTiles.lookup(dimension),
                    ColourTables.current(), WallTiles.raster(), WallTiles.raster().version);
            if (mt == null) continue;
            // Clips the region to this tile's block bounds, using doubles for the tile edges.
            double ax0 = Math.max(vx0, tx * (double) tileBlocks), ax1 = Math.min(vx1, (tx + 1) * (double) tileBlocks);
            double az0 = Math.max(vz0, tz * (double) tileBlocks), az1 = Math.min(vz1, (tz + 1) * (double) tileBlocks);
            if (ax1 <= ax0 || az1 <= az0) continue;
            // geo slots 0 to 3 are span fractions relative to the panel origin, and slots 4 to 7
            // are 0 to 1 UVs within the tile.
            int o = s.draws * 8;
            s.texture[s.draws] = mt.id;
            s.geo[o] = (float) ((ax0 - wx0) / span);
            s.geo[o + 1] = (float) ((ax1 - wx0) / span);
            s.geo[o + 2] = (float) ((az0 - wz0) / span);
            s.geo[o + 3] = (float) ((az1 - wz0) / span);
            s.geo[o + 4] = (float) ((ax0 - tx * (double) tileBlocks) / tileBlocks);
            s.geo[o + 5] = (float) ((ax1 - tx * (double) tileBlocks) / tileBlocks);
            s.geo[o + 6] = (float) ((az0 - tz * (double) tileBlocks) / tileBlocks);
            s.geo[o + 7] = (float) ((az1 - tz * (double) tileBlocks) / tileBlocks);
            s.draws++;
        }
    }

    static void submit(MapSurfaceRenderState s, PoseStack poseStack, SubmitNodeCollector collector) {
        for (int i = 0; i < s.draws; i++) {
            Identifier tex = s.texture[i];
            if (tex == null) continue;
            // Copies this piece into its own array, so a lambda run after s is refilled still
            // draws these values.
            float[] g = new float[8];
            System.arraycopy(s.geo, i * 8, g, 0, 8);
            boolean table = s.table;
            int q = s.quarterTurns;
            collector.order(1).submitCustomGeometry(poseStack, type(tex), (pose, c) -> quad(c, pose, table, q, g));
        }
    }

    /** Emits one quad, and its mirror, so it shows from both sides. */
    private static void quad(VertexConsumer c, PoseStack.Pose pose, boolean table, int q, float[] g) {
        // Corners go (h0,v0), (h1,v0), (h1,v1), (h0,v1), and the UV pairs below match that order.
        float[][] p = {
                point(table, q, g[0], g[2]), point(table, q, g[1], g[2]),
                point(table, q, g[1], g[3]), point(table, q, g[0], g[3])};
        float[] uv = {g[4], g[6], g[5], g[6], g[5], g[7], g[4], g[7]};
        float[] n = normal(table, q);
        for (int i = 0; i < 4; i++) vertex(c, pose, p[i], uv[i * 2], uv[i * 2 + 1], n);
        float[] m = {-n[0], -n[1], -n[2]};
        // The back face walks the corners in reverse with the normal negated, so it faces the
        // other way.
        for (int i = 3; i >= 0; i--) vertex(c, pose, p[i], uv[i * 2], uv[i * 2 + 1], m);
    }

    /** Group-span coords -> block-local position on the printed face. */
    static float[] point(boolean table, int q, float h, float v) {
        // The table lies flat at TABLE_Y, with h along x and v along z.
        if (table) return new float[]{h, TABLE_Y, v};
        // On a wall, h and v are flipped, so v 0 sits at the face's top; with q 0 and h 0.25, x is
        // 0.75 at depth WALL_Z.
        float x = 1f - h, y = 1f - v, z = WALL_Z;
        // Each quarter turn rotates about the block's vertical centre line; q 2 maps x 0.75 to
        // 0.25 and z to 1 - WALL_Z.
        return switch (Math.floorMod(q, 4)) {
            case 1 -> new float[]{1f - z, y, x};
            case 2 -> new float[]{1f - x, y, 1f - z};
            case 3 -> new float[]{z, y, 1f - x};
            default -> new float[]{x, y, z};
        };
    }

    private static float[] normal(boolean table, int q) {
        if (table) return new float[]{0f, 1f, 0f};
        // Each wall normal follows the same quarter turn as point's corners.
        return switch (Math.floorMod(q, 4)) {
            case 1 -> new float[]{1f, 0f, 0f};
            case 2 -> new float[]{0f, 0f, 1f};
            case 3 -> new float[]{-1f, 0f, 0f};
            default -> new float[]{0f, 0f, -1f};
        };
    }

    private static void vertex(VertexConsumer c, PoseStack.Pose pose, float[] p, float u, float v, float[] n) {
        // White vertex colour leaves the texture's own colours unchanged.
        c.addVertex(pose, p[0], p[1], p[2])
                .setColor(255, 255, 255, 255).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_BRIGHT)
                .setNormal(pose, n[0], n[1], n[2]);
    }
}
