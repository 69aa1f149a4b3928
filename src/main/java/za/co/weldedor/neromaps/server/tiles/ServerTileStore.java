package za.co.weldedor.neromaps.server.tiles;

import java.nio.file.Path;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neromaps.cache.TileDiskCache;
import za.co.weldedor.neromaps.tile.TileCodec;
import za.co.weldedor.neromaps.tile.TileCorruptException;
import za.co.weldedor.neromaps.tile.TileKey;

/**
 * One dimension's server tiles, as {@link TileCodec} files in the {@link TileDiskCache}
 * layout ({@code dir/lod/tx.tz.nmt}) under the world's data folder. Read on the capture
 * worker only. A file the cache drops is reported to {@link LinkTiles#LIVE}.
 */
public final class ServerTileStore implements LinkTiles.Source {

    /** A stored tile's bytes and the etag it ships under. */
    public record Encoded(byte[] bytes, long etag) {}

    private final Path dir;
    private final TileDiskCache cache;

    ServerTileStore(String dim, Path dir, long capBytes) {
        this.dir = dir;
        this.cache = new TileDiskCache(dir, capBytes);
        // Naming the folder lets a deleted file be mapped back to this dimension; the
        // listener itself is for the writes, which come with server capture.
        LinkTiles.LIVE.listener(dim, dir);
        cache.onDelete(LinkTiles.LIVE::fileDeleted);
        cache.scan();
    }

    /** The stored tile, or {@code null} when there is none or it is unreadable. */
    @Override
    @Nullable
    public Encoded encoded(int lod, int tx, int tz) {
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
