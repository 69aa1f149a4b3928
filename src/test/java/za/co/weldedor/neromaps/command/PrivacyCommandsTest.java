/*
 * Shows the default privacy settings and turns both off. It then checks their effect: a death
 * records no death point, and another player's map share request reaches neither Dev's record nor
 * the client's pending list.
 */
package za.co.weldedor.neromaps.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

import za.co.weldedor.neromaps.GameTest;
import za.co.weldedor.neromaps.client.ClientState;

/** {@code /neromaps privacy}, {@code privacy deathpoints|requests true|false}. */
class PrivacyCommandsTest extends GameTest {

    @Test
    void showsAndSetsThePrivacySettings() {
        game.tick(21);
        game.run("/neromaps privacy");
        saw("Death points: on");
        saw("Share requests: on");
        // The privacy view also states that the live position only goes to players whose request
        // was accepted.
        saw("Your live position is only shown to players whose request you accepted; /neromaps unshare <player> position stops it");

        game.run("/neromaps privacy deathpoints false");
        saw("Death points: off");
        game.run("/neromaps privacy requests false");
        saw("Share requests: off");
        assertFalse(ClientState.INSTANCE.shares().deathWaypoints());
        assertFalse(ClientState.INSTANCE.shares().acceptRequests());

        // With death points off, this kill leaves Dev's deaths list empty. With requests off,
        // Bob's share request leaves both Dev's incoming list and the client's pending list empty.
        game.run("kill");
        game.run("join Bob");
        game.run("as Bob /neromaps share map Dev");
        assertEquals(List.of(), record("Dev").deaths());
        assertEquals(List.of(), record("Dev").incoming());
        assertEquals(List.of(), ClientState.INSTANCE.shares().pending());
    }
}
