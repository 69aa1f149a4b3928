// Stand-in for Fabric API's KeyMappingHelper (host loader; not served by any registry).
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;

/** Adds a mod's key mappings to the ones the game offers. */
public final class KeyMappingHelper {
    private static final List<KeyMapping> MAPPINGS = new ArrayList<>();

    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        // Same-name mappings pass here, unlike in Fabric API.
        if (MAPPINGS.contains(mapping)) throw new IllegalArgumentException("key mapping registered twice");
        MAPPINGS.add(mapping);
        return mapping;
    }
}
