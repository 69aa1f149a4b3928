/*
 * Checks MinimapSettings validation and persistence, and MapPresets naming, cycling, limits,
 * import and recovery from damaged files. Each test starts from fresh objects and a temporary
 * folder. Settings go in through Properties or a file and are compared through toProperties.
 */
package za.co.weldedor.neromaps.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import za.co.weldedor.neromaps.colour.MapStyle;

/** Validation of the minimap settings and the presets. */
class SettingsRulesTest {
    @TempDir
    Path dir;

    @Test
    void settingsClampParseMigrateAndRoundTrip() throws Exception {
        MinimapSettings s = new MinimapSettings();
        Properties p = new Properties();
        // Each bad value tests one rule. Numbers out of range clamp, NaN opacity falls back to 1,
        // and an unknown shape falls back to square. A negative margin becomes 0, a 40-character
        // preset name gives way to explorer, and blank items in the comma list are dropped with
        // spaces trimmed.
        p.putAll(java.util.Map.of("size", "9999", "zoom", "0.01", "opacity", "NaN", "shape", "triangle",
                "style", "height", "margin", "-5", "preset", "x".repeat(40), "layersOffWorld", "a, b,,c"));
        s.fromProperties(p);
        assertEquals(MinimapSettings.MAX_SIZE, s.size);
        assertEquals(MinimapSettings.MIN_ZOOM, s.zoom);
        assertEquals(1f, s.opacity);
        assertEquals(MinimapSettings.Shape.SQUARE, s.shape);
        assertEquals(MapStyle.HEIGHT, s.style);
        assertEquals(0, s.margin);
        assertEquals("explorer", s.preset);
        assertEquals(Set.of("a", "b", "c"), s.layersOffWorld);

        Path file = dir.resolve("config/neromaps-client.properties");
        s.save(file);
        MinimapSettings back = new MinimapSettings();
        back.load(file);
        assertEquals(s.toProperties(), back.toProperties());

        // A file holding only enabled=false and showTime=false loads with both true, so these two
        // keys as written are overridden on load.
        Files.writeString(file, "enabled=false\nshowTime=false\n");
        MinimapSettings old = new MinimapSettings();
        old.load(file);
        assertTrue(old.enabled && old.showTime);
        MinimapSettings none = new MinimapSettings();
        // A missing file leaves every setting at its default.
        none.load(dir.resolve("missing"));
        assertEquals(new MinimapSettings().toProperties(), none.toProperties());
    }

    @Test
    void presetsNamesCycleImportAndDamagedFiles() throws Exception {
        MapPresets presets = new MapPresets();
        MinimapSettings s = new MinimapSettings();
        s.size = 150;
        // Names are trimmed, lowercased and stripped of punctuation, and the cleaned name becomes
        // the settings' preset. A built-in name, a name with nothing left after cleaning, and a
        // rename onto builder are all refused.
        assertTrue(presets.saveAs("  My Preset! ", s));
        assertEquals("my preset", s.preset);
        assertFalse(presets.saveAs("Explorer", s));
        assertFalse(presets.saveAs("!!", s));
        assertFalse(presets.rename("my preset", "builder"));
        assertTrue(presets.rename("my preset", "wide"));
        // After off comes the user preset wide, then compact; an unknown name also gives compact.
        assertEquals("wide", presets.next("off"));
        assertEquals("compact", presets.next("wide"));
        assertEquals("compact", presets.next("gone"));
        // One user preset already exists, so MAX_USER - 1 more fill the list and the next is
        // refused.
        for (int i = 1; i < MapPresets.MAX_USER; i++) assertTrue(presets.saveAs("p" + i, s));
        assertFalse(presets.saveAs("one too many", s));

        MinimapSettings t = new MinimapSettings();
        assertTrue(presets.apply("wide", t));
        assertEquals(150, t.size);
        assertFalse(presets.apply("gone", t));
        assertTrue(MapPresets.applyBuiltIn("off", t));
        assertFalse(t.enabled);

        // importInto returns an error message, or null once the settings are applied; re-importing
        // s's export brings size 150 into t.
        assertEquals("not valid JSON", MapPresets.importInto("{", t));
        assertEquals("not a NeroMaps preset", MapPresets.importInto("{}", t));
        assertEquals("unknown setting cacheMb", MapPresets.importInto("{\"neromaps_preset\": 1, \"cacheMb\": \"0\"}", t));
        assertNull(MapPresets.importInto(MapPresets.export(s), t));
        assertEquals(150, t.size);

        Path file = dir.resolve("neromaps-presets.json");
        presets.save(file);
        MapPresets back = new MapPresets();
        back.load(file);
        assertEquals(presets.names(), back.names());
        // A cut-off file leaves only the built-in presets after load.
        Files.writeString(file, "{\"wide\": {\"size\": ");
        back.load(file);
        assertEquals(MapPresets.BUILT_IN, back.names());
    }
}
