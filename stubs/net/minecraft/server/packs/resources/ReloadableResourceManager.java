// Stand-in for Minecraft's net.minecraft.server.packs.resources.ReloadableResourceManager (host program; not served by any registry).
package net.minecraft.server.packs.resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;

/** A resource manager with reload listeners; {@link #reload()} (host) runs them in registration order. */
public class ReloadableResourceManager implements ResourceManager {
    private final ResourceManager source;
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    public ReloadableResourceManager(ResourceManager source) {
        this.source = source;
    }

    public void registerReloadListener(PreparableReloadListener listener) {
        listeners.add(listener);
    }

    /** Host: the registered listeners. */
    public List<PreparableReloadListener> listeners() {
        return List.copyOf(listeners);
    }

    /** Host: rescans the classpath (when the source can) and runs every listener. */
    public void reload() {
        if (source instanceof ClasspathResourceManager c) c.refresh();
        for (PreparableReloadListener listener : List.copyOf(listeners)) {
            listener.reloadNow(this);
        }
    }

    @Override
    public Optional<Resource> getResource(Identifier id) {
        return source.getResource(id);
    }

    @Override
    public List<Resource> getResourceStack(Identifier id) {
        return source.getResourceStack(id);
    }

    @Override
    public Map<Identifier, Resource> listResources(String folder, Predicate<Identifier> filter) {
        return source.listResources(folder, filter);
    }

    @Override
    public Map<Identifier, List<Resource>> listResourceStacks(String folder, Predicate<Identifier> filter) {
        return source.listResourceStacks(folder, filter);
    }
}
