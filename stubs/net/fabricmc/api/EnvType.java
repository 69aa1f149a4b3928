// Stand-in for Fabric Loader's net.fabricmc.api.EnvType (host loader; not served by any registry).
package net.fabricmc.api;

/** The side the game runs as. */
public enum EnvType {
    CLIENT,
    SERVER
}
