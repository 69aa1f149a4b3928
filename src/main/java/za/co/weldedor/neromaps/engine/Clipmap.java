package za.co.weldedor.neromaps.engine;

import za.co.weldedor.neromaps.tile.TileKey;

/**
 * The CPU half of the chunk clipmap: a ring of one-chunk slots, 16 texels each,
 * that follows the player, decides which slots' revisions have changed, and
 * emits one dirty entry per chunk for baking.
 *
 * <p>Dirty slots are handed out nearest-first, so the chunks around the player
 * bake before the far ones.
 *
 * <p>Slot invalidation is by <em>identity</em>, not position: each slot remembers
 * which chunk it holds, so a re-centre marks only the entering ring dirty instead
 * of repainting the whole texture.
 */
public final class Clipmap {

    public final int size;
    public final int slots;

    private final int[] slotChunkX;
    private final int[] slotChunkZ;
    private final long[] dirty; // bitset over slot indices

    // Precomputed tables (no per-tick allocation): slot offsets from the centre,
    // sorted nearest-first, so poll visits the near slots first.
    private final int[] spiralDx;
    private final int[] spiralDz;
    private int dirtyCount;
    private int centreX;
    private int centreZ;
    /** The options raster version last applied — a change means EVERY slot is
     *  stale, not just those behind a moved centre. */
    private int optionsVersion = Integer.MIN_VALUE;

    public Clipmap(int size) {
        if (size % 16 != 0 || Integer.bitCount(size) != 1) throw new IllegalArgumentException("size");
        this.size = size;
        this.slots = size / 16;
        int n = slots * slots;
        slotChunkX = new int[n];
        slotChunkZ = new int[n];
        slotRevision = new int[n];
        dirty = new long[(n + 63) / 64];
        java.util.Arrays.fill(slotChunkX, Integer.MIN_VALUE); // nothing baked yet

        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) order[i] = i;
        int h = slots / 2;
        java.util.Arrays.sort(order, (a, b) -> {
            int ax = a % slots - h, az = a / slots - h;
            int bx = b % slots - h, bz = b / slots - h;
            return Integer.compare(ax * ax + az * az, bx * bx + bz * bz);
        });
        spiralDx = new int[n];
        spiralDz = new int[n];
        for (int i = 0; i < n; i++) {
            spiralDx[i] = order[i] % slots - h;
            spiralDz[i] = order[i] / slots - h;
        }
    }

    /** Dirty slots awaiting a bake. */
    public int dirtyCount() { return dirtyCount; }

    /** The slot owning chunk {@code (cx, cz)} (the clipmap scrolls by wrapping). */
    private int slot(int cx, int cz) {
        int sx = Math.floorMod(cx, slots), sz = Math.floorMod(cz, slots);
        return sz * slots + sx;
    }

    private void mark(int slot) {
        long bit = 1L << (slot & 63);
        if ((dirty[slot >>> 6] & bit) == 0) {
            dirty[slot >>> 6] |= bit;
            dirtyCount++;
        }
    }

    /** Forget what's baked: every slot is marked again on the next retarget. */
    public void invalidate() {
        java.util.Arrays.fill(slotChunkX, Integer.MIN_VALUE);
        optionsVersion = Integer.MIN_VALUE;
    }

    /** {@code rasterVersion} is the options version the baker uses;
     *  a change marks every slot in the ring dirty, not just chunks behind a
     *  moved centre. */
    public void retarget(int playerChunkX, int playerChunkZ, Revisions revisions, int rasterVersion) {
        this.centreX = playerChunkX;
        this.centreZ = playerChunkZ;
        boolean all = rasterVersion != optionsVersion;
        optionsVersion = rasterVersion;
        int h = slots / 2;
        for (int dz = -h; dz < h; dz++) {
            for (int dx = -h; dx < h; dx++) {
                int cx = playerChunkX + dx, cz = playerChunkZ + dz; // negative-safe scrolling via floorMod in slot()
                int s = slot(cx, cz);
                int rev = revisions.revision(cx, cz);
                if (all || slotChunkX[s] != cx || slotChunkZ[s] != cz || slotRevision[s] != rev) {
                    slotChunkX[s] = cx;
                    slotChunkZ[s] = cz;
                    slotRevision[s] = rev;
                    mark(s);
                }
            }
        }
    }

    /** The chunk revision each slot was last marked at. */
    private final int[] slotRevision;

    /** Pop the nearest dirty chunk, packed {@link TileKey#chunk}; MIN if none. */
    public long pollNearest() {
        if (dirtyCount == 0) return Long.MIN_VALUE;
        for (int k = 0; k < spiralDx.length; k++) {
            int cx = centreX + spiralDx[k], cz = centreZ + spiralDz[k];
            int s = slot(cx, cz);
            long bit = 1L << (s & 63);
            if ((dirty[s >>> 6] & bit) != 0) {
                dirty[s >>> 6] &= ~bit;
                dirtyCount--;
                // Slot identity, not the probed chunk: the bake must produce
                // what slotRevision recorded.
                return TileKey.chunk(slotChunkX[s], slotChunkZ[s]);
            }
        }
        java.util.Arrays.fill(dirty, 0L); // defensive: not expected to be reached
        dirtyCount = 0;
        return Long.MIN_VALUE;
    }

    /** The texel origin of a chunk's slot inside the texture. */
    public int texelX(int chunkX) { return Math.floorMod(chunkX, slots) * 16; }

    public int texelZ(int chunkZ) { return Math.floorMod(chunkZ, slots) * 16; }

    /** Chunk → revision; the clipmap asks rather than knowing the explored store's shape. */
    @FunctionalInterface
    public interface Revisions {
        int revision(int chunkX, int chunkZ);
    }
}
