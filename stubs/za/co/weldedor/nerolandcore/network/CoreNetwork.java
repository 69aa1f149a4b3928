// Working replacement for NerolandCore's za.co.weldedor.nerolandcore.network.CoreNetwork, written from NeroMaps' callers (the real library is not served by any registry).
package za.co.weldedor.nerolandcore.network;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.nerolandcore.config.ConfigManager;
import za.co.weldedor.nerolandcore.config.ConfigSchema;
import za.co.weldedor.nerolandcore.config.ConfigValue;

/**
 * Pushes the server-authoritative config values (server policy) to the players.
 *
 * <p>What a player is given is the map {@code modId:key -> value} of every registered schema's
 * server-authoritative keys, kept per player and read with {@link #syncedValues(UUID)}. No packet
 * is sent: the mods read those values through their own {@code ConfigValue}s, which the integrated
 * server and its client share in one process, and a mod that must tell a remote client (NeroMaps'
 * {@code Hello}) sends its own payload after the reload.
 */
public final class CoreNetwork {
    private static final Map<UUID, Map<String, String>> SYNCED = new ConcurrentHashMap<>();

    private CoreNetwork() {}

    /** Gives every online player the current server-authoritative values; returns how many players. */
    public static int syncAll(MinecraftServer server) {
        Map<String, String> values = serverValues();
        int n = 0;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            SYNCED.put(player.getUUID(), values);
            n++;
        }
        return n;
    }

    private static Map<String, String> serverValues() {
        Map<String, String> out = new LinkedHashMap<>();
        for (ConfigSchema schema : ConfigManager.registered()) {
            for (ConfigValue<?> value : schema.values()) {
                if (value.serverAuthoritative()) {
                    out.put(schema.modId() + ":" + value.key(), String.valueOf(value.get()));
                }
            }
        }
        return Collections.unmodifiableMap(out);
    }
}
