/*
 * Registers every MapNetwork entry on a single Forge payload channel named after the mod id, at
 * protocol version 1. register() must run before any of these payloads are sent or received. Each
 * entry becomes clientbound or serverbound according to its toClient flag. Handlers are queued
 * with enqueueWork instead of running where the packet arrives.
 */
package za.co.weldedor.neromaps.forge;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.PayloadChannel;

import za.co.weldedor.neromaps.NeroMapsCommon;
import za.co.weldedor.neromaps.network.MapNetwork;

/**
 * The {@link MapNetwork} table on one Forge payload channel. Handlers are queued onto the
 * receiving side's main thread.
 */
public final class ForgeMapNetwork {

    /** The channel every payload travels on. */
    static final PayloadChannel CHANNEL = ChannelBuilder
            .named(Identifier.fromNamespaceAndPath(NeroMapsCommon.MOD_ID, "main"))
            .networkProtocolVersion(1)
            .payloadChannel();

    private ForgeMapNetwork() {}

    public static void register() {
        for (MapNetwork.Entry<?> e : MapNetwork.entries()) {
            register(e);
        }
    }

    private static <T extends CustomPacketPayload> void register(MapNetwork.Entry<T> e) {
        if (e.toClient()) {
            // The client handler is queued and the packet is marked handled straight away, not
            // when the queued work finishes.
            CHANNEL.clientbound(e.type(), e.codec(), (payload, ctx) -> {
                ctx.enqueueWork(() -> e.handleOnClient(payload));
                ctx.setPacketHandled(true);
            });
        } else {
            CHANNEL.serverbound(e.type(), e.codec(), (payload, ctx) -> {
                // A serverbound packet with no sending player is dropped, but it is still marked
                // handled.
                ServerPlayer sender = ctx.getSender();
                if (sender != null) {
                    ctx.enqueueWork(() -> e.handleOnServer(payload, sender));
                }
                ctx.setPacketHandled(true);
            });
        }
    }
}
