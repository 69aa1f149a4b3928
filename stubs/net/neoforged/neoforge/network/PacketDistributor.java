// Stand-in for NeoForge's net.neoforged.neoforge.network.PacketDistributor (host loader; not served by any registry).
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Sends payloads. Each travels written with its registered codec and read back; its handler runs on the
 * receiving side's main thread (server: next server tick; client: next client tick). Payloads for a player
 * with no connection (no client of ours) are dropped.
 */
public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        sendOne(player, payload);
        for (CustomPacketPayload p : more) sendOne(player, p);
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        Minecraft client = Minecraft.getInstance();
        IntegratedServer server = client == null ? null : client.getSingleplayerServer();
        if (server == null || client.player == null) {
            throw new IllegalStateException("cannot send " + payload.type().id() + " while not in a world");
        }
        ServerPlayer sender = server.getPlayerList().getPlayer(client.player.getUUID());
        CustomPacketPayload[] all = new CustomPacketPayload[more.length + 1];
        all[0] = payload;
        System.arraycopy(more, 0, all, 1, more.length);
        for (CustomPacketPayload p : all) {
            CustomPacketPayload carried = NetworkRegistry.carry(p, false);
            if (sender != null) server.execute(() -> NetworkRegistry.handle(carried, false, () -> sender));
        }
    }

    private static void sendOne(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload carried = NetworkRegistry.carry(payload, true);
        if (player.connection == null) return;
        Minecraft client = Minecraft.getInstance();
        client.execute(() -> NetworkRegistry.handle(carried, true, () -> client.player));
    }
}
