/*
 * Builds the JSON layers array sent to the web map for one viewer, dimension and area. build walks
 * every registered provider in registry order and queries it. It emits one layer object per layer
 * info owned by that provider's mod, then fills those objects with markers and flattened areas,
 * using the text, colour and geometry helpers to shape each entry. Entries from all providers draw
 * on one shared item count and one shared character count. Once either cap is hit, later providers
 * still get their empty layer objects but no entries.
 */
package za.co.weldedor.neromaps.link;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.UnaryOperator;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.map.MapArea;
import za.co.weldedor.nerolandcore.map.MapBounds;
import za.co.weldedor.nerolandcore.map.MapLabel;
import za.co.weldedor.nerolandcore.map.MapLayerInfo;
import za.co.weldedor.nerolandcore.map.MapLayerProvider;
import za.co.weldedor.nerolandcore.map.MapLayerRegistry;
import za.co.weldedor.nerolandcore.map.MapMarker;
import za.co.weldedor.nerolandcore.map.MapQueryResult;
import za.co.weldedor.nerolandcore.map.MapScope;
import za.co.weldedor.nerolandcore.map.MapViewer;

/**
 * Builds the web map's layer snapshot for one {@link MapViewer}. Areas are flattened to
 * polygons/chunk cells, so every area kind can be rendered on the web too. The snapshot's
 * contributions share global caps so heavy providers can't flood the payload.
 */
final class LinkLayers {
    /** Global caps on one snapshot's "extra" contributions. */
    static final int MAX_ITEMS = 1024;
    /**
     * Measured as the summed length, in characters, of each entry's JSON text.
     */
    static final int MAX_LAYER_BYTES = 245_760;
    /** Cap on chunk cells flattened from one Chunks area. */
    static final int MAX_CHUNK_SQUARES = 256;

    private LinkLayers() {
    }

    /**
     * The layers array for one view: provider layers with their icons and (in-range)
     * markers/areas. The {@code translate} function resolves lang keys.
     */
    static JsonArray build(MapViewer viewer, ResourceKey<Level> dimension, MapBounds bounds,
            UnaryOperator<String> translate) {
        MapBounds clamped = bounds.clampSpan();
        // Insertion-ordered, so the output keeps layers in the order they were first created,
        // provider by provider.
        Map<String, JsonObject> byLayer = new LinkedHashMap<>();
        Map<String, MapLayerInfo> infos = new LinkedHashMap<>();
        for (MapLayerInfo info : MapLayerRegistry.layers()) {
            infos.put(info.id().toString(), info);
        }
        int items = 0;
        int bytes = 0;
        for (MapLayerProvider provider : MapLayerRegistry.providers()) {
            MapQueryResult r = MapLayerRegistry.query(provider.modId(), viewer, dimension, clamped);
            // Layer objects are created before the failure check, so a provider whose query failed
            // still shows its layers, just empty.
            for (MapLayerInfo info : infos.values()) {
                if (info.modId().equals(provider.modId())) {
                    layer(byLayer, info, provider.modId(), translate);
                }
            }
            if (r.failed()) {
                continue;
            }
            for (MapMarker m : r.markers()) {
                // The caps are checked before each marker is added, so the last entry can take the
                // total past MAX_LAYER_BYTES by its own size.
                if (items >= MAX_ITEMS || bytes >= MAX_LAYER_BYTES) {
                    break;
                }
                JsonObject l = byLayer.get(m.layer().toString());
                if (l == null) {
                    continue; // layer id not registered by its provider: skip, don't invent
                }
                JsonObject e = new JsonObject();
                e.addProperty("id", m.id());
                e.addProperty("x", m.x());
                e.addProperty("y", m.y());
                e.addProperty("z", m.z());
                Identifier icon = m.icon();
                MapLayerInfo info = infos.get(m.layer().toString());
                // The icon falls back from the marker to its layer info, then to the generic icon.
                if (icon == null && info != null) {
                    icon = info.icon();
                }
                e.addProperty("icon", icon == null ? "neromaps:generic" : icon.toString());
                e.addProperty("colour", colour(m.argb()));
                e.addProperty("label", text(m.label(), translate));
                l.getAsJsonArray("markers").add(e);
                items++;
                bytes += e.toString().length();
            }
            for (MapArea a : r.areas()) {
                if (items >= MAX_ITEMS || bytes >= MAX_LAYER_BYTES) {
                    break;
                }
                JsonObject l = byLayer.get(a.layer().toString());
                if (l == null) {
                    continue;
                }
                MapLayerInfo info = infos.get(a.layer().toString());
                // Layers with a proximity radius of 128 are treated as hazards.
                boolean hazard = info != null && info.proximityRadius() == 128;
                // One area can expand to many polygons (a Chunks area to up to MAX_CHUNK_SQUARES),
                // so the caps are rechecked after each one.
                for (JsonObject e : areas(a, hazard, translate)) {
                    l.getAsJsonArray("areas").add(e);
                    items++;
                    bytes += e.toString().length();
                    if (items >= MAX_ITEMS || bytes >= MAX_LAYER_BYTES) {
                        break;
                    }
                }
            }
        }
        JsonArray out = new JsonArray();
        byLayer.values().forEach(out::add);
        return out;
    }

    private static void layer(Map<String, JsonObject> byLayer, MapLayerInfo info, String mod,
            UnaryOperator<String> translate) {
        String id = info.id().toString();
        // Providers sharing a mod id reach here again for the same layers; the first object is
        // kept so that entries already added survive.
        if (byLayer.containsKey(id)) {
            return;
        }
        JsonObject l = new JsonObject();
        l.addProperty("id", id);
        l.addProperty("mod", mod);
        l.addProperty("name", translate.apply(info.titleKey()));
        l.addProperty("scope", scope(info.scope()));
        l.addProperty("locked", false);
        l.add("markers", new JsonArray());
        l.add("areas", new JsonArray());
        byLayer.put(id, l);
    }

    /** The web scope string: own / team / public / proximity. */
    static String scope(MapScope s) {
        // OWNER and DISCOVERED both map to "own"; any scope not listed here falls to "public".
        return switch (s) {
            case OWNER, DISCOVERED -> "own";
            case MEMBERS -> "team";
            case PROXIMITY -> "proximity";
            default -> "public";
        };
    }

    private static String colour(int argb) {
        // Alpha is dropped and the RGB part is padded to six hex digits: 0x80FF8000 gives
        // "#FF8000" and 0x000000FF gives "#0000FF".
        return String.format("#%06X", argb & 0xFFFFFF);
    }

    /** Lang-or-literal rendering of a label. */
    private static String text(@Nullable MapLabel l, UnaryOperator<String> translate) {
        if (l == null) {
            return "";
        }
        if (l.literal()) {
            return l.text();
        }
        // Non-literal text is a lang key. Its translation is used as a format pattern for the
        // label's arguments, formatted with Locale.ROOT so the output does not change with the
        // server locale.
        String pattern = translate.apply(l.text());
        try {
            return l.args().isEmpty() ? pattern : String.format(Locale.ROOT, pattern, l.args().toArray());
        } catch (IllegalFormatException e) {
            // A pattern that doesn't fit its arguments is shown unformatted rather than failing
            // the whole snapshot.
            return pattern;
        }
    }

    /** Flattens any area kind to renderable polygons (circles approximate, chunks squares). */
    private static List<JsonObject> areas(MapArea a, boolean hazard, UnaryOperator<String> translate) {
        List<JsonObject> out = new ArrayList<>();
        String label = text(a.style().label(), translate);
        // The fill colour is preferred; a fill of exactly 0 falls back to the border colour.
        String colour = colour(a.style().fillArgb() != 0 ? a.style().fillArgb() : a.style().borderArgb());
        if (a instanceof MapArea.Rect r) {
            // Corners go min-min, max-min, max-max, min-max, without repeating the first point.
            out.add(area(r.id(), new int[]{
                    r.minX(), r.minZ(), r.maxX(), r.minZ(), r.maxX(), r.maxZ(), r.minX(), r.maxZ()
            }, colour, hazard, label));
        } else if (a instanceof MapArea.Circle c) {
            // A circle becomes a 16-sided polygon: for radius 10 at (0, 0), point 0 is (10, 0) and
            // point 4, at angle π/2, is (0, 10).
            int sides = 16;
            int[] pts = new int[sides * 2];
            for (int i = 0; i < sides; i++) {
                double t = 2 * Math.PI * i / sides;
                pts[i * 2] = (int) Math.round(c.centreX() + Math.cos(t) * c.radius());
                pts[i * 2 + 1] = (int) Math.round(c.centreZ() + Math.sin(t) * c.radius());
            }
            out.add(area(c.id(), pts, colour, hazard, label));
        } else if (a instanceof MapArea.Polygon p) {
            out.add(area(p.id(), p.xz(), colour, hazard, label));
        } else if (a instanceof MapArea.Chunks ch) {
            long[] chunks = ch.chunks();
            for (int i = 0; i < chunks.length && i < MAX_CHUNK_SQUARES; i++) {
                // Shifting by 4 turns chunk coordinates into block coordinates: chunk (2, -1)
                // becomes the square from (32, -16) to (48, 0).
                int x = MapArea.Chunks.chunkX(chunks[i]) << 4;
                int z = MapArea.Chunks.chunkZ(chunks[i]) << 4;
                // Each square gets its own id, the area id plus "#" and its index, since the
                // squares become separate entries.
                out.add(area(ch.id() + "#" + i,
                        new int[]{x, z, x + 16, z, x + 16, z + 16, x, z + 16},
                        colour, hazard, label));
            }
        }
        return out;
    }

    private static JsonObject area(String id, int[] xz, String colour, boolean hazard, String label) {
        JsonObject e = new JsonObject();
        e.addProperty("id", id);
        JsonArray pts = new JsonArray();
        // Reads the flat array as x, z pairs; an odd trailing value is ignored.
        for (int i = 0; i + 1 < xz.length; i += 2) {
            JsonArray pt = new JsonArray(2);
            pt.add(xz[i]);
            pt.add(xz[i + 1]);
            pts.add(pt);
        }
        e.add("points", pts);
        e.addProperty("colour", colour);
        e.addProperty("hazard", hazard);
        e.addProperty("label", label);
        return e;
    }
}
