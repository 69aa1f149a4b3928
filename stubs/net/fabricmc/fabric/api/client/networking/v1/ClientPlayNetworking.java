// Stand-in for Fabric API's ClientPlayNetworking (host loader; not served by any registry).
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/** The client side of play networking (see {@link ServerPlayNetworking} for how payloads travel). */
public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
    }

    /** @return false when the type already had a receiver (the new one is not added) */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** Sends to the server the client is playing on; its receiver runs at the next server tick. */
    public static void send(CustomPacketPayload payload) {
        Minecraft client = Minecraft.getInstance();
        IntegratedServer server = client == null ? null : client.getSingleplayerServer();
        if (server == null || client.player == null) {
            throw new IllegalStateException("cannot send " + payload.type().id() + " while not in a world");
        }
        CustomPacketPayload carried = PayloadTypeRegistry.playC2S().carry(payload);
        ServerPlayer sender = server.getPlayerList().getPlayer(client.player.getUUID());
        if (sender == null) return;
        server.execute(() -> ServerPlayNetworking.receive(sender, carried));
    }

    /** Host: whether the client registered a receiver for the type (what it tells the server it accepts). */
    public static boolean hasReceiver(CustomPacketPayload.Type<?> type) {
        return RECEIVERS.containsKey(type.id());
    }

    /** Host: a payload from the server arrives; runs on the client thread. */
    @SuppressWarnings("unchecked")
    public static void receive(CustomPacketPayload payload) {
        PlayPayloadHandler<CustomPacketPayload> handler =
                (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id());
        if (handler == null) return;
        Minecraft client = Minecraft.getInstance();
        handler.receive(payload, new Context(client, client.player));
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** The client a payload arrived at. */
    public record Context(Minecraft client, LocalPlayer player) {
    }
}
