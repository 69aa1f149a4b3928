/*
 * Checks that TileCodec round trips a tile's columns and palettes and throws TileCorruptException
 * on six damaged copies. It also checks that TileLod.downsample folds a child's 2x2 column blocks
 * into a level-1 parent.
 */
package za.co.weldedor.neromaps.tile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The rules under tiles: the codec's round trip and refusals, and LOD downsampling. */
class TileCodecLodTest {

    /**
     * Fills a 32x32 corner with one block and biome at heights of height + x - z; at -60, column
     * (31,0) is -29 and (0,31) is -91.
     */
    static Tile tile(int height, int flags, int depth) {
        Tile t = new Tile(0);
        int stone = t.internBlock("minecraft:stone");
        int plains = t.internBiome("minecraft:plains");
        for (int z = 0; z < 32; z++) {
            for (int x = 0; x < 32; x++) t.set(x, z, flags, height + x - z, stone, plains, depth);
        }
        return t;
    }

    @Test
    void codecRoundTripsAndRefusesDamagedTiles() throws Exception {
        Tile t = tile(-60, Tile.F_PRESENT | Tile.F_WATER, 7);
        // A column outside the filled corner that adds sand and desert to the palettes.
        t.set(40, 40, Tile.F_PRESENT, 300, t.internBlock("minecraft:sand"), t.internBiome("minecraft:desert"), 0);
        byte[] bytes = TileCodec.encode(t);
        Tile back = TileCodec.decode(bytes);
        assertTrue(back.sameColumns(t));
        assertEquals(t.blockPalette(), back.blockPalette());
        assertEquals(t.biomePalette(), back.biomePalette());

        byte[] flipped = bytes.clone();
        // The damaged copies are a bit flipped mid-file, byte 0 set to 9, byte 5 flipped, three
        // bytes cut, all but 10 bytes cut, and one byte added.
        flipped[bytes.length / 2] ^= 0x10;
        byte[] schema = bytes.clone();
        schema[0] = 9;
        byte[] hash = bytes.clone();
        hash[5] ^= 1;
        for (byte[] bad : new byte[][] {flipped, schema, hash, Arrays.copyOf(bytes, bytes.length - 3),
                Arrays.copyOf(bytes, 10), Arrays.copyOf(bytes, bytes.length + 1)}) {
            assertThrows(TileCorruptException.class, () -> TileCodec.decode(bad));
        }
    }

    @Test
    void lodTakesTheHighestColumnOrTheShallowestFluid() {
        Tile land = new Tile(0);
        int stone = land.internBlock("minecraft:stone");
        land.internBiome("minecraft:plains");
        land.set(0, 0, Tile.F_PRESENT, 70, stone, 0, 0);
        land.set(1, 0, Tile.F_PRESENT, 90, land.internBlock("minecraft:snow_block"), 0, 0);
        land.set(0, 1, Tile.F_PRESENT | Tile.F_WATER, 62, stone, 0, 8);
        land.set(2, 0, Tile.F_PRESENT | Tile.F_WATER, 62, stone, 0, 8);
        land.set(3, 0, Tile.F_PRESENT | Tile.F_WATER, 62, land.internBlock("minecraft:sand"), 0, 2);
        land.set(2, 1, Tile.F_PRESENT, 80, stone, 0, 0);

        // Only the second child slot is filled; the expected values put its blocks from parent
        // column 128 on, with 128 from land x 0..1 and 129 from x 2..3, both over z 0..1.
        Tile parent = TileLod.downsample(null, land, null, null, 1);
        assertEquals(1, parent.lod);
        int a = Tile.index(128, 0);
        assertEquals(90, parent.height[a]);
        assertEquals("minecraft:snow_block", parent.blockId(parent.block[a]));
        int b = Tile.index(129, 0);
        // In this block, two of three present columns are water, and depth 2 with sand beats depth
        // 8 even though the dry column at 80 stands higher.
        assertEquals(Tile.F_PRESENT | Tile.F_WATER, parent.flags[b]);
        assertEquals(2, parent.depth[b]);
        assertEquals("minecraft:sand", parent.blockId(parent.block[b]));
        assertFalse(parent.present(Tile.index(0, 0)));
        assertFalse(parent.present(Tile.index(130, 0)));
    }
}
