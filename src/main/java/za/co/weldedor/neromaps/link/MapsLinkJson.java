package za.co.weldedor.neromaps.link;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neromaps.store.DeathPoint;
import za.co.weldedor.neromaps.store.ShareScope;
import za.co.weldedor.neromaps.store.Waypoint;

/**
 * Pure NeroMaps domain JSON — the wire shapes for {@code waypoints}, death pins and the
 * {@code shares} card, kept free of Minecraft game types so they are unit-testable.
 *
 * <h2>The waypoint colour seam</h2>
 * A NeroMaps waypoint stores a free {@code 0xRRGGBB} colour. The wire carries a fixed {@link #COLOURS}
 * ramp plus an index, so a waypoint is published with {@code colour} = the index of the NEAREST ramp colour.
 *
 * <p>Death pins: a death is a non-deletable marker, so it rides as a colour-locked waypoint-shaped item
 * ({@code "kind":"death"}) rather than a waypoint.
 */
public final class MapsLinkJson {

    /** The seam colour ramp: 7 fixed colours. */
    public static final int[] COLOURS = {
            0xE69F00, 0x56B4E9, 0x009E73, 0xF0E442, 0xD55E00, 0xCC79A7, 0xF2F5F8
    };

    /**
     * The icon glyph set. A packed {@code neromaps:glyph/<id>} key resolves to its id; any other
     * key falls back to {@code dot}, the universal pin.
     */
    public static final List<String> GLYPHS = List.of(
            "dot", "home", "bed", "pickaxe", "sword", "chest", "portal", "anchor",
            "wheat", "tower", "cave", "star", "heart", "flag", "question", "exclamation");

    /** The packed-key namespace an icon must carry to resolve to a glyph id. */
    public static final String GLYPH_PREFIX = "neromaps:glyph/";

    /**
     * Static helpers only; never instantiated.
     */
    private MapsLinkJson() {}

    // ─── waypoint / death wire item ─────────────────────────────────────────────────────────────────

    /** A waypoint as a full wire item ({@code id: "w<DB id>"}), always shown on the minimap. */
    public static JsonObject waypoint(Waypoint w) {
        JsonObject o = new JsonObject();
        o.addProperty("id", "w" + w.id());
        o.addProperty("name", w.name());
        o.addProperty("dim", w.dimension());
        o.addProperty("x", w.x());
        o.addProperty("y", w.y());
        o.addProperty("z", w.z());
        // A free colour snaps to its nearest ramp entry, so two waypoints with different stored
        // colours can share an index.
        o.addProperty("colour", colourIndex(w.colour()));
        o.addProperty("glyph", glyph(w.icon()));
        o.addProperty("minimap", true);
        o.addProperty("beam", w.beam());
        o.addProperty("kind", "waypoint");
        return o;
    }

    /**
     * A death pin ({@code id: "d<ordinal>"}) — non-deletable and colour-locked, named by its 1-based
     * ordinal (kind = "death").
     */
    public static JsonObject death(int index, DeathPoint d) {
        JsonObject o = new JsonObject();
        o.addProperty("id", "d" + index);
        // The id keeps the 0-based index, which deathIndex parses back, but the name is 1-based:
        // index 0 gives id "d0", name "Death 1".
        o.addProperty("name", "Death " + (index + 1));
        o.addProperty("dim", d.dimension());
        o.addProperty("x", d.x());
        o.addProperty("y", d.y());
        o.addProperty("z", d.z());
        // Index 4 is COLOURS[4], 0xD55E00. It is fixed, so a death pin never follows a waypoint
        // colour.
        o.addProperty("colour", 4); // fixed ramp index for death pins
        o.addProperty("glyph", "exclamation");
        o.addProperty("minimap", true);
        o.addProperty("beam", false);
        o.addProperty("kind", "death");
        return o;
    }

    /** The index of the {@link #COLOURS} entry nearest to a {@code 0xRRGGBB} (squared RGB distance). */
    public static int colourIndex(int rgb) {
        int best = 0;
        // Starting at Long.MAX_VALUE means the first entry always wins the first round, so some
        // index in [0, 7) is always returned.
        long bestD = Long.MAX_VALUE;
        for (int i = 0; i < COLOURS.length; i++) {
            int c = COLOURS[i];
            // Each channel is masked to 0..255 and compared separately. For 0xFF0000, entry 0
            // scores 25² + 159² = 25906 and entry 4 scores 42² + 94² = 10600, so pure red maps to
            // 4.
            long dr = ((c >> 16) & 0xFF) - ((rgb >> 16) & 0xFF);
            long dg = ((c >> 8) & 0xFF) - ((rgb >> 8) & 0xFF);
            long db = (c & 0xFF) - (rgb & 0xFF);
            long d = dr * dr + dg * dg + db * db;
            // Strict less-than: on a tie the earlier ramp index is kept.
            if (d < bestD) {
                bestD = d;
                best = i;
            }
        }
        return best;
    }

    /**
     * The glyph id for a packed icon key — {@code dot} for anything not in the
     * {@link #GLYPHS} set, so an unknown key resolves to the universal pin.
     */
    public static String glyph(String icon) {
        // A null icon, a foreign namespace or an id outside GLYPHS all end at "dot".
        if (icon != null && icon.startsWith(GLYPH_PREFIX)) {
            String g = icon.substring(GLYPH_PREFIX.length());
            if (GLYPHS.contains(g)) return g;
        }
        return "dot";
    }

    /** The waypoint DB id parsed from a wire {@code w<id>} id, or {@code -1} if it is no waypoint id. */
    public static int waypointId(@Nullable String id) {
        // The 11-char cap is "w" plus 10 digits, enough for any positive int (2147483647). Longer
        // input is rejected before parsing.
        if (id == null || id.length() < 2 || id.length() > 11 || id.charAt(0) != 'w') return -1;
        try {
            int v = Integer.parseInt(id.substring(1));
            // Only ids above zero count, so "w0" and negative ids read as no waypoint.
            return v > 0 ? v : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The death ordinal parsed from a wire {@code d<ordinal>} id, or {@code -1} otherwise. */
    public static int deathIndex(@Nullable String id) {
        // Exactly two chars, so only single-character ordinals round-trip. The char is offset from
        // '0' and kept only in [0, DeathPoint.KEEP).
        if (id == null || id.length() != 2 || id.charAt(0) != 'd') return -1;
        int v = id.charAt(1) - '0';
        return v >= 0 && v < DeathPoint.KEEP ? v : -1;
    }

    // ─── shares card + approval prompts ─────────────────────────────────────────────────────────────

    /** The wire id for a pending request: {@code r} + the request id in lowercase base 36. */
    public static String requestId(long id) {
        // Lowercase base 36: request 35 gives "rz", request 36 gives "r10".
        return "r" + Long.toString(id, 36);
    }

    /** Inverse of {@link #requestId(long)}: the request id, or {@code 0} when {@code s} is not a prompt id. */
    public static long requestId(@Nullable String s) {
        if (s == null || s.length() < 2 || s.length() > 16 || s.charAt(0) != 'r') return 0L;
        try {
            long v = Long.parseLong(s.substring(1), 36);
            // 0 is the "not a prompt id" result, so only positive request ids survive the round
            // trip.
            return v > 0L ? v : 0L;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * A stable {@code gHHHHHHHHHHHHHHHH} id for a grant ({@code sharer, recipient, scope} — the identity
     * of a granted share, not its display name): the first 8 bytes of a SHA-256 over those fields, in hex.
     */
    public static String grantId(UUID sharer, UUID recipient, ShareScope scope) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Field order matters. Swapping sharer and recipient, or changing the scope kind or
            // arg, gives a different id, so each grant direction has its own id.
            md.update((sharer + "|" + recipient + "|" + scope.kind().name() + "|" + scope.arg())
                    .getBytes(StandardCharsets.UTF_8));
            byte[] h = md.digest();
            StringBuilder b = new StringBuilder("g");
            // 8 bytes give 16 lowercase hex chars after the "g". The & 0xF masks undo the sign
            // extension of the byte shift.
            for (int i = 0; i < 8; i++) {
                b.append(Character.forDigit((h[i] >> 4) & 0xF, 16)).append(Character.forDigit(h[i] & 0xF, 16));
            }
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this only wraps the checked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * One grant card entry. For explored-map shares {@code dim} is a string or {@code null} = every
     * dimension (derived from the scope's arg, {@code *} meaning all). {@code label} is the waypoint name
     * for waypoint shares, when known.
     */
    public static JsonObject grant(String id, ShareScope scope, String player, @Nullable String waypointName) {
        JsonObject e = new JsonObject();
        e.addProperty("id", id);
        e.addProperty("scope", scope.kind().name());
        if (scope.kind() == ShareScope.Kind.EXPLORED_MAP) dim(e, scope);
        if (scope.kind() == ShareScope.Kind.WAYPOINT && waypointName != null) e.addProperty("label", waypointName);
        e.addProperty("player", player);
        return e;
    }

    /** Sets the {@code dim} of a grant/prompt entry — a string for the scope's dimension, {@code null} for {@code *}. */
    static void dim(JsonObject e, ShareScope scope) {
        // "*" becomes an explicit JSON null (all dimensions) rather than an absent dim key.
        if ("*".equals(scope.arg())) e.add("dim", JsonNull.INSTANCE);
        else e.addProperty("dim", scope.arg());
    }
}
