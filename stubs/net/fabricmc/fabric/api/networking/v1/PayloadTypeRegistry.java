// Stand-in for Fabric API's PayloadTypeRegistry (host loader; not served by any registry).
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The payload types of one direction of play, each with the codec that writes it on the wire. */
public final class PayloadTypeRegistry<B extends FriendlyByteBuf> {
    private static final PayloadTypeRegistry<FriendlyByteBuf> S2C = new PayloadTypeRegistry<>("server-to-client");
    private static final PayloadTypeRegistry<FriendlyByteBuf> C2S = new PayloadTypeRegistry<>("client-to-server");

    private final String direction;
    private final Map<Identifier, StreamCodec<? super B, ?>> codecs = new ConcurrentHashMap<>();

    private PayloadTypeRegistry(String direction) {
        this.direction = direction;
    }

    public static PayloadTypeRegistry<FriendlyByteBuf> playS2C() {
        return S2C;
    }

    public static PayloadTypeRegistry<FriendlyByteBuf> playC2S() {
        return C2S;
    }

    /**
     * Returns nothing here. Fabric API's register returns the type paired with its codec.
     */
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        if (codecs.putIfAbsent(type.id(), codec) != null) {
            throw new IllegalArgumentException("payload type " + type.id() + " already registered " + direction);
        }
    }

    /**
     * Host: what the other side reads: the payload written into a buffer with its registered codec
     * and read back from a copy of the bytes, as the wire would carry it.
     */
    @SuppressWarnings("unchecked")
    public CustomPacketPayload carry(CustomPacketPayload payload) {
        Identifier id = payload.type().id();
        StreamCodec<FriendlyByteBuf, CustomPacketPayload> codec =
                (StreamCodec<FriendlyByteBuf, CustomPacketPayload>) codecs.get(id);
        if (codec == null) throw new IllegalArgumentException("payload type " + id + " not registered " + direction);
        FriendlyByteBuf out = new FriendlyByteBuf();
        codec.encode(out, payload);
        FriendlyByteBuf in = new FriendlyByteBuf(out.toByteArray());
        CustomPacketPayload read = codec.decode(in);
        if (in.readableBytes() != 0) {
            throw new IllegalStateException("payload " + id + " left " + in.readableBytes() + " bytes unread");
        }
        return read;
    }
}
