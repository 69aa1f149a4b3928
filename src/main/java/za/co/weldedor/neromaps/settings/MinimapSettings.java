package za.co.weldedor.neromaps.settings;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import za.co.weldedor.neromaps.colour.MapStyle;

/**
 * Client-only minimap display settings (position, shape, size, zoom, style,
 * toggles). Validated on load (bad values fall back to defaults, never crash).
 */
public final class MinimapSettings {
    public static final int MIN_SIZE = 48;
    public static final int MAX_SIZE = 192;
    public static final float MIN_ZOOM = 0.25f;
    public static final float MAX_ZOOM = 8f;

    public enum Shape { SQUARE, ROUND }
    /** Anchor corner, or FREE = place by the saved fractional x/y. */
    public enum Anchor { TOP_RIGHT, TOP_LEFT, BOTTOM_RIGHT, BOTTOM_LEFT, FREE }
    public enum Border { NERO, MINIMAL, NONE }

    public boolean enabled = true;
    public Shape shape = Shape.SQUARE;
    public Anchor anchor = Anchor.TOP_RIGHT;
    /** Free placement: fractional screen x/y (0–1). */
    public float freeX = 0.5f;
    public float freeY = 0.5f;
    public int margin = 4;
    public int size = 96;
    public float zoom = 1f;
    public float opacity = 1f;
    public Border border = Border.NERO;
    public boolean rotate;
    public MapStyle style = MapStyle.DAY_NIGHT;
    public boolean highContrast;
    public boolean grid;
    public boolean chunkBorders;
    public boolean caveMode;
    public boolean showCoords = true;
    public boolean showFacing;
    public boolean showBiome = true;
    public boolean showDimension;
    /** Time and light readouts. */
    public boolean showTime = true;
    public boolean showLight;
    /** Chunk uploads granted per frame (1–16). */
    public int uploadBudget = 8;
    /** Hot GPU texture pool, megabytes (16–1024). */
    public int textureBudgetMb = 64;
    /** On-disk tile cache, megabytes (0–16384). */
    public int cacheMb = 256;
    /** Warm-cache raw-tile ceiling (16–512). */
    public int memoryTiles = 48;
    /** Waypoint beams, distance labels and beam range. */
    public boolean beams = true;
    public boolean distanceLabels = true;
    public int beamRange = 1024;
    /** Show waypoints on the minimap. */
    public boolean waypointsOnMinimap = true;
    /** Draw the death-point markers. */
    public boolean deathPointsShown = true;
    /**
     * Per-layer overrides (layer names). For layers visible by default, the Off
     * set lists those hidden; for layers hidden by default, the On set lists
     * those shown.
     */
    public final Set<String> layersOffWorld = new TreeSet<>();
    public final Set<String> layersOnWorld = new TreeSet<>();
    public final Set<String> layersOnMinimap = new TreeSet<>();
    public final Set<String> layersOffMinimap = new TreeSet<>();
    /** Active preset name. */
    public String preset = "explorer";
    /** Night darkening overlay. */
    public boolean nightDarkening = true;
    /** Reduce the minimap's UI motion. */
    public boolean reduceMotion;
    /** Keyline stroke around the minimap frame. */
    public boolean keyline;
    /** Opaque solid plates behind HUD icons/labels. */
    public boolean solidPlates;
    /** Marker colour palette. */
    public MarkerPalette markerPalette = MarkerPalette.OKABE_ITO;

    /** Colour-blind-safe marker palettes. */
    public enum MarkerPalette { OKABE_ITO, TOL_BRIGHT }

    /** Bumped on every user-visible change so GUI/renderers can cheaply detect edits. */
    public int version;

    /** Effective style: high contrast overrides the selected base map style. */
    public MapStyle effectiveStyle() {
        return highContrast ? MapStyle.HIGH_CONTRAST : style;
    }

    public void changed() {
        // The version rises on every call, even when no value actually differs. It wraps on int
        // overflow, so readers should only compare it for inequality.
        version++;
        clamp();
    }

    /** Clamp every clamp-able value into its valid range (call after set + load). */
    public void clamp() {
        // Opacity never drops below 0.2. A cacheMb of 0 is allowed, while every other budget has a
        // floor of at least 1.
        size = Math.max(MIN_SIZE, Math.min(MAX_SIZE, size));
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        opacity = Math.max(0.2f, Math.min(1f, opacity));
        freeX = Math.max(0f, Math.min(1f, freeX));
        freeY = Math.max(0f, Math.min(1f, freeY));
        margin = Math.max(0, Math.min(64, margin));
        uploadBudget = Math.max(1, Math.min(16, uploadBudget));
        textureBudgetMb = Math.max(16, Math.min(1024, textureBudgetMb));
        cacheMb = Math.max(0, Math.min(16384, cacheMb));
        memoryTiles = Math.max(16, Math.min(512, memoryTiles));
        beamRange = Math.max(16, Math.min(8192, beamRange));
    }

    /** Effective visibility of {@code layer} on the world map. */
    public boolean layerOnWorld(String layer, boolean def) {
        return def ? !layersOffWorld.contains(layer) : layersOnWorld.contains(layer);
    }

    /** Effective visibility of {@code layer} on the minimap. */
    public boolean layerOnMinimap(String layer, boolean def) {
        return def ? !layersOffMinimap.contains(layer) : layersOnMinimap.contains(layer);
    }

    /** Set the world-map override for {@code layer} and bump the version. */
    public void setLayerOnWorld(String layer, boolean def, boolean on) {
        // Each override set holds only the deviations from the layer's default. For example, with
        // def=true and on=false the layer is added to the Off set, and with def=true and on=true
        // it is removed, so turning a layer back to its default leaves no entry.
        toggle(def ? layersOffWorld : layersOnWorld, layer, def != on);
    }

    /** Set the minimap override for {@code layer} and bump the version. */
    public void setLayerOnMinimap(String layer, boolean def, boolean on) {
        toggle(def ? layersOffMinimap : layersOnMinimap, layer, def != on);
    }

    private void toggle(Set<String> set, String layer, boolean present) {
        if (present) set.add(layer);
        else set.remove(layer);
        changed();
    }

    private static void setOf(Properties p, String k, Set<String> out) {
        String v = p.getProperty(k);
        if (v == null) return;
        // A missing key keeps the current set, but a key that is present and empty clears it.
        // Blank entries and names longer than 96 characters are dropped, and duplicates collapse
        // in the TreeSet.
        out.clear();
        for (String part : v.split(",")) {
            String t = part.trim();
            if (!t.isEmpty() && t.length() <= 96) out.add(t);
        }
    }

    /** Step the zoom up/down one notch and bump the version. */
    public void zoomStep(boolean in) {
        // Clamped by changed() to 0.25–8. From the default of 1 that allows two steps out (0.5,
        // 0.25) and three steps in (2, 4, 8), and the zoom stays on powers of two.
        zoom = in ? zoom * 2f : zoom * 0.5f;
        changed();
    }

    public Properties toProperties() {
        Properties p = new Properties();
        // The version key lets migrate() tell files in this format apart from older ones.
        p.setProperty("settingsVersion", Integer.toString(SETTINGS_VERSION));
        p.setProperty("enabled", Boolean.toString(enabled));
        p.setProperty("shape", shape.name());
        p.setProperty("anchor", anchor.name());
        p.setProperty("freeX", Float.toString(freeX));
        p.setProperty("freeY", Float.toString(freeY));
        p.setProperty("margin", Integer.toString(margin));
        p.setProperty("size", Integer.toString(size));
        p.setProperty("zoom", Float.toString(zoom));
        p.setProperty("opacity", Float.toString(opacity));
        p.setProperty("border", border.name());
        p.setProperty("rotate", Boolean.toString(rotate));
        p.setProperty("style", style.name());
        p.setProperty("highContrast", Boolean.toString(highContrast));
        p.setProperty("grid", Boolean.toString(grid));
        p.setProperty("chunkBorders", Boolean.toString(chunkBorders));
        p.setProperty("caveMode", Boolean.toString(caveMode));
        p.setProperty("showCoords", Boolean.toString(showCoords));
        p.setProperty("showFacing", Boolean.toString(showFacing));
        p.setProperty("showBiome", Boolean.toString(showBiome));
        p.setProperty("showDimension", Boolean.toString(showDimension));
        p.setProperty("showTime", Boolean.toString(showTime));
        p.setProperty("showLight", Boolean.toString(showLight));
        p.setProperty("uploadBudget", Integer.toString(uploadBudget));
        p.setProperty("textureBudgetMb", Integer.toString(textureBudgetMb));
        p.setProperty("cacheMb", Integer.toString(cacheMb));
        p.setProperty("memoryTiles", Integer.toString(memoryTiles));
        p.setProperty("beams", Boolean.toString(beams));
        p.setProperty("distanceLabels", Boolean.toString(distanceLabels));
        p.setProperty("beamRange", Integer.toString(beamRange));
        p.setProperty("waypointsOnMinimap", Boolean.toString(waypointsOnMinimap));
        p.setProperty("deathPointsShown", Boolean.toString(deathPointsShown));
        p.setProperty("layersOffWorld", String.join(",", layersOffWorld));
        p.setProperty("layersOnWorld", String.join(",", layersOnWorld));
        p.setProperty("layersOnMinimap", String.join(",", layersOnMinimap));
        p.setProperty("layersOffMinimap", String.join(",", layersOffMinimap));
        p.setProperty("preset", preset);
        p.setProperty("nightDarkening", Boolean.toString(nightDarkening));
        p.setProperty("reduceMotion", Boolean.toString(reduceMotion));
        p.setProperty("keyline", Boolean.toString(keyline));
        p.setProperty("solidPlates", Boolean.toString(solidPlates));
        p.setProperty("markerPalette", markerPalette.name());
        return p;
    }

    public void fromProperties(Properties p) {
        // Every read uses the current value as its fallback, so missing or unparsable keys keep
        // what is already in memory. Out-of-range numbers are accepted here and brought into range
        // by the changed() call at the end.
        enabled = bool(p, "enabled", enabled);
        shape = enumOf(Shape.class, p.getProperty("shape"), shape);
        anchor = enumOf(Anchor.class, p.getProperty("anchor"), anchor);
        freeX = flt(p, "freeX", freeX);
        freeY = flt(p, "freeY", freeY);
        margin = integer(p, "margin", margin);
        size = integer(p, "size", size);
        zoom = flt(p, "zoom", zoom);
        opacity = flt(p, "opacity", opacity);
        border = enumOf(Border.class, p.getProperty("border"), border);
        rotate = bool(p, "rotate", rotate);
        style = MapStyle.parse(
                p.getProperty("style", ""), style);
        highContrast = bool(p, "highContrast", highContrast);
        grid = bool(p, "grid", grid);
        chunkBorders = bool(p, "chunkBorders", chunkBorders);
        caveMode = bool(p, "caveMode", caveMode);
        showCoords = bool(p, "showCoords", showCoords);
        showFacing = bool(p, "showFacing", showFacing);
        showBiome = bool(p, "showBiome", showBiome);
        showDimension = bool(p, "showDimension", showDimension);
        showTime = bool(p, "showTime", showTime);
        showLight = bool(p, "showLight", showLight);
        uploadBudget = integer(p, "uploadBudget", uploadBudget);
        textureBudgetMb = integer(p, "textureBudgetMb", textureBudgetMb);
        cacheMb = integer(p, "cacheMb", cacheMb);
        memoryTiles = integer(p, "memoryTiles", memoryTiles);
        beams = bool(p, "beams", beams);
        distanceLabels = bool(p, "distanceLabels", distanceLabels);
        beamRange = integer(p, "beamRange", beamRange);
        waypointsOnMinimap = bool(p, "waypointsOnMinimap", waypointsOnMinimap);
        deathPointsShown = bool(p, "deathPointsShown", deathPointsShown);
        setOf(p, "layersOffWorld", layersOffWorld);
        setOf(p, "layersOnWorld", layersOnWorld);
        setOf(p, "layersOnMinimap", layersOnMinimap);
        setOf(p, "layersOffMinimap", layersOffMinimap);
        String pr = p.getProperty("preset");
        // A preset name longer than 32 characters is ignored.
        if (pr != null && pr.length() <= 32) preset = pr;
        nightDarkening = bool(p, "nightDarkening", nightDarkening);
        reduceMotion = bool(p, "reduceMotion", reduceMotion);
        keyline = bool(p, "keyline", keyline);
        solidPlates = bool(p, "solidPlates", solidPlates);
        markerPalette = enumOf(MarkerPalette.class, p.getProperty("markerPalette"), markerPalette);
        changed();
    }

    /** Settings-format version written by {@link #toProperties()}; files without it count as 1. */
    public static final int SETTINGS_VERSION = 2;

    /**
     * Version migration run after a load: files older than version 2 using the
     * explorer preset get the minimap and the time readout turned on.
     */
    void migrate(Properties p) {
        // Files that lack the key count as version 1. Files written by toProperties carry
        // SETTINGS_VERSION, so the migration does not run on them again.
        int from = integer(p, "settingsVersion", 1);
        if (from < 2 && "explorer".equals(preset)) {
            enabled = true;
            showTime = true;
        }
    }

    /** Load from a file if it exists and parses; values are clamped. */
    public void load(Path file) {
        // A missing file, an I/O error, or a malformed escape (IllegalArgumentException from
        // Properties.load) returns early and leaves every setting as it was.
        if (!Files.isRegularFile(file)) return;
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            p.load(r);
        } catch (IOException | IllegalArgumentException e) {
            return;
        }
        fromProperties(p);
        // This runs after fromProperties because it checks the preset just loaded and overrides
        // the loaded enabled and showTime. The second changed() bumps the version again so readers
        // see any values the migration turned on.
        migrate(p);
        changed();
    }

    /** Save atomically (temp file + atomic move) to {@code file}. */
    public void save(Path file) throws IOException {
        Files.createDirectories(file.getParent());
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
            toProperties().store(w, "NeroMaps client display settings "
                    + "(local preferences, never sent anywhere)");
        }
        // The old file is replaced only after the temp file is fully written and closed, so a
        // failed write leaves the previous settings file intact.
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static boolean bool(Properties p, String k, boolean d) {
        String v = p.getProperty(k);
        // Any value other than a case-insensitive "true" reads as false rather than falling back
        // to the default.
        return v == null ? d : Boolean.parseBoolean(v.trim());
    }

    private static int integer(Properties p, String k, int d) {
        try {
            String v = p.getProperty(k);
            // Parse failures fall back to the default. The range is enforced later by clamp(), not
            // here.
            return v == null ? d : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return d;
        }
    }

    private static float flt(Properties p, String k, float d) {
        try {
            String v = p.getProperty(k);
            float f = v == null ? d : Float.parseFloat(v.trim());
            // NaN and infinities are rejected here because Math.max and Math.min pass NaN through,
            // so clamp() could not repair a NaN zoom or opacity.
            return Float.isFinite(f) ? f : d;
        } catch (NumberFormatException e) {
            return d;
        }
    }

    private static <E extends Enum<E>> E enumOf(Class<E> type, String v, E d) {
        if (v == null) return d;
        for (E e : type.getEnumConstants()) {
            // Matching trims the value and ignores case, and an unknown name keeps the fallback.
            if (e.name().equalsIgnoreCase(v.trim())) return e;
        }
        return d;
    }
}
