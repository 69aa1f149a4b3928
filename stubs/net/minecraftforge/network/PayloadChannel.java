// Stand-in for Forge's payload network channel (net.minecraftforge.network; host loader; not served by any registry).
package net.minecraftforge.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;

/**
 * A channel of payload types, each with its codec, direction and handler. A payload travels written with its
 * codec and read back from the bytes; its handler runs on the receiving side's main thread (server:
 * next server tick; client: next client tick). Payloads for a player with no connection are dropped.
 */
public final class PayloadChannel {
    private final Identifier name;
    private final Map<Identifier, Route<?>> routes = new ConcurrentHashMap<>();

    PayloadChannel(Identifier name, int version) {
        this.name = name;
    }

    /** A server-to-client payload type. */
    public <T extends CustomPacketPayload> PayloadChannel clientbound(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, BiConsumer<T, CustomPayloadEvent.Context> handler) {
        return add(type, new Route<>(true, codec, handler));
    }

    /** A client-to-server payload type. */
    public <T extends CustomPacketPayload> PayloadChannel serverbound(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, BiConsumer<T, CustomPayloadEvent.Context> handler) {
        return add(type, new Route<>(false, codec, handler));
    }

    private PayloadChannel add(CustomPacketPayload.Type<?> type, Route<?> route) {
        if (routes.putIfAbsent(type.id(), route) != null) {
            throw new IllegalArgumentException("payload type " + type.id() + " already on channel " + name);
        }
        return this;
    }

    /** Whether the other end of the connection has this channel: any client of ours does. */
    public boolean isRemotePresent(Connection connection) {
        return connection != null;
    }

    public void send(CustomPacketPayload payload, PacketDistributor.PacketTarget target) {
        Route<?> route = routes.get(payload.type().id());
        if (route == null || route.toClient != target.toClient()) {
            throw new IllegalArgumentException("payload type " + payload.type().id() + " is not "
                    + (target.toClient() ? "clientbound" : "serverbound") + " on channel " + name);
        }
        if (target.toClient()) {
            CustomPacketPayload carried = route.carry(payload);
            if (target.player() == null || target.player().connection == null) return;
            Minecraft.getInstance().execute(() -> route.handle(carried, new CustomPayloadEvent.Context(null, false)));
        } else {
            Minecraft client = Minecraft.getInstance();
            IntegratedServer server = client == null ? null : client.getSingleplayerServer();
            if (server == null || client.player == null) {
                throw new IllegalStateException("cannot send " + payload.type().id() + " while not in a world");
            }
            CustomPacketPayload carried = route.carry(payload);
            ServerPlayer sender = server.getPlayerList().getPlayer(client.player.getUUID());
            if (sender == null) return;
            server.execute(() -> route.handle(carried, new CustomPayloadEvent.Context(sender, true)));
        }
    }

    private record Route<T extends CustomPacketPayload>(boolean toClient, StreamCodec<? super FriendlyByteBuf, T> codec,
            BiConsumer<T, CustomPayloadEvent.Context> handler) {

        /** What the other side reads: written with the codec, read back from the bytes. */
        @SuppressWarnings("unchecked")
        CustomPacketPayload carry(CustomPacketPayload payload) {
            FriendlyByteBuf out = new FriendlyByteBuf();
            codec.encode(out, (T) payload);
            FriendlyByteBuf in = new FriendlyByteBuf(out.toByteArray());
            T read = codec.decode(in);
            if (in.readableBytes() != 0) {
                throw new IllegalStateException("payload " + payload.type().id() + " left " + in.readableBytes()
                        + " bytes unread");
            }
            return read;
        }

        @SuppressWarnings("unchecked")
        void handle(CustomPacketPayload payload, CustomPayloadEvent.Context context) {
            handler.accept((T) payload, context);
            context.setPacketHandled(true);
        }
    }
}
