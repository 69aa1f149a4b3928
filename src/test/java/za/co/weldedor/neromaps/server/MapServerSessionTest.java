/*
 * Drives one game session from server ticks and checks what reaches the client state and the
 * stored player record. It covers the hello and catalogue on join, share requests and their
 * expiry, live positions, explored chunks, death points, policy resends and session counts. Each
 * step builds on the state the earlier ones left, so the command order matters. The accepted
 * live-position request is what lets Bob's position reach Dev, and Bob must still be online for
 * the session count near the end.
 */
package za.co.weldedor.neromaps.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import za.co.weldedor.neromaps.GameTest;
import za.co.weldedor.neromaps.client.ClientState;
import za.co.weldedor.neromaps.network.Payloads;
import za.co.weldedor.neromaps.policy.PolicySnapshot;
import za.co.weldedor.neromaps.store.DeathPoint;
import za.co.weldedor.neromaps.store.ShareScope;

/** The session MapServer runs from the server tick. */
class MapServerSessionTest extends GameTest {

    @Test
    void runsTheSessionFromTheServerTick() throws IOException {
        ClientState state = ClientState.INSTANCE;
        game.run("join Bob");
        var ledger = MapServer.ledger(game.server);
        // The map request is dated eight days back and the live-position one today, so only the
        // latter is expected to survive the first ticks.
        ledger.offer(id("Bob"), id("Dev"), ShareScope.map("*"), MapServer.today() - 8, null);
        ledger.offer(id("Bob"), id("Dev"), ShareScope.livePosition(), MapServer.today(), null);
        game.tick(21);
        assertTrue(state.serverHasMod());
        assertTrue(state.catalogue().containsKey("neromaps:signposts"));
        assertEquals(List.of(), state.own());
        // The notice still counts two requests, although only one survives in the record checked
        // next.
        saw("You have 2 share request(s) waiting: /neromaps share list");
        assertEquals(List.of(ShareScope.livePosition()), record("Dev").incoming().stream().map(q -> q.scope()).toList(),
                "the week-old request was purged");

        // The only request left is the live-position offer, and accepting it is what makes Bob's
        // position show up below.
        game.run("/neromaps share accept " + record("Dev").incoming().get(0).requestId());
        game.run("tp 40 70 -24 Bob");
        game.tick(20);
        // The entry holds x and z from the teleport to (40, 70, -24); the height is not part of
        // it.
        assertEquals(List.of(new Payloads.Position("Bob", "minecraft:overworld", true, 40, -24)), state.positions());
        game.run("sneak on Bob");
        game.tick(20);
        // While Bob sneaks, no entry is sent for him at all.
        assertEquals(List.of(), state.positions());
        game.run("sneak off Bob");
        game.run("dim minecraft:the_nether Bob");
        game.tick(20);
        // With Bob in another level than Dev, the entry keeps the level name, but the flag turns
        // false and x and z read zero.
        assertEquals(List.of(new Payloads.Position("Bob", "minecraft:the_nether", false, 0, 0)), state.positions());

        // No player is named, so Dev moves, in 1000-block steps, with a tick batch after each stop
        // so the chunks there are explored.
        for (int x = 1000; x <= 4000; x += 1000) {
            game.run("tp " + x + " 70 0");
            game.tick(20);
        }
        // 4000 >> 4 turns the block x of the last stop into chunk x 250.
        assertTrue(record("Dev").explored().isExplored("minecraft:overworld", 4000 >> 4, 8));

        // Four deaths at x 1 to 4, but the expected list keeps only the last three, newest first.
        for (int x = 1; x <= 4; x++) {
            game.run("tp " + x + " 70 0");
            game.run("kill");
        }
        List<DeathPoint> deaths = List.of(new DeathPoint("minecraft:overworld", 4, 70, 0),
                new DeathPoint("minecraft:overworld", 3, 70, 0), new DeathPoint("minecraft:overworld", 2, 70, 0));
        assertEquals(deaths, state.deaths());
        // With death waypoints off, a fifth death leaves the stored list as it was.
        config("deathWaypoints", "false");
        game.run("kill");
        assertEquals(deaths, record("Dev").deaths());

        PolicySnapshot hello = state.policy();
        game.tick(20);
        // The policy object is kept across ticks within one level and replaced only when Dev
        // changes level.
        assertSame(hello, state.policy());
        game.run("dim minecraft:the_end");
        game.tick(20);
        assertNotSame(hello, state.policy(), "a new Hello on the change of level");

        // The first perf line counts sessions: Dev and Bob give 2, and after Bob leaves and a tick
        // batch passes it drops to 1.
        assertEquals("sessions 2", MapServer.perfLines().get(0));
        game.run("leave Bob");
        game.tick(20);
        assertEquals("sessions 1", MapServer.perfLines().get(0));
    }
}
