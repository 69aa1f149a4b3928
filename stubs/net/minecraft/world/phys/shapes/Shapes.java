// Stand-in for Minecraft's net.minecraft.world.phys.shapes.Shapes (host program; not served by any registry).
package net.minecraft.world.phys.shapes;

/** Makers of {@link VoxelShape}s. */
public final class Shapes {

    private static final VoxelShape BLOCK = new VoxelShape(0, 0, 0, 1, 1, 1);

    private Shapes() {
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    /** A box in block units (0-1). */
    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return new VoxelShape(minX, minY, minZ, maxX, maxY, maxZ);
    }
}
