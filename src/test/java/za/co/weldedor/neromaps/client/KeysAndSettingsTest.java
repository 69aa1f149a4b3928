/*
 * Boots a game from a client settings file with invalid size, zoom and anchor values, plus a
 * presets file holding one "mine" preset. It then checks the key bindings and how both files are
 * read and written back. Methods run in name order, so filesAreReadValidatedAndWritten sees the
 * settings as first loaded. keysToggleZoomRestyleAndOpenScreens then starts from the zoom and
 * preset that test left. S is ClientMap.SETTINGS, read and changed directly.
 */
package za.co.weldedor.neromaps.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import example.Example;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import za.co.weldedor.neromaps.client.screen.MapSettingsScreen;
import za.co.weldedor.neromaps.client.screen.WaypointEditScreen;
import za.co.weldedor.neromaps.client.screen.WorldMapScreen;
import za.co.weldedor.neromaps.settings.MinimapSettings;

/** The client map: the key bindings, and the settings and presets files. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class KeysAndSettingsTest {
    @TempDir
    static Path dir;
    static Example game;
    static final MinimapSettings S = ClientMap.SETTINGS;

    @BeforeAll
    static void boot() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        // The shape and showFacing lines are valid and must be kept. The others are not, so the
        // files test expects size and anchor to fall back to 96 and TOP_RIGHT.
        Files.writeString(dir.resolve("config/neromaps-client.properties"),
                "shape=ROUND\nsize=huge\nzoom=NaN\nanchor=NOWHERE\nshowFacing=true\n");
        Files.writeString(dir.resolve("config/neromaps-presets.json"), "{\"mine\": {\"size\": \"160\"}}");
        game = Example.start(dir);
        game.tick(40);
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    /**
     * Reads the settings file back from disk to see what a key press wrote.
     */
    static Properties saved() throws Exception {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(dir.resolve("config/neromaps-client.properties"))) {
            p.load(r);
        }
        return p;
    }

    static void key(String name) {
        game.run("key key.neromaps." + name);
    }

    @Test
    void keysToggleZoomRestyleAndOpenScreens() throws Exception {
        key("toggle_minimap");
        assertFalse(S.enabled);
        key("toggle_minimap");
        // Each press changes zoom by a factor of two, so one in and two outs land at half the
        // starting zoom.
        float zoom = S.zoom;
        key("zoom_in");
        assertEquals(zoom * 2, S.zoom);
        key("zoom_out");
        key("zoom_out");
        assertEquals(zoom / 2, S.zoom);
        key("toggle_beams");
        assertFalse(S.beams);
        // Cycling from explorer moves to Builder, and both that and the beam toggle are announced
        // on the action bar.
        S.preset = "explorer";
        key("cycle_preset");
        assertTrue(game.lines().contains("[action bar] Waypoint beams off"), game.lines().toString());
        assertTrue(game.lines().contains("[action bar] Preset: Builder"), game.lines().toString());

        key("open_settings");
        assertInstanceOf(MapSettingsScreen.class, ClientMap.screen(game.client));
        game.client.setScreen(null);
        key("world_map");
        assertInstanceOf(WorldMapScreen.class, ClientMap.screen(game.client));
        // Pressing M while the world map is open closes it.
        game.run("press m");
        assertNull(ClientMap.screen(game.client), "M, its default key, closes the map");
        key("new_waypoint");
        assertInstanceOf(WaypointEditScreen.class, ClientMap.screen(game.client));
        assertTrue(game.client.frame(0, 0).texts.stream().anyMatch(t -> t.text().equals("Waypoint 0, 0")));
        game.client.setScreen(null);

        // With the scope on, new_waypoint marks what the player looks at. Looking straight up
        // finds nothing; looking 60 degrees down hits ground and adds a waypoint whose name starts
        // with Sighted.
        game.run("scope on");
        game.run("look 0 -90");
        key("new_waypoint");
        assertTrue(game.lines().contains("[action bar] Nothing in sight to mark"), game.lines().toString());
        int own = ClientState.INSTANCE.own().size();
        game.run("look 0 60");
        key("new_waypoint");
        // Three ticks let the new waypoint reach the server and come back in own().
        game.tick(3);
        assertEquals(own + 1, ClientState.INSTANCE.own().size());
        assertTrue(ClientState.INSTANCE.own().get(own).name().startsWith("Sighted"));
        game.run("scope off");
    }

    @Test
    void filesAreReadValidatedAndWritten() throws Exception {
        assertEquals(MinimapSettings.Shape.ROUND, S.shape);
        assertTrue(S.showFacing);
        // The invalid size falls back to 96 and the unknown anchor to TOP_RIGHT.
        assertEquals(96, S.size);
        assertEquals(MinimapSettings.Anchor.TOP_RIGHT, S.anchor);
        assertTrue(ClientMap.PRESETS.names().contains("mine"));

        key("zoom_in");
        // The key press writes the settings file at once, with zoom stored as Float.toString gives
        // it.
        assertEquals(Float.toString(S.zoom), saved().getProperty("zoom"));
        S.preset = "off";
        // Cycling from off lands on the file's mine preset, which sets size 160, and both the
        // preset name and the size are written to the file.
        key("cycle_preset");
        assertEquals(160, S.size);
        assertEquals("mine", saved().getProperty("preset"));
        assertEquals("160", saved().getProperty("size"));
    }
}
