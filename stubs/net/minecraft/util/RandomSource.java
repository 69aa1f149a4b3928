// Stand-in for Minecraft's net.minecraft.util.RandomSource (host program; not served by any registry).
package net.minecraft.util;

import java.util.Random;

/** A source of random numbers handed to block callbacks. */
public interface RandomSource {
    static RandomSource create() {
        return create(System.nanoTime());
    }

    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
        };
    }
}
