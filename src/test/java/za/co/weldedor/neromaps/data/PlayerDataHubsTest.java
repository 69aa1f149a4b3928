/*
 * Builds map data for Bob: a waypoint, a waypoint share to Dev that Dev accepts, a position share
 * from Dev and a death. The data is checked through the shared export hub and then erased through
 * the shared erasure hub. After erasure the store no longer keeps Bob, Dev's client loses what Bob
 * shared, and the export has no neromaps section.
 */
package za.co.weldedor.neromaps.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

import za.co.weldedor.nerolandcore.data.PlayerDataErasure;
import za.co.weldedor.nerolandcore.data.PlayerDataExport;
import za.co.weldedor.neromaps.GameTest;
import za.co.weldedor.neromaps.client.ClientState;
import za.co.weldedor.neromaps.store.PlayerStore;

/** NerolandCore's erase and export hubs reach NeroMaps' player store. */
class PlayerDataHubsTest extends GameTest {

    @Test
    void erasesAndExportsAPlayersMapData() {
        ClientState state = ClientState.INSTANCE;
        game.run("join Bob");
        game.tick(21);
        game.run("as Bob /neromaps waypoint add 5 70 5 Camp");
        game.run("as Bob /neromaps share waypoint Dev 1");
        // Dev accepts the request created by Bob's waypoint share, using the id from the client's
        // pending list.
        game.run("/neromaps share accept " + state.shares().pending().get(0).requestId());
        game.run("/neromaps share position Bob");
        game.run("kill Bob");
        assertEquals(1, state.shared().size());

        JsonObject bob = PlayerDataExport.export(game.server, id("Bob")).getAsJsonObject("neromaps");
        assertEquals("Camp", bob.getAsJsonArray("waypoints").get(0).getAsJsonObject().get("name").getAsString());
        assertEquals(1, bob.getAsJsonArray("deathPoints").size());
        assertTrue(bob.getAsJsonObject("exploredChunksByDimension").get("minecraft:overworld").getAsLong() > 0);
        assertEquals(1, bob.getAsJsonArray("sharesYouGave").size());
        // Dev's position share leaves one request waiting for Bob, which the export reports as a
        // count.
        assertEquals(1, bob.get("shareRequestsWaitingForYou").getAsInt());

        assertTrue(PlayerDataErasure.eraseAll(game.server, id("Bob")));
        // A few ticks pass before the checks, so the erasure can reach Dev's client as a resync.
        game.tick(3);
        assertFalse(PlayerStore.get(game.server).retains(id("Bob")));
        assertEquals(List.of(), state.shared(), "Dev was resynced");
        assertFalse(PlayerDataExport.export(game.server, id("Bob")).has("neromaps"));
    }
}
