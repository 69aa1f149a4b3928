// Stand-in for NeoForge's net.neoforged.bus.api.BusBuilder (host loader; not served by any registry).
package net.neoforged.bus.api;

import net.neoforged.bus.EventBus;

/** Makes event buses. */
public final class BusBuilder {
    private BusBuilder() {
    }

    public static BusBuilder builder() {
        return new BusBuilder();
    }

    public IEventBus build() {
        return new EventBus();
    }
}
