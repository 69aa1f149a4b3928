// Working replacement for NerolandCore's za.co.weldedor.nerolandcore.map.MapLayerProvider, written from NeroMaps' callers (the real library is not served by any registry).
package za.co.weldedor.nerolandcore.map;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** A mod's source of map layers, registered with {@link MapLayerRegistry#register}. */
public interface MapLayerProvider {
    String modId();

    /** The layers this provider fills. */
    List<MapLayerInfo> layers();

    /** Puts the items that {@code viewer} may see in {@code bounds} of {@code dimension} into {@code sink}. */
    void query(MapViewer viewer, ResourceKey<Level> dimension, MapBounds bounds, MapLayerSink sink);

    /** Badges on whole levels for {@code viewer}; none unless the provider has some. */
    default List<MapDimensionBadge> dimensionBadges(MapViewer viewer) {
        return List.of();
    }
}
