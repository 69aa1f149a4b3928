// Stand-in for Fabric API's ServerPlayNetworking (host loader; not served by any registry).
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The server side of play networking. Payloads to a player travel through their registered codec to the
 * one local client and reach its receiver on the client thread; payloads from the client reach the
 * server's receiver on the server thread.
 */
public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {
    }

    /** @return false when the type already had a receiver (the new one is not added) */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** True when the player has a client of ours (a connection) that registered a receiver for the type. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player.connection != null && ClientPlayNetworking.hasReceiver(type);
    }

    /** Sends to the player's client; dropped for a player who {@linkplain #canSend cannot receive} it. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload carried = PayloadTypeRegistry.playS2C().carry(payload);
        if (!canSend(player, payload.type())) return;
        Minecraft.getInstance().execute(() -> ClientPlayNetworking.receive(carried));
    }

    /** Host: a payload from the client of {@code player} arrives; runs on the server thread. */
    @SuppressWarnings("unchecked")
    public static void receive(ServerPlayer player, CustomPacketPayload payload) {
        PlayPayloadHandler<CustomPacketPayload> handler =
                (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id());
        if (handler == null) {
            System.err.println("[ServerPlayNetworking] no receiver for " + payload.type().id() + "; dropped");
            return;
        }
        handler.receive(payload, new Context(player, player.getServer()));
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** Who sent a payload. */
    public record Context(ServerPlayer player, MinecraftServer server) {
    }
}
