// Stand-in for Minecraft's net.minecraft.client.server.IntegratedServer (host program; not served by any registry).
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

/** The server a single-player client runs inside itself. */
public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path gameDir, Path worldDir) {
        super(gameDir, worldDir);
    }
}
