// Stand-in for NeoForge's net.neoforged.fml.loading.FMLEnvironment (host loader; not served by any registry).
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

/** The side and kind of the running game: the side is null until the launcher starts NeoForge. */
public final class FMLEnvironment {
    private static Dist dist;
    private static boolean production;

    private FMLEnvironment() {
    }

    public static Dist getDist() {
        return dist;
    }

    public static boolean isProduction() {
        return production;
    }

    /** Host: the launcher sets the side once. */
    public static void setup(Dist side, boolean isProduction) {
        dist = side;
        production = isProduction;
    }
}
