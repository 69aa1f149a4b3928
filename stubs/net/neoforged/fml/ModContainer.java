// Stand-in for NeoForge's net.neoforged.fml.ModContainer (host loader; not served by any registry).
package net.neoforged.fml;

import net.neoforged.bus.api.IEventBus;

/** A loaded mod: its id and its own event bus (the mod bus). */
public class ModContainer {
    private final String modId;

    /** Host: made by the launcher for the mod it constructs. */
    public ModContainer(String modId, IEventBus eventBus) {
        this.modId = modId;
    }

    public String getModId() {
        return modId;
    }
}
