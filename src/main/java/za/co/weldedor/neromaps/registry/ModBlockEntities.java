/*
 * Registers the four NeroMaps block entity types under the neromaps namespace, each tied to the
 * one block from ModBlocks that hosts it. Map table and trail marker share the
 * SimpleTickingBlockEntity class but get separate types, because each is built through a different
 * factory method.
 */
package za.co.weldedor.neromaps.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

import za.co.weldedor.nerolandcore.registry.BlockEntityTypeCompat;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider;
import za.co.weldedor.neromaps.block.SignpostBlockEntity;
import za.co.weldedor.neromaps.block.SimpleTickingBlockEntity;
import za.co.weldedor.neromaps.block.WallMapBlockEntity;

/** NeroMaps block entities, all on the shared {@link RegistrationProvider}. */
public final class ModBlockEntities {

    private ModBlockEntities() {}

    /**
     * One provider for this registry and namespace; every entry below registers through it while
     * the class is being initialised.
     */
    public static final RegistrationProvider<BlockEntityType<?>> BLOCK_ENTITIES =
            RegistrationProvider.get(Registries.BLOCK_ENTITY_TYPE, "neromaps");

    /** Wall map block entity. */
    public static final RegistrationProvider.RegistryEntry<BlockEntityType<WallMapBlockEntity>> WALL_MAP =
            BLOCK_ENTITIES.register("wall_map",
                    key -> BlockEntityTypeCompat.create(WallMapBlockEntity::new, new Block[]{ModBlocks.WALL_MAP.get()}));

    /** Signpost block entity. */
    public static final RegistrationProvider.RegistryEntry<BlockEntityType<SignpostBlockEntity>> SIGNPOST =
            BLOCK_ENTITIES.register("signpost",
                    key -> BlockEntityTypeCompat.create(SignpostBlockEntity::new, new Block[]{ModBlocks.SIGNPOST.get()}));

    /** Map table block entity, built by {@link SimpleTickingBlockEntity#mapTable}. */
    public static final RegistrationProvider.RegistryEntry<BlockEntityType<SimpleTickingBlockEntity>> MAP_TABLE =
            BLOCK_ENTITIES.register("map_table",
                    key -> BlockEntityTypeCompat.create(SimpleTickingBlockEntity::mapTable, new Block[]{ModBlocks.MAP_TABLE.get()}));

    /** Trail marker block entity, built by {@link SimpleTickingBlockEntity#trailMarker}. */
    public static final RegistrationProvider.RegistryEntry<BlockEntityType<SimpleTickingBlockEntity>> TRAIL_MARKER =
            BLOCK_ENTITIES.register("trail_marker",
                    key -> BlockEntityTypeCompat.create(SimpleTickingBlockEntity::trailMarker, new Block[]{ModBlocks.TRAIL_MARKER.get()}));

    /**
     * The body is empty; calling it forces class initialisation, which runs the static register
     * calls above. Each factory calls its block's get() inside the lambda, so that lookup happens
     * when the factory is invoked, not during this call.
     */
    public static void init() {}
}
