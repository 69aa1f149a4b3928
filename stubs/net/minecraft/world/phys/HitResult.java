// Stand-in for Minecraft's net.minecraft.world.phys.HitResult (host program; not served by any registry).
package net.minecraft.world.phys;

/** What a look or a ray met. */
public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public Vec3 getLocation() {
        return location;
    }

    public abstract Type getType();

    /** Nothing, a block, or an entity. */
    public enum Type {
        MISS, BLOCK, ENTITY
    }
}
