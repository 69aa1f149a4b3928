/*
 * Holds a dimension id and block coordinates as a value that CODEC can encode and decode,
 * normalising the dimension on every construction.
 */
package za.co.weldedor.neromaps.store;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** Where a player died in a dimension. The last {@link #KEEP} are kept. */
public record DeathPoint(String dimension, int x, int y, int z) {
    public static final int KEEP = 3;

    /**
     * The dimension is stored under the key "dim", and decoding calls the canonical constructor,
     * so decoded points are normalised too.
     */
    public static final Codec<DeathPoint> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("dim").forGetter(DeathPoint::dimension),
            Codec.INT.fieldOf("x").forGetter(DeathPoint::x),
            Codec.INT.fieldOf("y").forGetter(DeathPoint::y),
            Codec.INT.fieldOf("z").forGetter(DeathPoint::z)
    ).apply(i, DeathPoint::new));

    public DeathPoint {
        // Waypoint.cleanId receives the overworld id as its fallback.
        dimension = Waypoint.cleanId(dimension, "minecraft:overworld");
    }
}
