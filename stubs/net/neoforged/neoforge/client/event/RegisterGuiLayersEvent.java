// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterGuiLayersEvent (host loader; not served by any registry).
package net.neoforged.neoforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.client.gui.GuiLayer;

/** Mod-bus event, fired once on the client: mods add HUD layers. */
public class RegisterGuiLayersEvent extends Event {
    private final Map<Identifier, GuiLayer> layers = new LinkedHashMap<>();

    /** Adds a layer drawn above every other. */
    public void registerAboveAll(Identifier id, GuiLayer layer) {
        if (layers.putIfAbsent(id, layer) != null) throw new IllegalArgumentException("layer already registered: " + id);
    }

    /** Host: the mods' layers in drawing order. */
    public Map<Identifier, GuiLayer> layers() {
        return Collections.unmodifiableMap(layers);
    }
}
