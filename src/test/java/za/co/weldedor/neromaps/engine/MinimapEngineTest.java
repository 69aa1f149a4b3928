/*
 * Unit-tests three engine pieces without a game. The clipmap tracks dirty tiles as its centre, the
 * tile revisions and a generation value change. The minimap layout places the map for each anchor.
 * The RGBA staging buffer is reused for regions of different sizes.
 */
package za.co.weldedor.neromaps.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

import za.co.weldedor.neromaps.settings.MinimapSettings;
import za.co.weldedor.neromaps.tile.TileKey;

/** The clipmap's retargeting, the minimap layout's anchors and the staging buffer's reuse. */
class MinimapEngineTest {

    /**
     * Counts the tiles left in the dirty queue; pollNearest returns Long.MIN_VALUE once the queue
     * is empty.
     */
    static int drain(Clipmap c) {
        int n = 0;
        while (c.pollNearest() != Long.MIN_VALUE) n++;
        return n;
    }

    @Test
    void clipmapMarksOnlyWhatChanged() {
        Clipmap c = new Clipmap(256);
        int[] rev = {0};
        Clipmap.Revisions revisions = (x, z) -> x == 3 && z == 3 ? rev[0] : 0;
        // The first retarget marks all 256 tiles, and the one at the centre chunk is polled first.
        c.retarget(0, 0, revisions, 1);
        assertEquals(256, c.dirtyCount());
        assertEquals(TileKey.chunk(0, 0), c.pollNearest());
        assertEquals(255, drain(c));
        c.retarget(0, 0, revisions, 1);
        assertEquals(0, c.dirtyCount());
        // Moving the centre one chunk in x brings in a single new column of 16 tiles, the nearest
        // of which is at chunk (8, 0).
        c.retarget(1, 0, revisions, 1);
        assertEquals(16, c.dirtyCount());
        assertEquals(TileKey.chunk(8, 0), c.pollNearest());
        drain(c);
        // Only tile (3, 3) reports a new revision, so a retarget at the same place queues just
        // that tile, and polling it empties the queue.
        rev[0] = 5;
        c.retarget(1, 0, revisions, 1);
        assertEquals(TileKey.chunk(3, 3), c.pollNearest());
        assertEquals(0, c.dirtyCount());
        // A different last argument marks all 256 tiles again, even though the centre did not
        // move.
        c.retarget(1, 0, revisions, 2);
        assertEquals(256, c.dirtyCount());
        // Texel positions wrap: chunk 16 maps to texel 0, and chunk -1 maps to 240, the last of 16
        // slots spaced 16 apart.
        assertEquals(0, c.texelX(16));
        assertEquals(240, c.texelZ(-1));
    }

    @Test
    void layoutAnchorsClearEffectsAndReadouts() {
        MinimapSettings s = new MinimapSettings();
        MinimapLayout l = new MinimapLayout();
        // The expected left and top for each anchor on a 427 by 240 screen, indexed by the enum's
        // ordinal.
        int[][] expect = {{324, 33}, {7, 7}, {324, 109}, {7, 109}, {166, 58}};
        for (MinimapSettings.Anchor a : MinimapSettings.Anchor.values()) {
            s.anchor = a;
            l.compute(s, 427, 240, 1, 2, 3);
            assertEquals(expect[a.ordinal()][0], l.left, a.name());
            assertEquals(expect[a.ordinal()][1], l.top, a.name());
            // For every anchor the readout sits below the map, at top plus 96, plus 3, plus the
            // readout gap.
            assertEquals(l.top + 96 + 3 + MinimapLayout.READOUT_GAP, l.readoutY);
        }
        s.anchor = MinimapSettings.Anchor.BOTTOM_RIGHT;
        // On a 60 by 60 screen the bottom-right anchor lands at 7, 7 instead of off the screen.
        l.compute(s, 60, 60, 0, 2, 3);
        assertEquals(7, l.left);
        assertEquals(7, l.top);
    }

    @Test
    void stagingTakesALargerRegionAfterASmallerOne() {
        ByteBuffer b = RgbaStaging.allocate(2, 2);
        int[] argb = {0xff112233, 0xff445566, 0xff778899, 0xffaabbcc};
        // Copies a 1 by 1 region and then a 2 by 2 region into the same buffer, so the second copy
        // must widen the limit to all 16 bytes.
        RgbaStaging.copy(argb, 0, 2, 1, 1, b);
        RgbaStaging.copy(argb, 0, 2, 2, 2, b);
        assertEquals(16, b.limit());
        // The fourth pixel starts at byte 12, and reading it back as an int gives 0xffccbbaa for
        // the source value 0xffaabbcc, which shows its channels were reordered.
        assertEquals(0xffccbbaa, b.getInt(12));
    }
}
