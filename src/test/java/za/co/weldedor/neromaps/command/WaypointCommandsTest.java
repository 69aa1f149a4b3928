/*
 * Exercises the waypoint commands under a limit of two and a name deny list. It then lists the
 * waypoints after a death, removes a waypoint and the death point, and checks the client's copy of
 * the lists along the way.
 */
package za.co.weldedor.neromaps.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import za.co.weldedor.neromaps.GameTest;
import za.co.weldedor.neromaps.client.ClientState;
import za.co.weldedor.neromaps.store.Waypoint;

/** {@code /neromaps waypoint add|list|remove|death remove}. */
class WaypointCommandsTest extends GameTest {

    @Test
    void addsListsAndRemovesWaypointsWithinTheNameRulesAndTheLimit() throws IOException {
        game.tick(21);
        config("waypointLimit", "2");
        config("nameDenyList", "darn, heck");
        // Camp is added without coordinates, so it takes the player's position; the list later
        // shows 12.5 and -3.5 floored to 12 and -4.
        game.run("tp 12.5 70 -3.5");
        game.run("/neromaps waypoint add Camp");
        saw("Waypoint \"Camp\" added (id 1)");
        // This name contains the denied word darn, so it is refused.
        game.run("/neromaps waypoint add 10 64 -5 Oh darn it");
        saw("That waypoint name is not allowed here");
        // A name made only of a formatting code counts as no name at all.
        game.run("/neromaps waypoint add 10 64 -5 \u00a7a");
        saw("A waypoint needs a name");
        game.run("/neromaps waypoint add 10 64 -5 Home");
        // Camp and Home already fill the limit of two, so Third is refused and the names stay Camp
        // and Home.
        game.run("/neromaps waypoint add 1 2 3 Third");
        saw("You have reached the waypoint limit (2)");
        assertEquals(List.of("Camp", "Home"), names());

        // The kill happens at the tp position, so death point 1 has the same floored coordinates
        // as Camp.
        game.run("kill");
        game.run("/neromaps waypoint list");
        saw("Your waypoints (2 of 2):");
        saw("#1 Camp - minecraft:overworld at 12, 70, -4");
        saw("#2 Home - minecraft:overworld at 10, 64, -5");
        saw("Death point 1 - minecraft:overworld at 12, 70, -4");

        game.run("/neromaps waypoint remove 1");
        saw("Waypoint 1 removed");
        // Removing the same id a second time reports that there is no such waypoint.
        game.run("/neromaps waypoint remove 1");
        saw("No such waypoint");
        game.run("/neromaps waypoint death remove 1");
        assertEquals(List.of("Home"), names());
        assertEquals(0, ClientState.INSTANCE.deaths().size());
    }

    private static List<String> names() {
        return ClientState.INSTANCE.own().stream().map(Waypoint::name).toList();
    }
}
