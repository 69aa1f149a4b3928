package za.co.weldedor.neromaps.fog;

import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neromaps.tile.Tile;
import za.co.weldedor.neromaps.tile.TileCodec;

/**
 * The visibility mask for one pyramid tile: which of its {@code (16 << lod)²} chunks are visible to a
 * given viewer, one bit per chunk.
 *
 * <p>Bit {@code z * side + x} set ⇔ chunk {@code (tx*side + x, tz*side + z)} is visible.
 */
public final class TileMask {

    private final int lod;
    private final int side;
    private final long[] bits;
    private int visible;

    private TileMask(int lod) {
        this.lod = lod;
        this.side = 16 << lod;
        // One bit per chunk, rounded up to whole longs: side 16 needs 256 bits, which is 4 longs.
        this.bits = new long[((side * side) + 63) >>> 6];
    }

    /**
     * Bakes the mask for one tile from a viewer's effective visibility, one 32×32-chunk region at a
     * time via {@link Visibility#orRegion}, reading its chunks as bit runs.
     */
    public static TileMask of(Visibility v, int lod, int tx, int tz) {
        TileMask m = new TileMask(lod);
        int cx0 = tx * m.side;
        int cz0 = tz * m.side;
        if (v.everything()) {
            Arrays.fill(m.bits, -1L);
            // Bits past side² stay clear so this mask compares and hashes the same as a baked one
            // with the same chunks.
            int tail = (m.side * m.side) & 63;
            if (tail != 0) {
                m.bits[m.bits.length - 1] = (1L << tail) - 1;
            }
            m.visible = m.side * m.side;
            return m;
        }
        // A region holds 32 rows of 32 chunk bits, two rows per long. For side < 32 the tile lies
        // inside one region, so only the sub-window it covers is copied.
        long[] reg = new long[16];
        if (m.side < 32) {
            // reg is freshly allocated and still zero here; if the region is unexplored, the tile
            // stays fully hidden.
            if (!v.orRegion(cx0 >> 5, cz0 >> 5, reg)) {
                return m;
            }
            int ox = cx0 & 31;
            int oz = cz0 & 31;
            for (int z = 0; z < m.side; z++) {
                int row = oz + z;
                // Odd rows sit in the high 32 bits of their long. Shift out the left offset, then
                // keep exactly side bits.
                long bits = reg[row >>> 1] >>> ((row & 1) << 5) >>> ox & ((1L << m.side) - 1);
                m.put((z * m.side), bits);
            }
            return m;
        }
        int regions = m.side >> 5;
        int rx0 = cx0 >> 5;
        int rz0 = cz0 >> 5;
        for (int rz = 0; rz < regions; rz++) {
            for (int rx = 0; rx < regions; rx++) {
                // orRegion ORs into reg, so leftovers from the previous region must be cleared
                // first.
                Arrays.fill(reg, 0L);
                if (!v.orRegion(rx0 + rx, rz0 + rz, reg)) {
                    continue; // unexplored region - its tile bits stay zero
                }
                for (int row = 0; row < 32; row++) {
                    long bits = (reg[row >>> 1] >>> ((row & 1) << 5)) & 0xFFFFFFFFL;
                    if (bits != 0) {
                        // side is a multiple of 32 here, so each 32-bit run starts on a half-long
                        // boundary and never spans two longs.
                        m.put(((rz * 32 + row) * m.side) + (rx * 32), bits);
                    }
                }
            }
        }
        return m;
    }

    /** Sets {@code run}'s bits at bit offset {@code index} and keeps the visible count live. */
    private void put(int index, long run) {
        if (run == 0) {
            return;
        }
        bits[index >>> 6] |= run << (index & 63);
        // The count stays exact only while each bit position is written once, which both callers
        // ensure.
        visible += Long.bitCount(run);
    }

    /**
     * Bakes a mask by asking {@link Visibility#chunk} about every chunk of the tile.
     */
    public static TileMask ofChunks(Visibility v, int lod, int tx, int tz) {
        TileMask m = new TileMask(lod);
        int cx0 = tx * m.side;
        int cz0 = tz * m.side;
        for (int z = 0; z < m.side; z++) {
            for (int x = 0; x < m.side; x++) {
                if (v.chunk(cx0 + x, cz0 + z)) {
                    int i = z * m.side + x;
                    m.bits[i >>> 6] |= 1L << (i & 63);
                    m.visible++;
                }
            }
        }
        return m;
    }

    /** Same LOD and bit-identical to {@code o}. */
    public boolean sameAs(TileMask o) {
        // Comparing the counts first rejects most differing masks before the array walk.
        return lod == o.lod && visible == o.visible && Arrays.equals(bits, o.bits);
    }

    public boolean none() {
        return visible == 0;
    }

    public boolean all() {
        return visible == side * side;
    }

    public boolean chunk(int localX, int localZ) {
        int i = localZ * side + localX;
        // There is no bounds check, so both coordinates must lie in [0, side).
        return (bits[i >>> 6] & (1L << (i & 63))) != 0;
    }

    /** FNV-style hash of the LOD and the mask bits. */
    public long hash() {
        long h = 0xCBF29CE484222325L ^ lod;
        for (long w : bits) {
            h ^= w;
            h *= 0x100000001B3L;
            h ^= h >>> 31;
        }
        return h;
    }

    /** Size of the mask bits in bytes. */
    public long byteSize() {
        return bits.length * 8L;
    }

    /**
     * Encodes {@code t} with this mask's hidden chunks cleared, or {@code null} when no pixel is left
     * present.
     */
    public byte @Nullable [] encodeMasked(Tile t) {
        Tile out = apply(t);
        boolean any = false;
        for (int i = 0; i < Tile.AREA && !any; i++) {
            any = out.present(i);
        }
        return any ? TileCodec.encode(out) : null;
    }

    /**
     * Returns a copy of {@code t} with every pixel of each hidden chunk set to zero. One chunk covers
     * {@code 16 >> lod} pixels on each axis.
     */
    public Tile apply(Tile t) {
        Tile out = t.copy();
        // side * px is always 256, so lod 0 gives 16 pixels per chunk and lod 4 gives 1.
        int px = 16 >> lod;
        for (int cz = 0; cz < side; cz++) {
            for (int cx = 0; cx < side; cx++) {
                if (chunk(cx, cz)) {
                    continue;
                }
                for (int z = 0; z < px; z++) {
                    for (int x = 0; x < px; x++) {
                        out.set(cx * px + x, cz * px + z, 0, 0, 0, 0, 0);
                    }
                }
            }
        }
        return out;
    }
}
