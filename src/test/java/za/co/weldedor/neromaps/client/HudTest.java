/*
 * Drives the client map's HUD in one shared game. The boot waits until the client map store holds
 * a mapped column at the origin, then adds a Home waypoint. Each test moves the player with at,
 * draws a frame and inspects the recorded GUI render state. The tests cover the minimap's two
 * render elements, its texture, position and settings reactions, the waypoint beams and labels,
 * the readout lines, and the perf overlay. Settings are changed through S, which is the same
 * object as ClientMap.SETTINGS, so changes carry over between tests.
 */
package za.co.weldedor.neromaps.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import com.mojang.blaze3d.vertex.BufferBuilder;
import example.Example;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.server.HostTerrain;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import za.co.weldedor.neromaps.client.hud.MinimapGuiState;
import za.co.weldedor.neromaps.colour.MapStyle;
import za.co.weldedor.neromaps.settings.MinimapSettings;

/** The client map: the minimap HUD, the waypoint HUD, the readouts and the perf overlay. */
class HudTest {
    @TempDir
    static Path dir;
    static Example game;
    static final MinimapSettings S = ClientMap.SETTINGS;

    @BeforeAll
    static void boot() throws InterruptedException {
        game = Example.start(dir);
        game.tick(40);
        // Polls up to 300 rounds, sleeping 10 ms between single ticks so work outside the tick
        // loop can finish; it asserts nothing, so it only stops waiting.
        for (int i = 0; i < 300 && (ClientMap.store() == null || ClientMap.store().get(0, 0, 0) == null
                || !ClientMap.store().get(0, 0, 0).present(0)); i++) {
            game.tick(1);
            Thread.sleep(10);
        }
        game.run("/neromaps waypoint add 10 64 -5 Home");
    }

    @AfterAll
    static void stop() {
        game.stop();
    }

    /** Puts the player at (x, z) on the ground, looking along {@code yaw}, then draws a frame. */
    static GuiRenderState at(double x, double z, float yaw) {
        // Stands the player one block above the terrain height that HostTerrain reports for the
        // truncated coordinates.
        game.player.teleportTo(game.server.overworld(), x, HostTerrain.overworldHeight((int) x, (int) z) + 1, z);
        game.run("look " + yaw + " 0");
        return game.client.frame(0, 0);
    }

    static List<MinimapGuiState> minimap(GuiRenderState s) {
        return s.elements.stream().filter(e -> e instanceof MinimapGuiState).map(e -> (MinimapGuiState) e).toList();
    }

    static List<String> texts(GuiRenderState s) {
        return s.texts.stream().map(GuiRenderState.Text::text).toList();
    }

    static BufferBuilder vertices(MinimapGuiState e) {
        BufferBuilder b = new BufferBuilder();
        e.buildVertices(b);
        return b;
    }

    /**
     * Reads one pixel of the 256-pixel-wide minimap texture in row-major order, so (x, y) is
     * element y * 256 + x.
     */
    static int texel(int x, int y) {
        return game.client.getTextureManager().getTexture(Identifier.fromNamespaceAndPath("neromaps",
                "dynamic/minimap_256")).getTexture().pixels()[y * 256 + x];
    }

    @Test
    void minimapDrawsTerrainFrameMarkersTintAndReadouts() {
        GuiRenderState s = at(0.5, 0.5, 0);
        List<MinimapGuiState> map = minimap(s);
        // Element 0 carries the terrain quad's bounds and vertices, and element 1 carries the
        // marker quads counted below.
        assertEquals(2, map.size());
        assertEquals(317, map.get(0).bounds().left());
        // At clock time 0 the terrain vertices are pure white; at 18000 below they must not be.
        assertEquals(0xFFFFFFFF, vertices(map.get(0)).vertices.get(0).argb);
        assertTrue(texts(s).contains("plains"), texts(s).toString());
        int day = texel(0, 0);
        // The top byte is alpha, so the daytime texel is fully opaque.
        assertEquals(0xFF, day >>> 24);
        int quads = map.get(1).quads();
        int markers = ClientState.INSTANCE.markerCount;
        // Dying leaves a death point, which must add one to the client's marker count and one quad
        // to the marker element.
        die();
        s = at(0.5, 0.5, 0);
        assertEquals(markers + 1, ClientState.INSTANCE.markerCount);
        assertEquals(quads + 1, minimap(s).get(1).quads());

        game.client.level.setOverworldClockTime(18000);
        assertNotEquals(0xFFFFFFFF, vertices(minimap(game.client.frame(0, 0)).get(0)).vertices.get(0).argb);
        game.client.level.setOverworldClockTime(0);

        // After these setting changes, the terrain quad must sample a third of the texture width
        // it sampled before.
        float span = uSpan(minimap(s).get(0));
        S.shape = MinimapSettings.Shape.ROUND;
        S.anchor = MinimapSettings.Anchor.TOP_LEFT;
        S.size = 64;
        S.zoom = 2;
        S.style = MapStyle.HEIGHT;
        S.changed();
        game.tick(40);
        map = minimap(game.client.frame(0, 0));
        assertEquals(0, map.get(0).bounds().left());
        assertEquals(78, map.get(0).bounds().width());
        assertEquals(span / 3, uSpan(map.get(0)), 1e-4);
        // The HEIGHT style redraws the texture, so the corner texel must differ from the daytime
        // one.
        assertNotEquals(day, texel(0, 0));

        game.run("key key.neromaps.toggle_minimap");
        assertTrue(minimap(game.client.frame(0, 0)).isEmpty());
        game.run("key key.neromaps.toggle_minimap");
        game.client.gui.hud.setHidden(true);
        assertTrue(minimap(game.client.frame(0, 0)).isEmpty());
        game.client.gui.hud.setHidden(false);
        assertEquals(2, minimap(game.client.frame(0, 0)).size());
    }

    static void die() {
        game.player.die();
        game.tick(1);
        game.player.respawn();
        game.tick(3);
    }

    /**
     * Returns the spread between the smallest and largest u over the element's vertices, or 0 if
     * it has none.
     */
    static float uSpan(MinimapGuiState e) {
        var v = vertices(e).vertices;
        double lo = v.stream().mapToDouble(x -> x.u).min().orElse(0);
        return (float) (v.stream().mapToDouble(x -> x.u).max().orElse(0) - lo);
    }

    @Test
    void waypointHudShowsBeamsAndLabelsInRange() {
        // Dying at 10.5, 10.5 leaves a death point there. Seen from 10.5, 30.5, Home at 10, -5 is
        // about 35 blocks away horizontally and the death point 20, matching the "3x m" and "2x m"
        // label patterns.
        at(10.5, 10.5, 0);
        die();
        GuiRenderState s = at(10.5, 30.5, 0);
        // Yaw 0 faces south, toward larger z, so both points lie behind the player until the turn
        // to 180.
        assertFalse(texts(s).stream().anyMatch(t -> t.startsWith("Home")), "behind the player");
        s = at(10.5, 30.5, 180);
        assertTrue(texts(s).stream().anyMatch(t -> t.matches("Home  3\\d m")), texts(s).toString());
        assertTrue(texts(s).stream().anyMatch(t -> t.matches("\u2020  2\\d m")), texts(s).toString());
        // A fill exactly two pixels wide is taken as a beam.
        assertTrue(s.fills.stream().anyMatch(f -> f.x1() - f.x0() == 2), "beam");
        S.deathPointsShown = false;
        // With death points hidden and Home about 35 blocks away, past the 30-block beam range,
        // neither label may remain.
        S.beamRange = 30;
        S.changed();
        s = game.client.frame(0, 0);
        assertFalse(texts(s).stream().anyMatch(t -> t.startsWith("Home") || t.startsWith("\u2020")), texts(s).toString());
        // Restores the values that the other tests sharing S expect.
        S.deathPointsShown = true;
        S.beamRange = 1024;
        S.changed();
    }

    @Test
    void readoutsRebuildWhatChanged() {
        S.showFacing = S.showDimension = S.showLight = S.showTime = S.showBiome = S.showCoords = true;
        S.changed();
        game.client.level.setOverworldClockTime(0);
        at(0.5, 0.5, 0);
        int y = HostTerrain.overworldHeight(0, 0) + 1;
        // Readouts.LINES is a shared array and Readouts.count says how many entries are live. With
        // every readout on, the order is coords, facing, biome, dimension, time, light.
        assertEquals(List.of("0, " + y + ", 0", "Facing S", "plains", "Overworld", "06:00",
                "Light: 0 block, 15 sky"), List.of(Readouts.LINES).subList(0, Readouts.count));
        String coords = Readouts.LINES[0];
        at(40.5, 0.5, 90);
        assertEquals("Facing W", Readouts.LINES[1]);
        assertEquals("desert", Readouts.LINES[2]);
        assertNotEquals(coords, Readouts.LINES[0]);
        String biome = Readouts.LINES[2];
        at(41.5, 0.5, 90);
        // assertSame shows that the biome line is reused, not rebuilt, when one step east stays in
        // the same desert.
        assertSame(biome, Readouts.LINES[2]);
    }

    @Test
    void perfOverlayFollowsTheServersPerfPayload() {
        // The command toggles the overlay: the first call turns it on and the second turns it off.
        game.run("/neromaps perf");
        assertTrue(game.lines().contains("[chat] Performance overlay on"), game.lines().toString());
        assertTrue(texts(game.client.frame(0, 0)).contains("NeroMaps perf"));
        game.run("/neromaps perf");
        assertFalse(texts(game.client.frame(0, 0)).contains("NeroMaps perf"));
    }
}
