// Stand-in for NeoForge's net.neoforged.neoforge.common.NeoForge (host loader; not served by any registry).
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

/** Holds the game's event bus (ticks, commands, server lifecycle). */
public final class NeoForge {
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();

    private NeoForge() {
    }
}
