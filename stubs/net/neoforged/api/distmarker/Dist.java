// Stand-in for NeoForge's net.neoforged.api.distmarker.Dist (host loader; not served by any registry).
package net.neoforged.api.distmarker;

/** The physical side the game runs as. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER;
}
