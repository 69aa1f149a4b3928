/*
 * Checks the string ids and JSON objects that the link uses. It parses waypoint, death and request
 * ids, checks that grant ids are stable, maps colours and glyphs, and compares the exact JSON of a
 * waypoint and of two grants.
 */
package za.co.weldedor.neromaps.link;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import za.co.weldedor.neromaps.store.ShareScope;
import za.co.weldedor.neromaps.store.Waypoint;

/** The link wire shapes: ids, colours, glyphs and grant entries. */
class MapsLinkJsonTest {

    @Test
    void idsAndShapesOnTheWire() {
        // Waypoint ids are w followed by digits: w7 gives 7, while w0, a wrong prefix, no digits
        // or a 12-digit number give -1.
        assertEquals(List.of(7, -1, -1, -1, -1), List.of(MapsLinkJson.waypointId("w7"), MapsLinkJson.waypointId("w0"),
                MapsLinkJson.waypointId("x7"), MapsLinkJson.waypointId("w"), MapsLinkJson.waypointId("w123456789012")));
        // d2 parses to 2, but d3 gives -1, just as the wrong prefix does.
        assertEquals(List.of(2, -1, -1), List.of(MapsLinkJson.deathIndex("d2"), MapsLinkJson.deathIndex("d3"),
                MapsLinkJson.deathIndex("w1")));
        // Request ids survive a round trip from long to string and back, and malformed strings
        // give 0.
        assertEquals(123456789L, MapsLinkJson.requestId(MapsLinkJson.requestId(123456789L)));
        assertEquals(List.of(0L, 0L, 0L), List.of(MapsLinkJson.requestId("r"), MapsLinkJson.requestId("rz!"),
                MapsLinkJson.requestId("q1")));
        UUID a = new UUID(1, 2);
        UUID b = new UUID(3, 4);
        // Grant ids are g followed by 16 hex digits. They are the same for equal inputs and differ
        // when the two players swap or the scope changes.
        String id = MapsLinkJson.grantId(a, b, ShareScope.waypoint(1));
        assertTrue(id.matches("g[0-9a-f]{16}"), id);
        assertEquals(id, MapsLinkJson.grantId(a, b, ShareScope.waypoint(1)));
        assertNotEquals(id, MapsLinkJson.grantId(b, a, ShareScope.waypoint(1)));
        assertNotEquals(id, MapsLinkJson.grantId(a, b, ShareScope.waypoint(2)));

        // 0xE0A000 maps to colour index 0, 0xFF0000 to 4 and 0xFFFFFF to 6.
        assertEquals(List.of(0, 4, 6), List.of(MapsLinkJson.colourIndex(0xE0A000), MapsLinkJson.colourIndex(0xFF0000),
                MapsLinkJson.colourIndex(0xFFFFFF)));
        // A neromaps:glyph/ name the mapping knows keeps its short name; an unknown name or
        // another namespace falls back to dot.
        assertEquals(List.of("home", "dot", "dot"), List.of(MapsLinkJson.glyph("neromaps:glyph/home"),
                MapsLinkJson.glyph("neromaps:glyph/nope"), MapsLinkJson.glyph("minecraft:home")));
        // In the expected JSON, waypoint 3 gets the id w3, its colour 0xFF0000 becomes index 4 and
        // its glyph is cut to bed.
        Waypoint w = new Waypoint(3, "default", "Home", 0xFF0000, "neromaps:glyph/bed", "minecraft:overworld",
                1, 64, -2, false, true, true);
        assertEquals("{\"id\":\"w3\",\"name\":\"Home\",\"dim\":\"minecraft:overworld\",\"x\":1,\"y\":64,\"z\":-2,"
                + "\"colour\":4,\"glyph\":\"bed\",\"minimap\":true,\"beam\":true,\"kind\":\"waypoint\"}",
                MapsLinkJson.waypoint(w).toString());
        // A map scope of * is written as EXPLORED_MAP with a null dim and no label key. The
        // waypoint grant below carries its label instead of a dim.
        assertEquals("{\"id\":\"g1\",\"scope\":\"EXPLORED_MAP\",\"dim\":null,\"player\":\"Alex\"}",
                MapsLinkJson.grant("g1", ShareScope.map("*"), "Alex", null).toString());
        assertEquals("{\"id\":\"g2\",\"scope\":\"WAYPOINT\",\"label\":\"Home\",\"player\":\"Alex\"}",
                MapsLinkJson.grant("g2", ShareScope.waypoint(3), "Alex", "Home").toString());
    }
}
