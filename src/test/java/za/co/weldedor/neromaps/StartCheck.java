/*
 * Checks, on a game already booted through one mod loader, that the loader's start wired
 * everything up. This covers the platform name, the server and client command roots, every block,
 * item and sound id listed in MapIds, four block entity types, the desk menu's screen, both data
 * components, a creative tab and the minimap HUD layer. It then ticks so the handshake payloads
 * land in ClientState, and sends a server command and a client-side waypoint save to see both come
 * back. The game is stopped at the end, so nothing may use it after bootsRegistersAndSyncs
 * returns.
 */
package za.co.weldedor.neromaps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import com.mojang.brigadier.CommandDispatcher;
import example.Example;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ReloadableResourceManager;

import za.co.weldedor.neromaps.client.ClientState;
import za.co.weldedor.neromaps.client.ClientWaypoints;
import za.co.weldedor.neromaps.client.ColourTables;
import za.co.weldedor.neromaps.platform.Services;
import za.co.weldedor.neromaps.registry.MapIds;
import za.co.weldedor.neromaps.store.Waypoint;

/** What each loader's start must do, checked on a game just booted through that loader. */
final class StartCheck {
    private StartCheck() {
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("neromaps", path);
    }

    static void bootsRegistersAndSyncs(Example game, String platform, CommandDispatcher<?> clientCommands) {
        assertEquals(platform, Services.PLATFORM.getPlatformName());
        assertNotNull(game.server.getCommands().getDispatcher().getRoot().getChild("neromaps"));
        assertNotNull(clientCommands.getRoot().getChild("neromaps-client"));
        for (String block : MapIds.BLOCKS) {
            assertTrue(BuiltInRegistries.BLOCK.containsKey(id(block)), block);
        }
        for (String item : MapIds.ITEMS) {
            assertTrue(BuiltInRegistries.ITEM.containsKey(id(item)), item);
        }
        for (String sound : MapIds.SOUNDS) {
            assertTrue(BuiltInRegistries.SOUND_EVENT.containsKey(id(sound)), sound);
        }
        // Counts the block entity types in the neromaps namespace instead of naming them, so
        // adding or removing one makes this check fail.
        assertEquals(4, BuiltInRegistries.BLOCK_ENTITY_TYPE.keySet().stream()
                .filter(k -> k.getNamespace().equals("neromaps")).count());
        assertTrue(MenuScreens.has(BuiltInRegistries.MENU.getValue(id(MapIds.CARTOGRAPHY_DESK))), "desk menu and screen");
        assertTrue(BuiltInRegistries.DATA_COMPONENT_TYPE.containsKey(id("atlas")));
        assertTrue(BuiltInRegistries.DATA_COMPONENT_TYPE.containsKey(id("wall_print")));
        assertFalse(BuiltInRegistries.CREATIVE_MODE_TAB.keySet().isEmpty());
        assertTrue(game.client.gui.layers().containsKey(id("minimap")), "HUD layer");

        // Twenty-five ticks let the client connect and receive the handshake payloads checked
        // below before anything is read from ClientState.
        game.tick(25);
        // A count of exactly one catches both a listener that was never registered and one
        // registered twice.
        assertEquals(1, Collections.frequency(((ReloadableResourceManager) game.client.getResourceManager())
                .listeners(), ColourTables.INSTANCE), "colour tables follow reloads, once");
        ClientState state = ClientState.INSTANCE;
        assertTrue(state.serverHasMod(), "Hello arrived");
        // Passes only once Hello has replaced the "default" world id.
        assertFalse(state.worldId().equals("default"), "Hello carried the world id");
        assertNotNull(state.shares(), "Shares arrived");
        assertTrue(state.catalogue().containsKey("neromaps:signposts"), "LayerCatalogue arrived");

        // No ticks are run between the command and the check, so the server's reply must already
        // be in own() when game.run returns.
        game.run("/neromaps waypoint add 10 64 -5 Home");
        assertEquals(1, state.own().size(), "Waypoints arrived");
        assertEquals("Home", state.own().get(0).name());
        // Saved with id 0; after three ticks the server's handling puts it second in own(), and
        // the list command below numbers it #2 in the overworld at 3, 40, 7.
        ClientWaypoints.save(new Waypoint(0, "default", "Mine", 0xE69F00, "neromaps:glyph/dot",
                "minecraft:overworld", 3, 40, 7, false, true, true), false, true);
        game.tick(3);
        assertEquals("Mine", state.own().get(1).name(), "WaypointEdit handled on the server");
        game.run("/neromaps waypoint list");
        // The failure message prints every captured line, so a change in wording shows up in the
        // report.
        assertTrue(game.lines().contains("[chat] #1 Home - minecraft:overworld at 10, 64, -5"), game.lines().toString());
        assertTrue(game.lines().contains("[chat] #2 Mine - minecraft:overworld at 3, 40, 7"), game.lines().toString());
        game.stop();
    }
}
