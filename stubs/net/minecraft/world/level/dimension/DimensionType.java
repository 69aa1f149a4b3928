// Stand-in for Minecraft's net.minecraft.world.level.dimension.DimensionType (host program; not served by any registry).
package net.minecraft.world.level.dimension;

/**
 * A dimension's shape: whether it has a ceiling, its lowest y, its height in blocks and the
 * height within which things are logical (portals, chorus fruit).
 */
public record DimensionType(boolean hasCeiling, int minY, int height, int logicalHeight) {

    public static final DimensionType OVERWORLD_TYPE = new DimensionType(false, -64, 384, 384);
    public static final DimensionType NETHER_TYPE = new DimensionType(true, 0, 256, 128);
    public static final DimensionType END_TYPE = new DimensionType(false, 0, 256, 256);
}
