/*
 * Defines the network payloads exchanged by this mod and the byte layout of each. Every record
 * that implements CustomPacketPayload carries a Type from Wire.type and a StreamCodec built from a
 * writer lambda and a reader lambda, and these two must visit the fields in exactly the same
 * order. Nested value records and the static waypoint, death and scope helpers supply write/read
 * pairs, which the payloads hand to Wire.list along with a cap from the constants below. Framing
 * of strings, lists and byte arrays is left to Wire. Some readers clamp out-of-range small values,
 * and the two hand-written count loops throw IllegalArgumentException when a count is out of
 * range.
 */
package za.co.weldedor.neromaps.network;

import java.util.Arrays;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import za.co.weldedor.neromaps.policy.PolicySnapshot;
import za.co.weldedor.neromaps.store.DeathPoint;
import za.co.weldedor.neromaps.store.ShareScope;
import za.co.weldedor.neromaps.store.Waypoint;
import za.co.weldedor.neromaps.tile.TileLod;

/**
 * Every payload in the protocol, one header type each. Counts are capped on both
 * sides of the wire so a bad packet cannot make the other end allocate without bound.
 */
public final class Payloads {

    /**
     * The class only holds constants, static codec helpers and nested records, so it is never
     * instantiated.
     */
    private Payloads() {}

    // -------- caps -----------------------------------------------------------

    public static final int MAX_WAYPOINTS = 4096;
    /**
     * Shared by all three share lists in Shares, so one Shares packet holds at most 768 lines in
     * total.
     */
    public static final int MAX_SHARE_LINES = 256;
    /**
     * Upper bound on the entries in one Positions packet.
     */
    public static final int MAX_POSITIONS = 64;
    /**
     * Caps both the layer catalogue and the dimension badge list.
     */
    public static final int MAX_LAYERS = 256;
    /**
     * Caps both the upserted items and the removed ids in one LayerDelta.
     */
    public static final int MAX_LAYER_ITEMS = 2048;
    /**
     * 1 << 20 is 1,048,576 bytes, the limit handed to Wire.bytes for tile data.
     */
    public static final int MAX_TILE_BYTES = 1 << 20;
    /**
     * The TileRequest writer trims to this many pairs, and the reader throws if it sees more.
     */
    public static final int MAX_TILE_REQUEST = 32;

    // -------- shared value codecs --------------------------------------------

    static void writeWaypoint(FriendlyByteBuf b, Waypoint w) {
        // The field order here is the wire format, and readWaypoint must follow it exactly. The
        // colour uses writeInt, a fixed four bytes, while the coordinates use VarInts. The three
        // booleans share the final byte as bits 0, 1 and 2: shared with distanceLabel and no beam
        // gives 1 | 4 = 5.
        b.writeVarInt(w.id());
        Wire.string(b, w.set());
        Wire.string(b, w.name());
        b.writeInt(w.colour());
        Wire.string(b, w.icon());
        Wire.string(b, w.dimension());
        b.writeVarInt(w.x());
        b.writeVarInt(w.y());
        b.writeVarInt(w.z());
        b.writeByte((w.shared() ? 1 : 0) | (w.beam() ? 2 : 0) | (w.distanceLabel() ? 4 : 0));
    }

    /**
     * This is the mirror of writeWaypoint. The reads happen in separate statements so their order
     * is plain. readByte returns a signed value, but only bits 0 to 2 are tested, so the sign does
     * not matter: a flags byte of 5 gives shared = true, beam = false and distanceLabel = true.
     */
    static Waypoint readWaypoint(FriendlyByteBuf b) {
        int id = b.readVarInt();
        String set = Wire.string(b);
        String name = Wire.string(b);
        int colour = b.readInt();
        String icon = Wire.string(b);
        String dim = Wire.string(b);
        int x = b.readVarInt();
        int y = b.readVarInt();
        int z = b.readVarInt();
        int f = b.readByte();
        return new Waypoint(id, set, name, colour, icon, dim, x, y, z,
                (f & 1) != 0, (f & 2) != 0, (f & 4) != 0);
    }

    /**
     * This is an overload of the reader below, and each is picked by its parameter list. The
     * dimension string comes first, followed by x, y and z as VarInts.
     */
    static void death(FriendlyByteBuf b, DeathPoint d) {
        Wire.string(b, d.dimension());
        b.writeVarInt(d.x());
        b.writeVarInt(d.y());
        b.writeVarInt(d.z());
    }

    static DeathPoint death(FriendlyByteBuf b) {
        // Java evaluates constructor arguments from left to right, so the buffer is read as
        // dimension, x, y, z, which matches the writer's order.
        return new DeathPoint(Wire.string(b), b.readVarInt(), b.readVarInt(), b.readVarInt());
    }

    static void writeScope(FriendlyByteBuf b, ShareScope s) {
        // Only the enum ordinal goes on the wire, so reordering or inserting ShareScope.Kind
        // constants changes what existing byte values mean to the other side.
        b.writeByte(s.kind().ordinal());
        Wire.string(b, s.arg());
    }

    static ShareScope readScope(FriendlyByteBuf b) {
        // Kind.byOrdinal turns the byte back into a constant, and the argument string is read
        // after it.
        return new ShareScope(ShareScope.Kind.byOrdinal(b.readByte()), Wire.string(b));
    }

    // -------- session --------------------------------------------------------

    /** Session greeting: world id, policy and protocol version. */
    public record Hello(String worldId, PolicySnapshot policy, int protocol) implements CustomPacketPayload {
        /**
         * This version is carried inside Hello but is never compared inside this codec, so
         * checking it is up to whoever handles the payload.
         */
        public static final int PROTOCOL = 1;
        public static final Type<Hello> TYPE = Wire.type("hello");

        /**
         * The wire order is not the record's component order. It is world id, protocol, then the
         * four policy numbers: revision, flags, waypoint limit and explore radius. The reader
         * rebuilds the snapshot through PolicySnapshot.of with those numbers in the same order.
         */
        public static final StreamCodec<FriendlyByteBuf, Hello> STREAM_CODEC = StreamCodec.of(
                (b, p) -> {
                    Wire.string(b, p.worldId);
                    b.writeVarInt(p.protocol);
                    b.writeVarInt(p.policy.revision());
                    b.writeVarInt(p.policy.flags());
                    b.writeVarInt(p.policy.waypointLimit());
                    b.writeVarInt(p.policy.exploreRadiusChunks());
                },
                b -> {
                    String world = Wire.string(b);
                    int protocol = b.readVarInt();
                    int rev = b.readVarInt();
                    int flags = b.readVarInt();
                    int limit = b.readVarInt();
                    int radius = b.readVarInt();
                    return new Hello(world, PolicySnapshot.of(rev, flags, limit, radius), protocol);
                });

        /**
         * Every payload returns its static TYPE, so the type id is fixed per class and does not
         * depend on the instance.
         */
        @Override
        public CustomPacketPayload.Type<Hello> type() {
            return TYPE;
        }
    }

    /** Everything the player holds — their own waypoints, deaths, and what others shared with them. */
    public record Waypoints(List<Waypoint> own, List<DeathPoint> deaths,
                            List<SharedWaypoint> shared) implements CustomPacketPayload {
        /**
         * The TYPE for the player's full waypoint state.
         */
        public static final Type<Waypoints> TYPE = Wire.type("waypoints");

        /**
         * Three lists are written back to back: own waypoints, deaths and shared waypoints. The
         * reader builds the record in that same order. Deaths are capped by DeathPoint.KEEP, while
         * the other two lists share MAX_WAYPOINTS.
         */
        public static final StreamCodec<FriendlyByteBuf, Waypoints> STREAM_CODEC = StreamCodec.of(
                (b, p) -> {
                    Wire.list(b, p.own, MAX_WAYPOINTS, Payloads::writeWaypoint);
                    Wire.list(b, p.deaths, DeathPoint.KEEP, Payloads::death);
                    Wire.list(b, p.shared, MAX_WAYPOINTS, SharedWaypoint::write);
                },
                b -> new Waypoints(
                        Wire.list(b, MAX_WAYPOINTS, Payloads::readWaypoint),
                        Wire.list(b, DeathPoint.KEEP, Payloads::death),
                        Wire.list(b, MAX_WAYPOINTS, SharedWaypoint::read)));

        @Override
        public CustomPacketPayload.Type<Waypoints> type() {
            return TYPE;
        }
    }

    /** A shared waypoint together with who shared it. */
    public record SharedWaypoint(String sharerName, Waypoint waypoint) {
        /**
         * Not a payload in its own right: it is only encoded inside Waypoints, as the sharer's
         * name followed by the full waypoint layout.
         */
        static void write(FriendlyByteBuf b, SharedWaypoint s) {
            Wire.string(b, s.sharerName);
            writeWaypoint(b, s.waypoint);
        }

        /**
         * The name is read before the waypoint, as in write, because arguments are evaluated from
         * left to right.
         */
        static SharedWaypoint read(FriendlyByteBuf b) {
            return new SharedWaypoint(Wire.string(b), readWaypoint(b));
        }
    }

    /** Outgoing, incoming and pending shares, plus the player's two privacy flags. */
    public record Shares(List<ShareLine> outgoing, List<ShareLine> incoming, List<ShareLine> pending,
                         boolean deathWaypoints, boolean acceptRequests) implements CustomPacketPayload {

        /**
         * The TYPE for the player's share lists and privacy flags.
         */
        public static final Type<Shares> TYPE = Wire.type("shares");

        /**
         * The three share lists go first and the two privacy flags last, one byte each. The
         * trailing booleans use the same order as PrivacySet: deathWaypoints, then acceptRequests.
         */
        public static final StreamCodec<FriendlyByteBuf, Shares> STREAM_CODEC = StreamCodec.of(
                (b, p) -> {
                    Wire.list(b, p.outgoing, MAX_SHARE_LINES, ShareLine::write);
                    Wire.list(b, p.incoming, MAX_SHARE_LINES, ShareLine::write);
                    Wire.list(b, p.pending, MAX_SHARE_LINES, ShareLine::write);
                    b.writeBoolean(p.deathWaypoints);
                    b.writeBoolean(p.acceptRequests);
                },
                b -> new Shares(
                        Wire.list(b, MAX_SHARE_LINES, ShareLine::read),
                        Wire.list(b, MAX_SHARE_LINES, ShareLine::read),
                        Wire.list(b, MAX_SHARE_LINES, ShareLine::read),
                        b.readBoolean(),
                        b.readBoolean()));

        @Override
        public CustomPacketPayload.Type<Shares> type() {
            return TYPE;
        }
    }

    /** One share line: the other player's name, the scope and a request id. */
    public record ShareLine(String name, ShareScope scope, long requestId) {
        /**
         * The name, then the scope through writeScope, then the request id as a fixed eight-byte
         * long.
         */
        static void write(FriendlyByteBuf b, ShareLine l) {
            Wire.string(b, l.name);
            writeScope(b, l.scope);
            b.writeLong(l.requestId);
        }

        /**
         * The arguments are read from left to right: name, scope, request id.
         */
        static ShareLine read(FriendlyByteBuf b) {
            return new ShareLine(Wire.string(b), readScope(b), b.readLong());
        }
    }

    /** Player positions. */
    public record Positions(List<Position> positions) implements CustomPacketPayload {
        /**
         * The TYPE for the list of player positions.
         */
        public static final Type<Positions> TYPE = Wire.type("positions");

        /**
         * A single capped list of Position entries, with no other fields.
         */
        public static final StreamCodec<FriendlyByteBuf, Positions> STREAM_CODEC = StreamCodec.of(
                (b, p) -> Wire.list(b, p.positions, MAX_POSITIONS, Position::write),
                b -> new Positions(Wire.list(b, MAX_POSITIONS, Position::read)));

        @Override
        public CustomPacketPayload.Type<Positions> type() {
            return TYPE;
        }
    }

    /** @param known whether {@code x} and {@code z} are sent; both are 0 otherwise */
    public record Position(String name, String dimension, boolean known, int x, int z) {
        /**
         * The coordinates are written only when known is true. An unknown position costs its two
         * strings and one boolean byte, and it sends no x or z.
         */
        static void write(FriendlyByteBuf b, Position p) {
            Wire.string(b, p.name);
            Wire.string(b, p.dimension);
            b.writeBoolean(p.known);
            if (p.known) {
                b.writeVarInt(p.x);
                b.writeVarInt(p.z);
            }
        }

        /**
         * The known flag decides how many bytes follow, so it has to be read before any
         * coordinates.
         */
        static Position read(FriendlyByteBuf b) {
            String name = Wire.string(b);
            String dim = Wire.string(b);
            boolean known = b.readBoolean();
            // When known is false, nothing more is read and x and z are set to 0, which restores
            // the record the writer held, as the writer itself never sends them.
            return known
                    ? new Position(name, dim, true, b.readVarInt(), b.readVarInt())
                    : new Position(name, dim, false, 0, 0);
        }
    }

    /** A notice sent as a lang key with its arguments rather than as text. */
    public record Notice(String key, List<String> args, long requestId) implements CustomPacketPayload {
        /**
         * The TYPE for a notice sent as a lang key.
         */
        public static final Type<Notice> TYPE = Wire.type("notice");
        /**
         * The lang key comes first, then at most 8 argument strings through Wire.strings, then the
         * request id as a long. The reader uses the same limit of 8, so both sides stay in step.
         */
        public static final StreamCodec<FriendlyByteBuf, Notice> STREAM_CODEC = StreamCodec.of(
                (b, p) -> {
                    Wire.string(b, p.key);
                    Wire.strings(b, p.args, 8);
                    b.writeLong(p.requestId);
                },
                b -> new Notice(Wire.string(b), Wire.strings(b, 8), b.readLong()));

        /** A notice with no request id. */
        public static Notice of(String key, String... args) {
            // List.of makes an unmodifiable list and throws on a null element, so every argument
            // must be non-null. The request id is fixed at 0L.
            return new Notice(key, List.of(args), 0L);
        }

        @Override
        public CustomPacketPayload.Type<Notice> type() {
            return TYPE;
        }
    }

    // -------- server overlays ------------------------------------------------

    /** One layer's place in the catalogue. The title is a lang key, not text. */
    public record LayerInfo(String id, String titleKey, String icon,
                            boolean defaultVisible, boolean defaultOnMinimap) {
        /**
         * The three strings are written first, then a single flag byte.
         */
        static void write(FriendlyByteBuf b, LayerInfo l) {
            Wire.string(b, l.id);
            Wire.string(b, l.titleKey);
            Wire.string(b, l.icon);
            // Bit 0 holds defaultVisible and bit 1 holds defaultOnMinimap, so a layer that is
            // visible but not on the minimap sends 1.
            b.writeByte((l.defaultVisible ? 1 : 0) | (l.defaultOnMinimap ? 2 : 0));
        }

        static LayerInfo read(FriendlyByteBuf b) {
            String id = Wire.string(b);
            String key = Wire.string(b);
            String icon = Wire.string(b);
            // The byte is signed, but only bits 0 and 1 are tested.
            int f = b.readByte();
            return new LayerInfo(id, key, icon, (f & 1) != 0, (f & 2) != 0);
        }
    }

    /** The layer set. */
    public record LayerCatalogue(List<LayerInfo> layers) implements CustomPacketPayload {
        /**
         * The TYPE for the full layer catalogue.
         */
        public static final Type<LayerCatalogue> TYPE = Wire.type("layer_catalogue");

        /**
         * A single list of LayerInfo entries, capped at MAX_LAYERS.
         */
        public static final StreamCodec<FriendlyByteBuf, LayerCatalogue> STREAM_CODEC = StreamCodec.of(
                (b, p) -> Wire.list(b, p.layers, MAX_LAYERS, LayerInfo::write),
                b -> new LayerCatalogue(Wire.list(b, MAX_LAYERS, LayerInfo::read)));

        @Override
        public CustomPacketPayload.Type<LayerCatalogue> type() {
            return TYPE;
        }
    }

    /**
     * One item of a layer: its shape, position, icon, text, colours, a flat list of
     * coordinates and a badge. At most 2048 coordinates are written; extra ones are dropped.
     */
    public record LayerItem(String layer, String id, int shape, int x, int y, int z,
                            String icon, String label, boolean literal, List<String> args,
                            int argb, int fill, int border, int[] coords, String badge) {

        /**
         * The field order here defines the item's layout and must match read step for step. The
         * badge comes last, after the variable-length coordinate block.
         */
        static void write(FriendlyByteBuf b, LayerItem i) {
            Wire.string(b, i.layer);
            Wire.string(b, i.id);
            // writeByte keeps only the low eight bits, so a shape above 255 wraps before it is
            // sent.
            b.writeByte(i.shape);
            b.writeVarInt(i.x);
            b.writeVarInt(i.y);
            b.writeVarInt(i.z);
            Wire.string(b, i.icon);
            Wire.string(b, i.label);
            b.writeBoolean(i.literal);
            Wire.strings(b, i.args, 4);
            b.writeInt(i.argb);
            b.writeInt(i.fill);
            b.writeInt(i.border);
            // Truncating to 2048 keeps the count within the limit that read enforces, so an item
            // written here can always be read back. Any coordinates past index 2047 are lost.
            int n = Math.min(i.coords.length, 2048);
            b.writeVarInt(n);
            for (int k = 0; k < n; k++) {
                b.writeVarInt(i.coords[k]);
            }
            Wire.string(b, i.badge);
        }

        static LayerItem read(FriendlyByteBuf b) {
            String layer = Wire.string(b);
            String id = Wire.string(b);
            // readByte gives a signed value from -128 to 127. A byte of 0xFF arrives as -1, and
            // the clamp below turns it into 0, while 7 becomes 4.
            int shape = b.readByte();
            // Clamp an out-of-range shape rather than reject the whole packet.
            shape = Math.max(0, Math.min(4, shape));
            int x = b.readVarInt();
            int y = b.readVarInt();
            int z = b.readVarInt();
            String icon = Wire.string(b);
            String label = Wire.string(b);
            boolean literal = b.readBoolean();
            List<String> args = Wire.strings(b, 4);
            int argb = b.readInt();
            int fill = b.readInt();
            int border = b.readInt();
            // The count is checked before the array is allocated, so a negative or huge VarInt
            // cannot size the array.
            int n = b.readVarInt();
            if (n < 0 || n > 2048) {
                throw new IllegalArgumentException("too many coordinates: " + n);
            }
            // Zero is allowed and produces an empty array.
            int[] coords = new int[n];
            for (int k = 0; k < n; k++) {
                coords[k] = b.readVarInt();
            }
            // The badge string is still unread at this point. It is read inside the argument list
            // after all the coordinates, which matches the writer's final step.
            return new LayerItem(layer, id, shape, x, y, z, icon, label, literal, args,
                    argb, fill, border, coords, Wire.string(b));
        }

        /** {@code layer|id}. */
        public String key() {
            // For example, layer "roads" and id "a1" give "roads|a1".
            return layer + "|" + id;
        }

        /** {@code coords} is an array, so the record's default equality compares it by identity. */
        @Override
        public boolean equals(Object o) {
            // All fifteen components are compared. The arrays are compared by content through
            // Arrays.equals, and the list and strings through equals.
            return o instanceof LayerItem i
                    && i.shape == shape && i.x == x && i.y == y && i.z == z
                    && i.argb == argb && i.fill == fill && i.border == border && i.literal == literal
                    && i.layer.equals(layer) && i.id.equals(id)
                    && i.icon.equals(icon) && i.label.equals(label)
                    && i.args.equals(args) && Arrays.equals(i.coords, coords)
                    && i.badge.equals(badge);
        }

        @Override
        public int hashCode() {
            // Only layer, id, coords, x and z go into the hash. Each of these is also compared in
            // equals, so items that are equal still hash the same.
            return (layer.hashCode() * 31 + id.hashCode()) * 31 + Arrays.hashCode(coords)
                    + x * 7 + z;
        }

        @Override
        public String toString() {
            // Prints only the layer, not the coordinates or the other fields.
            return "LayerItem[" + layer + "]";
        }
    }

    /** A changed slice of the layers in one dimension: items to add or replace, and ids removed. */
    public record LayerDelta(String dimension, boolean reset,
                             List<LayerItem> upserts, List<String> removed) implements CustomPacketPayload {
        /**
         * The TYPE for a change to the layers in one dimension.
         */
        public static final Type<LayerDelta> TYPE = Wire.type("layer_delta");

        /**
         * The order is dimension, reset flag, upserted items, removed ids. Both lists are capped
         * by MAX_LAYER_ITEMS.
         */
        public static final StreamCodec<FriendlyByteBuf, LayerDelta> STREAM_CODEC = StreamCodec.of(
                (b, p) -> {
                    Wire.string(b, p.dimension);
                    b.writeBoolean(p.reset);
                    Wire.list(b, p.upserts, MAX_LAYER_ITEMS, LayerItem::write);
                    // Removals are sent as plain strings, not as LayerItem entries.
                    Wire.strings(b, p.removed, MAX_LAYER_ITEMS);
                },
                b -> new LayerDelta(Wire.string(b), b.readBoolean(),
                        Wire.list(b, MAX_LAYER_ITEMS, LayerItem::read),
                        Wire.strings(b, MAX_LAYER_ITEMS)));

        @Override
        public CustomPacketPayload.Type<LayerDelta> type() {
            return TYPE;
        }
    }

    /** One badge shown for a dimension. */
    public record DimensionBadge(String id, String dimension, String icon,
                                 String label, boolean literal) {

        /**
         * Four strings followed by the literal flag, with no count or header of its own.
         */
        static void write(FriendlyByteBuf b, DimensionBadge d) {
            Wire.string(b, d.id);
            Wire.string(b, d.dimension);
            Wire.string(b, d.icon);
            Wire.string(b, d.label);
            b.writeBoolean(d.literal);
        }

        /**
         * The four strings are read from left to right in the writer's order: id, dimension, icon,
         * label.
         */
        static DimensionBadge read(FriendlyByteBuf b) {
            return new DimensionBadge(Wire.string(b), Wire.string(b),
                    Wire.string(b), Wire.string(b), b.readBoolean());
        }
    }

    /** The whole badge set. */
    public record DimensionBadges(List<DimensionBadge> badges) implements CustomPacketPayload {
        /**
         * The TYPE for the whole set of dimension badges.
         */
        public static final Type<DimensionBadges> TYPE = Wire.type("dimension_badges");

        /**
         * The list is capped by MAX_LAYERS, the same limit the layer catalogue uses.
         */
        public static final StreamCodec<FriendlyByteBuf, DimensionBadges> STREAM_CODEC = StreamCodec.of(
                (b, p) -> Wire.list(b, p.badges, MAX_LAYERS, DimensionBadge::write),
                b -> new DimensionBadges(Wire.list(b, MAX_LAYERS, DimensionBadge::read)));

        @Override
        public CustomPacketPayload.Type<DimensionBadges> type() {
            return TYPE;
        }
    }

    // -------- map tiles ------------------------------------------------------

    /** One map tile at a LOD, with its etag and data. */
    public record TileData(String dimension, int lod, int tx, int tz, long etag,
                           byte[] data) implements CustomPacketPayload {
        /**
         * The TYPE for one map tile.
         */
        public static final Type<TileData> TYPE = Wire.type("tile");

        /**
         * The order is dimension, LOD as a byte, tile x and z as VarInts, etag as a fixed long,
         * then the data through Wire.bytes capped at MAX_TILE_BYTES.
         */
        public static final StreamCodec<FriendlyByteBuf, TileData> STREAM_CODEC = StreamCodec.of(
                (b, p) -> {
                    Wire.string(b, p.dimension);
                    // Only the low byte is sent. The reader clamps whatever arrives to the range
                    // from 0 to TileLod.MAX_LOD.
                    b.writeByte(p.lod);
                    b.writeVarInt(p.tx);
                    b.writeVarInt(p.tz);
                    b.writeLong(p.etag);
                    // The byte array is framed by Wire.bytes, and the reader uses the same cap.
                    Wire.bytes(b, p.data, MAX_TILE_BYTES);
                },
                b -> new TileData(Wire.string(b), Math.max(0, Math.min(TileLod.MAX_LOD, b.readByte())),
                        b.readVarInt(), b.readVarInt(), b.readLong(),
                        Wire.bytes(b, MAX_TILE_BYTES)));

        @Override
        public CustomPacketPayload.Type<TileData> type() {
            return TYPE;
        }
    }

    // -------- actions --------------------------------------------------------

    /** A perf operation, with the server's lines. */
    public record Perf(int op, List<String> serverLines) implements CustomPacketPayload {
        /**
         * The op codes are 0, 1 and 2. The reader passes 3, the number of ops, to Wire.ordinal, so
         * adding an op means raising that count as well.
         */
        public static final int TOGGLE = 0;
        public static final int RESET = 1;
        public static final int DUMP = 2;

        public static final Type<Perf> TYPE = Wire.type("perf");

        /**
         * The op is written as a raw byte and read back through Wire.ordinal. The server lines are
         * capped at 64 strings on both sides.
         */
        public static final StreamCodec<FriendlyByteBuf, Perf> STREAM_CODEC = StreamCodec.of(
                (b, p) -> {
                    b.writeByte(p.op);
                    Wire.strings(b, p.serverLines, 64);
                },
                b -> new Perf(Wire.ordinal(b, 3), Wire.strings(b, 64)));

        @Override
        public CustomPacketPayload.Type<Perf> type() {
            return TYPE;
        }
    }

    /** An export, already deflated. */
    public record Export(byte[] deflated) implements CustomPacketPayload {
        /**
         * This has the same size as MAX_TILE_BYTES but is a separate constant, so either limit can
         * change on its own.
         */
        public static final int MAX_BYTES = 1 << 20;

        public static final Type<Export> TYPE = Wire.type("export");

        /**
         * The array is passed through unchanged apart from Wire.bytes framing. Nothing in this
         * codec deflates or inflates it.
         */
        public static final StreamCodec<FriendlyByteBuf, Export> STREAM_CODEC = StreamCodec.of(
                (b, p) -> Wire.bytes(b, p.deflated, MAX_BYTES),
                b -> new Export(Wire.bytes(b, MAX_BYTES)));

        @Override
        public CustomPacketPayload.Type<Export> type() {
            return TYPE;
        }
    }

    /** Creates, updates or deletes a waypoint, or deletes a death point by index. */
    public record WaypointEdit(int op, Waypoint waypoint, int deathIndex) implements CustomPacketPayload {
        /**
         * Four op codes, matching the count of 4 the reader passes to Wire.ordinal.
         */
        public static final int CREATE = 0;
        public static final int UPDATE = 1;
        public static final int DELETE = 2;
        public static final int DELETE_DEATH = 3;

        public static final Type<WaypointEdit> TYPE = Wire.type("waypoint_edit");

        /**
         * The waypoint and the death index are written for every op, DELETE_DEATH included. This
         * means waypoint must be non-null even when only deathIndex is meaningful, because
         * writeWaypoint reads every one of its fields.
         */
        public static final StreamCodec<FriendlyByteBuf, WaypointEdit> STREAM_CODEC = StreamCodec.of(
                (b, p) -> {
                    b.writeByte(p.op);
                    Payloads.writeWaypoint(b, p.waypoint);
                    b.writeVarInt(p.deathIndex);
                },
                b -> new WaypointEdit(Wire.ordinal(b, 4), Payloads.readWaypoint(b), b.readVarInt()));

        @Override
        public CustomPacketPayload.Type<WaypointEdit> type() {
            return TYPE;
        }
    }

    /**
     * Offers, accepts, declines or revokes a share with another player. Every field is sent for
     * every op, and the reader bounds the op with a count of 4.
     */
    public record ShareAction(int op, String player, long requestId, ShareScope scope,
                              boolean allKinds) implements CustomPacketPayload {
        /**
         * These four codes match the count the reader passes to Wire.ordinal.
         */
        public static final int OFFER = 0;
        public static final int ACCEPT = 1;
        public static final int DECLINE = 2;
        public static final int REVOKE = 3;

        public static final Type<ShareAction> TYPE = Wire.type("share_action");

        /**
         * The order is op byte, player name, request id as a long, scope, then the allKinds flag.
         */
        public static final StreamCodec<FriendlyByteBuf, ShareAction> STREAM_CODEC = StreamCodec.of(
                (b, p) -> {
                    b.writeByte(p.op);
                    Wire.string(b, p.player);
                    b.writeLong(p.requestId);
                    // The scope goes through writeScope for every op, so it must be present even
                    // when the op only needs the request id.
                    writeScope(b, p.scope);
                    b.writeBoolean(p.allKinds);
                },
                b -> new ShareAction(Wire.ordinal(b, 4), Wire.string(b), b.readLong(),
                        readScope(b), b.readBoolean()));

        @Override
        public CustomPacketPayload.Type<ShareAction> type() {
            return TYPE;
        }
    }

    /** The player's two privacy settings. */
    public record PrivacySet(boolean deathWaypoints, boolean acceptRequests) implements CustomPacketPayload {
        /**
         * The TYPE for the player's two privacy settings.
         */
        public static final Type<PrivacySet> TYPE = Wire.type("privacy");

        /**
         * The two booleans use the same order as the tail of Shares: deathWaypoints, then
         * acceptRequests.
         */
        public static final StreamCodec<FriendlyByteBuf, PrivacySet> STREAM_CODEC = StreamCodec.of(
                (b, p) -> {
                    b.writeBoolean(p.deathWaypoints);
                    b.writeBoolean(p.acceptRequests);
                },
                b -> new PrivacySet(b.readBoolean(), b.readBoolean()));

        @Override
        public CustomPacketPayload.Type<PrivacySet> type() {
            return TYPE;
        }
    }

    /** The client's view bounds in one dimension, and whether the view is open. */
    public record LayerView(String dimension, int minX, int minZ, int maxX, int maxZ,
                            boolean open) implements CustomPacketPayload {
        /**
         * The TYPE for the client's current view bounds.
         */
        public static final Type<LayerView> TYPE = Wire.type("layer_view");

        /**
         * The bounds are sent as minX, minZ, maxX, maxZ and read back in that order. The codec
         * does not check that a min is below its max.
         */
        public static final StreamCodec<FriendlyByteBuf, LayerView> STREAM_CODEC = StreamCodec.of(
                (b, p) -> {
                    Wire.string(b, p.dimension);
                    b.writeVarInt(p.minX);
                    b.writeVarInt(p.minZ);
                    b.writeVarInt(p.maxX);
                    b.writeVarInt(p.maxZ);
                    b.writeBoolean(p.open);
                },
                b -> new LayerView(Wire.string(b), b.readVarInt(), b.readVarInt(),
                        b.readVarInt(), b.readVarInt(), b.readBoolean()));

        @Override
        public CustomPacketPayload.Type<LayerView> type() {
            return TYPE;
        }
    }

    /** Tiles the client wants at one LOD, each with its current etag; bounded in number. */
    public record TileRequest(String dimension, int lod, long[] tiles, long[] etags)
            implements CustomPacketPayload {
        public static final Type<TileRequest> TYPE = Wire.type("tile_request");

        /**
         * The tile ids and etags are interleaved as pairs of longs, 16 bytes per pair, which comes
         * to at most 512 bytes for 32 pairs.
         */
        public static final StreamCodec<FriendlyByteBuf, TileRequest> STREAM_CODEC = StreamCodec.of(
                (b, p) -> {
                    Wire.string(b, p.dimension);
                    b.writeByte(p.lod);
                    // Write no more pairs than the reader accepts, and never past either array.
                    int n = Math.min(MAX_TILE_REQUEST, Math.min(p.tiles.length, p.etags.length));
                    b.writeVarInt(n);
                    for (int i = 0; i < n; i++) {
                        b.writeLong(p.tiles[i]);
                        b.writeLong(p.etags[i]);
                    }
                },
                b -> {
                    String dim = Wire.string(b);
                    // The LOD gets the same clamp as TileData, so a byte outside the range still
                    // yields a usable level.
                    int lod = Math.max(0, Math.min(TileLod.MAX_LOD, b.readByte()));
                    int n = b.readVarInt();
                    // The check runs before the two arrays are allocated, so a bad count cannot
                    // size them.
                    if (n < 0 || n > MAX_TILE_REQUEST) {
                        throw new IllegalArgumentException("too many tiles: " + n);
                    }
                    long[] t = new long[n];
                    long[] e = new long[n];
                    // The reads follow the writer's pairing, so t[i] and e[i] always belong to the
                    // same tile.
                    for (int i = 0; i < n; i++) {
                        t[i] = b.readLong();
                        e[i] = b.readLong();
                    }
                    return new TileRequest(dim, lod, t, e);
                });

        @Override
        public CustomPacketPayload.Type<TileRequest> type() {
            return TYPE;
        }

        /** Arrays, so the record's default equality compares them by identity. */
        @Override
        public boolean equals(Object o) {
            // Dimension, LOD and both arrays are compared by content.
            return o instanceof TileRequest r
                    && r.dimension.equals(dimension) && r.lod == lod
                    && Arrays.equals(r.tiles, tiles)
                    && Arrays.equals(r.etags, etags);
        }

        @Override
        public int hashCode() {
            // Only dimension and tiles are hashed. Both are checked in equals, so equal requests
            // hash the same.
            return dimension.hashCode() * 31 + Arrays.hashCode(tiles);
        }

        @Override
        public String toString() {
            // Shows only the number of tiles, not their values.
            return "TileRequest[" + tiles.length + "]";
        }
    }

    /** A desk's label. */
    public record DeskLabel(String label) implements CustomPacketPayload {
        /**
         * A single string is the whole payload.
         */
        public static final Type<DeskLabel> TYPE = Wire.type("desk_label");
        public static final StreamCodec<FriendlyByteBuf, DeskLabel> STREAM_CODEC = StreamCodec.of(
                (b, p) -> Wire.string(b, p.label),
                b -> new DeskLabel(Wire.string(b)));

        @Override
        public CustomPacketPayload.Type<DeskLabel> type() {
            return TYPE;
        }
    }

    // -------- signposts ------------------------------------------------------

    /** Opens the signpost editor for the block at {@code pos} with its current fields. */
    public record SignpostOpen(long pos, String label, int glyph, int colour, boolean shown)
            implements CustomPacketPayload {

        /**
         * The TYPE for opening the signpost editor.
         */
        public static final Type<SignpostOpen> TYPE = Wire.type("signpost_open");
        /**
         * The order is position as a long, label, glyph and colour as VarInts, then the shown
         * flag. Unlike the waypoint colour, this colour is a VarInt, so a negative value takes
         * five bytes.
         */
        public static final StreamCodec<FriendlyByteBuf, SignpostOpen> STREAM_CODEC = StreamCodec.of(
                (b, p) -> {
                    b.writeLong(p.pos);
                    Wire.string(b, p.label);
                    b.writeVarInt(p.glyph);
                    b.writeVarInt(p.colour);
                    b.writeBoolean(p.shown);
                },
                b -> new SignpostOpen(b.readLong(), Wire.string(b),
                        b.readVarInt(), b.readVarInt(), b.readBoolean()));

        @Override
        public CustomPacketPayload.Type<SignpostOpen> type() {
            return TYPE;
        }
    }

    /** The edited fields of the signpost at {@code pos}. */
    public record SignpostEdit(long pos, String label, int glyph, int colour, boolean shown)
            implements CustomPacketPayload {

        /**
         * This uses the same byte layout as SignpostOpen, so the two payloads are told apart only
         * by their Type.
         */
        public static final Type<SignpostEdit> TYPE = Wire.type("signpost_edit");
        /**
         * The field order is identical to SignpostOpen, and any change here has to be made in both
         * records so the shared layout stays the same.
         */
        public static final StreamCodec<FriendlyByteBuf, SignpostEdit> STREAM_CODEC = StreamCodec.of(
                (b, p) -> {
                    b.writeLong(p.pos);
                    Wire.string(b, p.label);
                    b.writeVarInt(p.glyph);
                    b.writeVarInt(p.colour);
                    b.writeBoolean(p.shown);
                },
                b -> new SignpostEdit(b.readLong(), Wire.string(b),
                        b.readVarInt(), b.readVarInt(), b.readBoolean()));

        @Override
        public CustomPacketPayload.Type<SignpostEdit> type() {
            return TYPE;
        }
    }
}
