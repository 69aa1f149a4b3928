// Stand-in for NeoForge's net.neoforged.bus.api.Event (host loader; not served by any registry).
package net.neoforged.bus.api;

/** Base of every event posted on an {@link IEventBus}. */
public abstract class Event {
    protected Event() {
    }
}
