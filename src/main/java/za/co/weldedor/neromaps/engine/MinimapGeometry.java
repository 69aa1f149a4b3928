package za.co.weldedor.neromaps.engine;

/**
 * Pure-math builder for the minimap's quad vertices - no GL, no Minecraft. One entry point produces
 * both shapes the HUD needs:
 *
 * <ul>
 *   <li><b>Square</b> - {@link #build build(false, …)}: emits one axis-aligned screen quad, with the
 *       UV rotated about the map centre.
 *   <li><b>Circle</b> - {@link #build build(true, …)}: emits {@link #SEGMENTS} quads fanned from the
 *       centre, each one a triangle (centre and two ring points, the last point repeated), so the
 *       map is cut to a disc.
 * </ul>
 */
public final class MinimapGeometry {

    /** Ring segments for a circular outline. */
    public static final int SEGMENTS = 64;

    // Unit direction per ring step, precomputed once.
    static final float[] COS = new float[SEGMENTS + 1];
    static final float[] SIN = new float[SEGMENTS + 1];

    static {
        for (int i = 0; i <= SEGMENTS; i++) {
            double a = 2.0 * Math.PI * i / SEGMENTS;
            COS[i] = (float) Math.cos(a);
            SIN[i] = (float) Math.sin(a);
        }
    }

    /** Largest vertex buffer ever needed: the circle, {@code 4 * SEGMENTS} vertices. */
    public final float[] xy = new float[SEGMENTS * 4 * 2];
    /** Source UVs, one {@code (u, v)} pair per vertex. */
    public final float[] uv = new float[SEGMENTS * 4 * 2];

    /** Number of quads currently in this scratch for the shape most recently requested. */
    public int quads;

    /**
     * Builds either the circular texture crop or the axis-aligned square into this scratch. Reusing one
     * instance never allocates.
     *
     * @param round whether the minimap should be a circle or a square
     * @param cx map centre x in screen space
     * @param cy map centre y in screen space
     * @param radius map radius in pixels (half of the side)
     * @param cu source U at the map centre
     * @param cv source V at the map centre
     * @param uvPerPixel source UVs per screen pixel
     * @param sin the rotation sine applied to the UV
     * @param cos the rotation cosine
     */
    public void build(boolean round, float cx, float cy, float radius, float cu, float cv, float uvPerPixel, float sin, float cos) {
        int v = 0;

        if (!round) {
            v = vertex(v, cx, cy, -radius, -radius, cu, cv, uvPerPixel, sin, cos);
            v = vertex(v, cx, cy, -radius, radius, cu, cv, uvPerPixel, sin, cos);
            v = vertex(v, cx, cy, radius, radius, cu, cv, uvPerPixel, sin, cos);
            vertex(v, cx, cy, radius, -radius, cu, cv, uvPerPixel, sin, cos);
            quads = 1;
            return;
        }

        // Fan from the centre: per segment the centre, the next ring point, then the current ring point twice.
        for (int i = 0; i < SEGMENTS; i++) {
            float ax = COS[i] * radius;
            float ay = SIN[i] * radius;
            float bx = COS[i + 1] * radius;
            float by = SIN[i + 1] * radius;
            v = vertex(v, cx, cy, 0F, 0F, cu, cv, uvPerPixel, sin, cos);
            v = vertex(v, cx, cy, bx, by, cu, cv, uvPerPixel, sin, cos);
            v = vertex(v, cx, cy, ax, ay, cu, cv, uvPerPixel, sin, cos);
            v = vertex(v, cx, cy, ax, ay, cu, cv, uvPerPixel, sin, cos);
        }
        quads = SEGMENTS;
    }

    /** Writes one vertex, UV rotated about the map centre. Returns the next slot. */
    private int vertex(int v, float cx, float cy, float dx, float dy, float cu, float cv, float uvPerPixel, float rs, float rc) {
        int o = v * 2;
        xy[o] = cx + dx;
        xy[o + 1] = cy + dy;
        uv[o] = cu + (dx * rc - dy * rs) * uvPerPixel;
        uv[o + 1] = cv + (dx * rs + dy * rc) * uvPerPixel;
        return v + 1;
    }
}
