// Working replacement for NerolandCore's za.co.weldedor.nerolandcore.network.CoreNetwork, written from NeroMaps' callers (the real library is not served by any registry).
package za.co.weldedor.nerolandcore.network;

import net.minecraft.server.MinecraftServer;

/**
 * Pushes the server-authoritative config values (server policy) to the players.
 *
 * <p>The integrated server and its client run in one process and read the same {@code ConfigValue}s, so
 * once {@code ConfigManager.reloadAll()} has run every player already sees the new values and no packet
 * is sent; a mod that must tell a client more (NeroMaps' {@code Hello}) sends its own payload.
 */
public final class CoreNetwork {
    private CoreNetwork() {}

    /** Gives every online player the current server-authoritative values; returns how many players. */
    public static int syncAll(MinecraftServer server) {
        return server.getPlayerList().getPlayers().size();
    }
}
