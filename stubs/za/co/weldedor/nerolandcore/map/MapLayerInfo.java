// Working replacement for NerolandCore's za.co.weldedor.nerolandcore.map.MapLayerInfo, written from NeroMaps' callers (the real library is not served by any registry).
package za.co.weldedor.nerolandcore.map;

import net.minecraft.resources.Identifier;

/**
 * One map layer as its provider declares it: id, title (translation key), icon, whether it starts
 * shown on the world map and on the minimap, its mod, its proximity radius (blocks; 0 = none) and
 * who sees its items.
 */
public record MapLayerInfo(Identifier id, String titleKey, Identifier icon, boolean defaultVisible,
                           boolean defaultOnMinimap, String modId, int proximityRadius, MapScope scope) {

    /** A layer of things near the viewer, built by the server; shown by default, mod = the id's namespace. */
    public static MapLayerInfo proximityBuilt(Identifier id, String titleKey, Identifier icon) {
        return new MapLayerInfo(id, titleKey, icon, true, true, id.getNamespace(), 0, MapScope.PROXIMITY);
    }

    public MapLayerInfo withProximityRadius(int radius) {
        return new MapLayerInfo(id, titleKey, icon, defaultVisible, defaultOnMinimap, modId, radius, scope);
    }

    public MapLayerInfo withDefaults(boolean visible, boolean onMinimap) {
        return new MapLayerInfo(id, titleKey, icon, visible, onMinimap, modId, proximityRadius, scope);
    }
}
