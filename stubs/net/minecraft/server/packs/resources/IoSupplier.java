// Stand-in for Minecraft's net.minecraft.server.packs.resources.IoSupplier (host program; not served by any registry).
package net.minecraft.server.packs.resources;

import java.io.IOException;

/** Opens something that may fail with an I/O error. */
@FunctionalInterface
public interface IoSupplier<T> {
    T get() throws IOException;
}
