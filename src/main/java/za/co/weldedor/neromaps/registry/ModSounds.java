/*
 * Registers one variable-range sound event per key in MapIds.SOUNDS under the neromaps namespace
 * and looks them up by bare key. When the class loads, a static block fills an insertion-ordered
 * map from key to registry entry, and get resolves sounds through that map.
 */
package za.co.weldedor.neromaps.registry;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.registry.RegistrationProvider;

/** All mod sound events. */
public final class ModSounds {
    public static final RegistrationProvider<SoundEvent> SOUNDS =
            RegistrationProvider.get(Registries.SOUND_EVENT, "neromaps");

    /**
     * LinkedHashMap keeps keys in MapIds.SOUNDS order; a repeated key would overwrite the earlier
     * map entry.
     */
    private static final Map<String, RegistrationProvider.RegistryEntry<SoundEvent>> BY_KEY =
            new LinkedHashMap<>();

    static {
        for (String key : MapIds.SOUNDS) {
            // Each event's id is built from the identifier of the key handed to the factory.
            BY_KEY.put(key, SOUNDS.register(key, k -> SoundEvent.createVariableRangeEvent(k.identifier())));
        }
    }

    private ModSounds() {}

    /** Sound by key (without mod id), or null if unknown. */
    public static @Nullable SoundEvent get(String key) {
        var e = BY_KEY.get(key);
        // Unknown keys return null, and known keys read the entry's value at call time.
        return e == null ? null : e.get();
    }

    /**
     * Calling it triggers class initialization, which runs the static block.
     */
    public static void init() {}
}
