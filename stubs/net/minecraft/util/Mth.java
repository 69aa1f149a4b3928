// Stand-in for Minecraft's net.minecraft.util.Mth (host program; not served by any registry).
package net.minecraft.util;

/** Small maths helpers. */
public final class Mth {
    private Mth() {}

    public static int floor(float value) {
        return (int) Math.floor(value);
    }

    public static int floor(double value) {
        return (int) Math.floor(value);
    }
}
