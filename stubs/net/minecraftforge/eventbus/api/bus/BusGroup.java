// Stand-in for Forge EventBus's net.minecraftforge.eventbus.api.bus.BusGroup (host loader; not served by any registry).
package net.minecraftforge.eventbus.api.bus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A set of event buses, one per event type: the game's (DEFAULT) or one mod's. */
public final class BusGroup {
    public static final BusGroup DEFAULT = new BusGroup("default");

    private final String name;
    private final Map<Class<?>, EventBus<?>> buses = new ConcurrentHashMap<>();

    private BusGroup(String name) {
        this.name = name;
    }

    public static BusGroup create(String name) {
        return new BusGroup(name);
    }

    @SuppressWarnings("unchecked")
    <T> EventBus<T> bus(Class<T> eventType) {
        return (EventBus<T>) buses.computeIfAbsent(eventType, t -> new EventBus<>());
    }

    @Override
    public String toString() {
        return "BusGroup[" + name + "]";
    }
}
