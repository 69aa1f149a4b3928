package za.co.weldedor.neromaps.link;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.link.LinkSnapshotProvider;
import za.co.weldedor.neromaps.fog.Visibility;
import za.co.weldedor.neromaps.server.tiles.LinkTiles;
import za.co.weldedor.neromaps.store.ConsentLedger;
import za.co.weldedor.neromaps.store.DeathPoint;
import za.co.weldedor.neromaps.store.Grant;
import za.co.weldedor.neromaps.store.MapPlayerState;
import za.co.weldedor.neromaps.store.PlayerRecord;
import za.co.weldedor.neromaps.store.ShareRequest;
import za.co.weldedor.neromaps.store.ShareScope;
import za.co.weldedor.neromaps.store.Waypoint;

/**
 * NeroMaps' link panel data: one {@link LinkSnapshotProvider} answering the seven sections.
 *
 * <h2>Degrade, never falsify</h2>
 * Before the server binds (or without a player) every section still RESPONDS, with
 * {@code {"offline":true}}.
 */
public final class MapsLinkSnapshots implements LinkSnapshotProvider {

    /** The {@code v} stamp on section objects. */
    public static final int V = 1;

    private final Supplier<@Nullable MapsLinkWorld> world;
    private final Supplier<@Nullable MapsPalette> palette;

    /** @param world the sections' live facade — {@code null} before the server binds. */
    public MapsLinkSnapshots(Supplier<@Nullable MapsLinkWorld> world,
                             Supplier<@Nullable MapsPalette> palette) {
        this.world = world;
        this.palette = palette;
    }

    @Override
    public String moduleId() {
        return MapsLinkModule.MODULE_ID;
    }

    @Override
    public int schemaVersion() {
        return MapsLinkModule.SCHEMA_VERSION;
    }

    @Override
    public List<String> sections() {
        return MapsLinkModule.SECTIONS;
    }

    // ─── the dispatch — degrade-safe wrappers ───────────────────────────────────────────────────────

    @Override
    public JsonObject snapshot(UUID playerId, String section, Map<String, String> params) {
        MapsLinkWorld w = world.get();
        // A null params map is treated as empty, so section code can call p.get freely.
        Map<String, String> p = params == null ? Map.of() : params;
        // Checked before the section name, so while unbound even an unknown section answers
        // offline rather than unknown_section.
        if (w == null || playerId == null) return offline();
        // A null section becomes "" and falls through to unknown_section.
        return switch (section == null ? "" : section) {
            case "dimensions" -> dimensions(w, playerId);
            case "tiles" -> tiles(w, playerId, p);
            case "palette" -> palette(p);
            case "waypoints" -> waypoints(w, playerId);
            case "layers" -> layers(w, playerId, p);
            case "position" -> position(w, playerId);
            case "shares" -> shares(w, playerId);
            default -> {
                JsonObject o = new JsonObject();
                o.addProperty("v", V);
                o.addProperty("error", "unknown_section");
                yield o;
            }
        };
    }

    /** The degrade object returned when no world or player is available. */
    private static JsonObject offline() {
        JsonObject o = new JsonObject();
        o.addProperty("v", V);
        o.addProperty("offline", true);
        return o;
    }

    /** Fresh head: {@code v} + {@code asOf}. */
    private static JsonObject head(MapsLinkWorld w) {
        JsonObject o = new JsonObject();
        o.addProperty("v", V);
        o.addProperty("asOf", w.nowMillis());
        return o;
    }

    /** The request is missing or has invalid parameters. */
    private static JsonObject needParams() {
        JsonObject o = new JsonObject();
        o.addProperty("v", V);
        o.addProperty("needParams", true);
        return o;
    }

    // ─── dimensions — the catalogue + the policy + the explored extents ─────────────────────────────

    /**
     * Every dimension with something to show this player, each with its {@code extent} in 128-block
     * units. A dimension with no known extent is omitted. Also carries the standing policy and
     * {@code recordEpoch}.
     */
    static JsonObject dimensions(MapsLinkWorld w, UUID me) {
        MapPlayerState state = w.state();
        JsonObject o = head(w);
        Optional<PlayerRecord> self = state.find(me);
        // A player with no record reports epoch "0".
        o.addProperty("recordEpoch", self.map(PlayerRecord::epoch).orElse("0"));
        JsonObject policy = new JsonObject();
        policy.addProperty("capture", w.capture());
        policy.addProperty("publicMap", w.publicMap());
        policy.addProperty("maxWaypoints", w.waypointLimit());
        policy.addProperty("liveActions", true);
        o.add("policy", policy);
        JsonArray dims = new JsonArray();
        ConsentLedger ledger = new ConsentLedger(state, () -> 0L);
        for (MapsLinkWorld.Dim d : w.dimensions()) {
            int[] chunks = null;
            if (w.publicMap()) {
                // Public maps: the rendered tile extent, else every player's pooled explored footprint.
                int[] known = w.tiles().knownExtent(d.id());
                if (known != null) {
                    // Tile extents are scaled by 128 into the units the >> 7 below divides back
                    // out. +127 makes the max cover its whole unit: [-1, 0, 2, 3] becomes [-128,
                    // 0, 383, 511].
                    chunks = new int[]{known[0] << 7, known[1] << 7, (known[2] << 7) + 127, (known[3] << 7) + 127};
                } else {
                    // A one-element array, because the lambda cannot assign a local.
                    int[][] acc = {null};
                    // Public maps pool every stored player's footprint, not only the caller's and
                    // sharers'.
                    state.forEach((id, r) -> acc[0] = union(acc[0], r.explored().extent(d.id())));
                    chunks = acc[0];
                }
            } else {
                // Private maps: my footprint + the footprints of players sharing their map of this dimension with me.
                chunks = union(chunks, state.find(me).map(r -> r.explored().extent(d.id())).orElse(null));
                for (UUID sharer : ledger.mapSharersFor(me, d.id())) {
                    chunks = union(chunks, state.find(sharer).map(r -> r.explored().extent(d.id())).orElse(null));
                }
            }
            if (chunks == null) continue; // nothing known here: omit it
            JsonObject e = new JsonObject();
            e.addProperty("id", d.id());
            e.addProperty("name", displayName(d.id()));
            e.addProperty("sky", d.id());
            e.addProperty("seaLevel", d.seaLevel());
            e.addProperty("roofed", d.roofed());
            JsonObject ext = new JsonObject();
            // Arithmetic shift floors toward negative infinity, so -128 gives -1 and -1 also gives
            // -1, not 0.
            ext.addProperty("minBx", chunks[0] >> 7);
            ext.addProperty("minBz", chunks[1] >> 7);
            ext.addProperty("maxBx", chunks[2] >> 7);
            ext.addProperty("maxBz", chunks[3] >> 7);
            e.add("extent", ext);
            dims.add(e);
        }
        o.add("dimensions", dims);
        return o;
    }

    /** The smallest box enclosing both boxes (nulls = empty). */
    private static int @Nullable [] union(int @Nullable [] a, int @Nullable [] b) {
        if (b == null) return a;
        // Cloned so the result never aliases an extent array owned by a record. Merges always
        // build a new array.
        if (a == null) return b.clone();
        return new int[]{Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[2], b[2]), Math.max(a[3], b[3])};
    }

    /**
     * The dimension id as its display name — fixed titles for the vanilla dimensions, otherwise the path
     * past the namespace with {@code /} and {@code _} turned into spaces and each word capitalized.
     */
    static String displayName(String id) {
        return switch (id) {
            case "minecraft:overworld" -> "Overworld";
            case "minecraft:the_nether" -> "The Nether";
            case "minecraft:the_end" -> "The End";
            default -> {
                // Without a ':' indexOf is -1 and the whole id is used. For example,
                // "mymod:deep_dark/caves" gives "Deep Dark Caves".
                String path = id.substring(id.indexOf(':') + 1).replace('/', ' ').replace('_', ' ');
                StringBuilder b = new StringBuilder(path.length());
                boolean up = true;
                for (char c : path.toCharArray()) {
                    b.append(up ? Character.toUpperCase(c) : c);
                    // Only the first char and chars right after a space are uppercased. Other
                    // letters keep their case.
                    up = c == ' ';
                }
                yield b.toString();
            }
        };
    }

    // ─── tiles — the index poll + the page fetch ────────────────────────────────────────────────────

    /**
     * The tile INDEX ({@code ?since=<cursor>}) or the tile PAGE ({@code ?want=<mask>}), consent-filtered
     * through {@link Visibility}. Bad {@code dim}/{@code lod}/{@code bx}/{@code bz}, or not exactly one of
     * {@code since}/{@code want}, answers {@code needParams}. A {@code since} over 64 chars degrades to
     * {@code 0}.
     */
    static JsonObject tiles(MapsLinkWorld w, UUID me, Map<String, String> p) {
        String dimRaw = p.get("dim");
        OptionalInt lod = intParam(p, "lod", 0, LinkTiles.MAX_LOD);
        OptionalInt bx = intParam(p, "bx", -1_000_000, 1_000_000);
        OptionalInt bz = intParam(p, "bz", -1_000_000, 1_000_000);
        String since = p.get("since");
        String want = p.get("want");
        String dim = dimRaw == null ? null : Waypoint.cleanId(dimRaw, "");
        if (dim == null || dim.isEmpty() || lod.isEmpty() || bx.isEmpty() || bz.isEmpty()
                || (since == null) == (want == null)
                || !knownDimension(w, dim) || !LinkTiles.blockInWorld(lod.getAsInt(), bx.getAsInt(), bz.getAsInt())) {
            return needParams();
        }
        if (!w.capture()) { // capture off: open but EMPTY
            // Returns before parseMask, so with capture off a malformed want still gets an empty
            // page rather than needParams.
            return want != null ? emptyPage() : emptyIndex(w, since);
        }
        // Called before building Visibility or reading w.tiles() in the capture-on path.
        w.ensureTiles();
        Visibility v = Visibility.of(w.state(), me, dim, w.publicMap());
        if (since != null) {
            if (since.length() > 64) since = "0";
            return w.tiles().index(dim, lod.getAsInt(), bx.getAsInt(), bz.getAsInt(), since, v);
        }
        OptionalLong mask = LinkTiles.parseMask(want);
        // An unparseable want mask is rejected only here, after the coordinate checks passed.
        if (mask.isEmpty()) return needParams();
        return w.tiles().page(me, dim, lod.getAsInt(), bx.getAsInt(), bz.getAsInt(), mask.getAsLong(),
                v, w.nowMillis());
    }

    /** Whether {@code dim} is one of the world's dimensions. */
    static boolean knownDimension(MapsLinkWorld w, String dim) {
        for (MapsLinkWorld.Dim d : w.dimensions()) if (d.id().equals(dim)) return true;
        return false;
    }

    private static JsonObject emptyPage() {
        JsonObject o = new JsonObject();
        o.add("tiles", new JsonObject());
        o.addProperty("pending", LinkTiles.hex(0L));
        o.addProperty("next", LinkTiles.hex(0L));
        o.addProperty("retryMs", 0);
        return o;
    }

    /** The capture-off index shape: {@code changed} = all-zeros, {@code etags} = 64 nulls. */
    private static JsonObject emptyIndex(MapsLinkWorld w, @Nullable String since) {
        JsonObject o = new JsonObject();
        // The cursor carries the tile epoch with zeroed counters.
        o.addProperty("cursor", w.tiles().epoch() + ".0.0");
        JsonArray a = new JsonArray(LinkTiles.TILES);
        for (int i = 0; i < LinkTiles.TILES; i++) a.add(JsonNull.INSTANCE);
        o.add("etags", a);
        o.addProperty("changed", LinkTiles.hex(0L));
        return o;
    }

    /**
     * Strict decimal query param over a bound range: absent/blank/unparseable/out-of-range is
     * empty (never coerced). The length cap rejects absurd input before parsing.
     */
    static OptionalInt intParam(Map<String, String> p, String key, int min, int max) {
        String s = p.get(key);
        // 11 chars fits the longest int, "-2147483648". Anything longer can only fail, so it is
        // dropped before parsing.
        if (s == null || s.isEmpty() || s.length() > 11) return OptionalInt.empty();
        try {
            int v = Integer.parseInt(s);
            // Out of range is empty, never clamped to the nearest bound.
            return v < min || v > max ? OptionalInt.empty() : OptionalInt.of(v);
        } catch (NumberFormatException e) {
            return OptionalInt.empty();
        }
    }

    // ─── palette — the hash check, the document ─────────────────────────────────────────────────────

    /**
     * {@code ?v=<etag>} matching the live etag answers the body-less {@code {"v","same":true}}; a stale
     * or absent {@code v} gets the full document. Before the first build the section is
     * {@code {"v":"","pending":true,"retryMs":750}}.
     */
    JsonObject palette(Map<String, String> p) {
        MapsPalette pal = palette.get();
        if (pal == null) {
            JsonObject o = new JsonObject();
            o.addProperty("v", "");
            o.addProperty("pending", true);
            o.addProperty("retryMs", LinkTiles.RETRY_MS);
            return o;
        }
        String held = p.get("v");
        // Exact string match. Any other value, including an empty one, gets the full document.
        if (held != null && held.equals(pal.etag())) {
            JsonObject o = new JsonObject();
            o.addProperty("v", pal.etag());
            o.addProperty("same", true);
            return o;
        }
        return pal.document();
    }

    // ─── waypoints — the player's pins + the limit ──────────────────────────────────────────────────

    /** The caller's waypoints plus its stored death pins as {@code kind:"death"} items, and the waypoint limit. */
    static JsonObject waypoints(MapsLinkWorld w, UUID me) {
        JsonObject o = head(w);
        o.addProperty("limit", w.waypointLimit());
        JsonArray arr = new JsonArray();
        PlayerRecord r = w.state().find(me).orElse(null);
        if (r != null) {
            for (Waypoint wp : r.waypoints()) arr.add(MapsLinkJson.waypoint(wp));
            List<DeathPoint> deaths = r.deaths();
            // Death ids follow list position, so deathIndex maps an id back to the same element
            // only while the list order is unchanged.
            for (int i = 0; i < deaths.size(); i++) arr.add(MapsLinkJson.death(i, deaths.get(i)));
        }
        o.add("waypoints", arr);
        return o;
    }

    // ─── layers ─────────────────────────────────────────────────────────────────────────────────────

    /**
     * The layers in the [x0,x1]×[z0,z1] box of {@code dim} (invalid box or {@code dim} →
     * {@code needParams}), plus the caller's {@code online} flag.
     */
    static JsonObject layers(MapsLinkWorld w, UUID me, Map<String, String> p) {
        JsonObject o = head(w);
        String dimRaw = p.get("dim");
        OptionalInt x0 = intParam(p, "x0", -30_000_000, 30_000_000);
        OptionalInt z0 = intParam(p, "z0", -30_000_000, 30_000_000);
        OptionalInt x1 = intParam(p, "x1", -30_000_000, 30_000_000);
        OptionalInt z1 = intParam(p, "z1", -30_000_000, 30_000_000);
        String dim = dimRaw == null ? null : Waypoint.cleanId(dimRaw, "");
        if (dim == null || dim.isEmpty() || x0.isEmpty() || z0.isEmpty() || x1.isEmpty() || z1.isEmpty()
                || !knownDimension(w, dim)) {
            // Even with bad parameters, the online flag is still filled in from w.online.
            o.addProperty("online", w.online(me) != null);
            o.add("layers", new JsonArray());
            o.addProperty("needParams", true);
            return o;
        }
        // An out-parameter that w.layers sets.
        boolean[] online = {false};
        JsonArray layers = w.layers(me, dim, x0.getAsInt(), z0.getAsInt(), x1.getAsInt(), z1.getAsInt(), online);
        o.addProperty("online", online[0]);
        o.add("layers", layers);
        return o;
    }

    // ─── position ───────────────────────────────────────────────────────────────────────────────────

    /**
     * The caller's own position ({@code self}, or null) and the players sharing their position with it —
     * with floored coords in the caller's own dimension only. Nothing is shared while the caller is offline.
     */
    static JsonObject position(MapsLinkWorld w, UUID me) {
        JsonObject o = head(w);
        MapsLinkWorld.Online self = w.online(me);
        if (self == null) {
            o.add("self", JsonNull.INSTANCE);
        } else {
            JsonObject s = new JsonObject();
            s.addProperty("dim", self.dim());
            // Self is rounded to one decimal (12.34 becomes 12.3, -3.76 becomes -3.8), while
            // shared players are floored below.
            s.addProperty("x", round(self.x()));
            s.addProperty("y", round(self.y()));
            s.addProperty("z", round(self.z()));
            // Yaw is sent as a whole number.
            s.addProperty("yaw", Math.round(self.yaw()));
            o.add("self", s);
        }
        JsonArray shared = new JsonArray();
        // An offline caller gets an empty list even when sharers are online.
        if (self != null) {
            for (UUID sharer : new ConsentLedger(w.state(), () -> 0L).positionSharersFor(me)) {
                MapsLinkWorld.Online on = w.online(sharer);
                // Sharers who are offline, or whose entry reports not shareable, are left out
                // entirely, name included.
                if (on == null || !on.shareable()) continue;
                JsonObject e = new JsonObject();
                e.addProperty("name", on.name());
                e.addProperty("dim", on.dim());
                if (on.dim().equals(self.dim())) { // coords only in the caller's own dimension
                    // Floor, not truncation: -0.5 becomes -1.0.
                    e.addProperty("x", Math.floor(on.x()));
                    e.addProperty("y", Math.floor(on.y()));
                    e.addProperty("z", Math.floor(on.z()));
                }
                shared.add(e);
            }
        }
        o.add("shared", shared);
        return o;
    }

    /** 1-dp rounding for {@code self}. */
    private static double round(double v) {
        return Math.round(v * 10.0d) / 10.0d;
    }

    // ─── shares — the grants + the request inbox ────────────────────────────────────────────────────

    /**
     * The {@code outgoing} grants, the {@code incoming} grants from every sharer, and the {@code requests}
     * awaiting this caller, each with its prompt id and {@code at} (the request day in epoch ms).
     */
    static JsonObject shares(MapsLinkWorld w, UUID me) {
        JsonObject o = head(w);
        MapPlayerState state = w.state();
        JsonArray out = new JsonArray();
        JsonArray in = new JsonArray();
        JsonArray requests = new JsonArray();
        PlayerRecord mine = state.find(me).orElse(null);
        if (mine != null) {
            for (Grant g : mine.grants()) {
                // grantId(sharer, recipient, scope) is built in the same argument order as the
                // incoming loop below, so one grant has the same id on both players' cards.
                out.add(MapsLinkJson.grant(MapsLinkJson.grantId(me, g.to(), g.scope()),
                        g.scope(), w.nameOf(g.to()),
                        mine.waypoint(g.scope().waypointId()).map(Waypoint::name).orElse(null)));
            }
            for (ShareRequest q : mine.incoming()) {
                JsonObject e = new JsonObject();
                e.addProperty("requestId", MapsLinkJson.requestId(q.requestId()));
                e.addProperty("scope", q.scope().kind().name());
                if (q.scope().kind() == ShareScope.Kind.EXPLORED_MAP) MapsLinkJson.dim(e, q.scope());
                e.addProperty("player", w.nameOf(q.from()));
                // The long literal keeps the multiply in long. Day 1 gives 86,400,000, the start
                // of that day in epoch ms.
                e.addProperty("at", q.day() * 86400000L);
                requests.add(e);
            }
        }
        // Incoming grants are found by scanning every record's grants, so cost grows with all
        // stored grants, not the caller's.
        state.forEach((sharer, r) -> {
            for (Grant g : r.grants()) {
                if (g.to().equals(me)) {
                    in.add(MapsLinkJson.grant(MapsLinkJson.grantId(sharer, me, g.scope()),
                            g.scope(), w.nameOf(sharer),
                            r.waypoint(g.scope().waypointId()).map(Waypoint::name).orElse(null)));
                }
            }
        });
        o.add("outgoing", out);
        o.add("incoming", in);
        o.add("requests", requests);
        return o;
    }
}
