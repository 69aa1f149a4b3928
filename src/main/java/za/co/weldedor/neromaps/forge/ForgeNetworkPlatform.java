package za.co.weldedor.neromaps.forge;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

import za.co.weldedor.neromaps.platform.NetworkPlatform;

/**
 * Packet transport over {@link ForgeMapNetwork}'s channel. A player whose client lacks the
 * channel (a vanilla client) is never sent anything.
 */
public final class ForgeNetworkPlatform implements NetworkPlatform {

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        ForgeMapNetwork.CHANNEL.send(payload, PacketDistributor.SERVER.noArg());
    }

    @Override
    public boolean sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        if (!ForgeMapNetwork.CHANNEL.isRemotePresent(player.connection)) {
            return false;
        }
        ForgeMapNetwork.CHANNEL.send(payload, PacketDistributor.PLAYER.with(player));
        return true;
    }
}
