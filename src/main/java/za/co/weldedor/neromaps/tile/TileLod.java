package za.co.weldedor.neromaps.tile;

import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

/**
 * LOD reduction: each parent column takes the highest present child column;
 * where two or more children are fluid it takes the fluid with the smallest depth.
 */
public final class TileLod {
    public static final int MAX_LOD = 4;

    private TileLod() {
    }

    /** Reduces four child tiles (any may be null) into one parent covering them in NW/NE/SW/SE order. */
    public static Tile downsample(
            @Nullable Tile nw, @Nullable Tile ne, @Nullable Tile sw, @Nullable Tile se, int parentLod) {
        Tile out = new Tile(parentLod);
        quadrant(out, nw, 0, 0);
        quadrant(out, ne, Tile.SIZE / 2, 0);
        quadrant(out, sw, 0, Tile.SIZE / 2);
        quadrant(out, se, Tile.SIZE / 2, Tile.SIZE / 2);
        return out;
    }

    private static void quadrant(Tile out, @Nullable Tile c, int ox, int oz) {
        if (c == null) {
            return;
        }
        int[] remapBlock = new int[Math.max(1, c.blockPaletteSize())];
        int[] remapBiome = new int[Math.max(1, c.biomePaletteSize())];
        Arrays.fill(remapBlock, -1);
        Arrays.fill(remapBiome, -1);
        for (int z = 0; z < Tile.SIZE / 2; z++) {
            for (int x = 0; x < Tile.SIZE / 2; x++) {
                int a = Tile.index(x * 2, z * 2);
                int pick = pick(c, a, a + 1, a + Tile.SIZE, a + Tile.SIZE + 1);
                if (pick < 0) {
                    continue;
                }
                int b = c.block[pick];
                if (remapBlock[b] < 0) {
                    remapBlock[b] = out.internBlock(c.blockId(b));
                }
                int bi = c.biome[pick] & 0xFF;
                if (remapBiome[bi] < 0) {
                    remapBiome[bi] = out.internBiome(c.biomeId(bi));
                }
                // The picked cell defines the parent column, so its flags are copied as they are.
                out.set(ox + x, oz + z, c.flags[pick] & 0xFF, c.height[pick],
                        remapBlock[b], remapBiome[bi], c.depth[pick] & 0xFF);
            }
        }
    }

    /** Representative sample among four cells: max height, with shallowest fluid precedence. */
    static int pick(Tile c, int i0, int i1, int i2, int i3) {
        int fluids = 0;
        int best = -1;
        int[] idx = {i0, i1, i2, i3};
        for (int i : idx) {
            if (c.present(i) && (c.flags[i] & Tile.F_FLUID) != 0) {
                fluids++;
            }
        }
        if (fluids >= 2) {
            for (int i : idx) {
                if (c.present(i) && (c.flags[i] & Tile.F_FLUID) != 0
                        && (best < 0 || (c.depth[i] & 0xFF) < (c.depth[best] & 0xFF))) {
                    best = i;
                }
            }
            return best;
        }
        for (int i : idx) {
            if (c.present(i) && (best < 0 || c.height[i] > c.height[best])) {
                best = i;
            }
        }
        return best;
    }
}
