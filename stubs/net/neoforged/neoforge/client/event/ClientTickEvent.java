// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ClientTickEvent (host loader; not served by any registry).
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Game-bus events around each client tick. */
public abstract class ClientTickEvent extends Event {
    protected ClientTickEvent() {
    }

    /** After the client's tick. */
    public static class Post extends ClientTickEvent {
        public Post() {
        }
    }
}
