/*
 * Extends GameTest rather than ScreenTest, so it skips the 21 warm-up ticks and no Hello has come
 * yet; saving a waypoint then keeps it on the client as temporary.
 */
package za.co.weldedor.neromaps.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import za.co.weldedor.neromaps.GameTest;
import za.co.weldedor.neromaps.client.ClientState;

/** The waypoint editor before any Hello (the server's first comes at tick 20): save makes a temporary waypoint. */
class WaypointEditNoModTest extends GameTest {
    @Test
    void savesTemporaryWithoutTheMod() {
        // Backspace 40 clears the prefilled name before Camp is typed.
        for (String line : new String[] {"key key.neromaps.new_waypoint", "click Name", "press backspace 40",
                "type Camp", "click Save"}) game.run(line);
        ClientState st = ClientState.INSTANCE;
        assertTrue(!st.serverHasMod() && st.temporary().get(0).name().equals("Camp"));
        assertTrue(game.lines().contains("[action bar] Waypoint \"Camp\" saved on this client only"));
        // The server holds no waypoint for the dev player.
        assertEquals(0, record("Dev").waypoints().size());
    }
}
