/*
 * Boots one example game for the whole class and drives each item's use action from the player's
 * hands, reading the action-bar reply. The tests share that game and the player's inventory, so
 * their order matters. The atlas test runs first, while nothing is explored. The upgrade test uses
 * the atlas it left in hand, and the compass test follows. The creative tab test has no order and
 * so runs after them; it only reads the registry.
 */
package za.co.weldedor.neromaps.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.List;

import example.Example;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import za.co.weldedor.neromaps.atlas.AtlasItem;
import za.co.weldedor.neromaps.store.PlayerStore;

/** The items' jobs, used from the example's hands; the atlas first, as nothing is explored in the first second. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ItemJobsTest {

    /**
     * JUnit creates one temporary folder for the class, which serves as the game's directory.
     */
    @TempDir
    static Path dir;
    static Example game;

    @BeforeAll
    static void boot() {
        // One game serves every test in this class, so the state each test leaves behind carries
        // over to the next.
        game = Example.start(dir);
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    /**
     * Runs the given set-up commands, uses the held item and returns the last log line without its
     * action-bar tag; this relies on the use reply being the last line written.
     */
    private static String use(String... lines) {
        for (String line : lines) game.run(line);
        game.run("use");
        List<String> all = game.lines();
        return all.get(all.size() - 1).replace("[action bar] ", "");
    }

    private static ItemStack hand(InteractionHand hand) {
        return game.player.getItemInHand(hand);
    }

    @Test
    @Order(1)
    void atlasRecordsAndMerges() {
        // Nothing is explored yet, so the blank atlas is not used up and both blanks stay.
        assertEquals("Nothing explored around here to record",
                use("give neromaps:atlas_blank 2", "hold neromaps:atlas_blank"));
        assertEquals(2, hand(InteractionHand.MAIN_HAND).getCount());
        // After 25 ticks some area is explored. Recording it uses up one blank and reports 4 of 16
        // regions.
        game.tick(25);
        assertEquals("Atlas recorded 4 of 16 regions", use());
        assertEquals(1, hand(InteractionHand.MAIN_HAND).getCount(), "one blank used up");
        // Using the filled atlas merges its 4 regions into the player's stored explored map, which
        // the next assertion reads straight from the store.
        assertEquals("Added 4 region(s) from the atlas to your map", use("hold neromaps:atlas"));
        assertEquals(4, PlayerStore.get(game.server).record(game.player.getUUID()).explored()
                .regionCount("minecraft:overworld"));
        // Using the atlas while sneaking records again instead of merging, so it gives the same
        // count.
        assertEquals("Atlas recorded 4 of 16 regions", use("sneak on"));
        game.run("sneak off");
        assertEquals("minecraft:overworld", AtlasItem.data(hand(InteractionHand.MAIN_HAND)).dimension());
    }

    @Test
    @Order(2)
    void upgradesNeedTheAtlasInTheOtherHand() {
        // Five pages are given. The first use is refused because no atlas is in the other hand;
        // the next three uses are accepted, which leaves the two pages counted below.
        game.run("give neromaps:atlas_upgrade_pages 5");
        assertEquals("Hold an atlas in your other hand", use("hold neromaps:atlas_upgrade_pages"));
        // Swap moves the atlas to the off hand, and the pages are then held in the main hand.
        use("hold neromaps:atlas", "swap", "hold neromaps:atlas_upgrade_pages");
        use();
        // Each accepted page adds 16 regions: 16 at first, 64 after three pages, and 80 after the
        // fourth page that the binding allows.
        assertEquals("Atlas upgraded: it now holds 64 regions", use());
        assertEquals("This atlas can't take any more upgrades", use());
        assertEquals(2, hand(InteractionHand.MAIN_HAND).getCount(), "the refused page stays");
        game.run("give neromaps:atlas_upgrade_binding");
        assertEquals("Atlas upgraded: it now holds 64 regions", use("hold neromaps:atlas_upgrade_binding"));
        assertEquals("Atlas upgraded: it now holds 80 regions", use("hold neromaps:atlas_upgrade_pages"));
        // The atlas now sits in the off hand and records four pages.
        assertEquals(4, AtlasItem.data(hand(InteractionHand.OFF_HAND)).pages());
    }

    @Test
    @Order(3)
    void compassCyclesWaypointsAndDeaths() {
        // The compass cycles through this dimension's waypoints and then its death points, wraps
        // back to the first one, and stores its target as a lodestone tracker component.
        game.run("give neromaps:waypoint_compass");
        assertEquals("No waypoints in this dimension", use("hold neromaps:waypoint_compass"));
        game.run("/neromaps waypoint add 10 64 -5 Home");
        game.run("/neromaps waypoint add 20 70 5 Mine");
        game.run("kill");
        assertEquals("Compass points to Home", use());
        assertEquals(new BlockPos(10, 64, -5), hand(InteractionHand.MAIN_HAND).get(DataComponents.LODESTONE_TRACKER)
                .target().orElseThrow().pos());
        assertEquals("Compass points to Mine", use());
        assertEquals("Compass points to Death point 1", use());
        assertEquals("Compass points to Home", use());
        // Using the compass while sneaking clears the target and removes the tracker component, as
        // the final assertion shows.
        assertEquals("Compass target cleared", use("sneak on"));
        game.run("sneak off");
        assertNull(hand(InteractionHand.MAIN_HAND).get(DataComponents.LODESTONE_TRACKER));
    }

    /**
     * Only reads the creative tab registered as neromaps:neromaps, checking its title and that its
     * ten item paths appear in this order.
     */
    @Test
    void creativeTabHoldsTheTenItemsInOrder() {
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(
                Identifier.fromNamespaceAndPath("neromaps", "neromaps"));
        assertEquals("NeroMaps", tab.getDisplayName().getString());
        assertEquals(List.of("cartography_desk", "wall_map", "map_table", "signpost", "trail_marker", "atlas_blank",
                "atlas", "atlas_upgrade_pages", "atlas_upgrade_binding", "waypoint_compass"),
                tab.getDisplayItems().stream().map(s -> BuiltInRegistries.ITEM.getKey(s.getItem()).getPath()).toList());
    }
}
