package za.co.weldedor.neromaps.platform;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/** Modloader-specific packet transport. */
public interface NetworkPlatform {

    /** Send a payload from the client to the server. */
    void sendToServer(CustomPacketPayload payload);

    /**
     * Send a payload from the server to one player.
     *
     * @return whether the payload was sent
     */
    boolean sendToPlayer(ServerPlayer player, CustomPacketPayload payload);
}
