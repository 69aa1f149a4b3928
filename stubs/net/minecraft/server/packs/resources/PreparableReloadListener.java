// Stand-in for Minecraft's net.minecraft.server.packs.resources.PreparableReloadListener (host program; not served by any registry).
package net.minecraft.server.packs.resources;

/** Something rebuilt when resources reload. The stand-in reloads in one step on the calling thread. */
public interface PreparableReloadListener {
    /** Host: reloads from the manager. */
    void reloadNow(ResourceManager manager);
}
