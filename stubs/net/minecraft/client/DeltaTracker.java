// Stand-in for Minecraft's net.minecraft.client.DeltaTracker (host program; not served by any registry).
package net.minecraft.client;

/** How far the current frame is between two game ticks. */
public interface DeltaTracker {
    /** A tracker that always reports a whole tick. */
    DeltaTracker ONE = runsNormally -> 1.0f;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
