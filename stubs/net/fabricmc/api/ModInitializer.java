// Stand-in for Fabric Loader's net.fabricmc.api.ModInitializer (host loader; not served by any registry).
package net.fabricmc.api;

/** A mod's common ("main") entrypoint, called once by the loader at start. */
@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
