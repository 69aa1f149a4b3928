/*
 * Builds a player's JSON export and packs it to, or unpacks it from, compressed bytes. build
 * starts from the state's export of the player's own record. It then scans every record twice:
 * once for grants naming the player as recipient, and once for pending offers the player sent,
 * which sit in each recipient's incoming list. deflate and inflate work over UTF-8 JSON. inflate
 * caps output at MAX_JSON (16 << 20 = 16,777,216 bytes) and reports any bad stream as
 * IllegalArgumentException.
 */
package za.co.weldedor.neromaps.store;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Assembly + framing point for export byte archives. Inflation of untrusted bytes
 * is bounded so a crafted archive can't exhaust memory.
 */
public final class PlayerExport {
    /** Ceiling on an archive's decompressed size (16 MiB). */
    public static final int MAX_JSON = 16 << 20;

    private PlayerExport() {
    }

    /** Build a player's full view of their own stored data. */
    public static JsonObject build(MapPlayerState state, UUID player) {
        JsonObject out = state.export(player);
        // Sharing graph both directions.
        JsonArray received = new JsonArray();
        state.forEach((sharer, r) -> {
            // The player's own grants are outgoing and already sit inside the exported record, so
            // only other sharers' records are checked.
            if (sharer.equals(player)) {
                return;
            }
            for (Grant g : r.grants()) {
                if (g.to().equals(player)) {
                    JsonObject e = new JsonObject();
                    e.addProperty("from", sharer.toString());
                    e.addProperty("scope", g.scope().kind().name());
                    e.addProperty("arg", g.scope().arg());
                    received.add(e);
                }
            }
        });
        out.add("sharedWithYou", received);
        JsonArray offers = new JsonArray();
        // Offers the player made are stored in the recipients' records, not their own, so every
        // record is visited.
        state.forEach((recipient, r) -> {
            for (ShareRequest q : r.incoming()) {
                if (q.from().equals(player)) {
                    JsonObject e = new JsonObject();
                    e.addProperty("to", recipient.toString());   // a player identity
                    e.addProperty("scope", q.scope().kind().name());
                    e.addProperty("arg", q.scope().arg());
                    e.addProperty("day", q.day());
                    offers.add(e);
                }
            }
        });
        out.add("offersYouMade", offers);
        return out;
    }

    /** Compress a JSON string as UTF-8 with maximum deflate compression. */
    public static byte[] deflate(String json) {
        byte[] in = json.getBytes(StandardCharsets.UTF_8);
        Deflater d = new Deflater(Deflater.BEST_COMPRESSION);
        try {
            d.setInput(in);
            d.finish();
            // Initial capacity guesses a quarter of the input with a floor of 64; the stream grows
            // as needed.
            ByteArrayOutputStream bo = new ByteArrayOutputStream(Math.max(64, in.length / 4));
            byte[] buf = new byte[8192];
            while (!d.finished()) {
                // After finish(), each deflate call fills at most 8192 bytes and returns that
                // count, so the loop drains output until finished() holds.
                bo.write(buf, 0, d.deflate(buf));
            }
            return bo.toByteArray();
        } finally {
            // end() releases the native zlib memory even when compression throws.
            d.end();
        }
    }

    /** Inflate an export archive under {@link #MAX_JSON}; throws
     *  {@link IllegalArgumentException} on malformed or oversized input. */
    public static byte[] inflate(byte[] data) {
        Inflater inf = new Inflater();
        try {
            inf.setInput(data);
            ByteArrayOutputStream bo = new ByteArrayOutputStream(data.length * 4);
            byte[] buf = new byte[8192];
            while (!inf.finished()) {
                int n = inf.inflate(buf);
                // No output while the inflater needs input means the stream is truncated, and
                // without this check the loop would never end; a stream needing a preset
                // dictionary is refused the same way.
                if (n == 0 && (inf.needsInput() || inf.needsDictionary())) {
                    throw new IllegalArgumentException("malformed export");
                }
                bo.write(buf, 0, n);
                // The size is checked after each chunk of at most 8192 bytes, so the buffer can
                // pass MAX_JSON by less than one chunk before the throw.
                if (bo.size() > MAX_JSON) {
                    throw new IllegalArgumentException("export too large");
                }
            }
            return bo.toByteArray();
        } catch (DataFormatException e) {
            throw new IllegalArgumentException("malformed export", e);
        } finally {
            inf.end();
        }
    }
}
