package za.co.weldedor.neromaps.colour;

import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neromaps.tile.Tile;

/**
 * Tile/chunk -> ARGB, on the CPU. The slope shade comes from the height
 * difference to the north/west neighbours.
 *
 * <p>
 * Pure functions of (tile, neighbours, {@link ColourTable}, {@link RasterOptions}).
 */
public final class MapRasterizer {

    private MapRasterizer() {
    }

    /** Slope shade factors in 256ths, from d <= -2 up to d >= +2. */
    private static final int[] SHADE = { 200, 228, 256, 276, 297 };
    private static final String WATER_ID = "minecraft:water";

    /** Per-tile cache of palette colours resolved against one table version. */
    public static final class TileColours {
        /**
         * -1 matches no table version, so the first use resolves everything.
         */
        int version = -1; // ColourTable.version() these were resolved under.
        int blocks;
        int biomes;
        int[] block = new int[16];
        int[] grass = new int[16];
        int[] foliage = new int[16];
        int[] water = new int[16];
        int[] style = new int[16]; // biome style colour
        int waterTexture = 0xffffff;
    }

    /**
     * Entries below the cached counts are reused while the table version is unchanged, so this
     * relies on a tile's palettes only growing by appending.
     */
    static TileColours colours(Tile t, ColourTable table) {
        TileColours c = t.colours instanceof TileColours tc ? tc : null;
        if (c == null) {
            c = new TileColours();
            t.colours = c;
        }
        // A new table version drops both counts so every palette entry is re-resolved, and the
        // water texture colour is read again.
        if (c.version != table.version()) {
            c.version = table.version();
            c.blocks = 0;
            c.biomes = 0;
            c.waterTexture = ColourTable.rgb(table.block(WATER_ID));
        }
        int nb = t.blockPaletteSize();
        if (c.blocks < nb) {
            if (c.block.length < nb)
                c.block = Arrays.copyOf(c.block, Math.max(nb, c.block.length * 2));
            for (int i = c.blocks; i < nb; i++)
                c.block[i] = table.block(t.blockId(i));
            c.blocks = nb;
        }
        int nbi = t.biomePaletteSize();
        if (c.biomes < nbi) {
            // The four biome arrays always share one length, so checking grass alone is enough.
            if (c.grass.length < nbi) {
                int n = Math.max(nbi, c.grass.length * 2);
                c.grass = Arrays.copyOf(c.grass, n);
                c.foliage = Arrays.copyOf(c.foliage, n);
                c.water = Arrays.copyOf(c.water, n);
                c.style = Arrays.copyOf(c.style, n);
            }
            for (int i = c.biomes; i < nbi; i++) {
                int[] b = table.biome(t.biomeId(i));
                c.grass[i] = b[0];
                c.foliage[i] = b[1];
                c.water[i] = b[2];
                c.style[i] = table.biomeStyle(t.biomeId(i));
            }
            c.biomes = nbi;
        }
        return c;
    }

    /**
     * Rasterises one 16x16 chunk of the tile into {@code dst}, starting at
     * {@code dstOff} with rows {@code dstStride} apart. A {@code null} tile is
     * filled with fog.
     */
    public static void chunk(@Nullable Tile t, int tx, int tz, int cx, int cz,
            TileLookup neighbours, ColourTable table, RasterOptions o,
            int[] dst, int dstOff, int dstStride) {
        // cx and cz pick one of the 16x16 chunks of a 256-wide tile. For example, tx = -1, cx = 15
        // gives worldX0 = -256 + 240 = -16.
        int x0 = cx << 4;
        int z0 = cz << 4;
        int worldX0 = (tx << 8) + x0;
        int worldZ0 = (tz << 8) + z0;
        if (t == null) {
            for (int z = 0; z < 16; z++) {
                int row = dstOff + z * dstStride;
                for (int x = 0; x < 16; x++)
                    dst[row + x] = fog(worldX0 + x, worldZ0 + z, o.style);
            }
            return;
        }
        TileColours c = colours(t, table);
        // Only chunks on the tile's north or west edge need the neighbouring tile; a missing
        // neighbour makes the edge shade as flat.
        Tile north = z0 == 0 ? neighbours.get(t.lod, tx, tz - 1) : t;
        Tile west = x0 == 0 ? neighbours.get(t.lod, tx - 1, tz) : t;
        int step = 1 << t.lod;
        // Sides of this chunk that border unmapped columns get an edge feather.
        boolean fogW = absent(t, neighbours, tx, tz, x0 - 1, z0 + 8);
        // Each side is judged by the single column just outside its midpoint, for example (x0 - 1,
        // z0 + 8) for the west side.
        boolean fogE = absent(t, neighbours, tx, tz, x0 + 16, z0 + 8);
        boolean fogN = absent(t, neighbours, tx, tz, x0 + 8, z0 - 1);
        boolean fogS = absent(t, neighbours, tx, tz, x0 + 8, z0 + 16);
        boolean edges = fogW || fogE || fogN || fogS;
        for (int z = z0; z < z0 + 16; z++) {
            int row = dstOff + (z - z0) * dstStride;
            for (int x = x0; x < x0 + 16; x++) {
                int i = Tile.index(x, z);
                int wx = worldX0 + (x - x0);
                int wz = worldZ0 + (z - z0);
                int argb;
                if (!t.present(i)) {
                    argb = fog(wx, wz, o.style);
                } else {
                    int h = t.height[i];
                    // Row 255 of the northern tile borders row 0 of this one; column 255 of the
                    // western tile does the same for x.
                    int hn = z > 0 ? height(t, Tile.index(x, z - 1), h)
                            : north != null ? height(north, Tile.index(x, 255), h) : h;
                    int hw = x > 0 ? height(t, i - 1, h)
                            : west != null ? height(west, Tile.index(255, z), h) : h;
                    argb = column(t, c, i, x, z, h, hn, hw, o);
                    // Chunk lines while a pixel is finer than a chunk.
                    if (o.chunkLines && step < 16 && ((wx * step & 15) == 0 || (wz * step & 15) == 0)) {
                        argb = scale(argb, 216);
                    }
                    // Grid line every 128 blocks, blended toward the accent colour.
                    if (o.gridLines && ((wx * step & 127) == 0 || (wz * step & 127) == 0)) {
                        argb = mix(argb, MapPalette.MAP_ACCENT, 90);
                    }
                    // Edge feather: fade toward fog by the pixel's distance to the
                    // nearest unmapped side of this chunk.
                    if (edges) {
                        int lx = x - x0;
                        int lz = z - z0;
                        // 99 only survives when no side is fogged; fogEdge leaves any depth above
                        // 3 untouched.
                        int d = 99;
                        if (fogW)
                            d = Math.min(d, lx + 1);
                        if (fogE)
                            d = Math.min(d, 16 - lx);
                        if (fogN)
                            d = Math.min(d, lz + 1);
                        if (fogS)
                            d = Math.min(d, 16 - lz);
                        argb = fogEdge(argb, d, wx, wz, o.style);
                    }
                }
                dst[row + (x - x0)] = argb;
            }
        }
    }

    /**
     * True when the column at tile-local (x, z), which may lie in a neighbouring
     * tile, is not mapped.
     */
    private static boolean absent(Tile t, TileLookup neighbours, int tx, int tz, int x, int z) {
        if (x >= 0 && x < 256 && z >= 0 && z < 256)
            return !t.present(Tile.index(x, z));
        // floorDiv and floorMod map x = -1 to column 255 of tile tx - 1, and x = 256 to column 0
        // of tile tx + 1.
        int ntx = tx + Math.floorDiv(x, 256), ntz = tz + Math.floorDiv(z, 256);
        Tile n = neighbours.get(t.lod, ntx, ntz);
        return n == null || !n.present(Tile.index(Math.floorMod(x, 256), Math.floorMod(z, 256)));
    }

    // Edge feather by depth d into the edge: a dithered void rim at 1-2 px, a half
    // blend toward the void edge colour at 3 px. HIGH_CONTRAST draws a crisp 1 px
    // white line instead.
    public static int fogEdge(int argb, int d, int wx, int wz, MapStyle style) {
        if (style == MapStyle.HIGH_CONTRAST)
            return d == 1 ? 0xffffffff : argb; // white 1px line
        if (d == 1)
            return ((wx + wz) & 1) == 0 ? MapPalette.VOID : argb; // 50% dither rim
        if (d == 2)
            return (wx & 1) == 0 && (wz & 1) == 0 ? MapPalette.VOID : argb; // 25%
        if (d == 3)
            return 0xff000000 | blendRgb(argb & 0xffffff, MapPalette.VOID_EDGE & 0xffffff, 128); // half blend
        return argb;
    }

    private static int height(Tile t, int i, int fallback) {
        return t.present(i) ? t.height[i] : fallback;
    }

    private static int column(Tile t, TileColours c, int i, int x, int z,
            int h, int hn, int hw, RasterOptions o) {
        // Bytes are signed in Java; the mask gives 0..255.
        int f = t.flags[i] & 0xff;
        int bi = t.biome[i] & 0xff;
        MapStyle style = o.style;
        if ((f & Tile.F_LAVA) != 0)
            return style == MapStyle.HIGH_CONTRAST ? MapPalette.HC_LAVA : MapPalette.LAVA;
        boolean water = (f & Tile.F_WATER) != 0;
        int depth = t.depth[i] & 0xff;
        if (style == MapStyle.HIGH_CONTRAST) {
            if (water)
                return shore(t, i, x, z) ? 0xffffffff : MapPalette.HC_WATER;
            // four grey height bands, low to high
            int rel = h - o.seaLevel;
            int band = rel < 4 ? 0 : rel < 32 ? 1 : rel < 72 ? 2 : 3;
            return MapPalette.HC_BANDS[band];
        }
        // Height against the mean of its north and west neighbours. For example, h = 70, hn = 68,
        // hw = 69 gives 70 - 68 = 2, so SHADE[4] brightens by 297/256.
        int d = h - ((hn + hw) >> 1);
        int shade = d <= -2 ? SHADE[0] : d == -1 ? SHADE[1] : d == 0 ? SHADE[2]
                : d == 1 ? SHADE[3] : SHADE[4];
        if (style == MapStyle.HEIGHT) {
            if (water)
                // fixed water colour, stepped by depth; shoals show no bed
                return 0xff000000 | waterSteps(MapPalette.HEIGHT_WATER & 0xffffff, depth,
                        MapPalette.HEIGHT_WATER & 0xffffff, false);
            // 4-block height bands on the ramp, every 16th level darkened as a
            // contour.
            int band = Math.floorDiv(h - o.seaLevel, 4) * 4;
            // floorDiv keeps bands aligned below sea level: h one below sea level lands in band
            // -4, not 0.
            int rgb = ramp(band);
            if (Math.floorMod(h, 16) == 0)
                rgb = mulRgb(rgb, 205);
            return 0xff000000 | mulRgb(rgb, shade);
        }
        if (style == MapStyle.BIOME) {
            // Flat biome colour with half-strength slope shade, darker on biome
            // borders.
            int rgb = water ? c.water[bi] : c.style[bi];
            // Halves the shade's distance from 256: 200 becomes 228 and 297 becomes 276.
            int half = 256 + ((shade - 256) >> 1);
            rgb = mulRgb(rgb, half);
            // Only the north and west neighbours inside this tile are compared, so biome borders
            // that fall on tile edges are not darkened.
            boolean border = (z > 0 && t.present(i - 256) && t.biome[i - 256] != t.biome[i])
                    || (x > 0 && t.present(i - 1) && t.biome[i - 1] != t.biome[i]);
            if (border)
                rgb = mulRgb(rgb, 205);
            return 0xff000000 | rgb;
        }
        int packed = c.block[t.block[i]];
        int base = tinted(packed, c, bi);
        if (water) {
            // Biome water tint over the water texture colour, stepped by depth,
            // lighter on cells bordering land.
            int w = multiply(c.water[bi], c.waterTexture);
            if (style == MapStyle.FLAT)
                return 0xff000000 | w;
            // The column's tinted block colour serves as the bed for shoals.
            return 0xff000000 | waterSteps(w, depth, base, shore(t, i, x, z));
        }
        if (style == MapStyle.FLAT)
            return 0xff000000 | base;
        return 0xff000000 | mulRgb(base, shade);
    }

    /** Base colour times the biome tint its packed tint mode asks for. */
    private static int tinted(int packed, TileColours c, int bi) {
        int rgb = ColourTable.rgb(packed);
        switch (ColourTable.tint(packed)) {
            case ColourTable.TINT_GRASS -> {
                return multiply(rgb, c.grass[bi]);
            }
            case ColourTable.TINT_FOLIAGE -> {
                return multiply(rgb, c.foliage[bi]);
            }
            case ColourTable.TINT_WATER -> {
                return multiply(rgb, c.water[bi]);
            }
            default -> {
                return rgb;
            }
        }
    }

    // Water depth steps: shallow water lets the bed show through, deeper water
    // darkens in three steps (220/184/148), shoreline cells are lightened.
    static int waterSteps(int water, int depth, int bed, boolean shore) {
        int rgb;
        if (depth <= 2)
            rgb = blendRgb(water, bed, 90); // shoal: the bed bleeds through
        else if (depth <= 6)
            rgb = mulRgb(water, 220);
        else if (depth <= 15)
            rgb = mulRgb(water, 184);
        else
            rgb = mulRgb(water, 148);
        // Factor 287/256 is about 1.12, and mulRgb clamps each channel at 255.
        return shore ? mulRgb(rgb, 287) : rgb; // ~112%
    }

    private static boolean shore(Tile t, int i, int x, int z) {
        // Neighbours outside the tile pass -1, so shores are only found within this tile.
        return land(t, x > 0 ? i - 1 : -1) || land(t, x < 255 ? i + 1 : -1)
                || land(t, z > 0 ? i - 256 : -1) || land(t, z < 255 ? i + 256 : -1);
    }

    private static boolean land(Tile t, int i) {
        return i >= 0 && t.present(i) && (t.flags[i] & Tile.F_FLUID) == 0;
    }

    /**
     * Fog for unmapped columns: dark void with sparse deterministic stars; plain
     * black in {@link MapStyle#HIGH_CONTRAST}.
     */
    public static int fog(int wx, int wz, MapStyle style) {
        if (style == MapStyle.HIGH_CONTRAST)
            return 0xff000000;
        // A fixed hash of world coordinates keeps the stars in place across redraws.
        // remainderUnsigned handles a negative h, and about 1 column in 96 gets a star.
        int h = wx * 0x27d4eb2d ^ wz * 0x165667b1;
        h ^= h >>> 15;
        h *= 0x2c1b3c6d;
        h ^= h >>> 12;
        return Integer.remainderUnsigned(h, 96) == 0 ? MapPalette.VOID_STAR : MapPalette.VOID;
    }

    /** Piecewise-linear ramp over {@link MapPalette#HEIGHT_STOPS}; rgb out. */
    static int ramp(int rel) {
        // HEIGHT_STOPS holds (level, colour) pairs in ascending level order. Levels below the
        // first stop take the first colour and levels above the last take the last.
        int[] s = MapPalette.HEIGHT_STOPS;
        if (rel <= s[0])
            return s[1] & 0xffffff;
        for (int k = 2; k < s.length; k += 2) {
            if (rel <= s[k]) {
                int a = s[k - 2];
                // Math.max avoids division by zero when two stops share a level.
                int t = (rel - a) * 256 / Math.max(1, s[k] - a);
                return blendRgb(s[k - 1] & 0xffffff, s[k + 1] & 0xffffff, t);
            }
        }
        return s[s.length - 1] & 0xffffff;
    }

    // RGB linear factor by 256ths, clamped: exposure, not hue.

    public static int mulRgb(int rgb, int f) {
        // A factor of 256 is identity, below it darkens and above it brightens. For example, 200 *
        // 297 >> 8 = 232.
        int r = Math.min(255, ((rgb >> 16) & 0xff) * f >> 8);
        int g = Math.min(255, ((rgb >> 8) & 0xff) * f >> 8);
        int b = Math.min(255, (rgb & 0xff) * f >> 8);
        return (r << 16) | (g << 8) | b;
    }

    private static int scale(int argb, int f) {
        return (argb & 0xff000000) | mulRgb(argb & 0xffffff, f);
    }

    /** Per-channel multiply of two rgb colours (255 = identity); rgb out. */
    public static int multiply(int a, int b) {
        // Dividing by 255 makes 255 the identity: 255 * x / 255 = x.
        int r = ((a >> 16) & 0xff) * ((b >> 16) & 0xff) / 255;
        int g = ((a >> 8) & 0xff) * ((b >> 8) & 0xff) / 255;
        int bl = (a & 0xff) * (b & 0xff) / 255;
        return (r << 16) | (g << 8) | bl;
    }

    /** RGB-only linear blend, {@code t}/256 of {@code b} over {@code a}. */
    public static int blendRgb(int a, int b, int t) {
        // t = 0 gives a, t = 256 gives b, and t = 128 gives the per-channel midpoint.
        int u = 256 - t;
        int r = (((a >> 16) & 0xff) * u + ((b >> 16) & 0xff) * t) >> 8;
        int g = (((a >> 8) & 0xff) * u + ((b >> 8) & 0xff) * t) >> 8;
        int bl = ((a & 0xff) * u + (b & 0xff) * t) >> 8;
        return (r << 16) | (g << 8) | bl;
    }

    /** RGB blend of {@code over} onto {@code argb}, keeping argb's alpha. */
    private static int mix(int argb, int over, int t) {
        return (argb & 0xff000000) | blendRgb(argb & 0xffffff, over & 0xffffff, t);
    }

    /** Multiplicative night tint for a darkness of 0..1. */
    public static int nightTint(float darkness) {
        // Darkness 0 gives white (no tint); 1 moves each channel NIGHT_MAX of the way toward
        // NIGHT.
        float s = Math.max(0f, Math.min(1f, darkness)) * MapPalette.NIGHT_MAX;
        int n = MapPalette.NIGHT;
        int r = Math.round(255 + (((n >> 16) & 0xff) - 255) * s);
        int g = Math.round(255 + (((n >> 8) & 0xff) - 255) * s);
        int b = Math.round(255 + ((n & 0xff) - 255) * s);
        return 0xff000000 | r << 16 | g << 8 | b;
    }

    /**
     * Smoothed darkness 0..1 for a day time in ticks: day until 12000, an
     * 1800-tick dusk, night until 22200, then an 1800-tick dawn; smoothstep
     * eases the transitions.
     */
    public static float darkness(long dayTime) {
        // floorMod keeps negative day times inside 0..23999.
        int t = (int) Math.floorMod(dayTime, 24000L);
        float d;
        if (t < 12000)
            d = 0f;
        else if (t < 13800)
            d = (t - 12000) / 1800f;
        else if (t < 22200)
            d = 1f;
        else
            d = 1f - (t - 22200) / 1800f;
        // Smoothstep: 0 and 1 stay fixed, 0.5 stays 0.5, and the slope is zero at both ends so the
        // transitions start and stop gently.
        return d * d * (3f - 2f * d);
    }
}
