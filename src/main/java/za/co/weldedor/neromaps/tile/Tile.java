/*
 * Holds one 256 by 256 square of map columns as parallel arrays, each indexed by z * 256 + x, with
 * block and biome ids interned into per-tile palettes so that a column stores only small indices.
 * Writers intern the ids first, then call set to store a column. touchChunk records an edit to one
 * 16 by 16 chunk under a shared revision counter and marks the tile unsaved. copyChunkFrom moves
 * columns between tiles by re-interning their ids, because each tile numbers its palettes
 * independently. In each palette, an id's position in the list must equal its value in the map.
 */
package za.co.weldedor.neromaps.tile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** One 256×256 bundle of columns with parallel column arrays plus block and biome palettes. */
public final class Tile {
    /**
     * SIZE must stay 256 because index packs z with a shift of 8, giving AREA = 65,536 columns.
     */
    public static final int SIZE = 256;
    public static final int AREA = SIZE * SIZE;
    /**
     * CHUNKS serves both as chunks per tile side and as columns per chunk side; both are 16 only
     * because 16 * 16 = SIZE.
     */
    public static final int CHUNKS = 16;
    public static final int MAX_BLOCKS = 4_096;
    /**
     * Biome indices are stored in a byte and read back with & 0xFF, so 256 is the most they can
     * address.
     */
    public static final int MAX_BIOMES = 256;

    /**
     * These bounds form a signed 14-bit range, and set clamps heights to it.
     */
    public static final int MIN_HEIGHT = -8_192;
    public static final int MAX_HEIGHT = 8_191;

    public static final int F_PRESENT = 1;
    public static final int F_WATER = 2;
    public static final int F_LAVA = 4;
    public static final int F_FLUID_OTHER = 8;
    public static final int F_CEILING = 16;
    public static final int F_WATERLOGGED_TOP = 32;
    /**
     * The six flag bits make up 0x3F, the same mask TileCodec applies when writing and reading
     * flags.
     */
    public static final int F_KNOWN = F_PRESENT | F_WATER | F_LAVA | F_FLUID_OTHER
            | F_CEILING | F_WATERLOGGED_TOP;
    public static final int F_FLUID = F_WATER | F_LAVA | F_FLUID_OTHER;

    public final byte[] flags = new byte[AREA];
    /** Column height, clamped to [MIN_HEIGHT, MAX_HEIGHT] by {@link #set}. */
    public final short[] height = new short[AREA];
    /**
     * Holds block palette indices, 0 to 4,095, within the char's 16 bits.
     */
    public final char[] block = new char[AREA];
    public final byte[] biome = new byte[AREA];
    public final byte[] depth = new byte[AREA];

    /**
     * Each palette is a list plus a reverse map from id to index, and the two must be changed
     * together.
     */
    private final ArrayList<String> blockPalette = new ArrayList<>();
    private final HashMap<String, Integer> blockIndex = new HashMap<>();
    private final ArrayList<String> biomePalette = new ArrayList<>();
    private final HashMap<String, Integer> biomeIndex = new HashMap<>();

    public final int lod;
    /** Monotonic version, bumped on every chunk edit. */
    public int revision;
    /** Per-16-block-chunk version, indexed cz * 16 + cx. */
    public final int[] chunkRevision = new int[CHUNKS * CHUNKS];
    /** True after in-memory edits. */
    public boolean unsaved;

    public long lastUse;
    /** Opaque per-tile colour data. */
    public Object colours;

    public Tile(int lod) {
        this.lod = lod;
    }

    /**
     * Assumes x and z are in 0..255, since an x outside that range spills into the z bits; for
     * example x=3, z=2 gives 515.
     */
    public static int index(int x, int z) {
        return (z << 8) | x;
    }

    public boolean present(int index) {
        return (flags[index] & F_PRESENT) != 0;
    }

    /**
     * Returns the existing index for a known id, otherwise appends it. Once the palette holds
     * MAX_BLOCKS ids, a new id is not added and 0 is returned, so that column reads back as the
     * first palette entry.
     */
    public int internBlock(String id) {
        Integer existing = blockIndex.get(id);
        if (existing != null) {
            return existing;
        }
        if (blockPalette.size() >= MAX_BLOCKS) {
            return 0;
        }
        int next = blockPalette.size();
        blockPalette.add(id);
        blockIndex.put(id, next);
        return next;
    }

    public int internBiome(String id) {
        Integer existing = biomeIndex.get(id);
        if (existing != null) {
            return existing;
        }
        if (biomePalette.size() >= MAX_BIOMES) {
            return 0;
        }
        int next = biomePalette.size();
        biomePalette.add(id);
        biomeIndex.put(id, next);
        return next;
    }

    /**
     * ArrayList.get throws for an index at or past the palette size.
     */
    public String blockId(int paletteIndex) {
        return blockPalette.get(paletteIndex);
    }

    public String biomeId(int paletteIndex) {
        return biomePalette.get(paletteIndex);
    }

    public int blockPaletteSize() {
        return blockPalette.size();
    }

    public int biomePaletteSize() {
        return biomePalette.size();
    }

    /**
     * The returned views are read-only but live, so later interning shows up in them.
     */
    public List<String> blockPalette() {
        return Collections.unmodifiableList(blockPalette);
    }

    public List<String> biomePalette() {
        return Collections.unmodifiableList(biomePalette);
    }

    /**
     * Indices must come from this tile's palettes. Each array keeps only what fits: height 9000
     * becomes 8191, depth -3 becomes 0, depth 300 becomes 255, and flags and biome keep their low
     * 8 bits.
     */
    public void set(int x, int z, int flagBits, int h, int blockIdx, int biomeIdx, int fluidDepth) {
        int i = index(x, z);
        flags[i] = (byte) flagBits;
        height[i] = (short) Math.max(MIN_HEIGHT, Math.min(MAX_HEIGHT, h));
        block[i] = (char) blockIdx;
        biome[i] = (byte) biomeIdx;
        depth[i] = (byte) Math.min(255, Math.max(0, fluidDepth));
    }

    /**
     * revision is incremented before it is stored, so the chunk edited most recently holds the
     * highest value; cx=2, cz=1 writes slot 18.
     */
    public void touchChunk(int cx, int cz) {
        revision++;
        chunkRevision[(cz << 4) | cx] = revision;
        unsaved = true;
    }

    /**
     * Scans the chunk's 16 by 16 columns and returns at the first present one.
     */
    public boolean chunkPresent(int cx, int cz) {
        int x0 = cx << 4;
        int z0 = cz << 4;
        for (int z = z0; z < z0 + CHUNKS; z++) {
            int row = z << 8;
            for (int x = x0; x < x0 + CHUNKS; x++) {
                if ((flags[row + x] & F_PRESENT) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Absent source columns zero all five arrays. Present ones are re-interned by id string,
     * because the same index can name different ids in two tiles. revision and unsaved are left
     * unchanged.
     */
    public void copyChunkFrom(Tile src, int cx, int cz) {
        int x0 = cx << 4;
        int z0 = cz << 4;
        for (int z = z0; z < z0 + CHUNKS; z++) {
            for (int x = x0; x < x0 + CHUNKS; x++) {
                int i = index(x, z);
                if ((src.flags[i] & F_PRESENT) == 0) {
                    flags[i] = 0;
                    height[i] = 0;
                    block[i] = 0;
                    biome[i] = 0;
                    depth[i] = 0;
                } else {
                    set(x, z,
                            src.flags[i] & 0xFF,
                            src.height[i],
                            internBlock(src.blockId(src.block[i])),
                            internBiome(src.biomeId(src.biome[i] & 0xFF)),
                            src.depth[i] & 0xFF);
                }
            }
        }
    }

    /**
     * Copies the arrays, palettes and revisions. unsaved, lastUse and colours are not copied, so
     * the copy starts as false, 0 and null.
     */
    public Tile copy() {
        Tile t = new Tile(lod);
        System.arraycopy(flags, 0, t.flags, 0, AREA);
        System.arraycopy(height, 0, t.height, 0, AREA);
        System.arraycopy(block, 0, t.block, 0, AREA);
        System.arraycopy(biome, 0, t.biome, 0, AREA);
        System.arraycopy(depth, 0, t.depth, 0, AREA);
        t.blockPalette.addAll(blockPalette);
        t.blockIndex.putAll(blockIndex);
        t.biomePalette.addAll(biomePalette);
        t.biomeIndex.putAll(biomeIndex);
        t.revision = revision;
        System.arraycopy(chunkRevision, 0, t.chunkRevision, 0, chunkRevision.length);
        return t;
    }

    /**
     * Compares blocks and biomes by id string rather than palette index, so tiles whose palettes
     * are ordered differently still match. For absent columns only the presence bit is compared.
     */
    public boolean sameColumns(Tile o) {
        for (int i = 0; i < AREA; i++) {
            boolean p = present(i);
            if (p != o.present(i)) {
                return false;
            }
            if (p && (flags[i] != o.flags[i]
                    || height[i] != o.height[i]
                    || depth[i] != o.depth[i]
                    || !blockId(block[i]).equals(o.blockId(o.block[i]))
                    || !biomeId(biome[i] & 0xFF).equals(o.biomeId(o.biome[i] & 0xFF)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Zeros only the column arrays; palettes, revisions and unsaved are kept.
     */
    public void clear() {
        Arrays.fill(flags, (byte) 0);
        Arrays.fill(height, (short) 0);
        Arrays.fill(block, (char) 0);
        Arrays.fill(biome, (byte) 0);
        Arrays.fill(depth, (byte) 0);
    }
}
