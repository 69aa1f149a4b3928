// Stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerStoppingEvent (host loader; not served by any registry).
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

/** Game-bus event: the server begins to stop (before its data is saved). */
public class ServerStoppingEvent extends Event {
    public ServerStoppingEvent(MinecraftServer server) {
    }
}
