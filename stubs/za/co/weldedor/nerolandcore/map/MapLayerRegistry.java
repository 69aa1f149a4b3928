// Working replacement for NerolandCore's za.co.weldedor.nerolandcore.map.MapLayerRegistry, written from NeroMaps' callers (the real library is not served by any registry).
package za.co.weldedor.nerolandcore.map;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The shared map-layer registry: mods register {@link MapLayerProvider}s, map views list their
 * layers and query them. A query is timed and isolated: a provider that throws gives a
 * {@code failed} result with no items.
 */
public final class MapLayerRegistry {
    private static final Logger LOG = LoggerFactory.getLogger("NerolandCore/map");
    /** Most items one layer takes in one query. */
    public static final int MAX_PER_LAYER = 1024;

    private static final CopyOnWriteArrayList<MapLayerProvider> PROVIDERS = new CopyOnWriteArrayList<>();

    private MapLayerRegistry() {}

    /** Adds a provider; the same one twice is ignored. */
    public static void register(MapLayerProvider provider) {
        PROVIDERS.addIfAbsent(provider);
    }

    /** The providers, in registration order. */
    public static List<MapLayerProvider> providers() {
        return List.copyOf(PROVIDERS);
    }

    /** Every provider's layers, in registration order. */
    public static List<MapLayerInfo> layers() {
        List<MapLayerInfo> out = new ArrayList<>();
        for (MapLayerProvider p : PROVIDERS) {
            try {
                out.addAll(p.layers());
            } catch (RuntimeException | LinkageError e) {
                LOG.warn("Map layer provider {} failed to list its layers: {}", safeModId(p), e.toString());
            }
        }
        return out;
    }

    /** The items of {@code modId}'s providers that {@code viewer} may see in {@code bounds} of {@code dimension}. */
    public static MapQueryResult query(String modId, MapViewer viewer, ResourceKey<Level> dimension, MapBounds bounds) {
        Sink sink = new Sink();
        long start = System.nanoTime();
        boolean failed = false;
        for (MapLayerProvider p : PROVIDERS) {
            if (!modId.equals(safeModId(p))) {
                continue;
            }
            try {
                p.query(viewer, dimension, bounds, sink);
            } catch (RuntimeException | LinkageError e) {
                failed = true;
                LOG.warn("Map layer provider {} failed its query: {}", modId, e.toString());
            }
        }
        long elapsed = System.nanoTime() - start;
        return failed
                ? new MapQueryResult(elapsed, true, List.of(), List.of())
                : new MapQueryResult(elapsed, false, sink.markers, sink.areas);
    }

    /** The level badges of {@code modId}'s providers for {@code viewer}; a provider that throws gives none. */
    public static List<MapDimensionBadge> dimensionBadges(String modId, MapViewer viewer) {
        List<MapDimensionBadge> out = new ArrayList<>();
        for (MapLayerProvider p : PROVIDERS) {
            if (!modId.equals(safeModId(p))) {
                continue;
            }
            try {
                List<MapDimensionBadge> badges = p.dimensionBadges(viewer);
                if (badges != null) {
                    out.addAll(badges);
                }
            } catch (RuntimeException | LinkageError e) {
                LOG.warn("Map layer provider {} failed its badges: {}", modId, e.toString());
            }
        }
        return out;
    }

    private static String safeModId(MapLayerProvider p) {
        try {
            return String.valueOf(p.modId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** Collects one query's items, at most {@link #MAX_PER_LAYER} per layer. */
    private static final class Sink implements MapLayerSink {
        final List<MapMarker> markers = new ArrayList<>();
        final List<MapArea> areas = new ArrayList<>();
        final Map<Identifier, Integer> counts = new HashMap<>();

        @Override
        public boolean isFull(Identifier layer) {
            return counts.getOrDefault(layer, 0) >= MAX_PER_LAYER;
        }

        @Override
        public void marker(MapMarker marker) {
            if (marker != null && take(marker.layer())) {
                markers.add(marker);
            }
        }

        @Override
        public void area(MapArea area) {
            if (area != null && take(area.layer())) {
                areas.add(area);
            }
        }

        private boolean take(Identifier layer) {
            if (isFull(layer)) {
                return false;
            }
            counts.merge(layer, 1, Integer::sum);
            return true;
        }
    }
}
