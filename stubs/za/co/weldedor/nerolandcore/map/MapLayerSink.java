// Working replacement for NerolandCore's za.co.weldedor.nerolandcore.map.MapLayerSink, written from NeroMaps' callers (the real library is not served by any registry).
package za.co.weldedor.nerolandcore.map;

import net.minecraft.resources.Identifier;

/** Where a provider puts the items of a query; each layer takes at most {@link MapLayerRegistry#MAX_PER_LAYER}. */
public interface MapLayerSink {
    /** True once {@code layer} holds all the items it may; further items of it are dropped. */
    boolean isFull(Identifier layer);

    void marker(MapMarker marker);

    void area(MapArea area);
}
