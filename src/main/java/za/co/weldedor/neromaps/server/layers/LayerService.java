package za.co.weldedor.neromaps.server.layers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import za.co.weldedor.nerolandcore.map.MapArea;
import za.co.weldedor.nerolandcore.map.MapBounds;
import za.co.weldedor.nerolandcore.map.MapDimensionBadge;
import za.co.weldedor.nerolandcore.map.MapEvents;
import za.co.weldedor.nerolandcore.map.MapLabel;
import za.co.weldedor.nerolandcore.map.MapLayerInfo;
import za.co.weldedor.nerolandcore.map.MapLayerProvider;
import za.co.weldedor.nerolandcore.map.MapLayerRegistry;
import za.co.weldedor.nerolandcore.map.MapMarker;
import za.co.weldedor.nerolandcore.map.MapQueryResult;
import za.co.weldedor.nerolandcore.map.MapViewer;
import za.co.weldedor.neromaps.network.MapNetwork;
import za.co.weldedor.neromaps.network.Payloads;
import za.co.weldedor.neromaps.server.MapServer;

/**
 * Serves map-core layers to the minimap and the full-minimap window.
 *
 * <p>Polls are lazy and isolated: each second, up to {@link #VIEWERS_PER_SECOND} viewers needing a
 * refresh (something changed in their dimension, or their age reached {@link #REFRESH_SECONDS}) get
 * ONE {@link MapQueryResult} per provider, each timed against {@link #PROVIDER_BUDGET_NANOS} - a
 * provider over budget is skipped for {@link #SKIP_REFRESHES} seconds and its layers simply hold
 * their last-reported items. The diff against what each client holds travels as an incremental
 * {@link Payloads.LayerDelta}: upserts and removes, full resends only on first update and dimension
 * change. Dimension badges travel separately and only on change.</p>
 *
 * <p>All state lives here and resets with the server ({@link #reset()}); threads: everything except
 * the event queue filled by {@link #init}'s hook runs on the server thread.</p>
 */
public final class LayerService {
    private LayerService() {}

    public static final long PROVIDER_BUDGET_NANOS = 2_000_000L;
    public static final int SKIP_REFRESHES = 10;
    public static final int MAX_ITEMS = 1024;
    public static final int VIEWERS_PER_SECOND = 16;
    public static final int REFRESH_SECONDS = 5;
    public static final int MINIMAP_RADIUS = 512;

    /** What one client currently holds - the delta's baseline. */
    private static final class Viewer {
        String dimension = "";
        final Map<String, Payloads.LayerItem> sent = new HashMap<>();
        List<Payloads.DimensionBadge> badges = List.of();
        MapBounds view;
        String viewDimension = "";
        boolean viewOpen;
        boolean dirty = true;    // refresh now (join, event, view, shares, dimension change)
        boolean reset = true;    // next update is a full resend (join or dimension change)
        int age;                 // polls since the last refresh
    }

    private static final LinkedHashMap<UUID, Viewer> VIEWERS = new LinkedHashMap<>();
    private static final Map<String, Integer> SKIP = new HashMap<>();
    private static final ConcurrentLinkedQueue<MapEvents.LayerChanged> EVENTS = new ConcurrentLinkedQueue<>();
    /** Whether the event hook is registered; it is registered only once and not undone by
     *  {@link #reset}. */
    private static final AtomicBoolean LISTENING = new AtomicBoolean();

    // Running counters for the perf card.
    private static long queries;
    private static long queryNanos;
    private static long slowSkips;
    private static long itemsSent;
    private static long capped;

    /** Register the event hook, once; the queue is capped at 4096 pending events. */
    public static void init() {
        // compareAndSet keeps init idempotent across server restarts, since reset leaves the hook
        // in place.
        if (LISTENING.compareAndSet(false, true))
            MapEvents.onLayerChanged(e -> { if (EVENTS.size() < 4096) EVENTS.add(e); });
    }

    public static void reset() {
        VIEWERS.clear();
        SKIP.clear();
        EVENTS.clear();
        queries = queryNanos = slowSkips = itemsSent = capped = 0;
    }

    // ---- lifecycle hooks ------------------------------------------------------------------------

    public static void joined(ServerPlayer p) {
        Viewer v = new Viewer();
        v.dimension = MapServer.dimension(p);
        VIEWERS.put(p.getUUID(), v);
        // The catalogue always goes out, even when empty.
        List<Payloads.LayerInfo> infos = new ArrayList<>();
        for (MapLayerInfo info : MapLayerRegistry.layers()) {
            String id = info.id().toString();
            infos.add(new Payloads.LayerInfo(id, info.titleKey(), info.icon().toString(),
                    info.defaultVisible(),
                    info.defaultOnMinimap() && !LayerItems.MINIMAP_OFF_BY_DEFAULT.contains(id)));
        }
        MapNetwork.send(p, new Payloads.LayerCatalogue(infos));
    }

    public static void left(UUID id) { VIEWERS.remove(id); }

    public static void dimensionChanged(ServerPlayer p) {
        Viewer v = VIEWERS.get(p.getUUID());
        if (v != null) {
            v.dimension = MapServer.dimension(p);
            v.sent.clear();
            v.reset = true;
            v.dirty = true;
            v.viewOpen = false;   // the old view belongs to the previous dimension
        }
    }

    /** Shares changed for one viewer: refresh them on the next poll. */
    public static void sharesChanged(UUID id) {
        Viewer v = VIEWERS.get(id);
        if (v != null) v.dirty = true;
    }

    /** The client's full-minimap window moved or opened: the view IS the render area. */
    public static void view(ServerPlayer p, Payloads.LayerView msg) {
        Viewer v = VIEWERS.get(p.getUUID());
        if (v == null) return;
        v.viewOpen = msg.open();
        v.viewDimension = msg.dimension();
        v.view = new MapBounds(msg.minX(), msg.minZ(), msg.maxX(), msg.maxZ()).clampSpan();
        v.dirty = true;
    }

    // ---- the poll -------------------------------------------------------------------------------

    /** One poll second. Called from the server loop (server thread). */
    public static void second(MinecraftServer s, List<ServerPlayer> players) {
        // Events first: each names a dimension (+ optional audience), never an area. Deduped per
        // poll, so repeated events become ONE dirty flag per viewer here.
        Set<String> seen = new HashSet<>();
        MapEvents.LayerChanged e;
        while ((e = EVENTS.poll()) != null) {
            String dim = e.dimension().identifier().toString();
            // The audience is part of the key, so a null-audience event and a targeted one for the
            // same layer are both handled.
            String k = e.layer() + "|" + dim + "|" + e.audience();
            if (!seen.add(k)) continue;
            if (e.audience() != null) {
                Viewer v = VIEWERS.get(e.audience());
                // A targeted event is ignored when its viewer is in another dimension.
                if (v != null && v.dimension.equals(dim)) v.dirty = true;
            } else {
                for (Viewer v : VIEWERS.values()) if (v.dimension.equals(dim)) v.dirty = true;
            }
        }
        // With no providers this returns before ages grow or cool-downs tick. Events are still
        // drained, so dirty flags wait for the first provider.
        if (MapLayerRegistry.providers().isEmpty()) return;
        // Cool-downs tick down globally.
        SKIP.replaceAll((k, n) -> Math.max(0, n - 1));

        int budget = VIEWERS_PER_SECOND;
        for (ServerPlayer p : players) {
            Viewer v = VIEWERS.get(p.getUUID());
            if (v == null) continue;
            v.age++;
            // Viewers past the per-second budget still age and keep their dirty flag, so they are
            // served on a later poll; players early in the list are always served first.
            if (budget <= 0) continue;
            if (!v.dirty && v.age < REFRESH_SECONDS) continue;
            budget--;
            refresh(p, v);
        }
    }

    private static void refresh(ServerPlayer p, Viewer v) {
        // Age and dirty are cleared up front, so a refresh where every provider is skipped or
        // failed still counts as done.
        v.age = 0;
        v.dirty = false;
        ServerLevel level = p.level();
        ResourceKey<Level> dim = level.dimension();
        String dimId = dim.identifier().toString();
        // The window's view is used only while it is open and in the player's current dimension;
        // otherwise the area is a square of MINIMAP_RADIUS blocks around the player.
        MapBounds bounds = v.viewOpen && dimId.equals(v.viewDimension) && v.view != null
                ? v.view
                : MapBounds.around(p.getBlockX(), p.getBlockZ(), MINIMAP_RADIUS);
        MapViewer viewer = MapViewer.of(p);

        Map<String, Payloads.LayerItem> now = new LinkedHashMap<>();
        Set<String> keep = new HashSet<>();
        int total = 0;
        for (MapLayerProvider provider : MapLayerRegistry.providers()) {
            String mod = provider.modId();
            // Layer ids go into keep so the diff leaves their items with the client instead of
            // removing them.
            if (SKIP.getOrDefault(mod, 0) > 0) {
                // A skipped provider's layers hold their last items; the diff must not call removal.
                for (MapLayerInfo info : provider.layers()) keep.add(info.id().toString());
                continue;
            }
            MapQueryResult r = MapLayerRegistry.query(mod, viewer, dim, bounds);
            queries++;
            queryNanos += r.elapsedNanos();
            // An over-budget result is still used for this refresh; only later polls skip the
            // provider. SKIP is ticked down before refreshing, so a value of 10 set now skips the
            // next 9 polls and the provider is queried again on the 10th.
            if (r.elapsedNanos() > PROVIDER_BUDGET_NANOS) {
                SKIP.put(mod, SKIP_REFRESHES);
                slowSkips++;
            }
            // The timing check runs before the failure check, so a slow failing provider is both
            // put on cool-down and has its layers kept.
            if (r.failed()) {
                // A failed query's layers hold their last items too, as a skipped provider's do.
                for (MapLayerInfo info : provider.layers()) keep.add(info.id().toString());
                continue;
            }
            Map<String, Identifier> icons = new HashMap<>();
            for (MapLayerInfo info : provider.layers()) icons.put(info.id().toString(), info.icon());
            for (MapMarker m : r.markers()) {
                // MAX_ITEMS caps the sum over all providers in one refresh, so earlier providers
                // and markers before areas win. The capped counter rises at most once per loop.
                if (total >= MAX_ITEMS) { capped++; break; }
                Payloads.LayerItem item = LayerItems.of(m, icons.get(m.layer().toString()));
                // A repeated key overwrites the earlier item but still counts toward the cap.
                now.put(item.key(), item);
                total++;
            }
            for (MapArea a : r.areas()) {
                if (total >= MAX_ITEMS) { capped++; break; }
                Payloads.LayerItem item = LayerItems.of(a);
                now.put(item.key(), item);
                total++;
            }
        }

        badges(p, viewer, v);

        // On reset the baseline is emptied so every item goes out as an upsert. The delta is sent
        // even when empty, so the client learns the new dimension and reset flag.
        boolean reset = v.reset;
        if (reset) v.sent.clear();
        LayerItems.Delta d = LayerItems.diff(v.sent, now, keep);
        if (reset || !d.isEmpty()) {
            v.reset = false;
            itemsSent += d.upserts().size();
            MapNetwork.send(p, new Payloads.LayerDelta(dimId, reset, d.upserts(), d.removed()));
        }
    }

    private static void badges(ServerPlayer p, MapViewer viewer, Viewer v) {
        List<Payloads.DimensionBadge> out = new ArrayList<>();
        for (MapLayerProvider provider : MapLayerRegistry.providers()) {
            // Providers on cool-down add no badges, so their badges drop out of the list until the
            // cool-down ends. Badges are gathered after the queries, so a provider put on
            // cool-down in this refresh loses its badges at once.
            if (SKIP.getOrDefault(provider.modId(), 0) > 0) continue;
            for (MapDimensionBadge b : MapLayerRegistry.dimensionBadges(provider.modId(), viewer)) {
                MapLabel l = b.label();
                out.add(new Payloads.DimensionBadge(b.id().toString(), b.dimension().identifier().toString(),
                        b.icon().toString(), l == null ? "" : l.text(), l != null && l.literal()));
            }
        }
        // The comparison is ordered, so a reordered but otherwise equal list is also resent. The
        // initial empty baseline means no message goes out while nobody has badges.
        if (!out.equals(v.badges)) {
            v.badges = out;
            MapNetwork.send(p, new Payloads.DimensionBadges(out));
        }
    }

    // ---- perf card ------------------------------------------------------------------------------

    /** What the perf panel prints: one summary line of the counters. */
    public static List<String> perfLines() {
        List<String> l = new ArrayList<>();
        l.add("layer viewers " + VIEWERS.size() + ", providers " + MapLayerRegistry.providers().size()
                + ", queries " + queries
                + (queries == 0 ? "" : String.format(" (%.1f us avg)", queryNanos / 1000.0 / queries))
                + ", slow skips " + slowSkips + ", items sent " + itemsSent + ", capped " + capped);
        return l;
    }
}
