package za.co.weldedor.neromaps.link;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;

import za.co.weldedor.nerolandcore.link.LinkEvent;
import za.co.weldedor.nerolandcore.link.NeroLinkRegistry;
import za.co.weldedor.neromaps.fog.Visibility;
import za.co.weldedor.neromaps.server.tiles.LinkTiles;
import za.co.weldedor.neromaps.store.MapPlayerState;

/**
 * nerolink events published by NeroMaps.
 *
 * <p>Changes are marked per player and flushed once a second; changed tiles are
 * published per viewer every {@link #TILES_INTERVAL_SECONDS} seconds.
 *
 * <p>Every publish is guarded: a failing bus must never break the caller. The
 * bus is injectable so the events can be tested without the platform.
 */
public final class MapsLinkEvents {
    /** How often changed tiles are published, in seconds. */
    public static final int TILES_INTERVAL_SECONDS = 30;

    /** Most blocks listed in one tiles event. */
    public static final int MAX_BLOCKS_PER_EVENT = 64;

    /** The deep link carried by notifications. */
    public static final String DEEP_LINK = "nerolink://server/{server}/neromaps";

    /**
     * Each flag has its own bit so they can be ORed. shareRequest marks 2 | 4 = 6.
     */
    private static final int WAYPOINTS = 1;
    private static final int SHARES = 2;
    /** A new incoming request. */
    private static final int SHARE_REQUEST = 1 << 2;
    /** A death point was added; published as {@code deaths} instead of {@code waypoints}. */
    private static final int DEATH = 1 << 3;

    /** uuid -> pending event bits. */
    private static final Map<UUID, Integer> PENDING = new LinkedHashMap<>();

    private static Consumer<LinkEvent> publisher = e -> NeroLinkRegistry.eventBus().publish(e);
    private static int seconds;

    private MapsLinkEvents() {}

    /** Redirects publishes; production uses nerolink's bus. */
    public static void publishTo(Consumer<LinkEvent> sink) {
        // The sink is static and replaces the publisher for every caller until it is set again.
        publisher = sink;
    }

    /** Forgets pending events and cadence. */
    public static void reset() {
        PENDING.clear();
        seconds = 0;
    }

    public static void forget(UUID player) {
        PENDING.remove(player);
    }

    private static void mark(UUID player, int bits) {
        // The bits are ORed, for example a waypoint change (1) and a death (8) merge to 9, which
        // yields a single deaths event.
        if (player != null) PENDING.merge(player, bits, (a, b) -> a | b);
    }

    /** The player's waypoints changed. */
    public static void waypoints(UUID player) {
        mark(player, WAYPOINTS);
    }

    /** The player's share set changed - shared out, revoked, or accepted. */
    public static void shares(UUID player) {
        mark(player, SHARES);
    }

    /** The player received a new share offer. */
    public static void shareRequest(UUID recipient) {
        mark(recipient, SHARES | SHARE_REQUEST);
    }

    /** A death point was added for the player. */
    public static void death(UUID player) {
        mark(player, WAYPOINTS | DEATH);
    }

    /**
     * Once a second, from the server tick.
     *
     * @param publicMap the server's {@code publicMap} setting, used for the
     *     visible-chunk filter.
     */
    public static void second(MapPlayerState state, LinkTiles tiles, boolean publicMap, long nowMs) {
        if (!PENDING.isEmpty()) {
            // The entries are copied and the map cleared before publishing, so marks made during
            // the flush go into next second's batch instead of into the map being iterated.
            List<Map.Entry<UUID, Integer>> batch = new ArrayList<>(PENDING.entrySet());
            PENDING.clear();
            for (Map.Entry<UUID, Integer> e : batch) flush(e.getKey(), e.getValue());
        }
        // Tiles are published on every 30th call, so the first tiles event comes after 30 calls,
        // and reset starts the count again.
        if (++seconds % TILES_INTERVAL_SECONDS == 0) tiles(state, tiles, publicMap, nowMs);
    }

    private static void flush(UUID player, int bits) {
        // A death already covers the waypoint change; only the deaths event is sent.
        if ((bits & WAYPOINTS) != 0 && (bits & DEATH) == 0) publish(player, "waypoints", new JsonObject());
        if ((bits & DEATH) != 0) {
            JsonObject p = new JsonObject();
            p.add("_notify", notify("Death point marked", "A death point was added to your map."));
            publish(player, "deaths", p);
        }
        if ((bits & SHARES) != 0) {
            JsonObject p = new JsonObject();
            // An incoming request says what it is and carries a notification.
            if ((bits & SHARE_REQUEST) != 0) {
                p.addProperty("event", "request");
                p.add("_notify", notify("Map share request",
                        "Someone offered to share map data with you. Open the map to answer."));
            }
            publish(player, "shares", p);
        }
    }

    /** A notification payload: title, body and the deep link. */
    static JsonObject notify(String title, String body) {
        JsonObject n = new JsonObject();
        n.addProperty("title", title);
        n.addProperty("body", body);
        n.addProperty("deepLink", DEEP_LINK);
        return n;
    }

    private static void publish(UUID player, String topic, JsonObject payload) {
        try {
            publisher.accept(LinkEvent.forPlayer(MapsLinkModule.MODULE_ID, topic, player, payload));
        } catch (RuntimeException | LinkageError ignored) {
            // A failing bus must not break the caller.
        }
    }

    /**
     * Publishes changed tiles, per recent viewer and dimension.
     *
     * <p>Each viewer only hears about chunks {@link Visibility} lets them see.
     */
    static void tiles(MapPlayerState state, LinkTiles tiles, boolean publicMap, long nowMs) {
        // The changes are drained before the viewers are looked up, so changes that no recent
        // viewer hears about are not kept for a later round.
        Map<String, long[]> changed = tiles.drainChangedChunks();
        if (changed.isEmpty()) return;
        Set<UUID> viewers = tiles.recentViewers(nowMs);
        for (UUID viewer : viewers) {
            for (Map.Entry<String, long[]> e : changed.entrySet()) {
                Visibility v = Visibility.of(state, viewer, e.getKey(), publicMap);
                // Blocks of 128x128 chunks, de-duplicated.
                TreeSet<Long> seen = new TreeSet<>();
                for (long chunk : e.getValue()) {
                    int cx = LinkTiles.chunkX(chunk), cz = LinkTiles.chunkZ(chunk);
                    if (!v.chunk(cx, cz)) continue;
                    // An arithmetic shift floors, so chunk 130 falls in block 1 and chunk -1 in
                    // block -1.
                    seen.add(LinkTiles.chunkKey(cx >> 7, cz >> 7));
                }
                JsonArray blocks = new JsonArray();
                for (long k : seen) {
                    // The TreeSet yields keys in ascending order, so the cap keeps the first 64
                    // blocks in key order and the rest are not sent.
                    if (blocks.size() >= MAX_BLOCKS_PER_EVENT) break;
                    JsonArray b = new JsonArray(2);
                    b.add(LinkTiles.chunkX(k));
                    b.add(LinkTiles.chunkZ(k));
                    blocks.add(b);
                }
                if (blocks.isEmpty()) continue;
                JsonObject p = new JsonObject();
                p.addProperty("dim", e.getKey());
                p.addProperty("lod", 0);
                p.add("blocks", blocks);
                publish(viewer, "tiles", p);
            }
        }
    }
}
