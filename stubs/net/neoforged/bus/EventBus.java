// Stand-in for NeoForge's net.neoforged.bus.EventBus (host loader; not served by any registry).
package net.neoforged.bus;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;

/**
 * The plain event bus. A listener added without its event class gets the class from the listener itself:
 * a typed lambda (or any typed Consumer) casts its argument to its parameter type before its body runs,
 * so offering it a plain Object fails at that cast, and the cast's message names the type.
 */
public final class EventBus implements IEventBus {
    private static final Pattern CAST_TARGET = Pattern.compile("cannot be cast to (?:class )?([\\w.$]+)");

    private final List<Listener<?>> listeners = new CopyOnWriteArrayList<>();

    @Override
    public <T extends Event> void addListener(Consumer<T> listener) {
        addListener(eventTypeOf(listener), listener);
    }

    @Override
    public <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener) {
        listeners.add(new Listener<>(Objects.requireNonNull(eventType), Objects.requireNonNull(listener)));
    }

    @Override
    public <T extends Event> T post(T event) {
        for (Listener<?> listener : listeners) listener.offer(event);
        return event;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T extends Event> Class<T> eventTypeOf(Consumer<T> listener) {
        try {
            ((Consumer) listener).accept(new Object());
        } catch (ClassCastException e) {
            Matcher m = e.getMessage() == null ? null : CAST_TARGET.matcher(e.getMessage());
            if (m != null && m.find()) {
                try {
                    Class<?> type = Class.forName(m.group(1), false, listener.getClass().getClassLoader());
                    if (Event.class.isAssignableFrom(type)) return (Class<T>) type;
                } catch (ClassNotFoundException ignored) {
                    // fall through
                }
            }
        }
        throw new IllegalArgumentException("cannot tell the event type of listener " + listener
                + "; use addListener(Class, Consumer)");
    }

    private record Listener<T extends Event>(Class<T> type, Consumer<T> consumer) {
        void offer(Event event) {
            if (type.isInstance(event)) consumer.accept(type.cast(event));
        }
    }
}
