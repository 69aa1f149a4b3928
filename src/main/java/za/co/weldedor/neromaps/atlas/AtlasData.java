package za.co.weldedor.neromaps.atlas;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.LongStream;

import za.co.weldedor.neromaps.store.ExploredMap;
import za.co.weldedor.neromaps.store.Waypoint;
import za.co.weldedor.neromaps.text.NameFilter;

public record AtlasData(String dimension, List<Region> regions, int pages, boolean binding, String label) {

    /** A captured 32x32-chunk region and its presence bitset. */
    public record Region(long key, long[] bits) {
        public static final Codec<Region> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.LONG.fieldOf("k").forGetter(Region::key),
            Codec.LONG_STREAM.xmap(LongStream::toArray, LongStream::of)
                .fieldOf("b").forGetter(Region::bits)
        ).apply(i, Region::new));

        public Region {
            // Pin the bitset to 16 words (1024 bits, one per chunk of the region),
            // padding or truncating so every lookup can index it blindly.
            long[] fixed = new long[ExploredMap.WORDS];
            // A null bitset becomes all zeros.
            if (bits != null)
                System.arraycopy(bits, 0, fixed, 0, Math.min(ExploredMap.WORDS, bits.length));
            bits = fixed;
        }

        /**
         * The low 32 bits of the key hold the region x and the high 32 bits hold z.
         */
        public int regionX() { return (int) key; }

        public int regionZ() { return (int) (key >> 32); }

        /**
         * Overridden because a record's default equality compares the bitset by reference, not by
         * content.
         */
        @Override public boolean equals(Object o) {
            return o instanceof Region r && r.key == key && Arrays.equals(r.bits, bits);
        }

        @Override public int hashCode() { return Long.hashCode(key) * 31 + Arrays.hashCode(bits); }

        @Override public String toString() { return "Region[" + regionX() + "," + regionZ() + "]"; }
    }

    /** Regions the base book carries. */
    public static final int BASE_REGIONS = 16;
    /** Regions one add-on page carries. */
    public static final int REGIONS_PER_PAGE = 16;
    public static final int MAX_PAGES_UNBOUND = 3;
    public static final int MAX_PAGES = 8;
    public static final int MAX_LABEL = 24;

    /**
     * Missing fields decode as blank values, and decoded data still passes through the clamping
     * constructor.
     */
    public static final Codec<AtlasData> CODEC = RecordCodecBuilder.create(i -> i.group(
        Codec.STRING.optionalFieldOf("dim", "").forGetter(AtlasData::dimension),
        Region.CODEC.listOf().optionalFieldOf("regions", List.of()).forGetter(AtlasData::regions),
        Codec.INT.optionalFieldOf("pages", 0).forGetter(AtlasData::pages),
        Codec.BOOL.optionalFieldOf("binding", false).forGetter(AtlasData::binding),
        Codec.STRING.optionalFieldOf("label", "").forGetter(AtlasData::label)
    ).apply(i, AtlasData::new));

    /** The blank, unrecorded atlas's contents. */
    public static final AtlasData BLANK = new AtlasData("", List.of(), 0, false, "");

    public AtlasData {
        dimension = dimension == null || dimension.isEmpty() ? "" : Waypoint.cleanId(dimension, "");
        int maxPages = binding ? MAX_PAGES : MAX_PAGES_UNBOUND;
        // Pages are clamped to the limit of the current binding state, so an unbound atlas never
        // exceeds three.
        pages = Math.max(0, Math.min(maxPages, pages));
        // Cap to what this atlas can carry, keeping the regions nearest the
        // centre (callers emit them sorted centre-out).
        int cap = BASE_REGIONS + REGIONS_PER_PAGE * pages;
        List<Region> list = regions == null ? List.of() : regions;
        // This makes an immutable copy. A null element would throw here.
        regions = List.copyOf(list.size() > cap ? list.subList(0, cap) : list);
        label = label == null ? "" : NameFilter.clean(label, MAX_LABEL);
    }

    /** What this atlas carries at its current page count. */
    public int capacity() { return BASE_REGIONS + REGIONS_PER_PAGE * pages; }

    public boolean filled() { return !regions.isEmpty() && !dimension.isEmpty(); }

    // -- Edits (each returns a new immutable value; the caller writes the
    //    component back onto the stack) --

    public AtlasData withLabel(String newLabel) {
        return new AtlasData(dimension, regions, pages, binding, newLabel);
    }

    /** One more page, up to MAX_PAGES_UNBOUND, or MAX_PAGES once bound; null once full. */
    public AtlasData withPage() {
        int max = binding ? MAX_PAGES : MAX_PAGES_UNBOUND;
        // Callers must handle null, which means no page was added.
        return pages >= max ? null
            : new AtlasData(dimension, regions, pages + 1, binding, label);
    }

    /** Binds the atlas, raising its page limit to MAX_PAGES; null if already bound. */
    public AtlasData withBinding() {
        return binding ? null : new AtlasData(dimension, regions, pages, true, label);
    }

    /**
     * Pages, binding and label survive clearing, and only the chart is dropped.
     */
    public AtlasData cleared() { return new AtlasData("", List.of(), pages, binding, label); }

    // -- Recording --

    /**
     * The chart after recording from {@code source} around chunk (cx, cz) in
     * {@code dim}: the nearest {@link #capacity()} regions in that dimension,
     * carrying over the label and pages.
     */
    public AtlasData record(ExploredMap source, String dim, int cx, int cz) {
        List<Region> all = new ArrayList<>();
        source.forEachRegion(dim, (k, bits) -> all.add(new Region(k, bits)));
        // The arithmetic shift floors toward negative infinity, so chunk -1 falls in region -1,
        // not 0.
        int rx = cx >> 5;
        int rz = cz >> 5;
        // List.sort is stable, so equally distant regions keep the order forEachRegion gave.
        all.sort(Comparator.comparingLong(r -> distSq(r, rx, rz)));
        int cap = capacity();
        return new AtlasData(dim, all.size() > cap ? all.subList(0, cap) : all,
            pages, binding, label);
    }

    /**
     * The chart after merging {@code other} into this one: the union of both
     * region sets (a filled chart from another dimension never folds in; this
     * one is returned unchanged).
     */
    public AtlasData merge(AtlasData other) {
        if (!other.filled()) return this;
        if (filled() && !dimension.equals(other.dimension)) return this;
        LinkedHashMap<Long, long[]> union = new LinkedHashMap<>();
        // The bitsets are cloned so the OR below never alters arrays still held by either chart's
        // regions.
        for (Region r : regions) union.put(r.key, r.bits.clone());
        for (Region r : other.regions) {
            long[] cur = union.get(r.key);
            if (cur == null) { union.put(r.key, r.bits.clone()); continue; }
            // Both arrays have exactly ExploredMap.WORDS words, because Region pins the length.
            for (int i = 0; i < cur.length; i++) cur[i] |= r.bits[i];
        }
        List<Region> out = new ArrayList<>(union.size());
        union.forEach((k, b) -> out.add(new Region(k, b)));
        // A blank chart takes the other's dimension. Any union past capacity loses its tail,
        // meaning regions new from other, and it is not re-sorted centre-out.
        return new AtlasData(other.dimension, out, pages, binding, label);
    }

    /** Total distinct surveyed chunks this chart carries. */
    public long chunkCount() {
        long n = 0;
        for (Region r : regions) for (long w : r.bits) n += Long.bitCount(w);
        return n;
    }

    // -- Queries for rendering --

    /** Whether chunk (cx, cz) is surveyed on this chart. */
    public boolean covers(int cx, int cz) {
        long key = ExploredMap.regionKey(cx >> 5, cz >> 5);
        for (Region r : regions) {
            if (r.key == key) {
                int b = ((cz & 0x1f) << 5) | (cx & 0x1f);
                // The bit index is row-major with z as the row, so chunk (33, 2) lands in region
                // (1, 0) at bit (2 << 5) | 1 = 65, which is word 1, bit 1.
                return (r.bits[b >>> 6] & (1L << (b & 63))) != 0;
            }
        }
        return false;
    }

    /** Chunk-space [minX, minZ, maxX, maxZ] over all surveyed chunks, or null. */
    public int[] extent() {
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (Region r : regions) {
            long[] b = r.bits;
            for (int i = 0; i < 1024; i++) {
                if ((b[i >>> 6] & (1L << (i & 63))) == 0) continue;
                // This uses the same layout as covers, with the low five bits giving x and the
                // high five giving z.
                int x = (r.regionX() << 5) + (i & 0x1f);
                int z = (r.regionZ() << 5) + (i >>> 5);
                minX = Math.min(minX, x);
                minZ = Math.min(minZ, z);
                maxX = Math.max(maxX, x);
                maxZ = Math.max(maxZ, z);
            }
        }
        // This returns null when no region has any bit set, not only when there are no regions.
        return minX == Integer.MAX_VALUE ? null : new int[] { minX, minZ, maxX, maxZ };
    }

    // -- Printing --

    /** Copies every region onto the player's knowledge; returns how many
     *  regions were absorbed. */
    public int mergeInto(ExploredMap target, int maxRegions) {
        int n = 0;
        // Only regions that putRegion reports as accepted are counted.
        for (Region r : regions) if (target.putRegion(dimension, r.key, r.bits, maxRegions)) n++;
        return n;
    }

    private static long distSq(Region r, int rx, int rz) {
        // Squaring in long keeps large region offsets from overflowing the sum.
        long dx = r.regionX() - rx, dz = r.regionZ() - rz;
        return dx * dx + dz * dz;
    }
}
