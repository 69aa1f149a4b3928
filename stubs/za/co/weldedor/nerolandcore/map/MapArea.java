// Working replacement for NerolandCore's za.co.weldedor.nerolandcore.map.MapArea, written from NeroMaps' callers (the real library is not served by any registry).
package za.co.weldedor.nerolandcore.map;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/** A region on a layer: a rectangle, a circle, a set of chunks or a polygon, drawn in its {@link Style}. */
public sealed interface MapArea permits MapArea.Rect, MapArea.Circle, MapArea.Chunks, MapArea.Polygon {

    /** Unique in its layer. */
    String id();

    Identifier layer();

    Style style();

    /** The box holding the whole area. */
    MapBounds bounds();

    /** Fill and border colours (ARGB; 0 = none) and the label drawn on the area. */
    record Style(int fillArgb, int borderArgb, @Nullable MapLabel label) {}

    /** Blocks {@code minX..maxX}, {@code minZ..maxZ}. */
    record Rect(String id, Identifier layer, int minX, int minZ, int maxX, int maxZ, Style style) implements MapArea {
        @Override
        public MapBounds bounds() {
            return new MapBounds(minX, minZ, maxX, maxZ);
        }
    }

    /** Blocks within {@code radius} of the centre. */
    record Circle(String id, Identifier layer, int centreX, int centreZ, int radius, Style style) implements MapArea {
        @Override
        public MapBounds bounds() {
            return MapBounds.around(centreX, centreZ, radius);
        }
    }

    /** Whole chunks, each packed by {@link #pack} (x in the low 32 bits, z in the high). */
    record Chunks(String id, Identifier layer, long[] chunks, Style style) implements MapArea {
        public static long pack(int chunkX, int chunkZ) {
            return (chunkX & 0xFFFFFFFFL) | ((long) chunkZ << 32);
        }

        public static int chunkX(long packed) {
            return (int) packed;
        }

        public static int chunkZ(long packed) {
            return (int) (packed >>> 32);
        }

        @Override
        public MapBounds bounds() {
            if (chunks.length == 0) {
                return new MapBounds(0, 0, 0, 0);
            }
            int x0 = Integer.MAX_VALUE;
            int z0 = Integer.MAX_VALUE;
            int x1 = Integer.MIN_VALUE;
            int z1 = Integer.MIN_VALUE;
            for (long c : chunks) {
                x0 = Math.min(x0, chunkX(c));
                z0 = Math.min(z0, chunkZ(c));
                x1 = Math.max(x1, chunkX(c));
                z1 = Math.max(z1, chunkZ(c));
            }
            return new MapBounds(x0 << 4, z0 << 4, (x1 << 4) + 15, (z1 << 4) + 15);
        }
    }

    /** Corners as {@code x0, z0, x1, z1, ...}. */
    record Polygon(String id, Identifier layer, int[] xz, Style style) implements MapArea {
        public Polygon {
            if (xz == null || xz.length < 6 || xz.length % 2 != 0) {
                throw new IllegalArgumentException("A polygon needs at least three x,z corners");
            }
        }

        @Override
        public MapBounds bounds() {
            int x0 = Integer.MAX_VALUE;
            int z0 = Integer.MAX_VALUE;
            int x1 = Integer.MIN_VALUE;
            int z1 = Integer.MIN_VALUE;
            for (int i = 0; i + 1 < xz.length; i += 2) {
                x0 = Math.min(x0, xz[i]);
                x1 = Math.max(x1, xz[i]);
                z0 = Math.min(z0, xz[i + 1]);
                z1 = Math.max(z1, xz[i + 1]);
            }
            return new MapBounds(x0, z0, x1, z1);
        }
    }
}
