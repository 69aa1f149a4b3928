// Stand-in for Forge EventBus's net.minecraftforge.eventbus.api.bus.EventBus (host loader; not served by any registry).
package net.minecraftforge.eventbus.api.bus;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** The bus of one event type in one {@link BusGroup}: listeners are called in the order they were added. */
public final class EventBus<T> {
    private final List<Consumer<T>> listeners = new CopyOnWriteArrayList<>();

    EventBus() {
    }

    /** The event type's bus in the game's group. */
    public static <T> EventBus<T> create(Class<T> eventType) {
        return BusGroup.DEFAULT.bus(eventType);
    }

    /** The event type's bus in a group (the same bus each time). */
    public static <T> EventBus<T> create(BusGroup group, Class<T> eventType) {
        return group.bus(eventType);
    }

    public void addListener(Consumer<T> listener) {
        listeners.add(Objects.requireNonNull(listener, "listener"));
    }

    /** Calls every listener with the event. */
    public void post(T event) {
        for (Consumer<T> listener : listeners) listener.accept(event);
    }
}
