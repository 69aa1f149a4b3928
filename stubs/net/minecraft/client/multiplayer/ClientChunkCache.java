// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientChunkCache (host program; not served by any registry).
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import org.jetbrains.annotations.Nullable;

/** The chunks the client holds: those of its level. */
public class ClientChunkCache {
    private final ClientLevel level;

    public ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    /** The loaded chunk at (x, z), or null ({@code create} is ignored: the client never makes chunks). */
    public @Nullable LevelChunk getChunk(int x, int z, ChunkStatus status, boolean create) {
        return level.getChunk(x, z);
    }
}
