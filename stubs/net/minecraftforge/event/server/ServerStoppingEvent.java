// Stand-in for Forge's net.minecraftforge.event.server.ServerStoppingEvent (host loader; not served by any registry).
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.bus.EventBus;

/** Game-bus event: the server begins to stop (before its data is saved). */
public final class ServerStoppingEvent {
    public static final EventBus<ServerStoppingEvent> BUS = EventBus.create(ServerStoppingEvent.class);

    public ServerStoppingEvent(MinecraftServer server) {
    }
}
