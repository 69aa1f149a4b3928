/*
 * Boots one shared example game with three players, then walks server-side tile capture and
 * serving in a fixed order. The game, the temporary folder and the tile files are static and
 * shared, and each test relies on what the earlier ones left. Order 1 waits for tiles on disk.
 * Order 2 asks for them over the network and accepts Alex's map share, and order 3 uses that share
 * from the world map and a map table. Order 4 reads and resets the capture counters, and order 5
 * lets demand lapse, turns capture off and stops the server.
 */
package za.co.weldedor.neromaps.server.tiles;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import example.Example;
import net.minecraft.server.HostTerrain;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import za.co.weldedor.neromaps.client.ClientState;
import za.co.weldedor.neromaps.client.WallTiles;
import za.co.weldedor.neromaps.network.Payloads;
import za.co.weldedor.neromaps.platform.Services;
import za.co.weldedor.neromaps.store.PlayerStore;
import za.co.weldedor.neromaps.tile.Tile;
import za.co.weldedor.neromaps.tile.TileCodec;
import za.co.weldedor.neromaps.tile.TileKey;

/**
 * Server tiles in the example: Dev (the client, render distance 1) at chunk (-3,-3), Alex at chunk
 * (0,0) sharing their map with Dev, Bob at chunk (2,2) sharing nothing; with exploreRadiusChunks=1
 * each explores the chunks next to it. Capture keeps running one minute after the last demand.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerTilesTest {

    static final String OW = "minecraft:overworld";

    /**
     * Static so that one folder, created before the single BeforeAll boot, serves every test of
     * the class.
     */
    @TempDir
    static Path dir;
    static Example game;
    static Path tiles;

    @BeforeAll
    static void boot() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/neromaps.properties"), "exploreRadiusChunks=1\ncaptureDemandMinutes=1\n");
        game = Example.start(dir);
        game.client.options.renderDistance = 1;
        // Tiles sit under the world save in a numbered folder, with files named by tile x and z as
        // "tx.tz.nmt"; folders 0 and 4 are read below.
        tiles = dir.resolve("saves/world/data/neromaps/tiles/minecraft/overworld");
        game.run("tp -40 70 -40");
        game.run("join Alex");
        game.run("tp 8 70 8 Alex");
        game.run("join Bob");
        game.run("tp 40 70 40 Bob");
    }

    /**
     * Polls up to 1000 times, one tick and a 5 ms sleep each, so work that finishes outside the
     * tick has time to land; the final assert fails the test if the condition never held.
     */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            game.tick(1);
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * txtz holds tile coordinate pairs (tx, tz, tx, tz, ...); an odd trailing value is dropped by
     * the halving. Every key gets the same etag, and 0 is passed below when the client holds
     * nothing for that tile.
     */
    static void ask(String dim, int lod, long etag, int... txtz) {
        long[] keys = new long[txtz.length / 2];
        long[] etags = new long[keys.length];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = TileKey.tile(lod, txtz[2 * i], txtz[2 * i + 1]);
            etags[i] = etag;
        }
        Services.NETWORK.sendToServer(new Payloads.TileRequest(dim, lod, keys, etags));
    }

    /**
     * Null until a reply for that overworld tile has reached the client.
     */
    static Tile shared(int lod, int tx, int tz) {
        return ClientState.INSTANCE.sharedTile(OW, lod, tx, tz);
    }

    @Test
    @Order(1)
    void exploredChunksLeaveTilesInTheWorldFolder() throws Exception {
        // Waits only for the folder 4 files, after which the folder 0 files are read without
        // waiting.
        until(() -> Files.exists(tiles.resolve("4/0.0.nmt")) && Files.exists(tiles.resolve("4/-1.-1.nmt")));
        Tile t = TileCodec.decode(Files.readAllBytes(tiles.resolve("0/0.0.nmt")));
        for (int c = 0; c < 4; c++) {
            assertEquals(c < 3, t.chunkPresent(c, c), "chunk " + c);
        }
        assertEquals("minecraft:grass_block", t.blockId(t.block[Tile.index(4, 20)]));
        assertTrue(Files.exists(tiles.resolve("0/-1.-1.nmt")));
        // The known extent spans tiles -1,-1 to 0,0, the two tiles written above.
        assertArrayEquals(new int[] {-1, -1, 0, 0}, LinkTiles.LIVE.knownExtent(OW));
    }

    @Test
    @Order(2)
    void tileRequestsAnswerWhatTheViewerMaySee() throws Exception {
        // Before any share, Dev asks for its own tile and the one holding Alex and Bob; only Dev's
        // own comes back.
        ask(OW, 0, 0, -1, -1, 0, 0);
        until(() -> shared(0, -1, -1) != null);
        Tile own = shared(0, -1, -1);
        // At lod 0 a tile is 16 chunks a side, so index 13 is Dev's chunk -3 and index 15 is chunk
        // -1, outside Dev's radius.
        assertTrue(own.chunkPresent(13, 13) && !own.chunkPresent(15, 15), "own chunks only");
        assertNull(shared(0, 0, 0), "nothing for unexplored tiles");

        game.run("as Alex /neromaps share map Dev");
        // Dev's first incoming request is Alex's fresh map offer, read from the stored record by
        // its id.
        long request = PlayerStore.get(game.server).find(Example.DEV_UUID).orElseThrow().incoming().get(0).requestId();
        game.run("/neromaps share accept " + request);
        ask(OW, 0, 0, 0, 0);
        until(() -> shared(0, 0, 0) != null);
        Tile t = shared(0, 0, 0);
        assertTrue(t.chunkPresent(0, 0) && t.chunkPresent(1, 1), "the sharer's chunks");
        // Chunk (2,2) lies in Bob's area, and Bob shares nothing, so it stays hidden even after
        // Alex's share.
        assertTrue(!t.chunkPresent(2, 2) && !t.chunkPresent(2, 0), "not another player's");

        long sent = CaptureService.PERF.tilesSent.get();
        // Asking with the etag the client already holds still counts one sent tile, yet the client
        // keeps the same Tile object, so no body came with it.
        ask(OW, 0, ClientState.INSTANCE.sharedEtag(OW, 0, 0, 0), 0, 0);
        until(() -> CaptureService.PERF.tilesSent.get() == sent + 1);
        assertSame(t, shared(0, 0, 0), "an empty body on a matching etag");

        long requests = CaptureService.PERF.tileRequests.get();
        // An unknown level is counted as a request, but nothing is sent for it.
        ask("minecraft:nowhere", 0, 0, 0, 0);
        game.tick(20);
        assertEquals(requests + 1, CaptureService.PERF.tileRequests.get());
        assertEquals(sent + 1, CaptureService.PERF.tilesSent.get(), "an unknown level is refused");

        // The request is still pending when Dev leaves the player list; once Dev is back, no tile
        // has been sent for it.
        ask(OW, 1, 0, -1, -1);
        game.server.getPlayerList().remove(game.player);
        game.tick(20);
        game.server.getPlayerList().placeNewPlayer(game.player);
        game.tick(20);
        assertEquals(sent + 1, CaptureService.PERF.tilesSent.get(), "a viewer who left gets nothing");
    }

    @Test
    @Order(3)
    void theWorldMapAndAMapTableGetSharedTiles() throws Exception {
        // Opening the world map makes the client ask for tiles itself; tile -1,0 arrives holding
        // Alex's chunk (-1,0) at index (15,0).
        game.run("key key.neromaps.world_map");
        until(() -> shared(0, -1, 0) != null);
        assertTrue(shared(0, -1, 0).chunkPresent(15, 0), "the sharer's chunk (-1,0)");
        game.run("esc");
        int y = HostTerrain.overworldHeight(20, -20);
        // Dev stands three blocks above the ground at (20, -20). The table is placed on top of
        // that ground block, and it is broken again one block higher at the end.
        game.run("tp 16 " + (y + 3) + " -16");
        game.run("give neromaps:map_table");
        game.run("hold neromaps:map_table");
        assertNull(WallTiles.get(OW, 1, 0, -1));
        game.run("use 20 " + y + " -20 up");
        until(() -> WallTiles.get(OW, 1, 0, -1) != null);
        assertTrue(WallTiles.get(OW, 1, 0, -1).chunkPresent(0, 15), "the sharer's chunk (0,-1)");
        game.run("break 20 " + (y + 1) + " -20");
    }

    /**
     * Returns the latest capture line written by a perf dump; it fails if none was written.
     */
    static String captureLine() {
        return game.lines().stream().filter(l -> l.startsWith("[chat] [server] capture explored")).reduce((a, b) -> b).orElseThrow();
    }

    @Test
    @Order(4)
    void perfListsTheCaptureCountersAndResetClearsThem() {
        game.run("/neromaps perf dump");
        // After the earlier tests, the regex demands nonzero captured and written counts by
        // requiring a leading digit from 1 to 9.
        assertTrue(captureLine().matches(".*captured [1-9]\\d*, .*tiles written [1-9].*"), captureLine());
        game.run("/neromaps perf reset");
        game.run("/neromaps perf dump");
        assertTrue(captureLine().contains("captured 0, unloaded 0, dropped 0, tiles written 0"), captureLine());
    }

    @Test
    @Order(5)
    void capturePausesWithoutDemandAndStopsWithTheServer() throws Exception {
        // 1300 ticks outlasts the one-minute demand window at 20 ticks a second, so capture
        // pauses; Bob's move then counts as explored but not captured.
        game.tick(1300);
        game.run("tp -40 70 40 Bob");
        game.tick(40);
        game.run("/neromaps perf dump");
        assertTrue(game.lines().contains("[chat] [server] capture paused, wall maps 0"), game.lines().toString());
        assertTrue(captureLine().matches(".*explored [1-9]\\d*, captured 0, .*"), captureLine());

        // Overwriting the config turns serverCapture off. After the reload, a tile request sends
        // nothing, and the first perf line reads paused, then stopped once the server stops.
        Files.writeString(dir.resolve("config/neromaps.properties"), "serverCapture=false\n");
        game.run("/neromaps reload");
        long sent = CaptureService.PERF.tilesSent.get();
        ask(OW, 0, 0, 0, 0);
        game.tick(20);
        assertEquals(sent, CaptureService.PERF.tilesSent.get(), "capture is off");
        assertTrue(CaptureService.perfLines().get(0).startsWith("capture paused"));
        game.run("stop");
        assertTrue(CaptureService.perfLines().get(0).startsWith("capture stopped"));
    }
}
