/*
 * Declares the mod's key bindings as static fields, all registered under a single neromaps
 * category. The all() list gives them out in declaration order for registration.
 */
package za.co.weldedor.neromaps.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

/**
 * Key bindings, created statically; the last three are unbound by default.
 * A single category hosts them all — players find map actions in one place.
 */
public final class MapKeys {

    /**
     * The category is created during class initialisation, before the key fields. That order
     * matters because key() passes CATEGORY to every binding.
     */
    public static final KeyMapping.Category CATEGORY =
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath("neromaps", "neromaps"));

    public static final KeyMapping WORLD_MAP = key("world_map", 77); // M
    public static final KeyMapping TOGGLE_MINIMAP = key("toggle_minimap", 89); // Y
    public static final KeyMapping ZOOM_IN = key("zoom_in", 61); // =
    public static final KeyMapping ZOOM_OUT = key("zoom_out", 45); // -
    public static final KeyMapping NEW_WAYPOINT = key("new_waypoint", 85); // U
    /**
     * InputConstants.UNKNOWN gives this key and the next two no default key, so the player must
     * bind them.
     */
    public static final KeyMapping TOGGLE_BEAMS = key("toggle_beams", InputConstants.UNKNOWN.getValue());
    public static final KeyMapping CYCLE_PRESET = key("cycle_preset", InputConstants.UNKNOWN.getValue());
    public static final KeyMapping OPEN_SETTINGS = key("open_settings", InputConstants.UNKNOWN.getValue());

    private static final List<KeyMapping> ALL = List.of(
            WORLD_MAP, TOGGLE_MINIMAP, ZOOM_IN, ZOOM_OUT, NEW_WAYPOINT, TOGGLE_BEAMS, CYCLE_PRESET, OPEN_SETTINGS);

    private static KeyMapping key(String name, int defaultKey) {
        // The translation key is "key.neromaps." followed by the name, for example
        // "key.neromaps.world_map".
        return new KeyMapping("key.neromaps." + name, defaultKey, CATEGORY);
    }

    public static List<KeyMapping> all() {
        return ALL;
    }

    private MapKeys() {}
}
