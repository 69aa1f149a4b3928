// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.NetworkRegistry (host loader; not served by any registry).
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Every registered payload type, with its direction, codec and handler. */
public final class NetworkRegistry {
    private static final Map<Identifier, Route<?>> ROUTES = new ConcurrentHashMap<>();

    private NetworkRegistry() {
    }

    static <T extends CustomPacketPayload> void add(CustomPacketPayload.Type<T> type, boolean toClient,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        if (ROUTES.putIfAbsent(type.id(), new Route<>(toClient, codec, handler)) != null) {
            throw new IllegalArgumentException("payload type " + type.id() + " already registered");
        }
    }

    /** Whether the player's client takes this payload type: it is a client of ours and the type goes to clients. */
    public static boolean hasChannel(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        Route<?> route = ROUTES.get(type.id());
        return player.connection != null && route != null && route.toClient;
    }

    /**
     * Host: what the receiving side reads, the payload written with its codec and read back; throws when
     * the type is not registered for that direction.
     */
    public static CustomPacketPayload carry(CustomPacketPayload payload, boolean toClient) {
        return route(payload, toClient).carry(payload);
    }

    /** Host: calls the type's handler (on the receiving main thread). */
    public static void handle(CustomPacketPayload payload, boolean toClient, IPayloadContext context) {
        route(payload, toClient).handle(payload, context);
    }

    private static Route<?> route(CustomPacketPayload payload, boolean toClient) {
        Route<?> route = ROUTES.get(payload.type().id());
        if (route == null || route.toClient != toClient) {
            throw new IllegalArgumentException("payload type " + payload.type().id() + " is not registered "
                    + (toClient ? "to the client" : "to the server"));
        }
        return route;
    }

    private record Route<T extends CustomPacketPayload>(boolean toClient, StreamCodec<? super FriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler) {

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
        void handle(CustomPacketPayload payload, IPayloadContext context) {
            handler.handle((T) payload, context);
        }
    }
}
