package za.co.weldedor.neromaps.neoforge;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import za.co.weldedor.neromaps.platform.NetworkPlatform;

/**
 * Packet transport over NeoForge's payload registrar. A player whose client lacks the
 * channel (a vanilla client) is never sent anything.
 */
public final class NeoForgeNetworkPlatform implements NetworkPlatform {

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        PacketDistributor.sendToServer(payload);
    }

    @Override
    public boolean sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        if (!NetworkRegistry.hasChannel(player, payload.type())) {
            return false;
        }
        PacketDistributor.sendToPlayer(player, payload);
        return true;
    }
}
