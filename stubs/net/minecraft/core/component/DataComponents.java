// Stand-in for Minecraft's net.minecraft.core.component.DataComponents (host program; not served by any registry).
package net.minecraft.core.component;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.component.LodestoneTracker;

/** The game's own item components (only those the mod uses). */
public final class DataComponents {
    private DataComponents() {}

    public static final DataComponentType<LodestoneTracker> LODESTONE_TRACKER =
            register("lodestone_tracker", DataComponentType.<LodestoneTracker>builder().build());

    private static <T> DataComponentType<T> register(String name, DataComponentType<T> type) {
        return BuiltInRegistries.DATA_COMPONENT_TYPE.register(
                ResourceKey.create(Registries.DATA_COMPONENT_TYPE, Identifier.withDefaultNamespace(name)), type);
    }
}
