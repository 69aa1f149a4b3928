package za.co.weldedor.neromaps.client.texture;

import java.util.ArrayDeque;
import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neromaps.colour.ColourTable;
import za.co.weldedor.neromaps.colour.MapRasterizer;
import za.co.weldedor.neromaps.colour.RasterOptions;
import za.co.weldedor.neromaps.colour.TileLookup;
import za.co.weldedor.neromaps.engine.LongObjMap;
import za.co.weldedor.neromaps.perf.PerfCounters;
import za.co.weldedor.neromaps.tile.Tile;
import za.co.weldedor.neromaps.tile.TileKey;

/**
 * Persistent world-map textures with a hard cap and a per-frame upload
 * budget: a chunk is repainted into its tile's {@link MapTexture} only when
 * its revision counter changed. When the cap is reached, the
 * least-recently-used tile gives up its texture for a new tile.
 */
public final class WorldMapTextures {

    /** Chunk patches (16x16 uploads) allowed per frame. */
    public static final int PATCHES_PER_FRAME = 96;

    /** What a recycled texture is cleared to before its new tile paints it. */
    private static final int[] BLANK = new int[256 * 256];

    private static final class Entry {
        final MapTexture texture;
        /**
         * One revision per chunk: a 256x256 texture holds 16x16 chunks of 16x16 pixels.
         */
        final int[] revisions = new int[256];
        @Nullable Tile source;
        int rasterVersion = -1;
        long lastUse;

        Entry(MapTexture t) {
            this.texture = t;
            // Marks every chunk as not yet painted.
            Arrays.fill(revisions, Integer.MIN_VALUE);
        }
    }

    private final LongObjMap<Entry> entries = new LongObjMap<>(128);
    private final ArrayDeque<MapTexture> free = new ArrayDeque<>();
    private final int[] patch = new int[16 * 16];
    private final int capacity;
    private int created;
    private long frame;
    private int budget;

    public WorldMapTextures(int capacity) {
        // The cap is never below 16 textures.
        this.capacity = Math.max(16, capacity);
    }

    public void beginFrame() {
        frame++;
        budget = PATCHES_PER_FRAME;
    }

    /**
     * The tile's persistent texture, refreshed for the frame, or {@code null}
     * when the cap is reached and no texture can be evicted.
     */
    public @Nullable MapTexture texture(long key, Tile tile, TileLookup lookup,
                                        ColourTable table, RasterOptions options, int rasterVersion) {
        Entry e = entries.get(key);
        if (e == null) {
            MapTexture t = this.free.poll();
            if (t == null) {
                // evict() puts the recycled texture on the free queue, which the next poll takes.
                if (created >= capacity && !evict()) return null;
                t = this.free.poll();
                // created counts only newly allocated textures, so recycling does not grow it
                // toward the cap.
                if (t == null) t = new MapTexture("worldmap_" + (created++), 256);
            }
            e = new Entry(t);
            entries.put(key, e);
        }
        // Stamped before painting, so a later evict() in this frame skips this entry.
        e.lastUse = frame;

        // A different Tile object or raster version invalidates every painted chunk.
        if (e.source != tile || e.rasterVersion != rasterVersion) {
            e.source = tile;
            e.rasterVersion = rasterVersion;
            Arrays.fill(e.revisions, Integer.MIN_VALUE);
        }
        int tx = TileKey.tx(key);
        int tz = TileKey.tz(key);
        // The budget is shared by all tiles in the frame. Chunks left stale are painted in later
        // frames.
        for (int c = 0; c < 256 && budget > 0; c++) {
            int rev = tile.chunkRevision[c];
            if (e.revisions[c] == rev) continue;
            // The low 4 bits give the column and the high bits the row. For example, c = 37 gives
            // cx = 5, cz = 2, at pixel (80, 32).
            int cx = c & 15;
            int cz = c >> 4;
            MapRasterizer.chunk(tile, tx, tz, cx, cz, lookup, table, options, patch, 0, 16);
            e.texture.upload16(patch, 0, 16, cx * 16, cz * 16);
            e.revisions[c] = rev;
            budget--;
        }
        return e.texture;
    }

    /** Recycle the least-recently-drawn entry's texture; false when all are fresh this frame. */
    private boolean evict() {
        long[] best = {Long.MIN_VALUE};
        long[] use = {Long.MAX_VALUE};
        long now = frame;
        entries.forEach((key, entry) -> {
            // The strict < now leaves textures drawn this frame in use.
            if (entry.lastUse < now && entry.lastUse < use[0]) {
                use[0] = entry.lastUse;
                best[0] = key;
            }
        });
        if (best[0] == Long.MIN_VALUE) return false;
        Entry e = entries.remove(best[0]);
        if (e != null) {
            e.texture.uploadAll(BLANK); // not the evicted tile's pixels
            free.add(e.texture);
        }
        return true;
    }

    public void close() {
        entries.forEach((key, e) -> e.texture.close());
        entries.clear();
        for (MapTexture t : free) t.close();
        free.clear();
        // Keeps the shared byte counter from staying below zero after textures are closed.
        PerfCounters.textureBytes = Math.max(0L, PerfCounters.textureBytes);
    }
}
