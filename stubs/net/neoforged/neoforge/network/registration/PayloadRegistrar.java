// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.PayloadRegistrar (host loader; not served by any registry).
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Registers play payload types, each with its codec and the handler on the receiving side. */
public final class PayloadRegistrar {
    public PayloadRegistrar(String version) {
    }

    /** A server-to-client payload type. */
    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        NetworkRegistry.add(type, true, codec, handler);
        return this;
    }

    /** A client-to-server payload type. */
    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        NetworkRegistry.add(type, false, codec, handler);
        return this;
    }
}
