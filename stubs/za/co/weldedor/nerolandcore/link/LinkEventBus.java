// Working replacement for NerolandCore's NeroLink event bus (NeroLinkRegistry.eventBus()), written from NeroMaps' callers (the real library is not served by any registry).
package za.co.weldedor.nerolandcore.link;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Hands each published {@link LinkEvent} to every subscriber, in subscription order, on the caller's thread. */
public final class LinkEventBus {
    private static final Logger LOG = LoggerFactory.getLogger("NerolandCore/link");
    private final List<Consumer<LinkEvent>> subscribers = new CopyOnWriteArrayList<>();

    LinkEventBus() {}

    /** Delivers {@code event}; a subscriber that throws is logged and the others still get it. */
    public void publish(LinkEvent event) {
        if (event == null) {
            return;
        }
        for (Consumer<LinkEvent> s : subscribers) {
            try {
                s.accept(event);
            } catch (RuntimeException e) {
                LOG.warn("A NeroLink subscriber failed on {}/{}: {}", event.moduleId(), event.topic(), e.toString());
            }
        }
    }

    /** Adds a subscriber; run the returned action to remove it again. */
    public Runnable subscribe(Consumer<LinkEvent> subscriber) {
        subscribers.add(subscriber);
        return () -> subscribers.remove(subscriber);
    }
}
