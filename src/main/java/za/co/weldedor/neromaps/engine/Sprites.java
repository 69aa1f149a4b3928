package za.co.weldedor.neromaps.engine;

/**
 * The HUD sprite sheet, a {@link #SIZE}×{@link #SIZE} image: sprite positions in pixels and the
 * UV bounds of the white pad, the dot and the arrow.
 */
public final class Sprites {

    public static final int SIZE = 512;

    public static final int SQUARE_X = 32, SQUARE_Y = 0;
    public static final int NORTH_X = 64, NORTH_Y = 0;
    public static final int BEZEL_X = 0, BEZEL_Y = 32;
    public static final int TICKS_X = 176, TICKS_Y = 32;

    /** UV of the inner part of the white pad, used for solid fills. */
    public static final float WHITE_U0 = 1.0F / SIZE, WHITE_V0 = 1.0F / SIZE;
    public static final float WHITE_U1 = 2.0F / SIZE, WHITE_V1 = 2.0F / SIZE;

    // UV bounds of the 8×8 dot at (8,0) and the 9×9 arrow at (16,0).
    public static final float DOT_U0 = 8 / (float) SIZE, DOT_U1 = 16 / (float) SIZE;
    public static final float DOT_V0 = 0 / (float) SIZE, DOT_V1 = 8 / (float) SIZE;
    public static final float ARROW_U0 = 16 / (float) SIZE, ARROW_U1 = 25 / (float) SIZE;
    public static final float ARROW_V0 = 0 / (float) SIZE, ARROW_V1 = 9 / (float) SIZE;
    private Sprites() {
    }

    /**
     * The sheet's pixels, row-major, {@code SIZE * SIZE} entries; everything not drawn is transparent.
     */
    public static int[] pixels() {
        int[] p = new int[SIZE * SIZE];

        // WHITE PAD (0,0)-(3,3): opaque white.
        for (int py = 0; py < 4; py++) {
            for (int px = 0; px < 4; px++) {
                p[py * SIZE + px] = 0xFFFFFFFF;
            }
        }

        // DOT (8,0) - white core out to radius 3, dark rim out to radius 4.
        for (int py = 0; py < 8; py++) {
            for (int px = 0; px < 8; px++) {
                float d2 = (px + 0.5F - 4) * (px + 0.5F - 4) + (py + 0.5F - 4) * (py + 0.5F - 4);
                p[py * SIZE + 8 + px] = d2 > 16 ? 0 : d2 > 9 ? 0xFF1A1D22 : 0xFFFFFFFF;
            }
        }

        // ARROW (16,0) - widens by one pixel every two rows, tip at the top; dark outline,
        // white centre stripe, light fill.
        for (int py = 0; py < 9; py++) {
            int row = py * 4 / 8;
            for (int px = 0; px < 9; px++) {
                int d = Math.abs(px - 4);
                boolean inside = d <= row && py < 8 && (py < 6 || d > 1 || py <= 6);
                boolean edge = inside && (d == row || py == 7);
                p[py * SIZE + 16 + px] = !inside ? 0 : edge ? 0xFF1A1D22 : d == 0 && py >= 2 && py <= 5 ? 0xFFFFFFFF : 0xFFB2BEFF;
            }
        }
        return p;
    }

}
