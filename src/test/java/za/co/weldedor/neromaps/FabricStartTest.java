package za.co.weldedor.neromaps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import example.Example;
import net.fabricmc.fabric.impl.command.client.ClientCommandInternals;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import za.co.weldedor.neromaps.client.ClientState;
import za.co.weldedor.neromaps.registry.MapIds;

/** The Fabric start: the mod booted through NeroMapsFabric and NeroMapsFabricClient, as the example does. */
class FabricStartTest {

    @TempDir
    Path dir;

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("neromaps", path);
    }

    @Test
    void bootsRegistersAndSyncsTheClient() {
        Example game = Example.start(dir);

        assertNotNull(game.server.getCommands().getDispatcher().getRoot().getChild("neromaps"));
        assertNotNull(ClientCommandInternals.getActiveDispatcher().getRoot().getChild("neromaps-client"));
        for (String block : MapIds.BLOCKS) {
            assertTrue(BuiltInRegistries.BLOCK.containsKey(id(block)), block);
        }
        for (String item : MapIds.ITEMS) {
            assertTrue(BuiltInRegistries.ITEM.containsKey(id(item)), item);
        }
        for (String sound : MapIds.SOUNDS) {
            assertTrue(BuiltInRegistries.SOUND_EVENT.containsKey(id(sound)), sound);
        }
        assertEquals(4, BuiltInRegistries.BLOCK_ENTITY_TYPE.keySet().stream()
                .filter(k -> k.getNamespace().equals("neromaps")).count());
        assertTrue(BuiltInRegistries.MENU.containsKey(id(MapIds.CARTOGRAPHY_DESK)));
        assertTrue(BuiltInRegistries.DATA_COMPONENT_TYPE.containsKey(id("atlas")));
        assertTrue(BuiltInRegistries.DATA_COMPONENT_TYPE.containsKey(id("wall_print")));
        assertFalse(BuiltInRegistries.CREATIVE_MODE_TAB.keySet().isEmpty());

        game.tick(25);
        ClientState state = ClientState.INSTANCE;
        assertTrue(state.serverHasMod(), "Hello arrived");
        assertFalse(state.worldId().equals("default"), "Hello carried the world id");
        assertNotNull(state.shares(), "Shares arrived");
        assertTrue(state.catalogue().containsKey("neromaps:signposts"), "LayerCatalogue arrived");

        game.run("/neromaps waypoint add 10 64 -5 Home");
        assertEquals(1, state.own().size(), "Waypoints arrived");
        assertEquals("Home", state.own().get(0).name());
        game.run("/neromaps waypoint list");
        assertTrue(game.lines().contains("[chat] #1 Home - minecraft:overworld at 10, 64, -5"), game.lines().toString());
        game.run("/neromaps waypoint remove x");
        assertTrue(game.lines().contains("[chat] Expected integer"), game.lines().toString());
        game.stop();
    }
}
