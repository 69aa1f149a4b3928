/*
 * Registers the five NeroMaps blocks under the neromaps namespace. Each is built from a lambda
 * that receives its registry key and feeds it into a fresh gray metal property set from metal().
 * Every block turns off occlusion, and the map table and trail marker add a constant light level
 * that ignores block state.
 */
package za.co.weldedor.neromaps.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

import za.co.weldedor.nerolandcore.registry.RegistrationProvider;
import za.co.weldedor.neromaps.block.CartographyDeskBlock;
import za.co.weldedor.neromaps.block.MapTableBlock;
import za.co.weldedor.neromaps.block.SignpostBlock;
import za.co.weldedor.neromaps.block.TrailMarkerBlock;
import za.co.weldedor.neromaps.block.WallMapBlock;

/**
 * All NeroMaps blocks, on the shared {@link RegistrationProvider}. Each property chain carries its
 * own registry key.
 */
public final class ModBlocks {

    private ModBlocks() {}

    /**
     * Shared block provider; the block entity types and block items reach these entries through
     * get().
     */
    public static final RegistrationProvider<Block> BLOCKS =
            RegistrationProvider.get(Registries.BLOCK, "neromaps");

    /** The cartography desk. */
    public static final RegistrationProvider.RegistryEntry<Block> CARTOGRAPHY_DESK = BLOCKS.register(
            "cartography_desk", key -> new CartographyDeskBlock(metal(key, 2.5F).noOcclusion()));

    /** Wall map. */
    public static final RegistrationProvider.RegistryEntry<Block> WALL_MAP =
            BLOCKS.register("wall_map", key -> new WallMapBlock(metal(key, 1.0F).noOcclusion()));

    /** Signpost. */
    public static final RegistrationProvider.RegistryEntry<Block> SIGNPOST =
            BLOCKS.register("signpost", key -> new SignpostBlock(metal(key, 1.0F).noOcclusion()));

    /** Map table: emits light level 4. */
    public static final RegistrationProvider.RegistryEntry<Block> MAP_TABLE = BLOCKS.register(
            "map_table", key -> new MapTableBlock(metal(key, 2.0F).noOcclusion()
                    .lightLevel(state -> 4)));

    /** Trail marker: emits light level 5. */
    public static final RegistrationProvider.RegistryEntry<Block> TRAIL_MARKER = BLOCKS.register(
            "trail_marker", key -> new TrailMarkerBlock(metal(key, 0.3F).noOcclusion()
                    .lightLevel(state -> 5)));

    /** Gray metal properties with the given strength and blast resistance 6. */
    private static BlockBehaviour.Properties metal(ResourceKey<Block> key, float hardness) {
        // Each call builds a new Properties chain, so tweaks like noOcclusion or lightLevel on one
        // block never leak into another. setId must carry the key passed to the factory. strength
        // takes hardness as destroy time and 6.0 as explosion resistance, so a trail marker (0.3)
        // breaks far faster than the cartography desk (2.5), while both resist blasts equally.
        return BlockBehaviour.Properties.of()
                .setId(key)
                .mapColor(MapColor.COLOR_GRAY)
                .strength(hardness, 6.0F)
                .sound(SoundType.METAL);
    }

    /**
     * Calling it forces class initialisation, which runs the registrations above.
     */
    public static void init() {}
}
