/*
 * Creates a waypoint with the new-waypoint key and checks each field set on the screen, then makes
 * a temporary one and cancels another, then edits and deletes from the world map's waypoint rows.
 */
package za.co.weldedor.neromaps.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import za.co.weldedor.neromaps.client.ClientState;
import za.co.weldedor.neromaps.client.ClientWaypoints;
import za.co.weldedor.neromaps.client.screen.WaypointEditScreen;
import za.co.weldedor.neromaps.store.Waypoint;

/** The waypoint editor, opened with the new-waypoint key and from the world map's rows. */
class WaypointEditScreenTest extends ScreenTest {
    private static final ClientState STATE = ClientState.INSTANCE;

    @Test
    void createsUpdatesAndDeletes() {
        run("key key.neromaps.new_waypoint");
        assertInstanceOf(WaypointEditScreen.class, screen());
        // The mouse at 120 80 focuses the x field, cleared and set to 12; then one click each on
        // Colour, Icon, Beam and Distance.
        run("click Name", "press backspace 40", "type Camp", "mouse 120 80", "press backspace 9", "type 12",
                "click Colour", "click Icon", "click Beam", "click Distance", "click Save");
        Waypoint w = STATE.own().get(0);
        // Colour and glyph step to index 1, x is 12, y and z stay as filled, and the three flags
        // end off.
        assertEquals(new Waypoint(w.id(), w.set(), "Camp", ClientWaypoints.PALETTE[1], ClientWaypoints.glyph(1),
                "minecraft:overworld", 12, w.y(), w.z(), false, false, false), w);
        assertNull(screen());
        run("key key.neromaps.new_waypoint", "click Temporary", "click Save", "key key.neromaps.new_waypoint",
                "click Cancel");
        // Temporary adds one temporary waypoint; Cancel adds none.
        assertEquals(1, STATE.temporary().size());
        assertEquals(1, STATE.own().size(), "cancel makes none");
        assertTrue(game.lines().contains("[action bar] Temporary waypoint \"" + STATE.temporary().get(0).name() + "\" set"));

        // The name field is cleared and left empty; the mouse at 190 80 focuses the y field, set
        // to 80.
        run("key key.neromaps.world_map", "click Waypoints", "click Edit", "click Name", "press backspace 40",
                "mouse 190 80", "press backspace 9", "type 80", "click Save");
        assertEquals("Camp", STATE.own().get(0).name(), "an empty name keeps the old one");
        assertEquals(80, STATE.own().get(0).y());
        // The first Edit is cancelled; the two deletes then remove the own waypoint and the
        // temporary one.
        run("click Edit", "click Cancel", "click Edit", "click Delete", "click Edit", "click Delete");
        assertTrue(STATE.own().isEmpty() && STATE.temporary().isEmpty());
    }
}
