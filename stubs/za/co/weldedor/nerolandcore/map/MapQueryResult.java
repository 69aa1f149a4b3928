// Working replacement for NerolandCore's za.co.weldedor.nerolandcore.map.MapQueryResult, written from NeroMaps' callers (the real library is not served by any registry).
package za.co.weldedor.nerolandcore.map;

import java.util.List;

/**
 * What one mod's providers gave for a query, and how long they took. {@code failed}: a provider
 * threw (then there are no items).
 */
public record MapQueryResult(long elapsedNanos, boolean failed, List<MapMarker> markers,
                             List<MapArea> areas) {
    public MapQueryResult {
        markers = List.copyOf(markers);
        areas = List.copyOf(areas);
    }
}
