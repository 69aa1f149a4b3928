/*
 * Registers the NeroMaps items under the neromaps namespace, including one BlockItem per block,
 * and then lists them for the creative tab. Block items go through block(), which reads the
 * matching ModBlocks entry only when the item factory runs. Atlas upgrade pages set no stack size,
 * so they keep the default of 64, unlike the binding at 16. init() adds entries in its own display
 * order, which differs from the order in which the fields register.
 */
package za.co.weldedor.neromaps.registry;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

import za.co.weldedor.nerolandcore.registry.RegistrationProvider;
import za.co.weldedor.neromaps.atlas.AtlasItem;
import za.co.weldedor.neromaps.atlas.AtlasUpgradeItem;
import za.co.weldedor.neromaps.item.WaypointCompassItem;

/** All NeroMaps items, on the shared {@link RegistrationProvider}. Block items mirror the blocks. */
public final class ModItems {

    private ModItems() {}

    public static final RegistrationProvider<Item> ITEMS =
            RegistrationProvider.get(Registries.ITEM, "neromaps");

    /** Waypoint compass; does not stack. */
    public static final RegistrationProvider.RegistryEntry<Item> WAYPOINT_COMPASS = ITEMS.register(
            "waypoint_compass", key -> new WaypointCompassItem(new Item.Properties().setId(key).stacksTo(1)));

    // --- block items ----------------------------------------------------------------------

    public static final RegistrationProvider.RegistryEntry<Item> CARTOGRAPHY_DESK =
            block("cartography_desk", ModBlocks.CARTOGRAPHY_DESK);
    public static final RegistrationProvider.RegistryEntry<Item> WALL_MAP =
            block("wall_map", ModBlocks.WALL_MAP);
    public static final RegistrationProvider.RegistryEntry<Item> SIGNPOST =
            block("signpost", ModBlocks.SIGNPOST);
    public static final RegistrationProvider.RegistryEntry<Item> MAP_TABLE =
            block("map_table", ModBlocks.MAP_TABLE);
    public static final RegistrationProvider.RegistryEntry<Item> TRAIL_MARKER =
            block("trail_marker", ModBlocks.TRAIL_MARKER);

    // --- atlas ----------------------------------------------------------------------------

    /** Blank atlas; stacks to 16. */
    public static final RegistrationProvider.RegistryEntry<Item> ATLAS_BLANK =
            ITEMS.register("atlas_blank", key -> new AtlasItem(new Item.Properties().setId(key).stacksTo(16), true));

    /** Drawn atlas; does not stack. */
    public static final RegistrationProvider.RegistryEntry<Item> ATLAS =
            ITEMS.register("atlas", key -> new AtlasItem(new Item.Properties().setId(key).stacksTo(1), false));

    /** Atlas upgrade: pages. */
    public static final RegistrationProvider.RegistryEntry<Item> ATLAS_UPGRADE_PAGES =
            ITEMS.register("atlas_upgrade_pages",
                    key -> new AtlasUpgradeItem(new Item.Properties().setId(key), false));

    /** Atlas upgrade: binding; stacks to 16. */
    public static final RegistrationProvider.RegistryEntry<Item> ATLAS_UPGRADE_BINDING =
            ITEMS.register("atlas_upgrade_binding",
                    key -> new AtlasUpgradeItem(new Item.Properties().setId(key).stacksTo(16), true));

    /**
     * Shared path for block items. block.get() sits inside the factory lambda, so the block is
     * resolved when the item is built, not when this method is called. useBlockDescriptionPrefix
     * makes the item take the block's translation key, and with no stacksTo these items stack to
     * the default 64.
     */
    private static RegistrationProvider.RegistryEntry<Item> block(
            String name, Supplier<Block> block) {
        return ITEMS.register(
                name,
                key -> new BlockItem(block.get(), new Item.Properties().setId(key).useBlockDescriptionPrefix()));
    }

    /** Record every item for the creative tab, in display order. */
    public static void init() {
        // Method references are passed rather than resolved items, so this call resolves nothing.
        // The tab puts the map table before the signpost and all block items before the atlas
        // items. The waypoint compass is registered first but listed last.
        ModCreativeTab.add(CARTOGRAPHY_DESK::get);
        ModCreativeTab.add(WALL_MAP::get);
        ModCreativeTab.add(MAP_TABLE::get);
        ModCreativeTab.add(SIGNPOST::get);
        ModCreativeTab.add(TRAIL_MARKER::get);
        ModCreativeTab.add(ATLAS_BLANK::get);
        ModCreativeTab.add(ATLAS::get);
        ModCreativeTab.add(ATLAS_UPGRADE_PAGES::get);
        ModCreativeTab.add(ATLAS_UPGRADE_BINDING::get);
        ModCreativeTab.add(WAYPOINT_COMPASS::get);
    }
}
