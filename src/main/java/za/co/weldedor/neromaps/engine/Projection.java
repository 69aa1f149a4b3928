package za.co.weldedor.neromaps.engine;

/**
 * Pinhole camera math for the world-space overlay, pure and allocation-free.
 *
 * <p>Axes follow Minecraft: {@code +x} east, {@code +y} up, {@code +z} south; yaw 0 faces south
 * (+z) and +90 faces west (-x). {@link #camera} caches the eye pose and focal scale so projecting
 * a batch of icons costs a few multiplies each.
 */
public final class Projection {

    /** Screen position written by the last {@link #project}. */
    public double x;
    public double y;
    /** Camera-space forward depth ({@code > 0} = in front) - cull when below a small positive. */
    public double depth;

    private double fx;
    private double fy;
    private double fz;
    private double rx;
    private double rz;
    private double ux;
    private double uy;
    private double uz;
    private double ex;
    private double ey;
    private double ez;
    private double scale;
    private double cx;
    private double cy;

    /** Cache the pose. {@code fovDeg} is the vertical FOV the view matrix was built with. */
    public void camera(double eyeX, double eyeY, double eyeZ, float yawDeg, float pitchDeg, double fovDeg, double width, double height) {
        double yr = Math.toRadians(yawDeg);
        double pr = Math.toRadians(pitchDeg);
        double cp = Math.cos(pr);
        fx = -Math.sin(yr) * cp;
        fy = -Math.sin(pr);
        fz = Math.cos(yr) * cp;
        rx = -Math.cos(yr); // horizontal right vector - assumes camera roll 0
        rz = -Math.sin(yr);
        ux = 0.0 * fz - rz * fy;      // cross(right, forward), with ry = 0
        uy = rz * fx - rx * fz;
        uz = rx * fy - 0.0 * fx;
        ex = eyeX;
        ey = eyeY;
        ez = eyeZ;
        cx = width / 2;
        cy = height / 2;
        // Focal length in pixels from the vertical FOV, clamped to [1, 170] degrees.
        scale = (height / 2.0) / Math.tan(Math.toRadians(Math.max(1, Math.min(170, fovDeg))) / 2.0);
    }

    /**
     * Project a world point. Returns {@code true} and writes {@link #x}/{@link #y}/{@link #depth}
     * when the point is in front of the camera; returns {@code false} (behind, or within 0.05
     * blocks) so callers skip it - no icon is ever mirrored onto the screen.
     */
    public boolean project(double px, double py, double pz) {
        double dx = px - ex;
        double dy = py - ey;
        double dz = pz - ez;
        depth = dx * fx + dy * fy + dz * fz;
        if (depth < 0.05) {
            return false;
        }
        double sx = dx * rx + dz * rz;       // ry == 0 in Minecraft's basis
        double sy = dx * ux + dy * uy + dz * uz;
        x = cx + (sx / depth) * scale;
        y = cy - (sy / depth) * scale;
        return true;
    }
}
