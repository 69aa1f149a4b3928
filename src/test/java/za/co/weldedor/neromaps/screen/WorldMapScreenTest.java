/*
 * Drives the world map screen on the game booted once for the class, so client state left by one
 * test is there for the next. The mouse test measures, zooms, pans and marks a waypoint at the
 * cursor; the panel test searches, edits, deletes, accepts a share and pages through waypoints.
 * The layer test checks the dimension list, the layer toggles and that the server's layer items
 * follow the map's view. One test builds WorldMapTextures directly and checks that a recycled
 * texture shows nothing of its evicted tile.
 */
package za.co.weldedor.neromaps.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

import za.co.weldedor.neromaps.client.ClientMap;
import za.co.weldedor.neromaps.client.ClientState;
import za.co.weldedor.neromaps.client.screen.MapSettingsScreen;
import za.co.weldedor.neromaps.client.screen.WaypointEditScreen;
import za.co.weldedor.neromaps.client.screen.WorldMapScreen;
import za.co.weldedor.neromaps.client.texture.MapTexture;
import za.co.weldedor.neromaps.client.texture.WorldMapTextures;
import za.co.weldedor.neromaps.colour.ColourTable;
import za.co.weldedor.neromaps.colour.RasterOptions;
import za.co.weldedor.neromaps.store.Waypoint;
import za.co.weldedor.neromaps.tile.Tile;

/** The world map, opened with its key: the mouse on the map, the waypoints panel, the buttons and the layer view. */
class WorldMapScreenTest extends ScreenTest {
    private static final ClientState STATE = ClientState.INSTANCE;

    /**
     * Finds the line with the cursor's coordinates, text: X x, Z z; fails if the screen draws
     * none.
     */
    private static String cursor() {
        return shown().stream().filter(l -> l.startsWith("text: X ")).findFirst().orElseThrow();
    }

    /** Ticks until done, up to a minute (the server skips a layer provider slower than its budget for ten seconds). */
    private static void tickUntil(BooleanSupplier done, String what) {
        // Twenty ticks per try, up to sixty tries; the condition is checked once more for the
        // assertion.
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) game.tick(20);
        assertTrue(done.getAsBoolean(), what);
    }

    private static Optional<Waypoint> camp() {
        return STATE.own().stream().filter(w -> w.name().equals("Camp")).findFirst();
    }

    @Test
    void theMouseMeasuresZoomsPansAndMarksWaypoints() {
        run("key key.neromaps.world_map");
        assertInstanceOf(WorldMapScreen.class, screen());
        // Any blit from a dynamic/worldmap texture in frame 0,0 counts as a drawn tile.
        assertTrue(game.client.frame(0, 0).blits.stream().anyMatch(b -> b.texture().getPath().startsWith("dynamic/worldmap")),
                "the cached tiles are drawn");
        // In measure mode, points 100 pixels apart read 100 blocks.
        run("click Measure", "mouse 100 150", "mouse 200 150");
        assertTrue(shows("text: 100 blocks"));
        String at = cursor();
        // One scroll step in halves the distance, and the cursor's block stays the same.
        run("scroll 1");
        assertEquals(at, cursor(), "zoomed in at the cursor");
        run("mouse 100 150", "mouse 200 150");
        assertTrue(shows("text: 50 blocks"));
        // Measure off, then a drag moves the map along with the cursor and turns following off.
        run("click Measure", "mouse 200 150", "drag 60 20");
        assertEquals(at, cursor(), "the map moved with the cursor");
        assertTrue(shows("[Follow: off]"));

        // Cuts "text: X " (8 chars): "text: X 12, Z -4" gives 12 and -4.
        String[] xz = at.substring(8).split(", Z ");
        // Button 1 at that point opens a new waypoint whose name is its x.
        run("mouse 260 170 1");
        assertTrue(shows("[] \"" + xz[0] + "\""), "a new waypoint at the cursor");
        run("click Name", "press backspace 40", "type Camp", "click Save");
        assertEquals(Integer.parseInt(xz[1]), camp().orElseThrow().z());
        // A left click at the same place hits the new marker.
        run("mouse 260 170");
        assertInstanceOf(WaypointEditScreen.class, screen(), "a left click on its marker edits it");
        run("click Delete");
        assertTrue(camp().isEmpty());
        run("esc");
    }

    @Test
    void theWaypointsPanel() {
        // Alex shares his position with the dev player, and the kill leaves a death point, both
        // used later in the panel.
        run("join Alex", "as Alex /neromaps share position Dev", "kill", "key key.neromaps.world_map", "click Waypoints",
                "click New waypoint here", "click Name", "press backspace 40", "type Home", "click Save",
                "/neromaps waypoint add 5 70 5 Mine", "click Search", "type ho");
        // Search ho matches Home and hides Mine.
        assertTrue(shows("text: Home") && !shows("text: Mine"), "found by search");
        run("click Edit", "click Name", "type s", "click Save");
        assertEquals("Homes", STATE.own().get(0).name());
        // Deleting Homes leaves Mine first.
        run("click x");
        assertEquals("Mine", STATE.own().get(0).name());
        // Clears the search; Go centres on Mine, and a click at the centre opens its editor.
        run("click Search", "press backspace 2", "click Go", "click Waypoints", "mouse 213 120");
        assertTrue(shows("[Name] \"Mine\""), "Go centred the map on its marker");
        // Accept takes Alex's pending share.
        run("click Cancel", "click Waypoints", "click Accept");
        assertTrue(game.lines().contains("[chat] You accepted the share from Alex"));
        // Two deletes: the own waypoint, then the death point.
        run("click x", "click x");
        assertTrue(STATE.own().isEmpty() && STATE.deaths().isEmpty(), "own waypoint, then death point deleted");
        run("click New waypoint here", "click Temporary", "click Save");
        assertTrue(shows("text: Waypoint"));
        run("click x");
        assertTrue(STATE.temporary().isEmpty());
        // Ten waypoints, P0 to P9, added by command.
        for (int i = 0; i < 10; i++) run("/neromaps waypoint add " + i + " 70 0 P" + i);
        List<String> seen = new ArrayList<>();
        // Collects the P rows, then clicks > to the next page, three times over.
        for (int p = 0; p < 3; p++, run("click >")) seen.addAll(shown().stream().filter(l -> l.startsWith("text: P")).toList());
        assertEquals(IntStream.range(0, 10).mapToObj(i -> "text: P" + i).toList(), seen, "each on exactly one page");
        // Edit on the last page opens P9.
        run("click Edit");
        assertTrue(shows("[Name] \"P9\""), "Edit on the last page");
        run("click Cancel", "esc");
    }

    @Test
    void aRecycledTextureShowsNoneOfTheEvictedTile() {
        // Sixteen slots, and the tile source always returns null.
        WorldMapTextures textures = new WorldMapTextures(16);
        ColourTable table = new ColourTable(id -> -1);
        RasterOptions options = new RasterOptions();
        Tile tile = new Tile(0);
        textures.beginFrame();
        textures.texture(0, tile, (lod, tx, tz) -> null, table, options, 0); // painted, then left
        textures.beginFrame();
        // Keys 1 to 15 fill the other fifteen slots in the next frame, leaving key 0 least recent.
        for (int k = 1; k < 16; k++) textures.texture(k, tile, (lod, tx, tz) -> null, table, options, 0);
        textures.beginFrame();
        textures.texture(15, tile, (lod, tx, tz) -> null, table, options, 0); // spends the frame's patches
        // Key 16 needs a slot, so key 0's is reused; its first pixel must be 0.
        MapTexture recycled = textures.texture(16, tile, (lod, tx, tz) -> null, table, options, 0);
        assertEquals(0, recycled.texture().getTexture().pixels()[0], "no patch left this frame: blank, not tile 0");
        textures.close();
    }

    @Test
    void theButtonsLayersAndView() throws Exception {
        // A visit to the Nether gives it a cache folder; the signpost at 2 70 0 and Bea's shared
        // map come next.
        run("dim minecraft:the_nether", "tick 40", "dim minecraft:overworld", "give neromaps:signpost",
                "hold neromaps:signpost", "use 2 69 0 up", "join Bea", "as Bea /neromaps share map Dev");
        // A layer item key: the layer id, a bar, then signpost/ and the position as a long.
        String sign = "neromaps:signposts|signpost/" + new BlockPos(2, 70, 0).asLong();
        tickUntil(() -> STATE.items("minecraft:overworld").containsKey(sign), "the signpost is on its layer");
        Path nether = ClientMap.worldDir().resolve("minecraft/the_nether");
        // Polls every 50 ms, up to 200 times, for the Nether's folder.
        for (int i = 0; i < 200 && !Files.isDirectory(nether); i++) Thread.sleep(50);

        // Dimension switches to the Nether.
        run("key key.neromaps.world_map", "click Dimension");
        assertTrue(shows("[Dimension: The Nether]"), "levels from the cache folder");
        Screen map = screen();
        // Settings then Done must return the same map screen, and its tiles must draw again.
        run("click Settings");
        assertInstanceOf(MapSettingsScreen.class, screen());
        run("click Done");
        assertSame(map, screen());
        tickUntil(() -> game.client.frame(0, 0).blits.stream().anyMatch(b -> b.texture().getPath().startsWith("dynamic/worldmap")),
                "the Nether's tiles are drawn again after Settings");
        run("click Dimension");
        // Switches back, accepts Bea's share, then uses the Layers controls until Map- shows, and
        // the properties file must hold a layersOffWorld line.
        run("click Waypoints", "click Accept", "click Layers", "click Map+", "click Mini");
        assertTrue(shows("[Map-]"));
        assertTrue(Files.readAllLines(dir.resolve("config/neromaps-client.properties")).stream()
                .anyMatch(l -> l.startsWith("layersOffWorld=neromaps")), "saved");

        // Drags 2000 pixels so the view leaves the signpost.
        run("mouse 100 150", "drag -2000 0");
        Thread.sleep(1100); // the map sends its view at most once a second
        tickUntil(() -> !STATE.items("minecraft:overworld").containsKey(sign), "the view moved away from it");
        run("click Settings");
        // Under Settings the map's view is closed, so the signpost item comes back.
        tickUntil(() -> STATE.items("minecraft:overworld").containsKey(sign), "the view closed under Settings");
        Thread.sleep(1100);
        run("click Done");
        // After Done the view is back and the item leaves again.
        tickUntil(() -> !STATE.items("minecraft:overworld").containsKey(sign), "the server holds the map's view again");
        // The map key closes the map, and /neromaps perf turns on the overlay checked below.
        run("press key.neromaps.world_map", "/neromaps perf");
        assertNull(screen(), "its key closes the map");
        tickUntil(() -> STATE.items("minecraft:overworld").containsKey(sign), "the view closed");
        // The overlay must show a nonzero tiles request count.
        assertTrue(game.client.frame(0, 0).texts.stream().anyMatch(t -> t.text().matches(".*tiles requests [1-9].*")),
                "the perf overlay counts the tiles of Bea's map asked for");
    }
}
