package za.co.weldedor.neromaps.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import za.co.weldedor.neromaps.GameTest;
import za.co.weldedor.neromaps.client.ClientState;
import za.co.weldedor.neromaps.network.Payloads;

/** {@code /neromaps share ..} and {@code /neromaps unshare ..} between Dev and Bob (who has no client). */
class ShareCommandsTest extends GameTest {

    @Test
    void offersAnswersRefusesAndEndsShares() {
        ClientState state = ClientState.INSTANCE;
        game.run("join Bob");
        game.run("as Bob /neromaps waypoint add 5 70 5 Camp");
        game.run("as Bob /neromaps share waypoint Dev 1");
        saw("Bob offers to share a waypoint with you. [Accept] [Decline]");
        long request = state.shares().pending().get(0).requestId();
        game.run("/neromaps share accept " + request);
        saw("You accepted the share from Bob");
        assertEquals("Camp", state.shared().get(0).waypoint().name());
        assertEquals("Bob", state.shared().get(0).sharerName());

        game.run("/neromaps share map Bob");
        saw("Share request sent to Bob");
        game.run("as Bob /neromaps share accept " + record("Bob").incoming().get(0).requestId());
        saw("Bob accepted your share");
        game.run("/neromaps share list");
        saw("You share with Bob: the explored map");
        saw("Bob shares with you: a waypoint");

        game.run("as Bob /neromaps share position Dev");
        game.run("/neromaps share decline " + state.shares().pending().get(0).requestId());
        saw("You declined the share from Bob");
        assertTrue(state.shares().pending().isEmpty());

        game.run("/neromaps share map Dev");
        saw("You can't share with yourself");
        game.run("/neromaps share map Nobody");
        saw("No such player");
        game.run("/neromaps share map Bob");
        saw("You already share that with this player");
        game.run("as Bob /neromaps privacy requests false");
        game.run("/neromaps share position Bob");
        assertEquals(List.of(), record("Bob").incoming(), "requests turned off");
        for (int i = 0; i < 6; i++) game.run("/neromaps share waypoint Bob 9");
        saw("You are sending share requests too quickly; wait a moment");

        game.run("/neromaps unshare Bob map");
        saw("Ended 1 share(s) with that player");
        assertEquals(List.of("Bob"), state.shares().incoming().stream().map(Payloads.ShareLine::name).toList());
        game.run("/neromaps unshare Bob");
        assertEquals(List.of(), state.shared());
        assertEquals(List.of(), state.shares().incoming());
        game.run("as Bob /neromaps share position Dev");
        game.run("as Bob /neromaps unshare Dev");
        assertEquals(List.of(), state.shares().pending(), "the cancelled request");
    }
}
