// Working replacement for NerolandCore's za.co.weldedor.nerolandcore.map.MapBounds, written from NeroMaps' callers (the real library is not served by any registry).
package za.co.weldedor.nerolandcore.map;

/** A block-coordinate box on the map (x and z, both ends included); built with min and max in order. */
public record MapBounds(int minX, int minZ, int maxX, int maxZ) {
    /** The widest box {@link #clampSpan()} lets through, per axis, in blocks. */
    public static final int MAX_SPAN = 4096;

    public MapBounds {
        if (minX > maxX) {
            int t = minX;
            minX = maxX;
            maxX = t;
        }
        if (minZ > maxZ) {
            int t = minZ;
            minZ = maxZ;
            maxZ = t;
        }
    }

    /** The square of half-size {@code radius} around {@code x, z}. */
    public static MapBounds around(int x, int z, int radius) {
        int r = Math.abs(radius);
        return new MapBounds(x - r, z - r, x + r, z + r);
    }

    /** This box, shrunk about its centre to at most {@link #MAX_SPAN} on each axis. */
    public MapBounds clampSpan() {
        int half = MAX_SPAN / 2;
        int x0 = minX;
        int x1 = maxX;
        int z0 = minZ;
        int z1 = maxZ;
        if ((long) maxX - minX > MAX_SPAN) {
            x0 = centreX() - half;
            x1 = centreX() + half;
        }
        if ((long) maxZ - minZ > MAX_SPAN) {
            z0 = centreZ() - half;
            z1 = centreZ() + half;
        }
        return x0 == minX && x1 == maxX && z0 == minZ && z1 == maxZ ? this : new MapBounds(x0, z0, x1, z1);
    }

    public boolean contains(int x, int z) {
        return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
    }

    public int centreX() {
        return (int) Math.floorDiv((long) minX + maxX, 2L);
    }

    public int centreZ() {
        return (int) Math.floorDiv((long) minZ + maxZ, 2L);
    }
}
