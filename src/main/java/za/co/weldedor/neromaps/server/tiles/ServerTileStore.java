package za.co.weldedor.neromaps.server.tiles;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neromaps.NeroMapsCommon;
import za.co.weldedor.neromaps.cache.TileDiskCache;
import za.co.weldedor.neromaps.engine.ScanResult;
import za.co.weldedor.neromaps.scan.ChunkColumns;
import za.co.weldedor.neromaps.tile.Tile;
import za.co.weldedor.neromaps.tile.TileCodec;
import za.co.weldedor.neromaps.tile.TileCorruptException;
import za.co.weldedor.neromaps.tile.TileKey;
import za.co.weldedor.neromaps.tile.TileLod;

/**
 * One dimension's server tiles, as {@link TileCodec} files in the {@link TileDiskCache}
 * layout ({@code dir/lod/tx.tz.nmt}) under the world's data folder. Used on the capture
 * worker only. Captured chunks go into level-0 tiles held in memory (at most the cache
 * size); {@link #flush} writes the changed ones and rebuilds their coarser levels. Writes
 * and the files the cache drops are reported to {@link LinkTiles#LIVE}.
 */
public final class ServerTileStore implements LinkTiles.Source {

    /** A stored tile's bytes and the etag it ships under. */
    public record Encoded(byte[] bytes, long etag) {}

    /** Memory a decoded tile takes: seven bytes a column. */
    private static final long TILE_BYTES = Tile.AREA * 7L;

    private final Path dir;
    private final TileDiskCache cache;
    private final LinkTiles.Listener listener;
    /** Decoded tiles, least recently used first. */
    private final LinkedHashMap<Long, Tile> tiles = new LinkedHashMap<>(16, 0.75f, true);
    private final int maxTiles;
    /** Level-0 tiles changed since the last flush. */
    private final Set<Long> dirty = new HashSet<>();

    /**
     * Opens one dimension's tile folder. The delete hook is set before scan() so no file the cache
     * drops goes unreported.
     */
    ServerTileStore(String dim, Path dir, long diskBytes, long memoryBytes) {
        this.dir = dir;
        this.cache = new TileDiskCache(dir, diskBytes);
        // At least eight tiles are held, however small the memory budget.
        this.maxTiles = (int) Math.max(8, memoryBytes / TILE_BYTES);
        this.listener = LinkTiles.LIVE.listener(dim, dir);
        cache.onDelete(LinkTiles.LIVE::fileDeleted);
        cache.scan();
    }

    /** Writes a scanned chunk into its level-0 tile; it reaches the disk at the next flush. */
    void put(ScanResult r) {
        // Sixteen chunks a side make one level-0 tile. The shift floors negatives: chunk -1 falls
        // in tile -1, at local chunk 15.
        long key = TileKey.tile(0, r.chunkX >> 4, r.chunkZ >> 4);
        Tile t = tile(key);
        // A tile missing or unreadable on disk starts empty, so the next flush writes over a
        // corrupt file.
        if (t == null) t = new Tile(0);
        ChunkColumns c = r.columns;
        // x0 is 240 for a tile's last chunk, so columns run 0 to 255.
        int x0 = (r.chunkX & 15) << 4;
        int z0 = (r.chunkZ & 15) << 4;
        // A chunk's 256 columns, index i = z * 16 + x.
        for (int i = 0; i < 256; i++) {
            t.set(x0 + (i & 15), z0 + (i >> 4), c.flags[i] & 0xFF, c.height[i],
                    t.internBlock(r.blockIds[i]), t.internBiome(r.biomeIds[i]), c.depth[i] & 0xFF);
        }
        // Marked dirty before keep() so that keep() cannot drop this unwritten tile.
        dirty.add(key);
        keep(key, t);
        listener.chunkChanged(r.chunkX, r.chunkZ);
    }

    /** Writes the changed level-0 tiles, then rebuilds the levels above them up to the top. */
    void flush() {
        // A copy, because a successful write removes its key from dirty during the loop.
        Set<Long> level = new HashSet<>(dirty);
        for (int lod = 0; !level.isEmpty(); lod++) {
            Set<Long> parents = new HashSet<>();
            for (long key : level) {
                int tx = TileKey.tx(key);
                int tz = TileKey.tz(key);
                // Coarser tiles are rebuilt from their four children one level down, any of which
                // may be null.
                Tile t = lod == 0 ? tile(key) : TileLod.downsample(child(lod, tx, tz, 0, 0),
                        child(lod, tx, tz, 1, 0), child(lod, tx, tz, 0, 1), child(lod, tx, tz, 1, 1), lod);
                // Nothing to write; its parent is not queued from here either.
                if (t == null) continue;
                // A failed write leaves the key dirty, so the tile stays in memory and is written
                // again at the next flush.
                if (write(lod, tx, tz, t)) dirty.remove(key);
                keep(key, t);
                // The four children share one parent, and the set keeps it once. Nothing is queued
                // above MAX_LOD, so the loop ends.
                if (lod < LinkTiles.MAX_LOD) parents.add(TileKey.tile(lod + 1, tx >> 1, tz >> 1));
            }
            level = parents;
        }
    }

    private @Nullable Tile child(int lod, int tx, int tz, int dx, int dz) {
        // Child (dx, dz) of tile (tx, tz): tile (3, 5) has children x 6 to 7 and z 10 to 11.
        return tile(TileKey.tile(lod - 1, tx * 2 + dx, tz * 2 + dz));
    }

    /** The tile from memory, else from disk, else null. */
    private @Nullable Tile tile(long key) {
        Tile t = tiles.get(key);
        if (t != null) return t;
        byte[] bytes = cache.read(TileDiskCache.tileFile(dir, TileKey.lod(key), TileKey.tx(key), TileKey.tz(key)));
        if (bytes == null) return null;
        try {
            t = TileCodec.decode(bytes);
        } catch (TileCorruptException e) {
            return null;
        }
        keep(key, t);
        return t;
    }

    /** Holds a tile in memory, dropping the least recently used ones that are not waiting to be written. */
    private void keep(long key, Tile t) {
        tiles.put(key, t);
        // Walks from least recently used and passes over dirty tiles. If every tile is dirty,
        // memory holds more than maxTiles until they are written.
        for (Iterator<Long> it = tiles.keySet().iterator(); tiles.size() > maxTiles && it.hasNext(); ) {
            if (!dirty.contains(it.next())) it.remove();
        }
    }

    private boolean write(int lod, int tx, int tz, Tile t) {
        byte[] bytes = TileCodec.encode(t);
        try {
            cache.write(TileDiskCache.tileFile(dir, lod, tx, tz), bytes);
            CaptureService.TILES_WRITTEN.incrementAndGet();
            // The etag is the content hash of the bytes just written.
            listener.written(TileKey.tile(lod, tx, tz), bytes, TileCodec.contentHash(bytes));
            return true;
        } catch (IOException | TileCorruptException e) {
            NeroMapsCommon.LOGGER.warn("[NeroMaps] tile {}/{}.{} not written ({})", lod, tx, tz, e.toString());
            return false;
        }
    }

    /** The stored tile, or {@code null} when there is none or it is unreadable. */
    @Override
    @Nullable
    public Encoded encoded(int lod, int tx, int tz) {
        // Served from disk, so it shows tiles as of their last successful write.
        byte[] bytes = cache.read(TileDiskCache.tileFile(dir, lod, tx, tz));
        if (bytes == null) return null;
        try {
            return new Encoded(bytes, TileCodec.contentHash(bytes));
        } catch (TileCorruptException e) {
            return null;
        }
    }

    /** Lists every stored tile's key and etag, reading only the headers. */
    @Override
    public void forEachEtag(LinkTiles.KeyEtag out) {
        for (int lod = 0; lod <= LinkTiles.MAX_LOD; lod++) {
            for (int[] t : cache.list(dir, lod)) {
                byte[] head = cache.readHead(TileDiskCache.tileFile(dir, lod, t[0], t[1]), TileCodec.HEADER);
                // A file that is gone or too short for a header is left out.
                if (head == null) continue;
                try {
                    out.accept(TileKey.tile(lod, t[0], t[1]), TileCodec.contentHash(head));
                } catch (TileCorruptException ignored) {
                    // a torn header is skipped; the next read finds it unreadable too
                }
            }
        }
    }
}
