/*
 * Checks the tile-answer rules without a running game, building state from plain objects. A
 * MapPlayerState holds explored chunks, a ConsentLedger grants one map share, Visibility views
 * join them for the viewer, and TileMask cuts a Visibility down to one tile at a level of detail.
 * The answer test encodes a tile, masks it and compares bytes and etags. The budget test walks
 * TileBudget through reserve, finish and a per-minute byte count. The last two tests check which
 * chunks a viewer may see at each level of detail.
 */
package za.co.weldedor.neromaps.server.tiles;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import za.co.weldedor.neromaps.fog.TileMask;
import za.co.weldedor.neromaps.fog.Visibility;
import za.co.weldedor.neromaps.store.ConsentLedger;
import za.co.weldedor.neromaps.store.MapPlayerState;
import za.co.weldedor.neromaps.store.ShareScope;
import za.co.weldedor.neromaps.tile.Tile;
import za.co.weldedor.neromaps.tile.TileCodec;

/** The rules tile answers rest on: masked answers and etags, the budget, visibility and masks. */
class TileRulesTest {

    static final String OW = "minecraft:overworld";
    static final UUID VIEWER = new UUID(0, 1);
    static final UUID SHARER = new UUID(0, 2);
    static final UUID OTHER = new UUID(0, 3);

    /** The viewer explored {@code own}; the sharer, sharing their map, explored {@code shared}; another explored (0,5). */
    static Visibility visibility(int[][] own, int[][] shared) {
        MapPlayerState state = new MapPlayerState();
        for (int[] c : own) state.markExplored(VIEWER, OW, c[0], c[1], 4096);
        for (int[] c : shared) state.markExplored(SHARER, OW, c[0], c[1], 4096);
        state.markExplored(OTHER, OW, 0, 5, 4096);
        // The id supplier returns 7 every time; only one offer is made here, so no two ids meet.
        ConsentLedger ledger = new ConsentLedger(state, () -> 7L);
        long[] id = new long[1];
        ledger.offer(SHARER, VIEWER, ShareScope.map("*"), 0, id);
        ledger.accept(VIEWER, id[0]);
        return Visibility.of(state, VIEWER, OW, false);
    }

    @Test
    void answerMasksTheTileAndSendsNothingOnAMatchingEtag() throws Exception {
        Tile t = new Tile(0);
        int stone = t.internBlock("minecraft:stone");
        int plains = t.internBiome("minecraft:plains");
        // Fills a 32 by 16 pixel strip, which at lod 0, with 16 pixels to a chunk, covers chunks
        // (0,0) and (1,0).
        for (int x = 0; x < 32; x++) {
            for (int z = 0; z < 16; z++) t.set(x, z, Tile.F_PRESENT, 64, stone, plains, 0);
        }
        byte[] bytes = TileCodec.encode(t);
        ServerTileStore.Encoded stored = new ServerTileStore.Encoded(bytes, TileCodec.contentHash(bytes));

        // A public view masks nothing, so the stored bytes and etag go out unchanged, and asking
        // with that etag brings an empty body.
        TileMask full = TileMask.of(Visibility.of(new MapPlayerState(), VIEWER, OW, true), 0, 0, 0);
        TileService.Reply r = TileService.answer(stored, full, 0);
        assertArrayEquals(bytes, r.bytes());
        assertEquals(stored.etag(), r.etag());
        assertEquals(0, TileService.answer(stored, full, stored.etag()).bytes().length);

        // Only chunk (0,0) is visible, so chunk (1,0) is cut and the answer carries its own etag,
        // which in turn matches on a repeat ask.
        TileMask partial = TileMask.of(visibility(new int[][] {{0, 0}}, new int[0][]), 0, 0, 0);
        r = TileService.answer(stored, partial, 0);
        Tile masked = TileCodec.decode(r.bytes());
        assertTrue(masked.chunkPresent(0, 0) && !masked.chunkPresent(1, 0));
        assertNotEquals(stored.etag(), r.etag());
        assertEquals(0, TileService.answer(stored, partial, r.etag()).bytes().length);

        TileMask empty = TileMask.of(visibility(new int[][] {{5, 5}}, new int[0][]), 0, 0, 0);
        // Chunk (5,5) is visible but holds no terrain in this tile, so the answer is null rather
        // than an empty tile.
        assertNull(TileService.answer(stored, empty, 0), "no explored chunk holds terrain");
    }

    @Test
    void budgetCapsBytesAMinuteAnswersInFlightAndTheQueue() {
        // From the checks below: 1000 bytes a minute per player, 2 answers in flight per player
        // and 3 queued in all, so Bob's third reservation fails once Dev holds two and Ann one.
        TileBudget b = new TileBudget(1000, 2, 3);
        assertTrue(b.tryReserve(VIEWER) && b.tryReserve(VIEWER));
        assertFalse(b.tryReserve(VIEWER), "two in flight");
        assertTrue(b.tryReserve(SHARER));
        assertFalse(b.tryReserve(OTHER), "three queued");
        // After one dequeued and one finished for the viewer, the viewer may reserve again.
        b.dequeued();
        b.finished(VIEWER);
        assertTrue(b.tryReserve(VIEWER));
        // 1000 bytes sent at 5000 ms fill the viewer's minute: still over at 64999 ms and clear at
        // 65000 ms, exactly 60000 ms later. The sharer's count stays untouched.
        b.sent(VIEWER, 1000, 5_000);
        assertTrue(b.overBudget(VIEWER, 64_999));
        assertFalse(b.overBudget(VIEWER, 65_000), "a new minute");
        assertFalse(b.overBudget(SHARER, 5_000));
    }

    @Test
    void visibilityJoinsOwnAndSharedExploredMaps() {
        Visibility v = visibility(new int[][] {{0, 0}}, new int[][] {{40, 3}});
        assertTrue(v.chunk(0, 0), "own");
        assertTrue(v.chunk(40, 3), "shared");
        assertFalse(v.chunk(0, 5), "explored by someone not sharing");
        assertFalse(v.chunk(1, 0));
        // anyInTile uses 16-chunk tiles: 40 >> 4 puts chunk (40,3) in tile 2, and tile 1 holds
        // nothing visible.
        assertTrue(v.anyInTile(2, 0));
        assertFalse(v.anyInTile(1, 0));
        // orRegion uses 32-chunk regions packed two rows to a long. Chunk (40,3) is column 8 of
        // region 1, and row 3 lands in long 1 at bit 32 + 8.
        long[] region = new long[16];
        assertTrue(v.orRegion(1, 0, region));
        assertEquals(1L << (8 + 32), region[1], "chunk (40,3) is bit 8 of region row 3");
        assertFalse(v.orRegion(0, 1, new long[16]));
        assertTrue(Visibility.of(new MapPlayerState(), VIEWER, OW, true).chunk(999, -999), "a public map");
    }

    @Test
    void tileMaskAtEachLevelOfDetail() {
        // A tile spans 16 << lod chunks. Tile 0,0 therefore holds (0,0) at lod 0, adds (17,0) and
        // (31,31) at lod 1, and adds (40,3) from lod 2 on, giving the counts 1, 3, 4, 4, 4. Chunk
        // (-1,-1) is always the last chunk of tile -1,-1.
        int[][] chunks = {{0, 0}, {17, 0}, {31, 31}, {40, 3}, {-1, -1}};
        Visibility v = visibility(chunks, new int[0][]);
        int[] visible = {1, 3, 4, 4, 4};
        for (int lod = 0; lod <= 4; lod++) {
            int side = 16 << lod;
            TileMask m = TileMask.of(v, lod, 0, 0);
            // Building the mask by tile and by chunk is expected to give the same mask at every
            // lod.
            assertTrue(m.sameAs(TileMask.ofChunks(v, lod, 0, 0)), "lod " + lod);
            int n = 0;
            for (int z = 0; z < side; z++) {
                for (int x = 0; x < side; x++) n += m.chunk(x, z) ? 1 : 0;
            }
            assertEquals(visible[lod], n, "lod " + lod);
            assertTrue(TileMask.of(v, lod, -1, -1).chunk(side - 1, side - 1), "lod " + lod);
            // Tile 5,5 lies beyond every explored chunk at every level of detail.
            assertTrue(TileMask.of(v, lod, 5, 5).none(), "lod " + lod);

            Tile t = new Tile(lod);
            // A chunk spans 16 >> lod pixels, so pixel px is always the first pixel of chunk
            // (1,0), which is hidden; at lod 4 it is a single pixel.
            int px = 16 >> lod;
            t.set(0, 0, Tile.F_PRESENT, 64, t.internBlock("minecraft:stone"), t.internBiome("minecraft:plains"), 0);
            t.set(px, 0, Tile.F_PRESENT, 64, 0, 0, 0);
            Tile out = m.apply(t);
            assertTrue(out.present(0) && !out.present(px), "a hidden chunk is " + px + " pixels wide at lod " + lod);
        }
    }
}
