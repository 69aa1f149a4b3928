// Stand-in for Minecraft's net.minecraft.world.level.material.Fluids (host program; not served by any registry).
package net.minecraft.world.level.material;

/** The fluids the stand-in blocks hold. */
public final class Fluids {
    public static final Fluid EMPTY = new Fluid();
    public static final Fluid WATER = new Fluid();
    public static final Fluid LAVA = new Fluid();

    private Fluids() {
    }
}
