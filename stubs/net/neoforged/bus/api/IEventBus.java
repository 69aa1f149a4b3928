// Stand-in for NeoForge's net.neoforged.bus.api.IEventBus (host loader; not served by any registry).
package net.neoforged.bus.api;

import java.util.function.Consumer;

/** An event bus: listeners get every posted event of their type (or a subtype), in the order they were added. */
public interface IEventBus {
    /** Adds a listener whose event type is its lambda's parameter type, e.g. {@code (ServerTickEvent.Post e) -> ..}. */
    <T extends Event> void addListener(Consumer<T> listener);

    <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener);

    /** Calls the listeners of the event's type and returns the event. */
    <T extends Event> T post(T event);
}
