/*
 * Checks the progression gates that map activity opens, read through ProgressionGates.isOpen for a
 * player's UUID. The dev player is moved 400 blocks at a time, and the first explored gate must
 * stay shut until the fifth move and then open, while the next gate stays shut. Then Alex shares a
 * waypoint with the dev player, who accepts it by the request number found in chat, and only the
 * sharer gets the first shared waypoint gate.
 */
package za.co.weldedor.neromaps.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import example.Example;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import za.co.weldedor.nerolandcore.progression.ProgressionGates;
import za.co.weldedor.neromaps.client.ClientMap;
import za.co.weldedor.neromaps.client.ClientState;

/** Progression: exploring opens the first explored gate, an accepted waypoint share the sharer's gate. */
class MapMilestonesTest {
    @TempDir
    static Path dir;

    @Test
    void exploringAndSharingOpenTheirGates() throws InterruptedException {
        Example game = Example.start(dir);
        Identifier first = MapMilestones.exploredGate(0);
        // Checks before each move, so the gate must be shut after 0 to 4 places; the moves go to x
        // 400, 800, 1200, 1600 and 2000, with 20 ticks after each.
        for (int i = 0; i < 5; i++) {
            assertFalse(ProgressionGates.isOpen(game.server, Example.DEV_UUID, first), "open after " + i + " places");
            game.run("tp " + (i + 1) * 400 + " 70 0");
            game.tick(20);
        }
        assertTrue(ProgressionGates.isOpen(game.server, Example.DEV_UUID, first));
        assertFalse(ProgressionGates.isOpen(game.server, Example.DEV_UUID, MapMilestones.exploredGate(1)));

        game.run("join Alex");
        game.run("as Alex /neromaps waypoint add 5 70 5 Mine");
        game.run("as Alex /neromaps share waypoint Dev 1");
        game.run("/neromaps share list");
        // share list prints each request as (request N); the number is taken from all lines seen
        // so far.
        Matcher m = Pattern.compile("\\(request (\\d+)\\)").matcher(String.join("\n", game.lines()));
        assertTrue(m.find(), game.lines().toString());
        game.run("/neromaps share accept " + m.group(1));
        assertEquals("Mine", ClientState.INSTANCE.shared().get(0).waypoint().name());
        // The gate opens for Alex, who shared, and stays shut for the dev player, who accepted.
        assertTrue(ProgressionGates.isOpen(game.server, game.server.getPlayerList().getPlayerByName("Alex").getUUID(),
                MapMilestones.FIRST_SHARED_WAYPOINT));
        assertFalse(ProgressionGates.isOpen(game.server, Example.DEV_UUID, MapMilestones.FIRST_SHARED_WAYPOINT));
        game.stop();
        // Fails the test if the client map's executor has not stopped within ten seconds.
        ClientMap.io().shutdown();
        assertTrue(ClientMap.io().awaitTermination(10, TimeUnit.SECONDS));
    }
}
