// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid (host program; not served by any registry).
package net.minecraft.world.level.material;

/** A kind of fluid: none, water or lava. */
public class Fluid {
    private final FluidState defaultState = new FluidState(this);

    public FluidState defaultFluidState() {
        return defaultState;
    }

    /** Whether {@code other} is this fluid (the stand-in has no flowing variants). */
    public boolean isSame(Fluid other) {
        return this == other;
    }
}
