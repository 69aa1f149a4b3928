package za.co.weldedor.neromaps.engine;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Repacks ARGB pixels into ABGR words in a direct staging buffer.
 */
public final class RgbaStaging {

    private RgbaStaging() {
    }

    /**
     * A direct, little-endian staging buffer of exactly {@code w * h * 4} bytes.
     */
    public static ByteBuffer allocate(int w, int h) {
        // Little-endian order makes each ABGR word land in memory as bytes R, G, B, A.
        return ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Packs a {@code w}×{@code h} region of {@code src} into {@code dst} as ABGR words.
     *
     * @param src   the whole backing element array
     * @param off   the region's first element
     * @param stride elements per row of {@code src}
     * @param dst   the buffer to fill; its position becomes 0 and its limit the byte length copied
     */
    public static void copy(int[] src, int off, int stride, int w, int h, ByteBuffer dst) {
        // clear() resets the limit to capacity so the absolute puts below can reach any byte up to
        // it.
        dst.clear();
        int o = 0;
        for (int y = 0; y < h; y++) {
            int row = off + y * stride;
            for (int x = 0; x < w; x++) {
                // The absolute put leaves the position untouched, so the final position and limit
                // are set once after the loop.
                dst.putInt(o, toAbgr(src[row + x]));
                o += 4;
            }
        }
        dst.position(0);
        dst.limit(o);
    }

    /** Swaps the red and blue channels of an ARGB colour. */
    public static int toAbgr(int argb) {
        // Alpha and green stay in place while red and blue swap: 0xFF112233 becomes 0xFF332211.
        return argb & 0xFF00FF00 | argb >>> 16 & 0xFF | (argb & 0xFF) << 16;
    }
}
