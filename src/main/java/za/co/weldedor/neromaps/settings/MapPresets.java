package za.co.weldedor.neromaps.settings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import za.co.weldedor.neromaps.colour.MapStyle;

/**
 * Named minimap configurations, plus the JSON format that makes a chosen setup
 * shareable between players.
 *
 * <p>Built-in presets are fixed shapes applied in code. User presets capture the
 * shareable subset of the current settings (see {@link #KEYS}) under a name.</p>
 */
public final class MapPresets {

    /** The built-in presets, in cycle order. */
    public static final List<String> BUILT_IN = List.of(
            "compact",   // small round rotating minimap, bare readouts
            "explorer",  // square minimap, coords/biome/time, beams, night darkening
            "builder",   // precision placement: flat, square, facing, grids, light level
            "cinematic", // scenery: round, translucent, rotating, bare
            "off");      // minimap disabled entirely

    /** User-preset cap. */
    public static final int MAX_USER = 16;
    /** Preset name cap: characters (after sanitising). */
    public static final int MAX_NAME = 24;
    /** JSON import cap: characters, checked before the parse. */
    public static final int MAX_JSON = 8192;

    /** The ONLY keys a preset may set. */
    public static final Set<String> KEYS = Set.of(
            "enabled", "shape", "anchor", "freeX", "freeY", "margin", "size", "zoom",
            "opacity", "border", "rotate", "style", "highContrast", "grid",
            "chunkBorders", "caveMode", "showCoords", "showFacing", "showBiome",
            "showDimension", "showTime", "showLight", "beams", "distanceLabels",
            "beamRange", "waypointsOnMinimap", "deathPointsShown", "reduceMotion",
            "keyline", "solidPlates", "markerPalette", "nightDarkening",
            "layersOffWorld", "layersOnWorld", "layersOnMinimap", "layersOffMinimap");

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** User presets in current (first-save) order: name → the property subset it
        captured. Order matters: the cycle shows user presets in the order they
        were made, like a save-slot list. */
    private final Map<String, Properties> user = new LinkedHashMap<>();

    /** Apply a BUILT-IN shape onto {@code s}, then tag it with the preset's name
        and notify the settings of the change. False for unknown names. */
    public static boolean applyBuiltIn(String name, MinimapSettings s) {
        switch (name) {
            case "compact" -> {
                s.enabled = true;
                s.shape = MinimapSettings.Shape.ROUND;
                s.size = 64;
                s.rotate = true;
                s.style = MapStyle.DAY_NIGHT;
                s.border = MinimapSettings.Border.NERO;
                s.opacity = 1f;
                readouts(s, false, false, false);
                s.waypointsOnMinimap = true;
                s.deathPointsShown = true;
                s.grid = false;
                s.chunkBorders = false;
            }
            case "explorer" -> {
                s.enabled = true;
                s.shape = MinimapSettings.Shape.SQUARE;
                s.size = 96;
                s.rotate = false;
                s.style = MapStyle.DAY_NIGHT;
                s.border = MinimapSettings.Border.NERO;
                s.opacity = 1f;
                readouts(s, true, false, true);
                s.showTime = true;
                s.waypointsOnMinimap = true;
                s.deathPointsShown = true;
                s.beams = true;
                s.grid = false;
                s.chunkBorders = false;
                s.nightDarkening = true;
            }
            case "builder" -> {
                s.enabled = true;
                s.shape = MinimapSettings.Shape.SQUARE;
                s.size = 128;
                s.rotate = false;
                s.style = MapStyle.FLAT;
                s.border = MinimapSettings.Border.NERO;
                s.opacity = 1f;
                readouts(s, true, true, false);
                s.showLight = true;
                s.grid = true;
                s.chunkBorders = true;
                s.nightDarkening = false;
                s.waypointsOnMinimap = true;
            }
            case "cinematic" -> {
                s.enabled = true;
                s.shape = MinimapSettings.Shape.ROUND;
                s.size = 96;
                s.rotate = true;
                s.style = MapStyle.DAY_NIGHT;
                s.border = MinimapSettings.Border.MINIMAL;
                s.opacity = 0.7f;
                readouts(s, false, false, false);
                s.beams = false;
                s.distanceLabels = false;
                s.deathPointsShown = false;
                s.waypointsOnMinimap = true;
                s.grid = false;
                s.chunkBorders = false;
            }
            case "off" -> s.enabled = false;
            default -> { return false; }
        }
        s.preset = name;
        s.changed();
        return true;
    }

    private static void readouts(MinimapSettings s, boolean coords, boolean facing, boolean biome) {
        s.showCoords = coords;
        s.showFacing = facing;
        s.showBiome = biome;
        s.showDimension = false;
        s.showTime = false;
        s.showLight = false;
    }

    /** Every selectable name: built-ins in fixed order, then user presets in save
        order. */
    public List<String> names() {
        List<String> out = new ArrayList<>(BUILT_IN);
        out.addAll(user.keySet());
        return out;
    }

    public boolean isBuiltIn(String name) {
        return BUILT_IN.contains(name);
    }

    /** Apply any preset by name; false (and {@code s} untouched) for unknown names
        — e.g. a user preset deleted on another screen. */
    public boolean apply(String name, MinimapSettings s) {
        if (applyBuiltIn(name, s)) return true;
        Properties p = user.get(name);
        if (p == null) return false;
        s.fromProperties(p);
        s.preset = name;
        s.changed();
        return true;
    }

    /** The preset after {@code current} in the cycle. A current name that no longer
        exists (deleted just now) counts as "before the first". */
    public String next(String current) {
        List<String> all = names();
        int i = all.indexOf(current);
        return all.get((i + 1) % all.size());
    }

    /** Capture the current configuration under {@code name} (sanitised). False when
        the name is empty, reserved by a built-in, or the preset list is full.
        Tags {@code s.preset}. */
    public boolean saveAs(String rawName, MinimapSettings s) {
        String name = cleanName(rawName);
        if (name.isEmpty() || isBuiltIn(name)) return false;
        if (!user.containsKey(name) && user.size() >= MAX_USER) return false;
        user.put(name, displayOnly(s.toProperties()));
        s.preset = name;
        return true;
    }

    public boolean delete(String name) {
        return user.remove(name) != null;
    }

    /** Rename a user preset, keeping its place in the order. Fails on a built-in
        name, an empty/taken name, or an unknown {@code from}. Callers that tagged
        {@code s.preset = from} must re-tag it. */
    public boolean rename(String from, String rawTo) {
        String to = cleanName(rawTo);
        if (to.isEmpty() || isBuiltIn(to) || user.containsKey(to) || !user.containsKey(from)) return false;
        Map<String, Properties> copy = new LinkedHashMap<>();
        user.forEach((k, v) -> copy.put(k.equals(from) ? to : k, v));
        user.clear();
        user.putAll(copy);
        return true;
    }

    /** Sanitise a preset name: lower-case letters/digits/space/dash/underscore,
        trimmed, capped at {@link #MAX_NAME}. Empty means "unusable". */
    static String cleanName(String raw) {
        if (raw == null) return "";
        StringBuilder b = new StringBuilder();
        raw.trim().toLowerCase(Locale.ROOT).codePoints().forEach(cp -> {
            if (Character.isLetterOrDigit(cp) || cp == ' ' || cp == '-' || cp == '_') {
                b.appendCodePoint(cp);
            }
        });
        String s = b.toString().trim();
        return s.length() > MAX_NAME ? s.substring(0, MAX_NAME) : s;
    }

    /** The shareable subset of a full properties dump (unknown keys dropped). */
    private static Properties displayOnly(Properties all) {
        Properties p = new Properties();
        for (String k : all.stringPropertyNames()) {
            if (KEYS.contains(k)) p.setProperty(k, all.getProperty(k));
        }
        return p;
    }

    // ---- JSON format --------------------------------------------------

    /** Export the current configuration as the portable format: a JSON object of
        string values with the format marker (value = schema version). */
    public static String export(MinimapSettings s) {
        JsonObject o = new JsonObject();
        o.addProperty("neromaps_preset", 1);
        Properties p = displayOnly(s.toProperties());
        for (String k : new TreeSet<>(p.stringPropertyNames())) {
            o.addProperty(k, p.getProperty(k));
        }
        return GSON.toJson(o);
    }

    /** Parse an exported preset INTO {@code into}. Returns null on success or an
        error description. Size-capped, keys restricted to {@link #KEYS}, values
        must be primitives of bounded length; the settings model interprets them
        through its string entry point. */
    public static String importInto(String text, MinimapSettings into) {
        if (text == null || text.isBlank()) return "empty";
        if (text.length() > MAX_JSON) return "too long";
        JsonObject o;
        try {
            JsonElement e = JsonParser.parseString(text);
            if (!e.isJsonObject()) return "not a JSON object";
            o = e.getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            return "not valid JSON";
        }
        if (!o.has("neromaps_preset")) return "not a NeroMaps preset";
        Properties p = new Properties();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if (e.getKey().equals("neromaps_preset")) continue;
            if (!KEYS.contains(e.getKey())) return "unknown setting " + e.getKey();
            if (!e.getValue().isJsonPrimitive()) return "bad value for " + e.getKey();
            String v = e.getValue().getAsString();
            if (v.length() > 2048) return "bad value for " + e.getKey();
            p.setProperty(e.getKey(), v);
        }
        into.fromProperties(p);
        into.preset = ""; // an import is a one-off configuration, not a named preset
        return null;
    }

    // ---- Persistence (user presets only; built-ins live in code) -------

    /** Load user presets from {@code file}. A missing file yields an empty list;
        read or parse errors are ignored, keeping whatever was loaded before them. */
    public void load(Path file) {
        user.clear();
        if (!Files.isRegularFile(file)) return;
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonElement e = JsonParser.parseReader(r);
            if (!e.isJsonObject()) return;
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                String name = cleanName(entry.getKey());
                if (name.isEmpty() || isBuiltIn(name) || !entry.getValue().isJsonObject()
                        || user.size() >= MAX_USER) continue;
                Properties p = new Properties();
                for (Map.Entry<String, JsonElement> kv : entry.getValue().getAsJsonObject().entrySet()) {
                    if (KEYS.contains(kv.getKey()) && kv.getValue().isJsonPrimitive()) {
                        p.setProperty(kv.getKey(), kv.getValue().getAsString());
                    }
                }
                user.put(name, p);
            }
        } catch (IOException | JsonParseException | IllegalStateException ignored) {
        }
    }

    /** Save atomically (temp file + move). */
    public void save(Path file) throws IOException {
        JsonObject root = new JsonObject();
        user.forEach((name, p) -> {
            JsonObject o = new JsonObject();
            for (String k : new TreeSet<>(p.stringPropertyNames())) {
                o.addProperty(k, p.getProperty(k));
            }
            root.add(name, o);
        });
        Files.createDirectories(file.getParent());
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
            GSON.toJson(root, w);
        }
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
