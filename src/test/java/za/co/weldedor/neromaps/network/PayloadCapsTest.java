/*
 * Checks the count caps of the Payloads codecs from both ends: carry encodes a value and decodes
 * it from a fresh copy of the bytes, and refused decodes hand-written bytes that must raise
 * IllegalArgumentException. Writers given too many items must send exactly the cap, or an empty
 * array for an oversized export; readers must refuse counts above the cap and malformed bodies.
 */
package za.co.weldedor.neromaps.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.junit.jupiter.api.Test;

/** The payloads' count caps: a writer sends at most the cap, a reader refuses a larger count. */
class PayloadCapsTest {

    /**
     * Decodes from a new buffer over the written bytes, so the reader sees only what the writer
     * put on the wire.
     */
    private static <T> T carry(StreamCodec<FriendlyByteBuf, T> codec, T value) {
        FriendlyByteBuf out = new FriendlyByteBuf();
        codec.encode(out, value);
        return codec.decode(new FriendlyByteBuf(out.toByteArray()));
    }

    /**
     * The consumer writes the forged body; only an IllegalArgumentException passes, so another
     * exception or a normal decode fails the test.
     */
    private static void refused(StreamCodec<FriendlyByteBuf, ?> codec, Consumer<FriendlyByteBuf> forged) {
        FriendlyByteBuf b = new FriendlyByteBuf();
        forged.accept(b);
        assertThrows(IllegalArgumentException.class, () -> codec.decode(new FriendlyByteBuf(b.toByteArray())));
    }

    @Test
    void writersStopAtTheCap() {
        Payloads.Position bob = new Payloads.Position("Bob", "minecraft:overworld", true, 1, -2);
        // Seventy positions sent; the first MAX_POSITIONS of them come back, all equal to bob.
        assertEquals(Collections.nCopies(Payloads.MAX_POSITIONS, bob),
                carry(Payloads.Positions.STREAM_CODEC, new Payloads.Positions(Collections.nCopies(70, bob))).positions());
        List<String> ten = Collections.nCopies(10, "a");
        // Ten notice args go down to eight, and 65 perf lines to 64.
        assertEquals(8, carry(Payloads.Notice.STREAM_CODEC, new Payloads.Notice("k", ten, 5)).args().size());
        assertEquals(64, carry(Payloads.Perf.STREAM_CODEC, new Payloads.Perf(2, Collections.nCopies(65, "l")))
                .serverLines().size());
        // An export one byte over MAX_BYTES is not cut short but sent as an empty array.
        assertArrayEquals(new byte[0], carry(Payloads.Export.STREAM_CODEC,
                new Payloads.Export(new byte[Payloads.Export.MAX_BYTES + 1])).deflated(), "too large goes empty");
        long[] many = new long[40];
        // Forty tile keys go down to MAX_TILE_REQUEST; the same array fills both arrays of the
        // request.
        assertEquals(Payloads.MAX_TILE_REQUEST, carry(Payloads.TileRequest.STREAM_CODEC,
                new Payloads.TileRequest("minecraft:overworld", 0, many, many)).tiles().length);
    }

    @Test
    void readersRefuseMoreThanTheCap() {
        // Only the count is written, since the reader must refuse before reading any item.
        refused(Payloads.Positions.STREAM_CODEC, b -> b.writeVarInt(Payloads.MAX_POSITIONS + 1));
        refused(Payloads.Notice.STREAM_CODEC, b -> {
            Wire.string(b, "k");
            // A notice key, then an argument count of 9, one above the eight the writer keeps.
            b.writeVarInt(9);
        });
        refused(Payloads.Waypoints.STREAM_CODEC, b -> {
            b.writeVarInt(0);
            b.writeVarInt(4);
        });
        refused(Payloads.Export.STREAM_CODEC, b -> b.writeVarInt(Payloads.Export.MAX_BYTES + 1));
        // A length of 5 followed by only one byte must also be refused.
        refused(Payloads.Export.STREAM_CODEC, b -> b.writeVarInt(5).writeByte(1));
        refused(Payloads.Perf.STREAM_CODEC, b -> b.writeByte(3));
        refused(Payloads.TileRequest.STREAM_CODEC, b -> {
            Wire.string(b, "minecraft:overworld");
            // Dimension, then byte 0, then a tile count one above the cap.
            b.writeByte(0).writeVarInt(Payloads.MAX_TILE_REQUEST + 1);
        });
        // A length prefix one above three times Wire.MAX_STRING.
        refused(Payloads.Hello.STREAM_CODEC, b -> b.writeVarInt(Wire.MAX_STRING * 3 + 1));
    }
}
