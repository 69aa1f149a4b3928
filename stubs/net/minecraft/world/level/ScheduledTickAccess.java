// Stand-in for Minecraft's net.minecraft.world.level.ScheduledTickAccess (host program; not served by any registry).
package net.minecraft.world.level;

/** Passed to {@code updateShape}; this stand-in schedules no block ticks. */
public interface ScheduledTickAccess {
}
