// Working replacement for NerolandCore's za.co.weldedor.nerolandcore.map.MapViewer, written from NeroMaps' callers (the real library is not served by any registry).
package za.co.weldedor.nerolandcore.map;

import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Who a layer query is for: a player on the server ({@link #of}) or one who is away ({@link #offline}). */
public record MapViewer(MinecraftServer server, UUID uuid, @Nullable ServerPlayer player) {

    public static MapViewer of(ServerPlayer player) {
        return new MapViewer(player.getServer(), player.getUUID(), player);
    }

    public static MapViewer offline(MinecraftServer server, UUID uuid) {
        return new MapViewer(server, uuid, null);
    }

    /**
     * True when the viewer stands in {@code dimension} within {@code radius} blocks (horizontally) of
     * {@code x, z}; never for a viewer who is away (they stand nowhere).
     */
    public boolean within(ResourceKey<Level> dimension, int x, int z, int radius) {
        if (player == null || !player.level().dimension().equals(dimension)) {
            return false;
        }
        double dx = player.getX() - (x + 0.5);
        double dz = player.getZ() - (z + 0.5);
        return dx * dx + dz * dz <= (double) radius * radius;
    }
}
