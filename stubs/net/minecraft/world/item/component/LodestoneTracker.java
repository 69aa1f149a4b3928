// Stand-in for Minecraft's net.minecraft.world.item.component.LodestoneTracker (host program; not served by any registry).
package net.minecraft.world.item.component;

import java.util.Optional;

import net.minecraft.core.GlobalPos;

/** A compass's target: a position in a level, or none; {@code tracked} when bound to a lodestone. */
public record LodestoneTracker(Optional<GlobalPos> target, boolean tracked) {
}
