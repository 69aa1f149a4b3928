/*
 * Works the settings screen by clicks and drags on labels, checking the shared MinimapSettings
 * object after each step. First it turns the minimap off, changes shape and size, finds the grid
 * locked until the server config allows overlays, flips several options and saves on Done. Then it
 * applies, saves, renames, exports and imports presets and deletes one, and Undo changes must
 * restore the settings as they were when the screen opened.
 */
package za.co.weldedor.neromaps.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Properties;

import net.minecraft.client.KeyboardHandler;

import org.junit.jupiter.api.Test;

import za.co.weldedor.neromaps.client.ClientMap;
import za.co.weldedor.neromaps.client.screen.MapSettingsScreen;
import za.co.weldedor.neromaps.settings.MinimapSettings;

/** The settings screen, opened with its key: a control on each tab, a lock, the presets, undo and done. */
class MapSettingsScreenTest extends ScreenTest {
    /**
     * The client's live settings, so each check reads what the screen changed.
     */
    private static final MinimapSettings S = ClientMap.SETTINGS;

    @Test
    void tabsLocksPresetsUndoAndDone() throws Exception {
        run("key key.neromaps.open_settings", "click Minimap: on", "click Shape", "click Size", "drag 30 0");
        assertInstanceOf(MapSettingsScreen.class, screen());
        assertFalse(S.enabled);
        assertEquals(MinimapSettings.Shape.ROUND, S.shape);
        // Dragging the size slider 30 to the right gives 144.
        assertTrue(S.size > 96 && shows("[Size: 144]"), "the slider dragged right");
        run("click Style");
        assertTrue(shows("[Grid: off (locked)] inactive (The server does not allow map overlays)"));
        // Allows overlays in the server config, which unlocks the Grid control.
        config("debugOverlays", "true");
        run("click Readouts", "click Coordinates", "click Style", "click Grid", "click Waypoints", "click Beams",
                "click Accessibility", "click High contrast", "click Done");
        assertTrue(S.grid && !S.showCoords && !S.beams && S.highContrast);
        assertNull(screen());
        // Done writes the settings to the client properties file.
        assertTrue(Files.readAllLines(dir.resolve("config/neromaps-client.properties")).contains("highContrast=true"));

        // Taken before reopening, as the state Undo changes must bring back.
        Properties opened = S.toProperties();
        KeyboardHandler keyboard = game.client.keyboardHandler;
        run("key key.neromaps.open_settings", "click Presets", "click Compact");
        assertEquals("compact", S.preset);
        // Preset names show lowercased, with a star on the active one.
        run("click Preset name", "type My Set", "click Save as");
        assertTrue(shows("[my set *]"));
        run("click Preset name", "type Our Set", "click Rename");
        assertTrue(shows("[our set *]") && shows("[Rename active preset] at"), "still the active one");
        run("click Export");
        assertTrue(keyboard.getClipboard().contains("\"neromaps_preset\": 1"));
        String exported = keyboard.getClipboard();
        // Clipboard text that is not an export makes Import fail with a message.
        keyboard.setClipboard("a map of treasure");
        run("click Import");
        assertTrue(shows("text: Import failed: "));
        keyboard.setClipboard(exported);
        run("click Import");
        // An import leaves no active preset.
        assertTrue(shows("text: Settings imported") && S.preset.isEmpty());
        // The x deletes the preset our set.
        run("click x");
        assertFalse(ClientMap.PRESETS.names().contains("our set"));
        run("click Undo changes");
        assertEquals(opened, S.toProperties());
        run("esc");
        assertNull(screen());
    }
}
