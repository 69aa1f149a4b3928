package za.co.weldedor.neromaps.store;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * What a share covers. Scope is a typed enum, never a free-text sentinel.
 */
public record ShareScope(Kind kind, String arg) {
    /** Wildcard for {@link Kind#EXPLORED_MAP}: the sharer's maps in every dimension. */
    public static final String ALL = "*";

    public enum Kind {
        /** One specific waypoint ({@code arg} is its id). */
        WAYPOINT,
        /** The sharer's explored map for a dimension ({@code arg} is the dimension id, or {@link #ALL}). */
        EXPLORED_MAP,
        /** The sender's live position; {@code arg} is always empty. */
        LIVE_POSITION;

        /** The kind at ordinal {@code o}, or LIVE_POSITION when out of range. */
        public static Kind byOrdinal(int o) {
            Kind[] v = values();
            return o >= 0 && o < v.length ? v[o] : LIVE_POSITION;
        }
    }

    public static final Codec<ShareScope> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.xmap(ShareScope::kindOf, Kind::name).fieldOf("kind").forGetter(ShareScope::kind),
            Codec.STRING.optionalFieldOf("arg", "").forGetter(ShareScope::arg)).apply(instance, ShareScope::new));

    /** Unknown kinds fall back to LIVE_POSITION rather than failing. */
    private static Kind kindOf(String s) {
        try {
            return Kind.valueOf(s);
        } catch (IllegalArgumentException e) {
            return Kind.LIVE_POSITION;
        }
    }

    public ShareScope {
        if (kind == null) {
            kind = Kind.LIVE_POSITION;
        }
        // Each kind canonicalises its own arg.
        arg = switch (kind) {
            case WAYPOINT -> Waypoint.cleanId(arg, "0");
            case EXPLORED_MAP -> ALL.equals(arg) ? ALL : Waypoint.cleanId(arg, ALL);
            // live position carries no arg
            case LIVE_POSITION -> "";
        };
    }

    public static ShareScope waypoint(int id) {
        return new ShareScope(Kind.WAYPOINT, Integer.toString(id));
    }

    public static ShareScope map(String dimensionOrAll) {
        return new ShareScope(Kind.EXPLORED_MAP, dimensionOrAll);
    }

    public static ShareScope livePosition() {
        return new ShareScope(Kind.LIVE_POSITION, "");
    }

    /** The waypoint id, or -1 when this scope isn't a single waypoint. */
    public int waypointId() {
        if (kind != Kind.WAYPOINT) {
            return -1;
        }
        try {
            return Integer.parseInt(arg);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Does this scope's map coverage include {@code dimension}? */
    public boolean coversDimension(String dimension) {
        return kind == Kind.EXPLORED_MAP && (ALL.equals(arg) || arg.equals(dimension));
    }
}
