package za.co.weldedor.neromaps.network;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import za.co.weldedor.neromaps.NeroMapsCommon;

/**
 * The wire primitives {@link Payloads} is built from. Every count is capped on both sides:
 * a writer writes at most the cap, and a reader refuses a larger count before it allocates
 * anything, by throwing {@link IllegalArgumentException}, which fails the whole packet.
 */
public final class Wire {

    /** Longest string in UTF-16 units, as the game's own default string limit. */
    public static final int MAX_STRING = 32767;

    /** Longest encoded string: three UTF-8 bytes per UTF-16 unit at worst. */
    private static final int MAX_STRING_BYTES = MAX_STRING * 3;

    private Wire() {}

    /** A payload type in the {@code neromaps} namespace. */
    public static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String path) {
        return new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath(NeroMapsCommon.MOD_ID, path));
    }

    // -------- strings --------------------------------------------------------

    /**
     * Writes a string as a varint byte length and its UTF-8 bytes. A string past
     * {@link #MAX_STRING} units is cut there, never inside a surrogate pair.
     */
    public static void string(FriendlyByteBuf buf, String s) {
        if (s.length() > MAX_STRING) {
            int end = Character.isHighSurrogate(s.charAt(MAX_STRING - 1)) ? MAX_STRING - 1 : MAX_STRING;
            s = s.substring(0, end);
        }
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        buf.writeVarInt(bytes.length);
        buf.writeBytes(bytes);
    }

    /** Reads a string written by {@link #string(FriendlyByteBuf, String)}. */
    public static String string(FriendlyByteBuf buf) {
        int n = buf.readVarInt();
        if (n < 0 || n > MAX_STRING_BYTES) {
            throw new IllegalArgumentException("string of " + n + " bytes is past the cap");
        }
        if (n > buf.readableBytes()) {
            throw new IllegalArgumentException("string of " + n + " bytes is past the packet's end");
        }
        byte[] bytes = new byte[n];
        buf.readBytes(bytes);
        String s = new String(bytes, StandardCharsets.UTF_8);
        if (s.length() > MAX_STRING) {
            throw new IllegalArgumentException("string of " + s.length() + " chars is past the cap");
        }
        return s;
    }

    /** Writes at most {@code max} strings of {@code list}. */
    public static void strings(FriendlyByteBuf buf, List<String> list, int max) {
        list(buf, list, max, Wire::string);
    }

    /** Reads a string list, refusing more than {@code max}. */
    public static List<String> strings(FriendlyByteBuf buf, int max) {
        return list(buf, max, Wire::string);
    }

    // -------- lists ----------------------------------------------------------

    /** Writes a count and then at most {@code max} elements of {@code list}; the rest are dropped. */
    public static <T> void list(FriendlyByteBuf buf, List<T> list, int max, BiConsumer<FriendlyByteBuf, ? super T> writer) {
        int n = Math.min(list.size(), max);
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) {
            writer.accept(buf, list.get(i));
        }
    }

    /** Reads a list written by the writer form, refusing a count past {@code max}. */
    public static <T> List<T> list(FriendlyByteBuf buf, int max, Function<FriendlyByteBuf, ? extends T> reader) {
        int n = count(buf, max);
        // A count is only a claim: grow with what actually arrives.
        List<T> out = new ArrayList<>(Math.min(n, 64));
        for (int i = 0; i < n; i++) {
            out.add(reader.apply(buf));
        }
        return Collections.unmodifiableList(out);
    }

    // -------- bytes ----------------------------------------------------------

    /**
     * Writes a length and the bytes. A blob past {@code max} is sent empty rather than cut:
     * a cut blob would only be a corrupt one, and the receivers treat an empty body as nothing.
     */
    public static void bytes(FriendlyByteBuf buf, byte[] data, int max) {
        if (data.length > max) {
            NeroMapsCommon.LOGGER.warn("[NeroMaps] dropped a {}-byte body past its {}-byte cap", data.length, max);
            buf.writeVarInt(0);
            return;
        }
        buf.writeVarInt(data.length);
        buf.writeBytes(data);
    }

    /** Reads a blob, refusing one past {@code max} or past the packet's end. */
    public static byte[] bytes(FriendlyByteBuf buf, int max) {
        int n = count(buf, max);
        if (n > buf.readableBytes()) {
            throw new IllegalArgumentException(n + " bytes is past the packet's end");
        }
        byte[] data = new byte[n];
        buf.readBytes(data);
        return data;
    }

    // -------- small values ---------------------------------------------------

    /** Reads a one-byte ordinal, refusing anything outside {@code 0..count-1}. */
    public static int ordinal(FriendlyByteBuf buf, int count) {
        int v = buf.readByte();
        if (v < 0 || v >= count) {
            throw new IllegalArgumentException("ordinal " + v + " is outside 0.." + (count - 1));
        }
        return v;
    }

    private static int count(FriendlyByteBuf buf, int max) {
        int n = buf.readVarInt();
        if (n < 0 || n > max) {
            throw new IllegalArgumentException("count " + n + " is outside 0.." + max);
        }
        return n;
    }
}
