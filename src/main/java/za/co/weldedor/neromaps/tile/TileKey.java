package za.co.weldedor.neromaps.tile;

/** Packing helpers for tile keys and chunk keys. */
public final class TileKey {
    private TileKey() {
    }

    /** Packs lod (8) · tx (28) · tz (28). */
    public static long tile(int lod, int tx, int tz) {
        return ((long) lod << 56) | ((tx & 0xFFFFFFFL) << 28) | (tz & 0xFFFFFFFL);
    }

    public static int lod(long key) {
        return (int) (key >>> 56);
    }

    public static int tx(long key) {
        return ((int) (key >>> 28)) << 4 >> 4; // sign-extend 28 bits
    }

    public static int tz(long key) {
        return ((int) key) << 4 >> 4;
    }

    /** Packs cx (32) · cz (32). */
    public static long chunk(int cx, int cz) {
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }

    public static int chunkX(long key) {
        return (int) (key >> 32);
    }

    public static int chunkZ(long key) {
        return (int) key;
    }
}
