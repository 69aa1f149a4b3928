/*
 * Rasterises a hand-built 16 by 16 tile in each map style and compares single pixels with colours
 * worked out through MapRasterizer's own helpers. It then checks the fog drawn when there is no
 * tile at all, and the night tint curve.
 */
package za.co.weldedor.neromaps.colour;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import za.co.weldedor.neromaps.tile.Tile;

/** The rasteriser's styles, water depth steps, fog and night tint. */
class MapRasterizerTest {

    /**
     * Only grass and plains are known to this table, and any other id resolves to -1. The chunk is
     * drawn with no neighbouring tiles, since the lookup returns null, into a 256-pixel array 16
     * pixels wide.
     */
    static int[] raster(Tile t, MapStyle style) {
        ColourTable table = new ColourTable(id -> -1);
        table.merge(JsonParser.parseString("{\"blocks\": {\"minecraft:grass_block\": {\"rgb\": \"939393\", "
                + "\"tint\": \"grass\"}}, \"biomes\": {\"minecraft:plains\": {\"grass\": \"91bd59\"}}}").getAsJsonObject());
        table.setBiomeStyle("minecraft:plains", 0x8db360);
        RasterOptions o = new RasterOptions();
        o.set(style, false, false, 63);
        int[] out = new int[256];
        MapRasterizer.chunk(t, 0, 0, 0, 0, (lod, tx, tz) -> null, table, o, out, 0, 16);
        return out;
    }

    @Test
    void stylesWaterFogAndNight() {
        Tile t = new Tile(0);
        int grass = t.internBlock("minecraft:grass_block");
        for (int z = 0; z < 16; z++) {
            // Flat grass at height 70 everywhere, then a rise to 72 at 8, 8 and water columns 8,
            // 20 and 1 deep in column x 4.
            for (int x = 0; x < 16; x++) t.set(x, z, Tile.F_PRESENT, 70, grass, 0, 0);
        }
        t.internBiome("minecraft:plains");
        t.set(8, 8, Tile.F_PRESENT, 72, grass, 0, 0);
        t.set(4, 4, Tile.F_PRESENT | Tile.F_WATER, 62, grass, 0, 8);
        t.set(4, 6, Tile.F_PRESENT | Tile.F_WATER, 62, grass, 0, 20);
        t.set(4, 10, Tile.F_PRESENT | Tile.F_WATER, 62, grass, 0, 1);
        int lit = MapRasterizer.multiply(0x939393, 0x91bd59);
        // Pixels are indexed z * 16 + x, so px is the raised column at 8, 8.
        int px = 8 * 16 + 8;

        // Shaded styles scale the raised column through mulRgb, while FLAT keeps the plain tinted
        // colour.
        assertEquals(0xff000000 | MapRasterizer.mulRgb(lit, 297), raster(t, MapStyle.DAY_NIGHT)[px]);
        assertEquals(0xff000000 | lit, raster(t, MapStyle.FLAT)[px]);
        assertEquals(0xff000000 | MapRasterizer.mulRgb(0x8db360, 276), raster(t, MapStyle.BIOME)[px]);
        assertEquals(0xff6b6b6b, raster(t, MapStyle.HIGH_CONTRAST)[px]);
        int[] height = raster(t, MapStyle.HEIGHT);
        assertEquals(0xff000000 | MapRasterizer.mulRgb(MapRasterizer.ramp(8), 297), height[px]);
        // The depth-8 and depth-20 columns get different shade factors, the deeper one the lower
        // factor.
        assertEquals(0xff000000 | MapRasterizer.mulRgb(0x2c5fa8, 184), height[4 * 16 + 4]);
        assertEquals(0xff000000 | MapRasterizer.mulRgb(0x2c5fa8, 148), height[6 * 16 + 4]);
        assertEquals(0xff2c5fa8, height[10 * 16 + 4]); // shallow: no darker than the deeper steps

        int[] day = raster(t, MapStyle.DAY_NIGHT);
        assertEquals(MapPalette.VOID, day[8 * 16]);
        assertEquals(0xff000000 | lit, day[9 * 16]);
        assertEquals(0xffffffff, raster(t, MapStyle.HIGH_CONTRAST)[8 * 16]);
        // A null tile is drawn as fog: only VOID and VOID_STAR in the day-night style, and solid
        // black in high contrast.
        int[] fog = raster(null, MapStyle.DAY_NIGHT);
        assertTrue(Arrays.stream(fog).allMatch(c -> c == MapPalette.VOID || c == MapPalette.VOID_STAR));
        assertTrue(Arrays.stream(raster(null, MapStyle.HIGH_CONTRAST)).allMatch(c -> c == 0xff000000));

        // At time 6000 the tint is plain white; at 18000 darkness is a full 1, and that full tint
        // has more blue than red.
        assertEquals(0xffffffff, MapRasterizer.nightTint(MapRasterizer.darkness(6000)));
        assertEquals(1f, MapRasterizer.darkness(18000));
        assertTrue((MapRasterizer.nightTint(1f) & 0xff) > (MapRasterizer.nightTint(1f) >> 16 & 0xff));
    }
}
