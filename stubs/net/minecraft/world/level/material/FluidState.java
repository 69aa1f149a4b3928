// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState (host program; not served by any registry).
package net.minecraft.world.level.material;

/** The fluid a block state holds ({@link Fluids#EMPTY} for none). */
public final class FluidState {
    private final Fluid type;

    FluidState(Fluid type) {
        this.type = type;
    }

    public Fluid getType() {
        return type;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }
}
