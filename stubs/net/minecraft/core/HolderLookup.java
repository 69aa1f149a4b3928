// Stand-in for Minecraft's net.minecraft.core.HolderLookup (host program; not served by any registry).
package net.minecraft.core;

/** Lookup of registry entries; the stand-in only needs the provider type. */
public interface HolderLookup<T> {
    /** Access to the registries, passed to saving code. */
    interface Provider {
    }
}
