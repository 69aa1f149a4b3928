// Stand-in for Fabric Loader's net.fabricmc.api.ClientModInitializer (host loader; not served by any registry).
package net.fabricmc.api;

/** A mod's "client" entrypoint, called after every main entrypoint on the client. */
@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
