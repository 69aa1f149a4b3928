/*
 * Keeps map tiles in memory in three keyed tables: level-0 surface tiles, level-0 cave tiles and
 * downsampled tiles for higher LODs. Finished chunk scans enter through apply, which writes them
 * into a resident tile or parks them in waiting until a disk load for that tile returns. Disk
 * reads, writes and LOD builds run as jobs on the io executor and post their results to the loaded
 * queue, which only tick drains. Tick also advances the clock used for least-recently-used
 * eviction. Each surface write marks the covering LOD keys stale so request can rebuild them
 * later.
 */
package za.co.weldedor.neromaps.engine;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neromaps.cache.TileDiskCache;
import za.co.weldedor.neromaps.colour.TileLookup;
import za.co.weldedor.neromaps.perf.PerfCounters;
import za.co.weldedor.neromaps.scan.ChunkColumns;
import za.co.weldedor.neromaps.tile.Tile;
import za.co.weldedor.neromaps.tile.TileCodec;
import za.co.weldedor.neromaps.tile.TileCorruptException;
import za.co.weldedor.neromaps.tile.TileKey;
import za.co.weldedor.neromaps.tile.TileLod;

/** Owns the loaded tiles, residency, stale LOD tracking, IO jobs, and applying finished scans. */
public final class MapStore implements TileLookup {
    private final LongObjMap<Tile> tiles = new LongObjMap<>(64);
    private final LongObjMap<Tile> caveTiles = new LongObjMap<>(16);
    private final LongObjMap<Tile> lodTiles = new LongObjMap<>(64);
    /**
     * Scans that arrived for a level-0 tile whose disk load is in flight, keyed by tile; the key
     * being present, even with an empty list, is what marks the load as pending.
     */
    private final LongObjMap<ArrayList<ScanResult>> waiting = new LongObjMap<>();
    /**
     * LOD keys with a build job queued; install removes them when the result comes back, and
     * request starts no second job while a key is here.
     */
    private final LongObjMap<Boolean> lodRequested = new LongObjMap<>();
    /**
     * LOD keys whose content is out of date; a concurrent set because buildLod removes keys on an
     * IO job while apply and install add them.
     */
    private final Set<Long> stale = ConcurrentHashMap.newKeySet();
    /** Level-0 tiles whose save is queued; their file may not exist yet. */
    private final Set<Long> saving = ConcurrentHashMap.newKeySet();
    /**
     * Results from IO jobs as {key, tile-or-null} pairs; tick drains it and hands each pair to
     * install.
     */
    private final ConcurrentLinkedQueue<Object[]> loaded = new ConcurrentLinkedQueue<>();

    private final @Nullable TileDiskCache cache;
    private final @Nullable Path dir;
    private final Executor io;
    private int memoryTiles;
    /**
     * Tick counter stamped into lastUse, which sets the eviction order.
     */
    private long clock;
    private static final int LOD_REFRESH_TICKS = 5;
    /**
     * Starts one interval in the past so the first stale LOD refresh is not held back.
     */
    private long lastLodRefresh = -LOD_REFRESH_TICKS;
    /**
     * Set by close; from then on submit drops new jobs.
     */
    private volatile boolean closed;

    public MapStore(@Nullable TileDiskCache cache, @Nullable Path dir,
                    Executor io, int memoryTiles) {
        this.cache = cache;
        this.dir = dir;
        this.io = io;
        this.memoryTiles = memoryTiles;
    }

    public void setMemoryTiles(int n) { this.memoryTiles = n; }

    public int tileCount() { return tiles.size(); }

    /** Resident tile by LOD; LOD 0 also refreshes recency. */
    @Override
    public @Nullable Tile get(int lod, int tx, int tz) {
        if (lod == 0) {
            Tile t = tiles.get(TileKey.tile(0, tx, tz));
            if (t != null) t.lastUse = clock;
            return t;
        }
        return lodTiles.get(TileKey.tile(lod, tx, tz));
    }

    public @Nullable Tile cave(int tx, int tz) {
        return caveTiles.get(TileKey.tile(0, tx, tz));
    }

    /**
     * Exposes cave tiles through the TileLookup interface; cave data exists only at LOD 0, so
     * other levels yield null.
     */
    public final TileLookup caveLookup = (lod, tx, tz) -> lod == 0 ? cave(tx, tz) : null;

    /** Revision of the given chunk within its tile, or -1 when the tile is not resident. */
    public int revision(int chunkX, int chunkZ, boolean caveMode) {
        Tile t = caveMode ? cave(chunkX >> 4, chunkZ >> 4)
                : tiles.get(TileKey.tile(0, chunkX >> 4, chunkZ >> 4));
        // Example: chunk (35, -2) is in tile (2, -1) because the shift floors negatives, and its
        // slot is (14 << 4) | 3 = 227.
        return t == null ? -1 : t.chunkRevision[((chunkZ & 15) << 4) | (chunkX & 15)];
    }

    /** Writes a finished scan into its tile, queuing it while the tile is still loading from disk. */
    public void apply(ScanResult r) {
        int tx = r.chunkX >> 4, tz = r.chunkZ >> 4;
        long key = TileKey.tile(0, tx, tz);
        // This class never loads or saves cave tiles, so a missing one is simply created, and cave
        // writes mark no LOD stale.
        if (r.cave) {
            Tile t = caveTiles.get(key);
            if (t == null) {
                t = new Tile(0);
                caveTiles.put(key, t);
            }
            write(t, r);
            return;
        }
        Tile t = tiles.get(key);
        if (t == null) {
            // A load is already pending; install replays the scan onto the tile once it arrives.
            ArrayList<ScanResult> w = waiting.get(key);
            if (w != null) {
                w.add(r);
                return;
            }
            // Data may be on disk, or about to be after a queued save; loading first means the
            // scan is merged over the stored tile rather than a blank tile replacing it.
            if (cache != null && dir != null
                    && (saving.contains(key) || cache.exists(TileDiskCache.tileFile(dir, 0, tx, tz)))) {
                w = new ArrayList<>();
                w.add(r);
                waiting.put(key, w);
                requestLoad(tx, tz);
                return;
            }
            // Nothing stored for this tile, so it starts empty.
            t = new Tile(0);
            tiles.put(key, t);
        }
        write(t, r);
        markAncestorsStale(tx, tz);
    }

    private void write(Tile t, ScanResult r) {
        ChunkColumns c = r.columns;
        // Origin of the chunk inside its 256-column tile; local chunk x 3 starts at column 48.
        int x0 = (r.chunkX & 15) << 4, z0 = (r.chunkZ & 15) << 4;
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int i = (z << 4) | x, f = c.flags[i] & 0xFF;
                // Columns without the present flag are zeroed so data from an earlier scan does
                // not linger.
                if ((f & Tile.F_PRESENT) == 0) {
                    t.set(x0 + x, z0 + z, 0, 0, 0, 0, 0);
                } else {
                    // Block and biome ids go through the tile's intern tables; depth is stored
                    // unsigned.
                    t.set(x0 + x, z0 + z, f, c.height[i],
                            t.internBlock(r.blockIds[i]), t.internBiome(r.biomeIds[i]),
                            c.depth[i] & 0xFF);
                }
            }
        }
        t.touchChunk(r.chunkX & 15, r.chunkZ & 15);
        t.lastUse = clock;
    }

    public void clearCave() { caveTiles.clear(); }

    /** Advances the clock, installs finished loads and evicts, keeping tiles near keepTx,keepTz resident. */
    public void tick(int keepTx, int keepTz) {
        clock++;
        Object[] l;
        while ((l = loaded.poll()) != null) install((long) l[0], (Tile) l[1]);
        // At most one tile is evicted per tick, so a large drop in memoryTiles is worked off over
        // several ticks.
        if (tiles.size() > memoryTiles) evictOne(keepTx, keepTz);
        PerfCounters.tilesInMemory = tiles.size() + lodTiles.size() + caveTiles.size();
    }

    private void install(long key, @Nullable Tile fromDisk) {
        // For LOD results, a null (nothing to build) only clears the request flag.
        if (TileKey.lod(key) > 0) {
            lodRequested.remove(key);
            if (fromDisk != null) {
                fromDisk.lastUse = clock;
                lodTiles.put(key, fromDisk);
                // LOD tiles are capped at 96 by dropping the least recently used one.
                if (lodTiles.size() > 96) evictLod();
            }
            return;
        }
        Tile t = fromDisk != null ? fromDisk : new Tile(0);
        Tile live = tiles.get(key);
        // A live tile exists when scans created it before the load returned; only chunks it lacks
        // are copied from disk, so newer scan data wins.
        if (live != null) {
            for (int cz = 0; cz < 16; cz++) {
                for (int cx = 0; cx < 16; cx++) {
                    if (!live.chunkPresent(cx, cz) && t.chunkPresent(cx, cz)) {
                        live.copyChunkFrom(t, cx, cz);
                        live.touchChunk(cx, cz);
                    }
                }
            }
        } else {
            // Every chunk of a newly installed tile starts at revision 1.
            t.revision = 1;
            Arrays.fill(t.chunkRevision, 1);
            t.lastUse = clock;
            tiles.put(key, t);
        }
        // Replays scans that arrived during the load, in arrival order; ancestors are marked stale
        // even when the list is empty.
        ArrayList<ScanResult> w = waiting.remove(key);
        if (w != null) {
            Tile target = tiles.get(key);
            for (ScanResult r : w) {
                if (target != null) write(target, r);
            }
            markAncestorsStale(TileKey.tx(key), TileKey.tz(key));
        }
    }

    private void evictOne(int keepTx, int keepTz) {
        // One-element arrays let the lambda update the best candidate; Long.MIN_VALUE means none
        // was found.
        long[] best = {Long.MIN_VALUE};
        long[] bestUse = {Long.MAX_VALUE};
        tiles.forEach((k, t) -> {
            int tx = TileKey.tx(k), tz = TileKey.tz(k);
            // The 3x3 block of tiles around keepTx, keepTz is never evicted; if every resident
            // tile lies in it, nothing is removed.
            if (Math.abs(tx - keepTx) <= 1 && Math.abs(tz - keepTz) <= 1) return;
            if (t.lastUse < bestUse[0]) {
                bestUse[0] = t.lastUse;
                best[0] = k;
            }
        });
        if (best[0] == Long.MIN_VALUE) return;
        Tile t = tiles.remove(best[0]);
        // The store no longer holds the tile, so it goes to the save job without a copy; its
        // colours are dropped first.
        if (t != null && t.unsaved) {
            t.colours = null;
            saveAsync(best[0], t);
        }
    }

    private void evictLod() {
        long[] best = {Long.MIN_VALUE};
        long[] use = {Long.MAX_VALUE};
        // Plain least-recently-used choice; nothing is saved here because buildLod writes LOD
        // tiles when it builds them.
        lodTiles.forEach((k, t) -> {
            if (t.lastUse < use[0]) {
                use[0] = t.lastUse;
                best[0] = k;
            }
        });
        if (best[0] != Long.MIN_VALUE) lodTiles.remove(best[0]);
    }

    /** Queues saves of copies of all unsaved tiles without blocking. */
    public void flush() {
        tiles.forEach((k, t) -> {
            // The flag is cleared and a copy is saved so the live tile can keep changing while the
            // IO job encodes.
            if (t.unsaved) {
                t.unsaved = false;
                saveAsync(k, t.copy());
            }
        });
    }

    private void saveAsync(long key, Tile t) {
        if (cache == null || dir == null) return;
        TileDiskCache c = cache;
        Path file = TileDiskCache.tileFile(dir, 0, TileKey.tx(key), TileKey.tz(key));
        // Marked before the job is queued so apply loads the pending file instead of starting
        // blank; removed in finally even when the write fails.
        saving.add(key);
        submit(() -> {
            try {
                c.write(file, TileCodec.encode(t));
            } catch (IOException | RuntimeException ignored) {
                // Write failures are ignored.
            } finally {
                saving.remove(key);
            }
        });
    }

    private void requestLoad(int tx, int tz) {
        TileDiskCache c = cache;
        Path d = dir;
        if (c == null || d == null) {
            // Without a disk cache a null result is posted at once, so install still creates a
            // blank tile and replays the waiting scans on the next tick.
            loaded.add(new Object[] {TileKey.tile(0, tx, tz), null});
            return;
        }
        long key = TileKey.tile(0, tx, tz);
        submit(() -> loaded.add(new Object[] {key, readTile(c, TileDiskCache.tileFile(d, 0, tx, tz))}));
    }

    private static @Nullable Tile readTile(TileDiskCache c, Path file) {
        byte[] b = c.read(file);
        if (b == null) return null;
        try {
            return TileCodec.decode(b);
        } catch (TileCorruptException e) {
            // A corrupt file is counted and deleted, and the tile is treated as absent.
            PerfCounters.corruptTiles.incrementAndGet();
            c.delete(file);
            return null;
        }
    }

    private void submit(Runnable r) {
        // After close, jobs are dropped without running.
        if (closed) return;
        try {
            // Counted before execute; the count is taken back when the job finishes or when the
            // executor rejects it.
            PerfCounters.ioQueue.incrementAndGet();
            io.execute(() -> {
                try {
                    r.run();
                } finally {
                    PerfCounters.ioQueue.decrementAndGet();
                }
            });
        } catch (RejectedExecutionException e) {
            PerfCounters.ioQueue.decrementAndGet();
        }
    }

    private void markAncestorsStale(int tx, int tz) {
        // Example: tile (5, -3) marks (2, -2) at LOD 1 and (1, -1) at LOD 2, and so on up to
        // MAX_LOD.
        for (int l = 1; l <= TileLod.MAX_LOD; l++) {
            long k = TileKey.tile(l, tx >> l, tz >> l);
            stale.add(k);
        }
    }

    /** Returns the resident tile, or queues a disk load or LOD build and returns null. */
    public @Nullable Tile request(int lod, int tx, int tz) {
        long key = TileKey.tile(lod, tx, tz);
        Tile t = lod == 0 ? tiles.get(key) : lodTiles.get(key);
        if (t != null) {
            t.lastUse = clock;
            // A resident stale LOD tile is still returned while its rebuild is queued; rebuilds
            // across all keys are limited to one per LOD_REFRESH_TICKS ticks.
            if (lod > 0 && cache != null && dir != null
                    && clock - lastLodRefresh >= LOD_REFRESH_TICKS
                    && stale.contains(key) && !lodRequested.containsKey(key)) {
                lastLodRefresh = clock;
                lodRequested.put(key, Boolean.TRUE);
                TileDiskCache c = cache;
                Path d = dir;
                submit(() -> loaded.add(new Object[] {key, buildLod(c, d, lod, tx, tz)}));
            }
            return t;
        }
        // A load or build for this key is already pending.
        if (lodRequested.containsKey(key) || (lod == 0 && waiting.containsKey(key))) return null;
        if (lod == 0) {
            // Level-0 tiles are loaded only when a file exists; otherwise the tile appears once
            // scans arrive through apply.
            if (cache != null && dir != null && cache.exists(TileDiskCache.tileFile(dir, 0, tx, tz))) {
                waiting.put(key, new ArrayList<>());
                requestLoad(tx, tz);
            }
            return null;
        }
        if (cache == null || dir == null) return null;
        lodRequested.put(key, Boolean.TRUE);
        TileDiskCache c = cache;
        Path d = dir;
        submit(() -> loaded.add(new Object[] {key, buildLod(c, d, lod, tx, tz)}));
        return null;
    }

    private @Nullable Tile buildLod(TileDiskCache c, Path d, int lod, int tx, int tz) {
        long key = TileKey.tile(lod, tx, tz);
        Path file = TileDiskCache.tileFile(d, lod, tx, tz);
        // The flag is cleared before building, so a tile marked stale during the build stays
        // marked and is rebuilt later.
        boolean wasStale = stale.remove(key);
        if (!wasStale && c.exists(file)) {
            Tile t = readTile(c, file);
            if (t != null) return t;
        }
        // Level-0 data comes from the disk file only.
        if (lod == 0) return c.exists(file) ? readTile(c, file) : null;
        // Children one level down are nw (2tx, 2tz), ne (2tx+1, 2tz), sw (2tx, 2tz+1) and se
        // (2tx+1, 2tz+1); each recursion reuses its own file unless that file is stale.
        Tile nw = buildLod(c, d, lod - 1, tx * 2, tz * 2);
        Tile ne = buildLod(c, d, lod - 1, tx * 2 + 1, tz * 2);
        Tile sw = buildLod(c, d, lod - 1, tx * 2, tz * 2 + 1);
        Tile se = buildLod(c, d, lod - 1, tx * 2 + 1, tz * 2 + 1);
        // Missing children go to downsample as null; there is no parent only when all four are
        // missing.
        if (nw == null && ne == null && sw == null && se == null) return null;
        Tile parent = TileLod.downsample(nw, ne, sw, se, lod);
        try {
            // The built tile is stored so later requests read it unless it is marked stale again.
            c.write(file, TileCodec.encode(parent));
        } catch (IOException | RuntimeException ignored) {
            // Write failures are ignored; the built tile is still returned.
        }
        return parent;
    }

    /** Queue saves of unsaved tiles, stop accepting IO, and release memory. */
    public void close() {
        // flush runs before closed is set, so its saves are still submitted; IO requested after
        // this is dropped.
        flush();
        closed = true;
        tiles.clear();
        caveTiles.clear();
        lodTiles.clear();
        waiting.clear();
    }

    /**
     * Visits level-0 surface tiles only.
     */
    public void forEachTile(LongObjMap.Visitor<Tile> v) { tiles.forEach(v); }
}
