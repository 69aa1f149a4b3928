// Stand-in for Minecraft's net.minecraft.world.level.material.MapColor (host program; not served by any registry).
package net.minecraft.world.level.material;

/**
 * The map palette: each base colour has an id (0-61) and an RGB value {@code col}.
 * {@link #NONE} (id 0) is "not drawn".
 */
public final class MapColor {

    public static final MapColor NONE = new MapColor(0, 0x000000);
    public static final MapColor GRASS = new MapColor(1, 0x7FB238);
    public static final MapColor SAND = new MapColor(2, 0xF7E9A3);
    public static final MapColor FIRE = new MapColor(4, 0xFF0000);
    public static final MapColor PLANT = new MapColor(7, 0x007C00);
    public static final MapColor SNOW = new MapColor(8, 0xFFFFFF);
    public static final MapColor DIRT = new MapColor(10, 0x976D4D);
    public static final MapColor STONE = new MapColor(11, 0x707070);
    public static final MapColor WATER = new MapColor(12, 0x4040FF);
    public static final MapColor WOOD = new MapColor(13, 0x8F7748);
    public static final MapColor COLOR_GRAY = new MapColor(21, 0x4C4C4C);
    public static final MapColor NETHER = new MapColor(35, 0x700200);

    /** Palette index. */
    public final int id;
    /** RGB, 0xRRGGBB. */
    public final int col;

    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
    }

    @Override
    public String toString() {
        return "MapColor[" + id + ", #" + String.format("%06X", col) + "]";
    }
}
