// Working replacement for NerolandCore's za.co.weldedor.nerolandcore.data.PlayerDataEraser, written from NeroMaps' callers (the real library is not served by any registry).
package za.co.weldedor.nerolandcore.data;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/** One mod's part of erasing a player's data; run by {@link PlayerDataErasure#eraseAll}. */
@FunctionalInterface
public interface PlayerDataEraser {
    /** Deletes everything this mod keeps about {@code player}. */
    void erase(MinecraftServer server, UUID player);
}
