package za.co.weldedor.neromaps.scan;

/**
 * Pure scanning algorithms over a {@link ColumnSource}. No Minecraft
 * references.
 *
 * <p>Three modes:
 * <ul>
 *   <li>{@link #scanSurface} — open sky: start just below the column's
 *       surface value and seek the first visible cell downward, skipping
 *       empty sections.</li>
 *   <li>{@link #scanRoofed} — under a roof: walk down through the cover to
 *       the first open cell, then resolve as a surface.</li>
 *   <li>{@link #scanCave} — if the start cell is solid, walk down at most
 *       {@link #CAVE_WALK} cells to an opening; when none is found the start
 *       cell itself is recorded.</li>
 * </ul>
 *
 * <p>Flag bits written: 1 sampled, 2 water, 4 lava, 8 other fluid,
 * 16 roofed, 0x20 waterlogged.
 */
public final class ColumnScanner {

    /** Cells a cave column may descend before giving up (start cell recorded). */
    public static final int CAVE_WALK = 16;

    /** Fluid column depth cap (fits the unsigned byte depth field). */
    public static final int MAX_DEPTH = 255;

    private ColumnScanner() {}

    /** Open-sky scan for a fully-sampled chunk. */
    public static void scanSurface(ColumnSource s, ChunkColumns out) {
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int start = Math.min(s.surfaceY(x, z), s.maxY()) - 1; // surfaceY = first empty above top
                resolveDown(s, x, z, start, 0, out);
            }
        }
    }

    /** Roofed scan starting at {@code top}; results carry the roofed flag. */
    public static void scanRoofed(ColumnSource s, int top, ChunkColumns out) {
        int y0 = Math.min(top, s.maxY() - 1);
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                // walk down through the cover to the first open cell
                int y = y0;
                int min = s.minY();
                while (y >= min && !s.sectionEmpty(y) && s.kind(x, y, z) != ColumnSource.KIND_INVISIBLE) y--;
                if (y < min) {
                    // covered all the way down: record the top cell
                    record(s, x, z, y0, 16, out);
                    continue;
                }
                resolveDown(s, x, z, y, 16, out);
            }
        }
    }

    /** Cave scan from {@code startY}: pass through solid ground to an opening, then resolve below. */
    public static void scanCave(ColumnSource s, int startY, ChunkColumns out) {
        int start = Math.min(startY, s.maxY() - 1);
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int y = start;
                if (!s.sectionEmpty(y) && s.kind(x, y, z) != ColumnSource.KIND_INVISIBLE) {
                    // start cell is solid: walk down to an opening within the budget
                    int stop = start - CAVE_WALK;
                    while (y > stop && y >= s.minY() && !s.sectionEmpty(y)
                            && s.kind(x, y, z) != ColumnSource.KIND_INVISIBLE) {
                        y--;
                    }
                    if (y == stop || y < s.minY()) {
                        // no opening within budget: record the start cell
                        record(s, x, z, start, 0, out);
                        continue;
                    }
                }
                resolveDown(s, x, z, y, 0, out);
            }
        }
    }

    /**
     * From cell {@code yStart}, find the first visible cell below and resolve
     * the column outcome: fluid columns descend to the floor, anything else
     * records the cell.
     */
    private static void resolveDown(ColumnSource s, int x, int z, int yStart, int extraFlags, ChunkColumns out) {
        int i = (z << 4) | x;
        int min = s.minY();

        int y = yStart;
        // find the top visible cell below (section skip + scan)
        while (y >= min) {
            if (s.sectionEmpty(y)) {
                y = (y & ~0xF) - 1; // leap below the empty section
                continue;
            }
            if (s.kind(x, y, z) != ColumnSource.KIND_INVISIBLE) break;
            y--;
        }
        if (y < min) {
            // nothing visible anywhere below (void)
            out.height[i] = (short) min;
            out.block[i] = s.airBlock();
            out.biome[i] = s.biome(x, min, z);
            out.depth[i] = 0;
            out.flags[i] = (byte) (1 | extraFlags);
            return;
        }

        int kind = s.kind(x, y, z);
        int flags = 1 | extraFlags;
        if (kind == ColumnSource.KIND_SOLID) {
            record(s, x, z, y, extraFlags, out);
            return;
        }
        if (kind == ColumnSource.KIND_WATERLOGGED) {
            // waterlogged block: record it with the waterlogged flag
            record(s, x, z, y, extraFlags | 0x20, out);
            return;
        }
        // fluid column: water/lava/other from the top cell, descend to the floor
        flags |= kind == ColumnSource.KIND_WATER ? 2
                : kind == ColumnSource.KIND_LAVA ? 4 : 8;
        int surface = y;
        int biome = s.biome(x, surface, z);
        int fluidBlock = s.block(x, y, z);
        int depth = 0;
        while (depth < MAX_DEPTH) {
            y--;
            if (y < min) break;
            if (s.sectionEmpty(y)) {
                // empty section below the fluid: search further down for the floor
                fluidBlock = findFloor(s, x, z, y);
                break;
            }
            int k = s.kind(x, y, z);
            if (k != kind) {
                // found the floor (solid) or another fluid type below
                if (k == ColumnSource.KIND_INVISIBLE) {
                    fluidBlock = findFloor(s, x, z, y);
                } else {
                    fluidBlock = s.block(x, y, z);
                }
                break;
            }
            depth++;
        }
        out.height[i] = (short) surface;
        out.block[i] = fluidBlock;
        out.biome[i] = biome;
        out.depth[i] = (byte) Math.min(MAX_DEPTH, depth + 1);
        out.flags[i] = (byte) flags;
    }

    private static int findFloor(ColumnSource s, int x, int z, int y) {
        int min = s.minY();
        while (y >= min) {
            if (s.sectionEmpty(y)) {
                y = (y & ~0xF) - 1;
                continue;
            }
            if (s.kind(x, y, z) != ColumnSource.KIND_INVISIBLE) return s.block(x, y, z);
            y--;
        }
        return s.airBlock();
    }

    private static void record(ColumnSource s, int x, int z, int y, int extraFlags, ChunkColumns out) {
        int i = (z << 4) | x;
        out.height[i] = (short) y;
        out.block[i] = s.block(x, y, z);
        out.biome[i] = s.biome(x, y, z);
        out.depth[i] = 0;
        out.flags[i] = (byte) (1 | extraFlags);
    }
}
