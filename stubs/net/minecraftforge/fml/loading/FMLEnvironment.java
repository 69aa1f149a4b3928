// Stand-in for Forge's net.minecraftforge.fml.loading.FMLEnvironment (host loader; not served by any registry).
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

/** The side and kind of the running game: {@code dist} is null until the launcher starts Forge. */
public final class FMLEnvironment {
    public static Dist dist;
    public static boolean production;

    private FMLEnvironment() {
    }
}
