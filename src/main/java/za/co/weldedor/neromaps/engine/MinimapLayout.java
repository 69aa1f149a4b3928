package za.co.weldedor.neromaps.engine;

import za.co.weldedor.neromaps.settings.MinimapSettings;

/**
 * Where the minimap sits, kept Minecraft-free. Produces the inner map square, the frame around it,
 * and the readout block below that; bottom anchors are lifted by the readout height so the readout
 * stays on-screen.
 */
public final class MinimapLayout {

    /** Minecraft's potion-icon pitch - one vanilla effect row in the top-right corner. */
    public static final int EFFECT_ROW = 26;
    public static final int READOUT_LINE = 10;
    public static final int READOUT_GAP = 2;
    public static final int READOUT_PAD = 4;

    // All in screen pixels. left/top are the INNER map square; the frame sits `frame` px outward
    // on every side, and readoutY is where the first readout line starts (left-aligned to the map).
    public int left;
    public int top;
    public int size;
    public int frame;
    public int readoutX;
    public int readoutY;
    public int readoutLines;

    /** Total block height for the readout (0 when hidden), used to keep corner anchors on-screen. */
    public static int readoutHeight(int lines) {
        return lines > 0 ? READOUT_GAP + lines * READOUT_LINE + READOUT_PAD * 2 - READOUT_GAP : 0;
    }

    public int right() { return left + size; }
    public int bottom() { return top + size; }

    /**
     * @param effectRows number of vanilla status-icon rows the top-right corner anchor must clear
     * @param readoutLines how many readout lines are showing (0 = none)
     * @param frame border thickness in px - the total block grows by this on every side
     */
    public void compute(MinimapSettings s, int screenW, int screenH, int effectRows, int readoutLines, int frame) {
        this.size = s.size;
        this.frame = frame;
        this.readoutLines = readoutLines;
        int m = s.margin;
        int box = size + frame * 2; // the framed block's outer extent
        int readH = readoutHeight(readoutLines);

        int x;
        int y;
        switch (s.anchor) {
            case TOP_LEFT -> { x = m; y = m; }
            case BOTTOM_LEFT -> { x = m; y = screenH - m - box - readH; }
            case BOTTOM_RIGHT -> { x = screenW - m - box; y = screenH - m - box - readH; }
            case FREE -> {
                x = Math.round(s.freeX * (screenW - box));
                y = Math.round(s.freeY * (screenH - box - readH));
            }
            default -> { // top-right: stack below the active-effect icons
                x = screenW - m - box;
                y = m + effectRows * EFFECT_ROW;
            }
        }
        // Clamp the framed block on-screen where it fits; otherwise pin it to the margin.
        x = clamp(x, m, screenW - m - box);
        y = clamp(y, m, screenH - m - box - readH);

        left = x + frame;
        top = y + frame;
        readoutX = left;
        readoutY = top + size + frame + READOUT_GAP;
    }

    private static int clamp(int v, int lo, int hi) {
        return hi < lo ? lo : Math.max(lo, Math.min(hi, v));
    }
}
