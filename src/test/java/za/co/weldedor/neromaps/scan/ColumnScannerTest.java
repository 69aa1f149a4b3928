/*
 * Feeds ColumnScanner a ColumnSource whose every column is the same string of cells and checks the
 * ChunkColumns it fills. scan picks the surface, roofed or cave scan by a mode letter, and expect
 * reads back height, block, depth, flags and biome for column 255. The cases give worked values
 * for bare ground, water and lava on top, a roof over ground, and a cave entered from three
 * heights.
 */
package za.co.weldedor.neromaps.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The scan rules: surface, water depth, roofed and cave columns. */
class ColumnScannerTest {

    /** Every column alike, bottom (y 0) up: {@code S} stone, {@code D} sand, {@code W} water, {@code L} lava, {@code .} air. */
    record Column(String cells) implements ColumnSource {
        public int minY() { return 0; }
        public int maxY() { return cells.length(); }
        /**
         * Strips trailing air, so the result is one above the top non-air cell: for 20 stone, one
         * sand and 43 air it is 21.
         */
        public int surfaceY(int x, int z) { return cells.replaceAll("\\.+$", "").length(); }
        public boolean sectionEmpty(int y) {
            // Clears the low four bits to get the start of the 16-cell section: y 37 gives 32, and
            // the last section is cut at maxY.
            int s = y & ~15;
            return cells.substring(s, Math.min(s + 16, maxY())).chars().allMatch(c -> c == '.');
        }
        public int kind(int x, int y, int z) {
            return switch (cells.charAt(y)) {
                case '.' -> KIND_INVISIBLE;
                case 'W' -> KIND_WATER;
                case 'L' -> KIND_LAVA;
                default -> KIND_SOLID;
            };
        }
        /**
         * Block ids are positions in ".SDWL": air 0, stone 1, sand 2, water 3, lava 4.
         */
        public int block(int x, int y, int z) { return ".SDWL".indexOf(cells.charAt(y)); }
        public int biome(int x, int y, int z) { return 7; }
        public int airBlock() { return 0; }
    }

    /**
     * s runs the surface scan, r the roofed scan from y, and any other letter the cave scan from
     * y.
     */
    static ChunkColumns scan(String cells, char mode, int y) {
        ChunkColumns out = new ChunkColumns();
        Column c = new Column(cells);
        switch (mode) {
            case 's' -> ColumnScanner.scanSurface(c, out);
            case 'r' -> ColumnScanner.scanRoofed(c, y, out);
            default -> ColumnScanner.scanCave(c, y, out);
        }
        return out;
    }

    /**
     * Only column 255, the last of 256, is checked; depth is masked with 0xFF to read it as
     * unsigned.
     */
    static void expect(ChunkColumns c, int height, int block, int depth, int flags) {
        assertEquals(height, c.height[255]);
        assertEquals(block, c.block[255]);
        assertEquals(depth, c.depth[255] & 0xFF);
        assertEquals(flags, c.flags[255]);
        assertEquals(7, c.biome[255]);
    }

    @Test
    void surfaceWaterDepthRoofAndCaves() {
        // Each column below is 64 cells, and the ground ends with sand at y 20.
        String ground = "S".repeat(20) + "D";
        // Bare ground gives height 20, sand (2), depth 0 and flags 1.
        expect(scan(ground + ".".repeat(43), 's', 0), 20, 2, 0, 1);
        // Four water cells on the sand give height 24, depth 4 and flag 2 added.
        expect(scan(ground + "WWWW" + ".".repeat(39), 's', 0), 24, 2, 4, 1 | 2);
        // One lava cell gives height 21, depth 1 and flag 4 added.
        expect(scan(ground + "L" + ".".repeat(42), 's', 0), 21, 2, 1, 1 | 4);
        // Air from 21 to 30 and stone from 31 up; the roofed scan from 63 reports the sand at 20
        // with flag 16 added.
        expect(scan(ground + ".".repeat(10) + "S".repeat(33), 'r', 63), 20, 2, 0, 1 | 16);
        // Stone 0 to 9, air 10 to 14, stone 15 to 63; from 25 and from 12 the scan reports the
        // stone at 9, from 40 it reports 40 itself.
        String cave = "S".repeat(10) + ".".repeat(5) + "S".repeat(49);
        expect(scan(cave, 'c', 25), 9, 1, 0, 1);
        expect(scan(cave, 'c', 40), 40, 1, 0, 1);
        expect(scan(cave, 'c', 12), 9, 1, 0, 1);
    }
}
