package za.co.weldedor.neromaps.engine;

import za.co.weldedor.neromaps.scan.ChunkColumns;

/**
 * One chunk's extraction: rendered columns plus per-column block and biome ids.
 */
public final class ScanResult {
    /** Block id per column. */
    public final String[] blockIds = new String[256];
    /** Biome id per column. */
    public final String[] biomeIds = new String[256];
    public final ChunkColumns columns;
    public final int chunkX;
    public final int chunkZ;
    public final boolean cave;
    public final int epoch;

    public ScanResult(int chunkX, int chunkZ, ChunkColumns columns, boolean cave, int epoch) {
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.columns = columns;
        this.cave = cave;
        this.epoch = epoch;
    }
}
