/*
 * Drives a game through GameTest to check that a waypoint added by command and the world id
 * outlast a reopen. After players.json is overwritten with cut-off JSON, the next reopen must move
 * it aside as players.json.damaged and still show the same world id and waypoint.
 */
package za.co.weldedor.neromaps.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import za.co.weldedor.neromaps.GameTest;
import za.co.weldedor.neromaps.client.ClientState;

/** The player store and the world id are saved with the world and read back; a damaged file falls back. */
class PersistenceTest extends GameTest {

    @Test
    void keepsTheDataAcrossARestartAndRecoversADamagedFile() throws IOException {
        ClientState state = ClientState.INSTANCE;
        game.tick(21);
        game.run("/neromaps waypoint add 10 64 -5 Home");
        String world = state.worldId();

        game.reopen();
        game.tick(21);
        assertEquals(world, state.worldId());
        assertEquals(List.of("Home"), state.own().stream().map(Waypoint::name).toList());

        Path players = dir.resolve("saves/world/data/neromaps/players.json");
        // An unclosed array, so the file no longer parses as JSON.
        Files.writeString(players, "{\"players\": [");
        game.reopen();
        game.tick(21);
        assertTrue(Files.exists(players.resolveSibling("players.json.damaged")));
        assertEquals(world, state.worldId());
        assertEquals(List.of("Home"), state.own().stream().map(Waypoint::name).toList());
    }
}
