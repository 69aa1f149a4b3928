package za.co.weldedor.neromaps.engine;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A UV index of where every map-POI icon sits inside the icon atlas.
 *
 * <p>An id missing from the atlas resolves to the {@code fallback} generic icon —
 * never to a missing texture — so unknown POI kinds stay visible.
 */
public final class IconAtlas {

    /** The default fallback POI id when the atlas JSON names none. */
    public static final String FALLBACK = "neromaps:generic";

    private final Map<String, int[]> uv = new HashMap<>();
    private final Map<String, Integer> colour = new HashMap<>();
    private int[] fallback = {0, 0, 16, 16};
    private int size = 256;

    /** Parse an atlas JSON document (size + icons{id → {uv, colour?}} + fallback?). */
    public static IconAtlas parse(Reader reader) {
        IconAtlas atlas = new IconAtlas();
        JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
        if (root.has("size") && root.get("size").isJsonArray()) {
            atlas.size = root.getAsJsonArray("size").get(0).getAsInt();
        }
        JsonObject icons = root.getAsJsonObject("icons");
        if (icons != null) {
            for (Map.Entry<String, JsonElement> e : icons.entrySet()) {
                if (!e.getValue().isJsonObject()) continue;
                JsonObject icon = e.getValue().getAsJsonObject();
                JsonArray uvArray = icon.getAsJsonArray("uv");
                if (uvArray == null || uvArray.size() != 4) continue;
                atlas.uv.put(e.getKey(), new int[]{
                        uvArray.get(0).getAsInt(), uvArray.get(1).getAsInt(),
                        uvArray.get(2).getAsInt(), uvArray.get(3).getAsInt()});
                if (icon.has("colour")) {
                    try {
                        atlas.colour.put(e.getKey(),
                                Integer.parseInt(icon.get("colour").getAsString().substring(1), 16));
                    } catch (RuntimeException ignored) {
                        // a malformed colour is ignored
                    }
                }
            }
        }
        String fallbackId = root.has("fallback") ? root.get("fallback").getAsString() : FALLBACK;
        int[] fallbackUv = atlas.uv.get(fallbackId);
        if (fallbackUv != null) atlas.fallback = fallbackUv;
        return atlas;
    }

    /** The bundled atlas index; an empty atlas if it can't be read. */
    public static IconAtlas builtin() {
        try (InputStream in = IconAtlas.class.getResourceAsStream(
                "/assets/neromaps/map/map_icons.json")) {
            if (in == null) return new IconAtlas(); // missing resource → empty atlas, fallback UVs
            return parse(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new IconAtlas();
        }
    }

    /** The UV rect for a POI id; the generic fallback for unknown ids — never null. */
    public int[] uv(String id) {
        int[] r = id == null ? null : uv.get(id);
        return r == null ? fallback : r;
    }

    /** Whether the atlas actually draws this id (vs. falling back). */
    public boolean has(String id) { return uv.containsKey(id); }

    /** The colour configured for an id, or {@code def} if none. */
    public int colour(String id, int def) {
        Integer c = colour.get(id);
        return c == null ? def : c;
    }

    /** The atlas edge in pixels. */
    public int size() { return size; }

    /** Number of indexed icons (tooling/debug). */
    public int count() { return uv.size(); }
}
