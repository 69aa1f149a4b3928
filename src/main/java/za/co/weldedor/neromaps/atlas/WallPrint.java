package za.co.weldedor.neromaps.atlas;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import za.co.weldedor.neromaps.store.Waypoint;

public record WallPrint(String dimension, int centreX, int centreZ, int span) {

    /** The spans the frame steps between, widest = most reach, finest = most detail. */
    public static final int[] SPANS = { 32, 64, 128 };
    /** Pixels along one panel's edge. */
    public static final int PANEL_PX = 32;
    public static final int MAX_COORD = 30_000_000;

    public static final Codec<WallPrint> CODEC = RecordCodecBuilder.create(i -> i.group(
        Codec.STRING.fieldOf("dim").forGetter(WallPrint::dimension),
        Codec.INT.fieldOf("x").forGetter(WallPrint::centreX),
        Codec.INT.fieldOf("z").forGetter(WallPrint::centreZ),
        Codec.INT.optionalFieldOf("span", 64).forGetter(WallPrint::span)
    ).apply(i, WallPrint::new));

    public WallPrint {
        dimension = Waypoint.cleanId(dimension == null ? "" : dimension, "minecraft:overworld");
        centreX = Math.max(-MAX_COORD, Math.min(MAX_COORD, centreX));
        centreZ = Math.max(-MAX_COORD, Math.min(MAX_COORD, centreZ));
        span = snap(span);
    }

    /** Snaps any requested span onto the nearest of {@link #SPANS}. */
    public static int snap(int span) {
        int best = SPANS[0];
        for (int s : SPANS) if (Math.abs(s - span) < Math.abs(best - span)) best = s;
        return best;
    }

    /** The next span in the cycle, wrapping; an unknown span restarts at the first. */
    public static int nextSpan(int span) {
        for (int i = 0; i < SPANS.length; i++) if (SPANS[i] == span)
            return SPANS[(i + 1) % SPANS.length];
        return SPANS[0];
    }

    /** World blocks each pixel samples. */
    public int blocksPerPixel() { return span / PANEL_PX; }

    /** The level of detail to sample: log2 of {@link #blocksPerPixel()}. */
    public int lod() {
        return Integer.numberOfTrailingZeros(blocksPerPixel());
    }

    /** The world x of a column's left edge, for a cols-wide wall (rows likewise in z). */
    public int panelMinX(int col, int cols) { return centreX - cols * span / 2 + col * span; }
    public int panelMinZ(int row, int rows) { return centreZ - rows * span / 2 + row * span; }
}
