package za.co.weldedor.neromaps.scan;

/**
 * One chunk's per-column results, produced by a {@link ColumnScanner}.
 * Fixed index order: {@code z << 4 | x}.
 */
public final class ChunkColumns {
    public final short[] height = new short[256];
    public final int[] block = new int[256];
    public final int[] biome = new int[256];
    public final byte[] depth = new byte[256];
    public final byte[] flags = new byte[256];
}
