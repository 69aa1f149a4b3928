package za.co.weldedor.neromaps.store;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import za.co.weldedor.neromaps.text.NameFilter;

/**
 * One waypoint as the server stores it. The set id is data: sets are free-form
 * user categories.
 */
public record Waypoint(int id, String set, String name, int colour, String icon,
                       String dimension, int x, int y, int z, boolean shared,
                       boolean beam, boolean distanceLabel) {
    public static final String DEFAULT_SET = "default";
    /** Icon used when none (or only invalid characters) is given. */
    public static final String DEFAULT_ICON = "neromaps:glyph/dot";
    /** Bounds the length of set/icon/dimension ids; names go through {@link NameFilter#clean}. */
    public static final int MAX_ID_LENGTH = 64;

    public static final Codec<Waypoint> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("id").forGetter(Waypoint::id),
            Codec.STRING.optionalFieldOf("set", DEFAULT_SET).forGetter(Waypoint::set),
            Codec.STRING.fieldOf("name").forGetter(Waypoint::name),
            Codec.INT.optionalFieldOf("colour", 0xE69F00).forGetter(Waypoint::colour),
            Codec.STRING.optionalFieldOf("icon", DEFAULT_ICON).forGetter(Waypoint::icon),
            Codec.STRING.fieldOf("dim").forGetter(Waypoint::dimension),
            Codec.INT.fieldOf("x").forGetter(Waypoint::x),
            Codec.INT.fieldOf("y").forGetter(Waypoint::y),
            Codec.INT.fieldOf("z").forGetter(Waypoint::z),
            Codec.BOOL.optionalFieldOf("shared", false).forGetter(Waypoint::shared),
            // Render toggles default to true, so saves without them load with both on.
            Codec.BOOL.optionalFieldOf("beam", true).forGetter(Waypoint::beam),
            Codec.BOOL.optionalFieldOf("label", true).forGetter(Waypoint::distanceLabel))
            .apply(i, Waypoint::new));

    /** Canonicalise on every construction, including right after decode. */
    public Waypoint {
        set = cleanId(set, DEFAULT_SET);
        name = NameFilter.clean(name);
        colour &= 0xFFFFFF;
        icon = cleanId(icon, DEFAULT_ICON);
        dimension = cleanId(dimension, "minecraft:overworld");
    }

    /**
     * Server-side id sanitiser: lowercases, keeps only {@code a-z 0-9 _ . : / -},
     * truncates to {@link #MAX_ID_LENGTH}, and returns {@code fallback} for null or
     * an id with nothing left.
     */
    public static String cleanId(String raw, String fallback) {
        if (raw == null) {
            return fallback;
        }
        StringBuilder b = new StringBuilder(Math.min(raw.length(), MAX_ID_LENGTH));
        for (int i = 0; i < raw.length() && b.length() < MAX_ID_LENGTH; i++) {
            char c = Character.toLowerCase(raw.charAt(i));
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '_' || c == '.' || c == ':' || c == '/' || c == '-') {
                b.append(c);
            }
        }
        return b.length() == 0 ? fallback : b.toString();
    }

    /** A copy with the given {@code shared} flag. */
    public Waypoint withShared(boolean value) {
        return new Waypoint(id, set, name, colour, icon, dimension, x, y, z, value, beam, distanceLabel);
    }
}
