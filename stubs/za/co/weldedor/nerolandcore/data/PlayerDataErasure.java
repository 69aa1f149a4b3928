// Working replacement for NerolandCore's za.co.weldedor.nerolandcore.data.PlayerDataErasure, written from NeroMaps' callers (the real library is not served by any registry).
package za.co.weldedor.nerolandcore.data;

import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The "erase my data" hub: every mod registers its eraser, {@link #eraseAll} runs them all for one player. */
public final class PlayerDataErasure {
    private static final Logger LOG = LoggerFactory.getLogger("NerolandCore/erasure");
    private static final CopyOnWriteArrayList<PlayerDataEraser> ERASERS = new CopyOnWriteArrayList<>();

    private PlayerDataErasure() {}

    /** Adds an eraser; one already registered is ignored. */
    public static void register(PlayerDataEraser eraser) {
        ERASERS.addIfAbsent(eraser);
    }

    /**
     * Erases {@code player}'s data in every registered mod. One eraser that fails does not stop the
     * others; returns true when all succeeded (each failure is logged).
     */
    public static boolean eraseAll(MinecraftServer server, UUID player) {
        boolean ok = true;
        for (PlayerDataEraser eraser : ERASERS) {
            try {
                eraser.erase(server, player);
            } catch (RuntimeException | LinkageError e) {
                ok = false;
                LOG.warn("Erasing player data with {} failed: {}", eraser.getClass().getName(), e.toString());
            }
        }
        return ok;
    }
}
