package za.co.weldedor.neromaps.progression;

import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

import za.co.weldedor.nerolandcore.progression.ProgressionGates;
import za.co.weldedor.neromaps.NeroMapsCommon;
import za.co.weldedor.neromaps.store.ExploredMap;
import za.co.weldedor.neromaps.store.ShareScope;

/** Adapter between the mapping milestones and core's {@link ProgressionGates}. */
public final class MapMilestones {

    /** Gate opened when a shared way point is accepted. */
    public static final Identifier FIRST_SHARED_WAYPOINT =
            Identifier.fromNamespaceAndPath("neromaps", "first_shared_waypoint");

    private MapMilestones() {}

    /** The gate id of one explored-chunk rung. */
    public static Identifier exploredGate(int index) {
        return Identifier.fromNamespaceAndPath(
                "neromaps", "explored/" + MapMilestoneRules.EXPLORED_RUNGS[index]);
    }

    /** Total explored chunks of a map, summed over its dimensions. */
    public static long exploredChunks(ExploredMap map) {
        long n = 0;
        for (String dim : map.dimensions()) {
            n += map.chunkCount(dim);
        }
        return n;
    }

    /**
     * Credit every explored rung {@code player} has now reached beyond the {@code alreadyCredited}
     * high-water mark. Returns the caller's next high-water mark.
     */
    public static int creditExplored(MinecraftServer server, UUID player, long exploredChunks,
            int alreadyCredited) {
        int reached = MapMilestoneRules.rungsReached(exploredChunks);
        for (int i = Math.max(0, alreadyCredited); i < reached; i++) {
            open(server, player, exploredGate(i));
        }
        return Math.max(reached, alreadyCredited);
    }

    /** Called after a share is accepted; only way-point shares open a gate. */
    public static void shareAccepted(MinecraftServer server, UUID sharer, ShareScope scope) {
        if (scope != null && scope.kind() == ShareScope.Kind.WAYPOINT) {
            open(server, sharer, FIRST_SHARED_WAYPOINT);
        }
    }

    private static void open(MinecraftServer server, UUID player, Identifier gate) {
        if (server == null || player == null) {
            return;
        }
        try {
            ProgressionGates.open(server, player, gate);
        } catch (RuntimeException e) {
            // A missed milestone is not fatal; only the class name is logged, never the message.
            NeroMapsCommon.LOGGER.debug(
                    "[NeroMaps] milestone not recorded: {}", e.getClass().getName());
        }
    }
}
