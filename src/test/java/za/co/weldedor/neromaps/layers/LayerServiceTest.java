/*
 * Boots a game with NeroMaps' own layers and three registered providers, one of which always
 * throws. It checks that the client gets the catalogue, badges and items, and that a view far away
 * swaps the near items for far ones. It also checks that a change event leads to a new query whose
 * result reaches the client, and that a slow provider is throttled while its items stay. It ends
 * by drawing the world map and shutting down the client map's IO executor.
 */
package za.co.weldedor.neromaps.layers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import example.Example;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import za.co.weldedor.nerolandcore.map.MapArea;
import za.co.weldedor.nerolandcore.map.MapBounds;
import za.co.weldedor.nerolandcore.map.MapDimensionBadge;
import za.co.weldedor.nerolandcore.map.MapEvents;
import za.co.weldedor.nerolandcore.map.MapLabel;
import za.co.weldedor.nerolandcore.map.MapLayerInfo;
import za.co.weldedor.nerolandcore.map.MapLayerProvider;
import za.co.weldedor.nerolandcore.map.MapLayerRegistry;
import za.co.weldedor.nerolandcore.map.MapLayerSink;
import za.co.weldedor.nerolandcore.map.MapMarker;
import za.co.weldedor.nerolandcore.map.MapViewer;
import za.co.weldedor.neromaps.client.ClientMap;
import za.co.weldedor.neromaps.client.ClientState;
import za.co.weldedor.neromaps.client.screen.WorldMapScreen;
import za.co.weldedor.neromaps.network.Payloads;
import za.co.weldedor.neromaps.platform.Services;

/** Map layers: a second mod's provider beside NeroMaps' own, served to the client as the world map asks. */
class LayerServiceTest {
    /**
     * The layer id used by the areas and badges below; it is also testmod's own layer id, since
     * that provider's mod is testmod.
     */
    static final Identifier CLAIMS = Identifier.fromNamespaceAndPath("testmod", "claims");
    /**
     * Fill colour, outline colour and label for every test area; the world-map check looks for
     * this fill colour.
     */
    static final MapArea.Style STYLE = new MapArea.Style(0x40FF0000, 0xFFFF0000, MapLabel.literal("Keep"));

    /** Another mod's layer; {@code calls} counts its queries; {@code slowmod} takes 5 ms, {@code brokenmod} throws. */
    static final class Provider implements MapLayerProvider {
        final String mod;
        final List<MapMarker> markers = new ArrayList<>();
        final List<MapArea> areas = new ArrayList<>();
        /**
         * Counts queries; the test reads it to see whether the slow provider was queried again.
         */
        int calls;

        Provider(String mod) {
            this.mod = mod;
        }

        public String modId() {
            return mod;
        }

        /**
         * Each provider exposes one layer, modid:claims, built from proximity queries.
         */
        public List<MapLayerInfo> layers() {
            return List.of(MapLayerInfo.proximityBuilt(Identifier.fromNamespaceAndPath(mod, "claims"), "title", CLAIMS));
        }

        public void query(MapViewer viewer, ResourceKey<Level> dim, MapBounds bounds, MapLayerSink sink) {
            calls++;
            // Because the broken provider throws here, the test can show that the other providers'
            // items still reach the client.
            if (mod.equals("brokenmod")) throw new IllegalStateException("broken");
            // Busy-waits 5 ms for slowmod and not at all for the others, so slowmod's query runs
            // over the time budget.
            for (long end = System.nanoTime() + (mod.equals("slowmod") ? 5_000_000 : 0); System.nanoTime() < end; ) {
            }
            // Markers are filtered by the query bounds, while areas are sent whole.
            for (MapMarker m : markers) if (bounds.contains(m.x(), m.z())) sink.marker(m);
            for (MapArea a : areas) sink.area(a);
        }

        public List<MapDimensionBadge> dimensionBadges(MapViewer viewer) {
            // Every provider reports one badge for the Nether.
            return List.of(new MapDimensionBadge(CLAIMS, Level.NETHER, CLAIMS, MapLabel.literal("War")));
        }
    }

    /**
     * A marker on the mod's claims layer at block x, y 64, z 0, with the given colour.
     */
    static MapMarker marker(String mod, String id, int x, int argb) {
        return MapMarker.builder(id, Identifier.fromNamespaceAndPath(mod, "claims"), Level.OVERWORLD,
                new BlockPos(x, 64, 0)).argb(argb).build();
    }

    @TempDir
    static Path dir;

    /** Ticks until {@code done}, at most 20 s: a query over budget (a cold JVM) is skipped for 10 s. */
    static void until(Example game, BooleanSupplier done) {
        // Stops as soon as done holds; the assertion after the loop fails the test if 400 ticks
        // pass without it.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) game.tick(1);
        assertTrue(done.getAsBoolean());
    }

    @Test
    void providersReachTheClientAndChangesFollow() throws InterruptedException {
        Example game = Example.start(dir);
        Provider claims = new Provider("testmod");
        Provider slow = new Provider("slowmod");
        // near lies inside the first view around the player; far, at x 3000, lies outside it.
        claims.markers.addAll(List.of(marker("testmod", "near", 10, 0xFF00FF00), marker("testmod", "far", 3000, 0xFF0000FF)));
        // One area of each kind, whose shape numbers 1 to 4 are checked below.
        claims.areas.addAll(List.of(new MapArea.Rect("rect", CLAIMS, 0, 0, 31, 31, STYLE),
                new MapArea.Circle("circle", CLAIMS, 40, 40, 8, STYLE),
                new MapArea.Chunks("chunks", CLAIMS, new long[] {MapArea.Chunks.pack(2, -3)}, STYLE),
                new MapArea.Polygon("poly", CLAIMS, new int[] {0, 0, 20, 0, 10, 20}, STYLE)));
        slow.areas.add(new MapArea.Circle("s", Identifier.fromNamespaceAndPath("slowmod", "claims"), 0, 0, 5, STYLE));
        MapLayerRegistry.register(claims);
        MapLayerRegistry.register(new Provider("brokenmod"));
        MapLayerRegistry.register(slow);
        // 25 ticks let the join and the first layer exchange reach the client.
        game.tick(25);

        ClientState st = ClientState.INSTANCE;
        // The catalogue lists NeroMaps' two layers first and then the providers in the order they
        // were registered, including brokenmod's, even though its query throws.
        assertEquals(List.of("neromaps:signposts", "neromaps:trail_markers", "testmod:claims", "brokenmod:claims",
                "slowmod:claims"), List.copyOf(st.catalogue().keySet()));
        // At first only near is present, as far lies outside the initial view. The shapes are 0
        // for a marker, then 1 to 4 for rect, circle, chunks and polygon, and slowmod's circle
        // arrives as well.
        assertEquals(Map.of("testmod:claims|near", 0, "testmod:claims|rect", 1, "testmod:claims|circle", 2,
                "testmod:claims|chunks", 3, "testmod:claims|poly", 4, "slowmod:claims|s", 2), shapes(st));
        assertEquals("minecraft:the_nether", st.badges().get(0).dimension());
        game.client.frame(0, 0);
        // Drawing one frame puts the marker at block x 10 into the minimap's marker list at 10.5,
        // the centre of the block.
        assertEquals(10.5, st.markerX[st.markerCount - 1], "the minimap draws the marker");

        // The client asks for a view from x 2900 to 3100, so far enters and near leaves.
        Services.NETWORK.sendToServer(new Payloads.LayerView("minecraft:overworld", 2900, -100, 3100, 100, true));
        until(game, () -> st.items("minecraft:overworld").containsKey("testmod:claims|far")
                && !st.items("minecraft:overworld").containsKey("testmod:claims|near"));

        // Drops the rect and recolours far, then fires a change for the layer so that the service
        // queries it again.
        claims.areas.remove(0);
        claims.markers.set(1, marker("testmod", "far", 3000, 0xFFFFFFFF));
        MapEvents.fire(new MapEvents.LayerChanged(Level.OVERWORLD, CLAIMS, null));
        until(game, () -> !st.items("minecraft:overworld").containsKey("testmod:claims|rect")
                && st.items("minecraft:overworld").get("testmod:claims|far").argb() == 0xFFFFFFFF);

        // Six changes 20 ticks apart span 120 ticks, well within the 10 s skip, so slowmod is
        // queried at most once more.
        int slowCalls = slow.calls;
        for (int i = 0; i < 6; i++) {
            MapEvents.fire(new MapEvents.LayerChanged(Level.OVERWORLD, slow.layers().get(0).id(), null));
            game.tick(20);
        }
        assertTrue(slow.calls - slowCalls <= 1, "a slow provider is asked again only after 10 s");
        assertTrue(st.items("minecraft:overworld").containsKey("slowmod:claims|s"), "and its items hold meanwhile");
        // Opens the world map so the next frame draws areas; a fill in the test style's colour
        // shows that they were drawn.
        ClientMap.setScreen(game.client, new WorldMapScreen());
        assertTrue(game.client.frame(0, 0).fills.stream().anyMatch(f -> f.argb() == STYLE.fillArgb()), "world map draws areas");
        game.stop();
        // The client map's IO executor is shut down and awaited so that no work outlives the test.
        ClientMap.io().shutdown();
        assertTrue(ClientMap.io().awaitTermination(10, TimeUnit.SECONDS));
    }

    private static Map<String, Integer> shapes(ClientState st) {
        return st.items("minecraft:overworld").values().stream()
                .collect(Collectors.toMap(Payloads.LayerItem::key, Payloads.LayerItem::shape));
    }
}
