/*
 * Builds the per-frame vertex data for a round or square minimap. update positions the map texture
 * window around the player, then fills the overlay batch in order: a frame from atlas art when
 * available, otherwise one drawn from solid rings or boxes, then the markers that fall inside the
 * map, and last the player arrow at the centre. Markers are collected between frames through
 * addMarker and clearMarkers and kept in fixed arrays. A single sine and cosine pair for the map
 * rotation is shared by the map, the markers, the tick art and the north marker.
 */
package za.co.weldedor.neromaps.engine;

import za.co.weldedor.neromaps.settings.MinimapSettings;

/** Per-frame state and vertex generation for the minimap overlay; emits into retained batches. */
public final class MinimapFrame {

    public final MinimapGeometry surface = new MinimapGeometry();
    public final QuadBatch overlay = new QuadBatch(OVERLAY_CAPACITY);

    public static final int MARKER_CAPACITY = 256;
    public static final int OVERLAY_CAPACITY = 1024;
    /**
     * Parallel arrays; addMarker ignores markers beyond MARKER_CAPACITY.
     */
    private final double[] markerX = new double[MARKER_CAPACITY];
    private final double[] markerZ = new double[MARKER_CAPACITY];
    private final int[] markerColour = new int[MARKER_CAPACITY];
    private int markers;
    /**
     * Half the marker side in pixels; it also shrinks the visible limit so whole markers stay
     * inside the map.
     */
    public float markerHalf = 3f;

    public void clearMarkers() { markers = 0; }

    public void addMarker(double x, double z, int argb) {
        if (markers < MARKER_CAPACITY) {
            markerX[markers] = x;
            markerZ[markers] = z;
            markerColour[markers] = argb;
            markers++;
        }
    }

    public int markerCount() { return markers; }

    /** Which optional frame art is available in the atlas, and its sizes in texels. */
    public static final class FrameArt {
        public boolean square;
        public int squareSide, squareBorder;
        public boolean round;
        public int roundSide;
        public boolean ticks;
        public boolean north;

        /**
         * Only the flags are reset; the sizes keep their values until set again.
         */
        public void clear() {
            square = false;
            round = false;
            ticks = false;
            north = false;
        }
    }
    public final FrameArt art = new FrameArt();

    /** Round minimap sizes that snapRound chooses from. */
    public static final int[] ROUND_SIZES = {64, 96, 128, 160};

    /**
     * Picks the nearest listed size, and a tie goes to the smaller one because only a strictly
     * closer size replaces best; 112 is 16 from both 96 and 128 and gives 96.
     */
    public static int snapRound(int size) {
        int best = ROUND_SIZES[0];
        for (int r : ROUND_SIZES) {
            if (Math.abs(r - size) < Math.abs(best - size)) best = r;
        }
        return best;
    }

    /**
     * High contrast always uses a 2-pixel border; otherwise NERO gets 3, MINIMAL 2 and any other
     * border 0.
     */
    public static int frameWidth(MinimapSettings.Border border, boolean highContrast) {
        if (highContrast) return 2;
        return border == MinimapSettings.Border.NERO ? 3 : border == MinimapSettings.Border.MINIMAL ? 2 : 0;
    }

    /** Rebuilds the surface geometry and the overlay: frame, markers and player arrow. */
    public void update(MinimapLayout l, boolean round, boolean rotate, float yawDeg,
                       double px, double pz, float zoom, int texture,
                       MinimapSettings.Border border, boolean highContrast) {
        float radius = l.size * 0.5f;
        float cx = l.left + radius;
        float cy = l.top + radius;
        float sin = 0f;
        float cos = 1f;
        if (rotate) {
            // With rotation the map turns by yaw plus 180 degrees and the arrow stays upright;
            // without it the arrow takes that angle instead.
            double a = Math.toRadians(yawDeg + 180.0);
            sin = (float) Math.sin(a);
            cos = (float) Math.cos(a);
        }

        // Player position wrapped into the texture as a fraction of it: px -10 with texture 512
        // gives 502/512, about 0.98.
        float cu = (float) (wrap(px, texture) / texture);
        float cv = (float) (wrap(pz, texture) / texture);
        surface.build(round, cx, cy, radius, cu, cv, 1f / (zoom * texture), sin, cos);

        QuadBatch b = overlay;
        b.clear();
        // Art frame first; the drawn frame is used only when it returns false.
        if (!artFrame(b, round, cx, cy, radius, l.frame, border, highContrast, sin, cos)) {
            frame(b, round, cx, cy, radius, l.frame, border, highContrast, sin, cos);
        }

        // Markers outside the visible area are skipped.
        float limit = radius - markerHalf;
        float limitSq = limit * limit;
        for (int i = 0; i < markers; i++) {
            // Leaves at least one quad of capacity for the player arrow drawn after the loop.
            if (b.quads >= b.capacity - 1) break;
            // Offsets in blocks are scaled by zoom into pixels from the centre and then rotated by
            // the map angle.
            float dx = (float) (markerX[i] - px) * zoom;
            float dz = (float) (markerZ[i] - pz) * zoom;
            float sx = dx * cos + dz * sin;
            float sy = -dx * sin + dz * cos;
            // Example: radius 64 and markerHalf 3 give a limit of 61 pixels, so a marker 20 blocks
            // east at zoom 2 sits at sx 40 and is drawn.
            if (round ? sx * sx + sy * sy > limitSq : Math.abs(sx) > limit || Math.abs(sy) > limit) continue;
            b.rect(cx + sx - markerHalf, cy + sy - markerHalf,
                    cx + sx + markerHalf, cy + sy + markerHalf,
                    Sprites.DOT_U0, Sprites.DOT_V0, Sprites.DOT_U1, Sprites.DOT_V1, markerColour[i]);
        }

        float arrowSin = 0f, arrowCos = 1f;
        if (!rotate) {
            double a = Math.toRadians(yawDeg + 180.0);
            arrowSin = (float) Math.sin(a);
            arrowCos = (float) Math.cos(a);
        }
        // The arrow is a white 9x9-pixel sprite at the centre.
        b.rotated(cx, cy, 9f, 9f, arrowSin, arrowCos,
                Sprites.ARROW_U0, Sprites.ARROW_V0, Sprites.ARROW_U1, Sprites.ARROW_V1, 0xFFFFFFFF);
    }

    /**
     * Turns an atlas texel into a texture coordinate for a 512-texel atlas; 256 becomes 0.5.
     */
    private static float u(int texel) { return texel / 512f; }

    /** Draws the frame from atlas art when available; returns false to fall back to the drawn frame. */
    private boolean artFrame(QuadBatch b, boolean round, float cx, float cy, float r,
                             int fw, MinimapSettings.Border border, boolean hc,
                             float sin, float cos) {
        FrameArt a = art;
        // No art is used when the frame width is zero or the atlas lacks art for this shape.
        if (fw == 0 || !(round ? a.round : a.square)) return false;
        // Unit north direction on screen; with no rotation (sin 0, cos 1) it points straight up.
        float nx = -sin, ny = -cos;
        int white = 0xFFFFFFFF;
        if (round) {
            // The bezel extends 3 pixels past the map edge and takes the whole roundSide texel
            // square.
            float half = r + 3f;
            float u0 = u(Sprites.BEZEL_X), v0 = u(Sprites.BEZEL_Y), u1 = u(Sprites.BEZEL_X + a.roundSide), v1 = u(Sprites.BEZEL_Y + a.roundSide);
            b.rect(cx - half, cy - half, cx + half, cy + half, u0, v0, u1, v1, white);
            if (a.ticks) {
                // The tick art turns with the map.
                b.rotated(cx, cy, half * 2f, half * 2f, sin, cos,
                        u(Sprites.TICKS_X), u(Sprites.TICKS_Y), u(Sprites.TICKS_X + a.roundSide), u(Sprites.TICKS_Y + a.roundSide), white);
            }
            if (a.north) tab(b, cx + nx * (r + 1.5f), cy + ny * (r + 1.5f));
            return true;
        }

        float x0 = cx - r - fw, y0 = cy - r - fw;
        float x1 = cx + r + fw, y1 = cy + r + fw;
        // Nine-slice: corners and edges are stretched from the art, the centre is left empty.
        int sb = a.squareBorder, ss = a.squareSide;
        // Screen and texel cut points: corners keep their squareBorder size, edges stretch between
        // them, and the centre is skipped so the map shows through.
        float[] xs = {x0, x0 + sb, x1 - sb, x1};
        float[] ys = {y0, y0 + sb, y1 - sb, y1};
        int[] us = {0, sb, ss - sb, ss};
        for (int j = 0; j < 3; j++) {
            for (int i = 0; i < 3; i++) {
                if (i == 1 && j == 1) continue;
                b.rect(xs[i], ys[j], xs[i + 1], ys[j + 1],
                        u(Sprites.SQUARE_X + us[i]), u(Sprites.SQUARE_Y + us[j]),
                        u(Sprites.SQUARE_X + us[i + 1]), u(Sprites.SQUARE_Y + us[j + 1]), white);
            }
        }
        if (a.north) {
            float m = Math.max(Math.abs(nx), Math.abs(ny));
            // Scales the unit direction so it reaches the square's edge: at 45 degrees m is about
            // 0.707, so d is about 1.41 times the half-side, which is the corner; the 0.001 floor
            // keeps the divisor above zero.
            float d = (r + fw) / Math.max(0.001f, m);
            tab(b, cx + nx * (d + 2.5f), cy + ny * (d + 2.5f));
        }
        return true;
    }

    private static void tab(QuadBatch b, float x, float y) {
        // North tab from the atlas.
        b.rect(x - 4.5f, y - 4.5f, x + 4.5f, y + 4.5f, u(Sprites.NORTH_X), u(Sprites.NORTH_Y), u(Sprites.NORTH_X + 9), u(Sprites.NORTH_Y + 9), 0xFFFFFFFF);
    }

    private static void frame(QuadBatch b, boolean round, float cx, float cy, float r,
                              int fw, MinimapSettings.Border border, boolean hc,
                              float sin, float cos) {
        // North direction follows the map rotation.
        float nx = -sin, ny = -cos;
        // With no border only the north marker is drawn, at the map edge.
        if (fw == 0) {
            north(b, round, cx, cy, r, nx, ny, hc);
            return;
        }
        if (round) {
            if (hc) {
                ring(b, cx, cy, r, r + 2f, 0xFFFFFFFF);
            } else if (border == MinimapSettings.Border.NERO) {
                ring(b, cx, cy, r, r + 1f, 0xFF0B1119);
                ring(b, cx, cy, r + 1f, r + 2f, 0xFF7A8492);
                ring(b, cx, cy, r + 2f, r + 3f, 0xFF1A1D22);
                // Eight compass ticks; the north one is larger and brighter.
                for (int k = 0; k < 8; k++) {
                    // Each tick rotates the north vector by k times 45 degrees and sits at r +
                    // 1.5, on the middle ring; k 0 is north.
                    double a = Math.PI * k / 4.0;
                    float tx = (float) (nx * Math.cos(a) - ny * Math.sin(a));
                    float ty = (float) (nx * Math.sin(a) + ny * Math.cos(a));
                    float d = r + 1.5f;
                    float half = k == 0 ? 1.5f : 1f;
                    b.rect(cx + tx * d - half, cy + ty * d - half,
                            cx + tx * d + half, cy + ty * d + half,
                            Sprites.WHITE_U0, Sprites.WHITE_V0, Sprites.WHITE_U1, Sprites.WHITE_V1,
                            k == 0 ? 0xFFB2BEFF : 0xFF7C8CFF);
                }
            } else {
                ring(b, cx, cy, r, r + 1f, 0xFF5B6670);
                ring(b, cx, cy, r + 1f, r + 2f, 0xFF1A1D22);
            }
        } else {
            float x0 = cx - r, y0 = cy - r, x1 = cx + r, y1 = cy + r;
            if (hc) {
                box(b, x0, y0, x1, y1, 2f, 0xFFFFFFFF);
            } else if (border == MinimapSettings.Border.NERO) {
                box(b, x0, y0, x1, y1, 1f, 0xFF0B1119);
                box(b, x0 - 1f, y0 - 1f, x1 + 1f, y1 + 1f, 1f, 0xFF7A8492);
                box(b, x0 - 2f, y0 - 2f, x1 + 2f, y1 + 2f, 1f, 0xFF1A1D22);
                // The brackets recolour five pixels of the middle border line at each corner, with
                // arms running along the sides away from the corner.
                bracket(b, x0 - 1f, y0 - 1f, 1, 1);
                bracket(b, x1 + 1f, y0 - 1f, -1, 1);
                bracket(b, x0 - 1f, y1 + 1f, 1, -1);
                bracket(b, x1 + 1f, y1 + 1f, -1, -1);
            } else {
                box(b, x0, y0, x1, y1, 1f, 0xFF5B6670);
                box(b, x0 - 1f, y0 - 1f, x1 + 1f, y1 + 1f, 1f, 0xFF1A1D22);
            }
        }

        // The north marker sits on the outer edge of the border.
        north(b, round, cx, cy, r + fw, nx, ny, hc);
    }

    private static void north(QuadBatch b, boolean round, float cx, float cy, float r,
                              float nx, float ny, boolean hc) {
        // Round maps put the marker on the circle of radius r; square maps project it onto the
        // edge as artFrame does.
        float d = r;
        if (!round) {
            float m = Math.max(Math.abs(nx), Math.abs(ny));
            d = r / Math.max(0.001f, m);
        }
        float x = cx + nx * d, y = cy + ny * d;
        b.rect(x - 2f, y - 2f, x + 2f, y + 2f, Sprites.WHITE_U0, Sprites.WHITE_V0, Sprites.WHITE_U1, Sprites.WHITE_V1,
                hc ? 0xFFFFFFFF : 0xFFB2BEFF);
    }

    private static void ring(QuadBatch b, float cx, float cy, float r0, float r1, int argb) {
        float[] c = MinimapGeometry.COS, s = MinimapGeometry.SIN;
        // 64 segments reading table entries 0 through 64; each quad runs from inner to outer
        // radius at one angle and back at the next.
        for (int i = 0; i < 64; i++) {
            b.quad(cx + c[i] * r0, cy + s[i] * r0, cx + c[i] * r1, cy + s[i] * r1,
                    cx + c[i + 1] * r1, cy + s[i + 1] * r1, cx + c[i + 1] * r0, cy + s[i + 1] * r0,
                    Sprites.WHITE_U0, Sprites.WHITE_V0, Sprites.WHITE_U0, Sprites.WHITE_V1,
                    Sprites.WHITE_U1, Sprites.WHITE_V1, Sprites.WHITE_U1, Sprites.WHITE_V0, argb);
        }
    }

    private static void box(QuadBatch b, float x0, float y0, float x1, float y1,
                            float w, int argb) {
        // The top and bottom strips span the corners and the side strips fill only between them,
        // so no pixel is drawn twice.
        solid(b, x0 - w, y0 - w, x1 + w, y0, argb);
        solid(b, x0 - w, y1, x1 + w, y1 + w, argb);
        solid(b, x0 - w, y0, x0, y1, argb);
        solid(b, x1, y0, x1 + w, y1, argb);
    }

    /** Draws an L-shaped corner bracket extending in the sx, sy directions. */
    private static void bracket(QuadBatch b, float x, float y, int sx, int sy) {
        float hx0 = Math.min(x, x + sx * 5), hx1 = Math.max(x, x + sx * 5);
        float vy0 = Math.min(y, y + sy * 5), vy1 = Math.max(y, y + sy * 5);
        // The arms are one pixel thick and lie on the middle border line drawn by the second box,
        // one pixel out from the map.
        float hy0 = sy > 0 ? y - 1f : y, vx0 = sx > 0 ? x - 1f : x;
        solid(b, hx0, hy0, hx1, hy0 + 1f, 0xFF7C8CFF);
        solid(b, vx0, vy0, vx0 + 1f, vy1, 0xFF7C8CFF);
    }

    private static void solid(QuadBatch b, float x0, float y0, float x1, float y1, int argb) {
        b.rect(x0, y0, x1, y1, Sprites.WHITE_U0, Sprites.WHITE_V0, Sprites.WHITE_U1, Sprites.WHITE_V1, argb);
    }

    static double wrap(double v, int n) {
        // Java's % keeps the sign of the dividend, so negative results are shifted up: wrap(-10,
        // 512) is 502.
        double m = v % n;
        return m < 0 ? m + n : m;
    }
}
