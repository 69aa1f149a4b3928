/*
 * Registers one provider with two layers that emits whatever the static lists hold, then builds
 * link snapshots and checks three caps: the total number of markers across layers, the squares
 * made from one chunk area, and the byte size of markers with long labels. The provider reads the
 * static lists on every query, so each step clears them before filling them for the next build.
 */
package za.co.weldedor.neromaps.link;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

import za.co.weldedor.nerolandcore.map.MapArea;
import za.co.weldedor.nerolandcore.map.MapBounds;
import za.co.weldedor.nerolandcore.map.MapLabel;
import za.co.weldedor.nerolandcore.map.MapLayerInfo;
import za.co.weldedor.nerolandcore.map.MapLayerProvider;
import za.co.weldedor.nerolandcore.map.MapLayerRegistry;
import za.co.weldedor.nerolandcore.map.MapLayerSink;
import za.co.weldedor.nerolandcore.map.MapMarker;
import za.co.weldedor.nerolandcore.map.MapViewer;

/** The link snapshot's caps: items per snapshot, bytes per snapshot, squares per chunk area. */
class LinkLayersTest {
    static final Identifier A = Identifier.fromNamespaceAndPath("capmod", "a");
    static final Identifier B = Identifier.fromNamespaceAndPath("capmod", "b");
    /**
     * Read by the provider on every query; the test fills and clears these lists between builds.
     */
    static final List<MapMarker> MARKERS = new ArrayList<>();
    static final List<MapArea> AREAS = new ArrayList<>();

    /**
     * Adds n markers on a layer at x 0 to n-1 with the given label, each with an id made of the
     * layer and its index.
     */
    static void markers(Identifier layer, int n, String label) {
        for (int i = 0; i < n; i++) {
            MARKERS.add(MapMarker.builder(layer + "/" + i, layer, Level.OVERWORLD, new BlockPos(i, 64, 0))
                    .label(MapLabel.literal(label)).build());
        }
    }

    /**
     * Builds an overworld snapshot for a random offline viewer over bounds reaching 5000 blocks
     * each way, passing keys through unchanged, and gathers one kind of entry from every layer
     * into a single list.
     */
    static List<JsonElement> built(String kind) {
        JsonArray layers = LinkLayers.build(MapViewer.offline(null, UUID.randomUUID()), Level.OVERWORLD,
                new MapBounds(-5000, -5000, 5000, 5000), k -> k);
        List<JsonElement> out = new ArrayList<>();
        layers.forEach(l -> l.getAsJsonObject().getAsJsonArray(kind).forEach(out::add));
        return out;
    }

    @Test
    void snapshotsStayWithinTheirCaps() {
        MapLayerRegistry.register(new MapLayerProvider() {
            public String modId() {
                return "capmod";
            }

            public List<MapLayerInfo> layers() {
                return List.of(MapLayerInfo.proximityBuilt(A, "a", A), MapLayerInfo.proximityBuilt(B, "b", B));
            }

            public void query(MapViewer viewer, ResourceKey<Level> dim, MapBounds bounds, MapLayerSink sink) {
                MARKERS.forEach(sink::marker);
                AREAS.forEach(sink::area);
            }
        });
        // 1400 markers over two layers go over the item cap, so exactly MAX_ITEMS appear in total.
        markers(A, 700, "");
        markers(B, 700, "");
        assertEquals(LinkLayers.MAX_ITEMS, built("markers").size());

        MARKERS.clear();
        // One chunk area of 300 chunks in a row is cut down to MAX_CHUNK_SQUARES entries in the
        // areas arrays.
        long[] chunks = new long[300];
        for (int i = 0; i < chunks.length; i++) chunks[i] = MapArea.Chunks.pack(i, 0);
        AREAS.add(new MapArea.Chunks("c", A, chunks, new MapArea.Style(0, 0, null)));
        assertEquals(LinkLayers.MAX_CHUNK_SQUARES, built("areas").size());

        AREAS.clear();
        // Each marker carries a 4000-character label, so the byte cap is reached well within 100
        // markers.
        markers(A, 100, "x".repeat(4000));
        List<JsonElement> big = built("markers");
        int bytes = big.stream().mapToInt(e -> e.toString().length()).sum();
        int last = big.get(big.size() - 1).toString().length();
        // The last item may cross the cap: the total reaches MAX_LAYER_BYTES, but without the last
        // item it was below it.
        assertTrue(bytes >= LinkLayers.MAX_LAYER_BYTES && bytes - last < LinkLayers.MAX_LAYER_BYTES, big.size() + " items");
    }
}
