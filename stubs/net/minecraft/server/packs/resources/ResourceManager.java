// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager (host program; not served by any registry).
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;

/** Finds resources by id ({@code <ns>:<path>} = {@code <root>/<ns>/<path>}). */
public interface ResourceManager {
    /** The top resource with this id. */
    Optional<Resource> getResource(Identifier id);

    /** Every resource with this id, lowest priority first. */
    List<Resource> getResourceStack(Identifier id);

    /** The top resource of each id under the folder {@code <ns>/<folder>/} whose id passes the filter. */
    Map<Identifier, Resource> listResources(String folder, Predicate<Identifier> filter);

    /** All resources of each id under the folder, lowest priority first. */
    Map<Identifier, List<Resource>> listResourceStacks(String folder, Predicate<Identifier> filter);
}
