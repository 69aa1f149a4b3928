/*
 * Registers two item stack data components, the atlas state and the wall map print. Each is saved
 * with the stack through its record's codec, because the builder marks it persistent.
 */
package za.co.weldedor.neromaps.registry;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;

import za.co.weldedor.nerolandcore.registry.RegistrationProvider;
import za.co.weldedor.neromaps.atlas.AtlasData;
import za.co.weldedor.neromaps.atlas.WallPrint;

/** Data components on the shared {@link RegistrationProvider}. */
public final class ModDataComponents {

    private ModDataComponents() {}

    /**
     * Provider for the data component type registry in the neromaps namespace.
     */
    public static final RegistrationProvider<DataComponentType<?>> COMPONENTS =
            RegistrationProvider.get(Registries.DATA_COMPONENT_TYPE, "neromaps");

    /** The atlas state carried on the stack. */
    public static final RegistrationProvider.RegistryEntry<DataComponentType<AtlasData>> ATLAS =
            COMPONENTS.register(
                    "atlas", key -> DataComponentType.<AtlasData>builder().persistent(AtlasData.CODEC).build());

    /** The wall map's print carried on the stack. */
    public static final RegistrationProvider.RegistryEntry<DataComponentType<WallPrint>> WALL_PRINT =
            COMPONENTS.register(
                    "wall_print",
                    key -> DataComponentType.<WallPrint>builder().persistent(WallPrint.CODEC).build());

    /**
     * Empty body; calling it triggers class initialisation, which runs both register calls.
     */
    public static void init() {}
}
