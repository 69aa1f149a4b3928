package za.co.weldedor.neromaps.network;

import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neromaps.NeroMapsCommon;
import za.co.weldedor.neromaps.platform.NetworkPlatform;
import za.co.weldedor.neromaps.platform.Services;
import za.co.weldedor.neromaps.server.ServerHandlers;
import za.co.weldedor.neromaps.survival.SurvivalHandlers;

/**
 * The protocol's routing, with no loader in it: every payload with its type, codec,
 * direction and handler. Each loader's network code registers the {@link #entries()} on
 * its own API and calls {@link Entry#handleOnClient} or {@link Entry#handleOnServer},
 * on the client thread or the server thread.
 */
public final class MapNetwork {

    /** Which way a payload travels. */
    public enum Direction {
        TO_CLIENT,
        TO_SERVER
    }

    /**
     * One payload. A {@link Direction#TO_CLIENT} entry goes to the installed
     * {@link ClientSink}; a {@link Direction#TO_SERVER} entry to its server handler.
     */
    public record Entry<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<FriendlyByteBuf, T> codec, Direction direction,
            @Nullable BiConsumer<ClientSink, T> client, @Nullable BiConsumer<T, ServerPlayer> server) {

        public boolean toClient() {
            return direction == Direction.TO_CLIENT;
        }

        /** Hands a received payload to the client sink; call on the client thread. */
        public void handleOnClient(T payload) {
            ClientSink sink = ClientSink.Holder.get();
            if (client == null || sink == null) {
                return;
            }
            try {
                client.accept(sink, payload);
            } catch (RuntimeException e) {
                NeroMapsCommon.LOGGER.warn("[NeroMaps] failed to handle {} ({})", type.id(), e.toString());
            }
        }

        /** Hands a received payload to its server handler; call on the server thread. */
        public void handleOnServer(T payload, ServerPlayer player) {
            if (server == null) {
                return;
            }
            // One client's bad packet must never take the server tick down.
            try {
                server.accept(payload, player);
            } catch (RuntimeException e) {
                NeroMapsCommon.LOGGER.warn("[NeroMaps] failed to handle {} ({})", type.id(), e.toString());
            }
        }
    }

    private static final List<Entry<?>> ENTRIES = List.of(
            // server to client
            toClient(Payloads.Hello.TYPE, Payloads.Hello.STREAM_CODEC, ClientSink::hello),
            toClient(Payloads.Waypoints.TYPE, Payloads.Waypoints.STREAM_CODEC, ClientSink::waypoints),
            toClient(Payloads.Shares.TYPE, Payloads.Shares.STREAM_CODEC, ClientSink::shares),
            toClient(Payloads.Positions.TYPE, Payloads.Positions.STREAM_CODEC, ClientSink::positions),
            toClient(Payloads.Notice.TYPE, Payloads.Notice.STREAM_CODEC, ClientSink::notice),
            toClient(Payloads.Export.TYPE, Payloads.Export.STREAM_CODEC, ClientSink::export),
            toClient(Payloads.LayerCatalogue.TYPE, Payloads.LayerCatalogue.STREAM_CODEC, ClientSink::layerCatalogue),
            toClient(Payloads.LayerDelta.TYPE, Payloads.LayerDelta.STREAM_CODEC, ClientSink::layerDelta),
            toClient(Payloads.DimensionBadges.TYPE, Payloads.DimensionBadges.STREAM_CODEC, ClientSink::dimensionBadges),
            toClient(Payloads.SignpostOpen.TYPE, Payloads.SignpostOpen.STREAM_CODEC, ClientSink::signpostOpen),
            toClient(Payloads.TileData.TYPE, Payloads.TileData.STREAM_CODEC, ClientSink::tile),
            toClient(Payloads.Perf.TYPE, Payloads.Perf.STREAM_CODEC, ClientSink::perf),
            // client to server
            toServer(Payloads.WaypointEdit.TYPE, Payloads.WaypointEdit.STREAM_CODEC, ServerHandlers::waypointEdit),
            toServer(Payloads.ShareAction.TYPE, Payloads.ShareAction.STREAM_CODEC, ServerHandlers::shareAction),
            toServer(Payloads.PrivacySet.TYPE, Payloads.PrivacySet.STREAM_CODEC, ServerHandlers::privacy),
            toServer(Payloads.LayerView.TYPE, Payloads.LayerView.STREAM_CODEC, ServerHandlers::layerView),
            toServer(Payloads.TileRequest.TYPE, Payloads.TileRequest.STREAM_CODEC, ServerHandlers::tileRequest),
            toServer(Payloads.DeskLabel.TYPE, Payloads.DeskLabel.STREAM_CODEC, SurvivalHandlers::deskLabel),
            toServer(Payloads.SignpostEdit.TYPE, Payloads.SignpostEdit.STREAM_CODEC, SurvivalHandlers::signpostEdit));

    private MapNetwork() {}

    /** Logs the payload table. */
    public static void init() {
        NeroMapsCommon.LOGGER.debug("[NeroMaps] network: {} payloads", ENTRIES.size());
    }

    /** Every payload, server-to-client ones first. */
    public static List<Entry<?>> entries() {
        return ENTRIES;
    }

    /**
     * Sends a payload to one player.
     *
     * @return whether it went out; false when that player's client lacks our channel
     */
    public static boolean send(ServerPlayer player, CustomPacketPayload payload) {
        NetworkPlatform network = Services.NETWORK;
        return network != null && network.sendToPlayer(player, payload);
    }

    private static <T extends CustomPacketPayload> Entry<T> toClient(CustomPacketPayload.Type<T> type,
            StreamCodec<FriendlyByteBuf, T> codec, BiConsumer<ClientSink, T> handler) {
        return new Entry<>(type, codec, Direction.TO_CLIENT, handler, null);
    }

    private static <T extends CustomPacketPayload> Entry<T> toServer(CustomPacketPayload.Type<T> type,
            StreamCodec<FriendlyByteBuf, T> codec, BiConsumer<T, ServerPlayer> handler) {
        return new Entry<>(type, codec, Direction.TO_SERVER, null, handler);
    }
}
