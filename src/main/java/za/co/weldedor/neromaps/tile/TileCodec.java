/*
 * Serialises a tile to bytes and back. encode builds compact palettes holding only the ids that
 * present columns use, writes the palettes and then the five column arrays into a raw body, hashes
 * lod plus body with SHA-256 keeping the first 8 bytes, deflates the body and prefixes a 16-byte
 * header. decode reverses each step and turns any inconsistency into TileCorruptException,
 * including stray runtime exceptions. Out and In are the writer and bounds-checked reader, and the
 * two sides must handle the fields in the same order.
 */
package za.co.weldedor.neromaps.tile;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Tile file format, schema 1.
 *
 * <p>16-byte header then a DEFLATE-compressed body. After the block and biome
 * palettes, the body stores each column array across the whole tile in turn:
 * flags, heights, block indices, biome indices, fluid depths.
 *
 * <p>Heights are stored as the zig-zag mod 2^16 of {@code h[i] − pred[i]}, with
 * {@code pred[i]} the left neighbour, the cell above for column 0 of each row,
 * or 0 for the tile corner. Absent columns are written as height 0.
 */
public final class TileCodec {
    public static final int SCHEMA = 1;
    /**
     * Header layout, big-endian: byte 0 schema, byte 1 lod, byte 2 H flags, byte 3 zero, bytes 4
     * to 11 hash, bytes 12 to 15 raw body length.
     */
    public static final int HEADER = 16;
    /**
     * Caps the buffer decode allocates from the length claimed in the header, before any inflating
     * is done.
     */
    public static final int MAX_BODY = 1_048_576;
    public static final int MAX_ID_BYTES = 256;

    /** Header H byte: roofed column present somewhere in the tile. */
    private static final int H_ROOFED = 1;
    /** Header H byte: fluid column present somewhere in the tile. */
    private static final int H_FLUID = 2;
    /** Header H byte: partial tile, at least one absent column. */
    private static final int H_PARTIAL = 4;

    private TileCodec() {
    }

    /** Serialises a tile. Does not require {@link Tile#unsaved}; the caller decides. */
    public static byte[] encode(Tile t) {
        // Maps a tile palette index to its compact index, with -1 meaning not yet used; each array
        // is sized so that any stored index has a slot.
        int[] blockMap = new int[Math.max(1, t.blockPaletteSize())];
        int[] biomeMap = new int[Math.max(1, t.biomePaletteSize())];
        Arrays.fill(blockMap, -1);
        Arrays.fill(biomeMap, -1);
        ArrayList<String> blocks = new ArrayList<>();
        ArrayList<String> biomes = new ArrayList<>();

        int header = 0;
        for (int i = 0; i < Tile.AREA; i++) {
            int f = t.flags[i] & 0xFF;
            if ((f & Tile.F_PRESENT) == 0) {
                header |= H_PARTIAL;
                continue;
            }
            if ((f & Tile.F_CEILING) != 0) {
                header |= H_ROOFED;
            }
            if ((f & Tile.F_FLUID) != 0) {
                header |= H_FLUID;
            }
            // Compact ids are numbered in first-seen order. For example, tile palette [stone,
            // dirt, grass] with only grass and then stone in use gives [grass, stone] and blockMap
            // {1, -1, 0}.
            int b = t.block[i];
            if (blockMap[b] < 0) {
                blockMap[b] = blocks.size();
                blocks.add(t.blockId(b));
            }
            int bi = t.biome[i] & 0xFF;
            if (biomeMap[bi] < 0) {
                biomeMap[bi] = biomes.size();
                biomes.add(t.biomeId(bi));
            }
        }
        // When every column is absent both lists are empty, and a single entry is added because
        // decode rejects a palette size below 1.
        if (blocks.isEmpty()) {
            blocks.add("minecraft:air");
        }
        if (biomes.isEmpty()) {
            biomes.add("minecraft:plains");
        }
        // More than 256 distinct blocks cannot fit in one byte; decode reaches the same choice
        // from nb > 256.
        boolean wide = blocks.size() > 256;

        // At most 7 bytes per column plus room for the palettes; Out grows if this is exceeded.
        Out out = new Out(7 * Tile.AREA + 4096);
        palette(out, blocks);
        palette(out, biomes);
        for (int i = 0; i < Tile.AREA; i++) {
            out.u8(t.present(i) ? t.flags[i] & 0x3F : 0);
        }
        // Absent heights are zeroed so the predictor here sees the same neighbours that decode
        // rebuilds.
        short[] hv = new short[Tile.AREA];
        for (int i = 0; i < Tile.AREA; i++) {
            hv[i] = t.present(i) ? t.height[i] : 0;
        }
        for (int z = 0; z < Tile.SIZE; z++) {
            for (int x = 0; x < Tile.SIZE; x++) {
                // For example, a left neighbour of 64 and a height of 60 give a delta of -4, which
                // is stored as 7.
                out.u16(zigzag(hv[Tile.index(x, z)] - predictor(hv, x, z)));
            }
        }
        for (int i = 0; i < Tile.AREA; i++) {
            int v = t.present(i) ? blockMap[t.block[i]] : 0;
            if (wide) {
                out.u16(v);
            } else {
                out.u8(v);
            }
        }
        for (int i = 0; i < Tile.AREA; i++) {
            out.u8(t.present(i) ? biomeMap[t.biome[i] & 0xFF] : 0);
        }
        for (int i = 0; i < Tile.AREA; i++) {
            out.u8(t.present(i) ? t.depth[i] & 0xFF : 0);
        }
        byte[] body = out.toArray();
        // The hash covers the uncompressed body and lod, so it does not depend on how deflate
        // packed the bytes.
        long hash = hash(t.lod, body, body.length);

        // Uses level 6 with the zlib wrapper, matching Inflater(false) in decode.
        Deflater deflater = new Deflater(6, false);
        deflater.setInput(body);
        deflater.finish();
        // The buffer doubles whenever it fills, until the deflater reports that it is finished.
        byte[] buf = new byte[body.length / 2 + 64];
        int n = 0;
        while (!deflater.finished()) {
            if (n == buf.length) {
                buf = Arrays.copyOf(buf, buf.length * 2);
            }
            n += deflater.deflate(buf, n, buf.length - n);
        }
        // end releases the deflater's native memory.
        deflater.end();

        ByteBuffer bb = ByteBuffer.allocate(HEADER + n);
        bb.put((byte) SCHEMA).put((byte) t.lod).put((byte) header).put((byte) 0);
        bb.putLong(hash);
        bb.putInt(body.length);
        bb.put(buf, 0, n);
        return bb.array();
    }

    /**
     * Reads the content hash from the fixed-size header without decoding the
     * body. The hash is only a claim until {@link #decode(byte[])} has validated it.
     */
    public static long contentHash(byte[] encoded) throws TileCorruptException {
        if (encoded.length < HEADER) {
            throw new TileCorruptException("short header");
        }
        return ByteBuffer.wrap(encoded).getLong(4);
    }

    /** Decodes and validates a tile; any defect throws. */
    public static Tile decode(byte[] data) throws TileCorruptException {
        // Runtime exceptions raised by malformed input, such as index errors, are reported as
        // TileCorruptException carrying the exception class name.
        try {
            return decodeUnchecked(data);
        } catch (TileCorruptException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new TileCorruptException("malformed: " + e.getClass().getSimpleName());
        }
    }

    private static Tile decodeUnchecked(byte[] data) throws TileCorruptException {
        if (data == null || data.length < HEADER) {
            throw new TileCorruptException("short header");
        }
        ByteBuffer hb = ByteBuffer.wrap(data);
        int schema = hb.get() & 0xFF;
        if (schema != SCHEMA) {
            throw new TileCorruptException("unknown schema " + schema);
        }
        int lod = hb.get() & 0xFF;
        if (lod > TileLod.MAX_LOD) {
            throw new TileCorruptException("bad lod");
        }
        hb.get(); // H: header flags, not checked
        if (hb.get() != 0) {
            throw new TileCorruptException("reserved byte");
        }
        long hash = hb.getLong();
        int bodyLen = hb.getInt();
        // The length is bounded before the array is allocated.
        if (bodyLen <= 0 || bodyLen > MAX_BODY) {
            throw new TileCorruptException("bad body length");
        }

        byte[] body = new byte[bodyLen];
        Inflater inflater = new Inflater(false);
        try {
            inflater.setInput(data, HEADER, data.length - HEADER);
            int n = 0;
            int stalls = 0;
            // stalls is never reset, so more than 16 zero-byte calls in total fail the decode.
            while (n < bodyLen) {
                int r = inflater.inflate(body, n, bodyLen - n);
                if (r == 0) {
                    // Zero bytes are legal only while progress is still possible.
                    if (inflater.finished() || inflater.needsInput()
                            || inflater.needsDictionary() || ++stalls > 16) {
                        throw new TileCorruptException("short body");
                    }
                    continue;
                }
                n += r;
            }
            if (!inflater.finished()) {
                // All requested bytes were produced, but the stream may spend
                // a call on its end marker. Probe one byte (never used)
                // without letting trailing data enlarge the body.
                byte[] probe = new byte[1];
                if (inflater.inflate(probe) != 0 || !inflater.finished()) {
                    throw new TileCorruptException("long body");
                }
            }
            // Bytes left after the end of the deflate stream are rejected.
            if (inflater.getRemaining() != 0) {
                throw new TileCorruptException("trailing bytes");
            }
        } catch (DataFormatException e) {
            throw new TileCorruptException("inflate");
        } finally {
            inflater.end();
        }
        // The hash is checked before any body parsing.
        if (hash(lod, body, bodyLen) != hash) {
            throw new TileCorruptException("hash mismatch");
        }

        In in = new In(body);
        Tile t = new Tile(lod);
        // The tile is fresh, so interning a new id returns i, while a repeated id returns its
        // earlier, smaller index.
        int nb = in.varint();
        if (nb < 1 || nb > Tile.MAX_BLOCKS) {
            throw new TileCorruptException("block palette size");
        }
        for (int i = 0; i < nb; i++) {
            String id = in.string();
            // Palette ids must be distinct.
            if (t.internBlock(id) != i) {
                throw new TileCorruptException("duplicate block id");
            }
        }
        int nbi = in.varint();
        if (nbi < 1 || nbi > Tile.MAX_BIOMES) {
            throw new TileCorruptException("biome palette size");
        }
        for (int i = 0; i < nbi; i++) {
            String id = in.string();
            if (t.internBiome(id) != i) {
                throw new TileCorruptException("duplicate biome id");
            }
        }
        boolean wide = nb > 256;
        // flags (1) plus heights (2), block indices (1 or 2), biomes (1) and depths (1): 6 *
        // 65,536 = 393,216 bytes when narrow. An exact match rules out reading past the end and
        // any trailing bytes.
        int need = Tile.AREA * (3 + (wide ? 2 : 1) + 1 + 1);
        if (in.remaining() != need) {
            throw new TileCorruptException("body size");
        }

        for (int i = 0; i < Tile.AREA; i++) {
            // Bits outside the six known flags are dropped.
            t.flags[i] = (byte) (in.u8() & 0x3F);
        }
        for (int z = 0; z < Tile.SIZE; z++) {
            for (int x = 0; x < Tile.SIZE; x++) {
                int i = Tile.index(x, z);
                // The predictor reads heights that are already decoded, so the order must be z
                // outer and x inner, as in encode. Only the short range is enforced here, not
                // MIN_HEIGHT or MAX_HEIGHT.
                int h = unzigzag(in.u16()) + predictor(t.height, x, z);
                if (h < Short.MIN_VALUE || h > Short.MAX_VALUE) {
                    throw new TileCorruptException("height range");
                }
                t.height[i] = (short) h;
            }
        }
        for (int i = 0; i < Tile.AREA; i++) {
            int v = wide ? in.u16() : in.u8();
            // Indices are checked against the palette size so that a later blockId cannot fail.
            if (v >= nb) {
                throw new TileCorruptException("block index");
            }
            t.block[i] = (char) v;
        }
        for (int i = 0; i < Tile.AREA; i++) {
            int v = in.u8();
            if (v >= nbi) {
                throw new TileCorruptException("biome index");
            }
            t.biome[i] = (byte) v;
        }
        for (int i = 0; i < Tile.AREA; i++) {
            // Any byte value is accepted as a depth.
            t.depth[i] = (byte) in.u8();
        }
        return t;
    }

    /**
     * Uses the left neighbour, or the cell above for x = 0, or 0 at the corner; for example (0, 5)
     * predicts from (0, 4).
     */
    private static int predictor(short[] h, int x, int z) {
        if (x > 0) {
            return h[Tile.index(x - 1, z)];
        }
        return z > 0 ? h[Tile.index(0, z - 1)] : 0;
    }

    /** Zig-zag mod 2^16: non-negative deltas → even, negative → odd. */
    static int zigzag(int v) {
        return ((v << 1) ^ (v >> 31)) & 0xFFFF;
    }

    /** Inverse of {@link #zigzag}. */
    static int unzigzag(int v) {
        // For 16-bit input this yields -32768..32767; for example, 7 gives -4.
        return (v >>> 1) ^ -(v & 1);
    }

    /**
     * Returns the first 8 digest bytes as a big-endian long. SHA-256 is a required algorithm on
     * every Java platform.
     */
    private static long hash(int lod, byte[] body, int len) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update((byte) SCHEMA);
            md.update((byte) lod);
            md.update(body, 0, len);
            return ByteBuffer.wrap(md.digest()).getLong();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes a varint count, then each id as a varint byte length followed by its UTF-8 bytes.
     */
    private static void palette(Out out, ArrayList<String> ids) {
        out.varint(ids.size());
        for (String id : ids) {
            byte[] b = id.getBytes(StandardCharsets.UTF_8);
            out.varint(b.length);
            out.bytes(b);
        }
    }

    private static final class Out {
        private byte[] buf;
        private int n;

        Out(int cap) {
            buf = new byte[cap];
        }

        private void ensure(int k) {
            if (n + k > buf.length) {
                // Grows to double the current size or to the exact size needed, whichever is
                // larger.
                buf = Arrays.copyOf(buf, Math.max(buf.length * 2, n + k));
            }
        }

        void u8(int v) {
            ensure(1);
            buf[n++] = (byte) v;
        }

        void u16(int v) {
            ensure(2);
            // Writes big-endian and keeps only the low 16 bits.
            buf[n++] = (byte) (v >>> 8);
            buf[n++] = (byte) v;
        }

        /**
         * Writes 7 bits per byte, low group first, with the high bit meaning more follows; 300
         * becomes 0xAC 0x02.
         */
        void varint(int v) {
            while ((v & ~0x7F) != 0) {
                u8((v & 0x7F) | 0x80);
                v >>>= 7;
            }
            u8(v);
        }

        void bytes(byte[] b) {
            ensure(b.length);
            System.arraycopy(b, 0, buf, n, b.length);
            n += b.length;
        }

        byte[] toArray() {
            return Arrays.copyOf(buf, n);
        }
    }

    private static final class In {
        private final byte[] buf;
        private int p;
        /**
         * REPORT makes malformed UTF-8 throw instead of being replaced with substitute characters.
         */
        private final CharsetDecoder utf8 = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);

        In(byte[] buf) {
            this.buf = buf;
        }

        int remaining() {
            return buf.length - p;
        }

        int u8() throws TileCorruptException {
            if (p >= buf.length) {
                throw new TileCorruptException("eof");
            }
            return buf[p++] & 0xFF;
        }

        int u16() throws TileCorruptException {
            return (u8() << 8) | u8();
        }

        /**
         * Reads at most four bytes, so values above 2^28 - 1 fail with "varint".
         */
        int varint() throws TileCorruptException {
            int v = 0;
            for (int shift = 0; shift < 28; shift += 7) {
                int b = u8();
                v |= (b & 0x7F) << shift;
                if ((b & 0x80) == 0) {
                    return v;
                }
            }
            throw new TileCorruptException("varint");
        }

        String string() throws TileCorruptException {
            int len = varint();
            // The length is checked before decoding, and p advances only after a successful
            // decode.
            if (len < 1 || len > MAX_ID_BYTES || len > remaining()) {
                throw new TileCorruptException("id length");
            }
            try {
                CharBuffer cb = utf8.decode(ByteBuffer.wrap(buf, p, len));
                p += len;
                return cb.toString();
            } catch (CharacterCodingException e) {
                throw new TileCorruptException("id utf-8");
            }
        }
    }
}
