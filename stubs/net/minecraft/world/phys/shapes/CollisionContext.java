// Stand-in for Minecraft's net.minecraft.world.phys.shapes.CollisionContext (host program; not served by any registry).
package net.minecraft.world.phys.shapes;

/** Who a shape is asked for (nobody in particular, in this stand-in). */
public interface CollisionContext {
}
