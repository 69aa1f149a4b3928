// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManagerReloadListener (host program; not served by any registry).
package net.minecraft.server.packs.resources;

/** A reload listener that just rereads from the manager. */
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager manager);

    @Override
    default void reloadNow(ResourceManager manager) {
        onResourceManagerReload(manager);
    }
}
