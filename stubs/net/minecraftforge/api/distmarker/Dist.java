// Stand-in for Forge's net.minecraftforge.api.distmarker.Dist (host loader; not served by any registry).
package net.minecraftforge.api.distmarker;

/** The physical side the game runs as. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER;
}
