package za.co.weldedor.neromaps.store;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.LongStream;

import org.jetbrains.annotations.Nullable;

/**
 * A player's explored terrain: which chunks they have been in, per dimension.
 *
 * <h3>Storage</h3>
 * One bit per chunk, packed into {@code long[16]} blocks of 32x32 chunks (one region
 * file's footprint). Regions only exist where something was marked, so the map grows
 * with exploration.
 *
 * <h3>Footprint cap</h3>
 * Callers pass a cap on how many region blocks a dimension may hold. {@link #mark}
 * refuses a NEW region past that cap rather than evicting another. Refused marks are
 * counted ({@link #refused()}).
 *
 * <h3>Why the seen bits are plain {@code long[]} rather than a {@code BitSet}:</h3>
 * {@code long[]} is fixed-length and can be ORed word by word.
 */
public final class ExploredMap {

    /** 5 => 32x32 chunks per region block => 1024 bits => 16 longs. */
    public static final int REGION_SHIFT = 5;
    public static final int REGION_CHUNKS = 1 << REGION_SHIFT;
    public static final int WORDS = (REGION_CHUNKS * REGION_CHUNKS) / Long.SIZE; // 16

    /** One region block: its key and packed seen bits. */
    private record Region(long key, long[] bits) {
        static final Codec<Region> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("k").forGetter(Region::key),
                Codec.LONG_STREAM.xmap(LongStream::toArray, LongStream::of).fieldOf("b").forGetter(Region::bits)
        ).apply(i, Region::new));
    }

    private record Dim(String dimension, List<Region> regions) {
        static final Codec<Dim> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("dim").forGetter(Dim::dimension),
                Region.CODEC.listOf().fieldOf("regions").forGetter(Dim::regions)
        ).apply(i, Dim::new));
    }

    /** Stored as a list of dimensions, each with its list of regions. */
    public static final Codec<ExploredMap> CODEC = Dim.CODEC.listOf().xmap(ExploredMap::fromDims, ExploredMap::toDims);

    private final Map<String, Long2ObjectOpenHashMap<long[]>> dims = new HashMap<>();

    /** Bumped whenever bits are added. */
    private int version;
    /** How many new regions were refused by the cap. */
    private long refused;

    private static ExploredMap fromDims(List<Dim> list) {
        ExploredMap m = new ExploredMap();
        for (Dim d : list) {
            Long2ObjectOpenHashMap<long[]> map = m.dims.computeIfAbsent(
                    Waypoint.cleanId(d.dimension(), "minecraft:overworld"),
                    k -> new Long2ObjectOpenHashMap<>());
            for (Region r : d.regions()) {
                long[] bits = new long[WORDS];
                System.arraycopy(r.bits(), 0, bits, 0, Math.min(WORDS, r.bits().length));
                map.put(r.key(), bits);
            }
        }
        return m;
    }

    private List<Dim> toDims() {
        List<Dim> out = new ArrayList<>(dims.size());
        dims.forEach((dim, map) -> {
            List<Region> regions = new ArrayList<>(map.size());
            for (Long2ObjectMap.Entry<long[]> e : map.long2ObjectEntrySet()) {
                regions.add(new Region(e.getLongKey(), e.getValue().clone()));
            }
            out.add(new Dim(dim, regions));
        });
        return out;
    }

    // ---- region keys ----

    /** Region coordinates are packed into one {@code long}: rz high, rx low. */
    public static long regionKey(int regionX, int regionZ) {
        return ((long) regionZ << 32) | (regionX & 0xFFFF_FFFFL);
    }

    private static int bit(int chunkX, int chunkZ) {
        return (chunkZ & (REGION_CHUNKS - 1)) << REGION_SHIFT | (chunkX & (REGION_CHUNKS - 1));
    }

    // ---- marking ----

    /**
     * Mark one chunk seen.
     *
     * @param maxRegions the cap on region blocks in this dimension.
     * @return true if the map grew.
     */
    public boolean mark(String dimension, int chunkX, int chunkZ, int maxRegions) {
        Long2ObjectOpenHashMap<long[]> map = dims.computeIfAbsent(dimension, k -> new Long2ObjectOpenHashMap<>());
        long key = regionKey(chunkX >> REGION_SHIFT, chunkZ >> REGION_SHIFT);
        long[] bits = map.get(key);
        if (bits == null) {
            if (map.size() >= maxRegions) {
                refused++;
                return false;
            }
            bits = new long[WORDS];
            map.put(key, bits);
        }
        int b = bit(chunkX, chunkZ);
        long mask = 1L << (b & 63);
        if ((bits[b >>> 6] & mask) != 0L) return false; // already set, nothing changed
        bits[b >>> 6] |= mask;
        version++;
        return true;
    }

    public boolean isExplored(String dimension, int chunkX, int chunkZ) {
        Long2ObjectOpenHashMap<long[]> map = dims.get(dimension);
        if (map == null) return false;
        long[] bits = map.get(regionKey(chunkX >> REGION_SHIFT, chunkZ >> REGION_SHIFT));
        if (bits == null) return false;
        int b = bit(chunkX, chunkZ);
        return (bits[b >>> 6] & (1L << (b & 63))) != 0L;
    }

    /** One region's seen bits (the stored array itself), or {@code null}. */
    public long @Nullable [] regionBits(String dimension, long key) {
        Long2ObjectOpenHashMap<long[]> map = dims.get(dimension);
        return map == null ? null : map.get(key);
    }

    /**
     * Does the 16x16-chunk tile ({@code tx}, {@code tz}) — one quarter of a region
     * block — have any chunk marked?
     */
    public boolean anyInTile(String dimension, int tx, int tz) {
        Long2ObjectOpenHashMap<long[]> map = dims.get(dimension);
        if (map == null) return false;
        long[] bits = map.get(regionKey(tx >> 1, tz >> 1));
        if (bits == null) return false;
        int ox = (tx & 1) << 4, oz = (tz & 1) << 4;
        long rowMask = 0xFFFFL << ox;
        for (int z = 0; z < 16; z++) {
            int row = oz + z;
            long word = bits[row >>> 1] >>> ((row & 1) << 5);
            if ((word & rowMask) != 0L) return true;
        }
        return false;
    }

    /**
     * OR a 16x16-chunk tile's seen bits into {@code mask} (16 rows of 16 bits, row
     * {@code z} at bit {@code 16z}; 256 bits in four longs). A region block is 2x2
     * tiles, so each tile row is a 16-bit window of one region row.
     */
    public void orTileMask(String dimension, int tx, int tz, long[] mask) {
        Long2ObjectOpenHashMap<long[]> map = dims.get(dimension);
        if (map == null) return;
        long[] bits = map.get(regionKey(tx >> 1, tz >> 1));
        if (bits == null) return;
        int ox = (tx & 1) << 4, oz = (tz & 1) << 4;
        for (int z = 0; z < 16; z++) {
            int row = oz + z;
            long word = bits[row >>> 1] >>> ((row & 1) << 5) + ox;
            long sixteen = word & 0xFFFFL;
            mask[z >>> 2] |= sixteen << ((z & 3) << 4);
        }
    }

    // ---- merging ----

    /**
     * OR another map's seen bits for one dimension into this one.
     *
     * @return how many chunks were newly marked.
     */
    public int mergeFrom(ExploredMap other, String dimension, int maxRegions) {
        Long2ObjectOpenHashMap<long[]> src = other.dims.get(dimension);
        if (src == null) return 0;

        Long2ObjectOpenHashMap<long[]> map = dims.computeIfAbsent(dimension, k -> new Long2ObjectOpenHashMap<>());
        int added = 0;
        for (Long2ObjectMap.Entry<long[]> e : src.long2ObjectEntrySet()) {
            long[] bits = map.get(e.getLongKey());
            if (bits == null) {
                if (map.size() >= maxRegions) {
                    refused++;
                    continue;
                }
                bits = new long[WORDS];
                map.put(e.getLongKey(), bits);
            }
            long[] s = e.getValue();
            for (int i = 0; i < WORDS; i++) {
                long n = bits[i] | s[i];
                added += Long.bitCount(n ^ bits[i]);
                bits[i] = n;
            }
        }
        if (added > 0) version++;
        return added;
    }

    /** Iterate every region block of a dimension, handing out copies of the bits. */
    public void forEachRegion(String dimension, BiConsumer<Long, long[]> visitor) {
        Long2ObjectOpenHashMap<long[]> map = dims.get(dimension);
        if (map == null) return;
        for (Long2ObjectMap.Entry<long[]> e : map.long2ObjectEntrySet()) {
            visitor.accept(e.getLongKey(), e.getValue().clone());
        }
    }

    /** Restore one region block, ORed into whatever is already there. */
    public boolean putRegion(String dimension, long key, long[] bits, int maxRegions) {
        Long2ObjectOpenHashMap<long[]> map = dims.computeIfAbsent(dimension, k -> new Long2ObjectOpenHashMap<>());
        long[] cur = map.get(key);
        if (cur == null) {
            if (map.size() >= maxRegions) {
                refused++;
                return false;
            }
            cur = new long[WORDS];
            map.put(key, cur);
        }
        for (int i = 0; i < WORDS && i < bits.length; i++) cur[i] |= bits[i];
        version++;
        return true;
    }

    // ---- accounting ----

    public int regionCount(String dimension) {
        Long2ObjectOpenHashMap<long[]> map = dims.get(dimension);
        return map == null ? 0 : map.size();
    }

    public long chunkCount(String dimension) {
        Long2ObjectOpenHashMap<long[]> map = dims.get(dimension);
        if (map == null) return 0;
        long n = 0;
        for (long[] bits : map.values()) {
            for (long w : bits) n += Long.bitCount(w);
        }
        return n;
    }

    public Set<String> dimensions() {
        return Collections.unmodifiableSet(dims.keySet());
    }

    /**
     * {@code {minX, minZ, maxX, maxZ}} in chunk coordinates over every explored region,
     * or {@code null} when the dimension has nothing.
     */
    public int[] extent(String dimension) {
        Long2ObjectOpenHashMap<long[]> map = dims.get(dimension);
        if (map == null || map.isEmpty()) return null;
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (long key : map.keySet()) {
            int rx = (int) key, rz = (int) (key >> 32);
            minX = Math.min(minX, rx << REGION_SHIFT);
            minZ = Math.min(minZ, rz << REGION_SHIFT);
            maxX = Math.max(maxX, (rx << REGION_SHIFT) + REGION_CHUNKS - 1);
            maxZ = Math.max(maxZ, (rz << REGION_SHIFT) + REGION_CHUNKS - 1);
        }
        return new int[] {minX, minZ, maxX, maxZ};
    }

    public int version() {
        return version;
    }

    public long refused() {
        return refused;
    }

    public boolean isEmpty() {
        for (Long2ObjectOpenHashMap<long[]> m : dims.values()) if (!m.isEmpty()) return false;
        return true;
    }
}
