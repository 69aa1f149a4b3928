// Stand-in for NeoForge's net.neoforged.neoforge.client.event.AddClientReloadListenersEvent (host loader; not served by any registry).
package net.neoforged.neoforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;

/** Mod-bus event, fired once on the client: mods add listeners to the client's resource reloads. */
public class AddClientReloadListenersEvent extends Event {
    private final Map<Identifier, PreparableReloadListener> listeners = new LinkedHashMap<>();

    public void addListener(Identifier id, PreparableReloadListener listener) {
        if (listeners.putIfAbsent(id, listener) != null) {
            throw new IllegalArgumentException("reload listener already added: " + id);
        }
    }

    /** Host: the listeners in the order added. */
    public Map<Identifier, PreparableReloadListener> listeners() {
        return Collections.unmodifiableMap(listeners);
    }
}
