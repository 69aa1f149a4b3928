package za.co.weldedor.neromaps.link;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.MapColor;

import za.co.weldedor.neromaps.server.tiles.LinkTiles;

/**
 * The block-colour map the web client uses to paint terrain, folded into a versioned
 * document. Fallback colours come from each block's vanilla map colour; any
 * {@code map_colours} JSON document overrides them, last write wins in id order.
 */
public final class MapsPalette {

    private final JsonObject document;
    private final String etag;

    private MapsPalette(JsonObject document, String etag) {
        this.document = document;
        this.etag = etag;
    }

    public String etag() {
        return etag;
    }

    public JsonObject document() {
        return document.deepCopy();
    }

    /** Pure assembly: vanilla fallbacks, then each document in order. */
    public static MapsPalette build(Map<String, Integer> fallbackBlocks, List<JsonObject> documents) {
        JsonObject blocks = new JsonObject();
        fallbackBlocks.forEach((id, rgb) -> {
            JsonArray a = new JsonArray(2);
            a.add(String.format("%06x", rgb & 0x00FFFFFF));
            a.add("none");
            blocks.add(id, a);
        });
        JsonObject biomes = new JsonObject();
        int version = 0;
        for (JsonObject doc : documents) {
            if (doc.has("version") && doc.get("version").isJsonPrimitive()) {
                try {
                    version += doc.get("version").getAsInt();
                } catch (RuntimeException ignored) {
                    // A non-numeric version doesn't count towards the version.
                }
            }
            copy(doc.get("blocks"), blocks);
            copy(doc.get("biomes"), biomes);
        }
        JsonObject out = new JsonObject();
        out.addProperty("version", Math.max(1, version));
        out.add("blocks", blocks);
        out.add("biomes", biomes);
        String etag = LinkTiles.hex(fnv(out.toString()));
        JsonObject doc = new JsonObject();
        doc.addProperty("v", etag);
        out.entrySet().forEach(e -> doc.add(e.getKey(), e.getValue()));
        return new MapsPalette(doc, etag);
    }

    private static void copy(JsonElement from, JsonObject into) {
        if (from == null || !from.isJsonObject()) return;
        for (var e : from.getAsJsonObject().entrySet()) {
            if (e.getValue().isJsonObject() || e.getValue().isJsonArray()) into.add(e.getKey(), e.getValue());
        }
    }

    /** 64-bit FNV-1a over the text's chars. */
    private static long fnv(String s) {
        long h = 0xcbf29ce484222325L;
        for (int i = 0; i < s.length(); i++) {
            h ^= s.charAt(i);
            h *= 0x100000001b3L;
        }
        return h;
    }

    /** Load from vanilla block map colours plus every map_colours JSON document. */
    public static MapsPalette load(MinecraftServer server) {
        Map<String, Integer> fallback = new TreeMap<>();
        for (Identifier id : BuiltInRegistries.BLOCK.keySet()) {
            try {
                Block block = BuiltInRegistries.BLOCK.getValue(id);
                MapColor color = block.defaultBlockState().getMapColor(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
                if (color != null && color != MapColor.NONE) {
                    fallback.put(id.toString(), color.col);
                }
            } catch (RuntimeException ignored) {
                // A block whose map colour can't be read just sits out of the fallback table.
            }
        }
        List<JsonObject> documents = new ArrayList<>();
        try {
            Map<Identifier, Resource> found = server.getResourceManager().listResources(
                    "map_colours", id -> id.getPath().endsWith(".json"));
            List<Identifier> ids = new ArrayList<>(found.keySet());
            ids.sort((a, b) -> a.toString().compareTo(b.toString()));
            for (Identifier id : ids) {
                try (Reader r = found.get(id).openAsReader()) {
                    JsonElement el = JsonParser.parseReader(r);
                    if (el.isJsonObject()) documents.add(el.getAsJsonObject());
                } catch (Exception ignored) {
                    // A malformed map_colours document is skipped, not fatal.
                }
            }
        } catch (RuntimeException ignored) {
            // Resources unavailable: vanilla colours stand alone.
        }
        return build(fallback, documents);
    }
}
