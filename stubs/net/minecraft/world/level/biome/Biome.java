// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome (host program; not served by any registry).
package net.minecraft.world.level.biome;

/** A biome's colours: grass, foliage and water (RGB). */
public final class Biome {

    private final int grassColor;
    private final int foliageColor;
    private final int waterColor;

    public Biome(int grassColor, int foliageColor, int waterColor) {
        this.grassColor = grassColor;
        this.foliageColor = foliageColor;
        this.waterColor = waterColor;
    }

    public int getGrassColor(double x, double z) {
        return grassColor;
    }

    public int getFoliageColor() {
        return foliageColor;
    }

    public int getWaterColor() {
        return waterColor;
    }
}
