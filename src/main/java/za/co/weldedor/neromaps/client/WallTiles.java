package za.co.weldedor.neromaps.client;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neromaps.client.texture.WorldMapTextures;
import za.co.weldedor.neromaps.colour.MapStyle;
import za.co.weldedor.neromaps.colour.RasterOptions;
import za.co.weldedor.neromaps.colour.TileLookup;
import za.co.weldedor.neromaps.network.Payloads;
import za.co.weldedor.neromaps.platform.Services;
import za.co.weldedor.neromaps.tile.Tile;
import za.co.weldedor.neromaps.tile.TileCodec;
import za.co.weldedor.neromaps.tile.TileCorruptException;
import za.co.weldedor.neromaps.tile.TileKey;

/**
 * The client-side cache for server-sent tiles, bounded to {@link #MAX_TILES}
 * in least-recently-used order.
 *
 * <p>The cached etag rides each request so an unchanged tile answers with no
 * payload; a tile whose etag moved is overwritten by the newcomer.
 */
public final class WallTiles {

    public static final int MAX_TILES = 48;

    private record Entry(Tile tile, long etag) {}

    /**
     * Access order is on: each get moves an entry to the tail, so the iterator's head is the least
     * recently used.
     */
    private static final LinkedHashMap<String, Entry> TILES = new LinkedHashMap<>(64, 0.75f, true);
    /** key → last request time, so a tile is asked for at most once per {@link #ASK_EVERY_MS}. */
    private static final Map<String, Long> ASKED = new HashMap<>();

    public static final long ASK_EVERY_MS = 10_000L;

    private static final RasterOptions RASTER = new RasterOptions();
    private static @Nullable WorldMapTextures textures;
    private static int ticks;

    static {
        RASTER.set(MapStyle.DAY_NIGHT, false, false, 63);
    }

    private WallTiles() {}

    private static String key(String dim, long tileKey) {
        // A dimension id plus the packed tile key, so the same tile coordinates in two dimensions
        // never collide.
        return dim + "|" + tileKey;
    }

    public static @Nullable Tile get(String dim, int lod, int tx, int tz) {
        Entry e = TILES.get(key(dim, TileKey.tile(lod, tx, tz)));
        return e == null ? null : e.tile;
    }

    /** Tiles wanted since the last pump, per dimension and LOD. */
    private static final Map<String, Map<Integer, LongOpenHashSet>> WANTED = new HashMap<>();

    public static void want(String dim, int lod, int tx, int tz) {
        WANTED.computeIfAbsent(dim, k -> new HashMap<>())
                .computeIfAbsent(lod, k -> new LongOpenHashSet())
                .add(TileKey.tile(lod, tx, tz));
    }

    public static TileLookup lookup(String dim) {
        return (lod, tx, tz) -> get(dim, lod, tx, tz);
    }

    public static RasterOptions raster() {
        return RASTER;
    }

    public static WorldMapTextures textures() {
        WorldMapTextures t = textures;
        if (t == null) {
            // Created lazily on first use, and again after clear() closes it.
            t = new WorldMapTextures(16);
            textures = t;
        }
        return t;
    }

    public static void accept(Payloads.TileData p) {
        long tk = TileKey.tile(p.lod(), p.tx(), p.tz());
        String k = key(p.dimension(), tk);
        // An empty payload means the server kept the etag we sent. The get only refreshes the
        // tile's LRU position and is a no-op for an uncached key.
        if (p.data().length == 0) {
            // unchanged: keep the cached tile
            TILES.get(k); // touch
            return;
        }
        try {
            // A failed decode throws before the put, so an older cached copy of the tile stays.
            TILES.put(k, new Entry(TileCodec.decode(p.data()), p.etag()));
            while (TILES.size() > MAX_TILES) {
                // The iterator's head is the least recently used entry.
                TILES.remove(TILES.keySet().iterator().next());
            }
        } catch (TileCorruptException ignored) {
            // a bad tile is never rendered
        }
    }

    /** Every 20th call batches the wanted set into one request; other calls begin a texture frame. */
    public static void tick() {
        // Calls 1 to 19 begin a texture frame. Call 20 sends a request and begins no frame.
        if (++ticks % 20 != 0) {
            var t = textures;
            if (t != null) t.beginFrame();
            return;
        }
        // Wants are dropped when there is nothing to send or the server lacks the mod, so the set
        // never grows across pumps.
        if (WANTED.isEmpty() || !ClientState.INSTANCE.serverHasMod()) {
            WANTED.clear();
            return;
        }
        long now = System.currentTimeMillis();
        outer:
        for (var d : WANTED.entrySet()) {
            for (var l : d.getValue().entrySet()) {
                long[] keys = new long[Payloads.MAX_TILE_REQUEST];
                long[] etags = new long[keys.length];
                int n = 0;
                for (long tk : l.getValue()) {
                    String k = key(d.getKey(), tk);
                    Long asked = ASKED.get(k);
                    // A tile asked within the last 10 s is skipped; it is neither re-marked nor
                    // sent.
                    if (asked != null && now - asked < ASK_EVERY_MS) continue;
                    ASKED.put(k, now);
                    Entry e = TILES.get(k);
                    keys[n] = tk;
                    // 0 is sent as the etag for a tile with no cached copy.
                    etags[n++] = e == null ? 0L : e.etag;
                    // A batch never exceeds MAX_TILE_REQUEST. Tiles left over are not marked asked
                    // and must be wanted again.
                    if (n == keys.length) break;
                }
                if (n > 0) {
                    Services.NETWORK.sendToServer(
                            new Payloads.TileRequest(d.getKey(), l.getKey(),
                                    Arrays.copyOf(keys, n), Arrays.copyOf(etags, n)));
                    // Only one dimension and LOD pair is sent per pump. The rest of WANTED is
                    // discarded below and must be re-wanted.
                    break outer; // one batch per pump
                }
            }
        }
        WANTED.clear();
        // Stale entries are swept only once the map passes 512, keeping the sweep off most pumps.
        if (ASKED.size() > 512) ASKED.values().removeIf(t -> now - t > ASK_EVERY_MS);
    }

    /** Drops every cached tile, pending request and texture. */
    public static void clear() {
        TILES.clear();
        ASKED.clear();
        WANTED.clear();
        var t = textures;
        if (t != null) {
            // Closed and nulled so the next textures() call builds a fresh set.
            t.close();
            textures = null;
        }
    }
}
