package za.co.weldedor.neromaps.data;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.MinecraftServer;

import za.co.weldedor.nerolandcore.data.PlayerDataEraser;
import za.co.weldedor.nerolandcore.data.PlayerDataErasure;
import za.co.weldedor.neromaps.NeroMapsCommon;

/**
 * NeroMaps' data-layer facade for per-player erasure on account deletion.
 *
 * <p>One {@link PlayerDataErasure} hook wipes every registered per-player
 * store by iterating a registry of {@link StoreEraser}s.
 *
 * <p><b>Failure isolation.</b> One store's failure must not stop the others:
 * each eraser is wrapped in a {@code RuntimeException | LinkageError} catch (not
 * bare {@code Throwable}). A failed store is logged and the erasure as a whole
 * fails afterwards, but every healthy store is still erased — the erasure is
 * best-effort but never silent.
 */
public final class NeroMapsData {

    /**
     * One in-scope store's per-player erasure step. {@link #erase} deletes that
     * player's data from the store; {@link #backupNow} then snapshots the
     * resulting state so the backup reflects the erasure too.
     */
    public interface StoreEraser {
        /** Short stable store name for the log line. */
        String name();
        /** Erase the departing player's data from this store. */
        void erase(MinecraftServer server, UUID player);
        /** Snapshot the store's current state into its backup. */
        void backupNow(MinecraftServer server);
    }

    /** Registered in-scope stores. */
    private static final List<StoreEraser> STORES = new CopyOnWriteArrayList<>();

    /** Built once; on-account-deletion data wipe. */
    private static final PlayerDataEraser ERASER = NeroMapsData::eraseAll;

    private static final AtomicBoolean REGISTERED = new AtomicBoolean();

    private NeroMapsData() {}

    /**
     * Register the on-account-deletion erasure hook. Exactly once per JVM;
     * idempotent on re-entry.
     */
    public static void init() {
        if (REGISTERED.compareAndSet(false, true)) {
            PlayerDataErasure.register(ERASER);
            NeroMapsCommon.LOGGER.debug("[NeroMaps] data-erasure hook registered ({} store(s))", STORES.size());
        }
    }

    /** Register an in-scope store with the erasure pass; a store already registered is ignored. */
    public static void addStore(StoreEraser store) {
        if (store == null) {
            throw new IllegalArgumentException("A NeroMaps store eraser must not be null");
        }
        if (!STORES.contains(store)) {
            STORES.add(store);
        }
    }

    /** Remove an in-scope store from the erasure pass. */
    public static boolean removeStore(StoreEraser store) { return STORES.remove(store); }

    /** Number of registered stores. */
    public static int storeCount() { return STORES.size(); }

    /** Whether the on-account-deletion erasure hook is registered (diagnostics). */
    public static boolean isRegistered() { return REGISTERED.get(); }

    /** The eraser instance (identity checks). */
    public static PlayerDataEraser eraser() { return ERASER; }

    private static void eraseAll(MinecraftServer server, UUID player) {
        int failed = 0;
        for (StoreEraser store : STORES) {
            try {
                store.erase(server, player);
                store.backupNow(server);
            } catch (RuntimeException | LinkageError e) {
                failed++;
                // Log and continue: never stop the other stores. The failed
                // store is not erased, so throw once at the end (best-effort,
                // never silent).
                NeroMapsCommon.LOGGER.warn(
                        "[NeroMaps] erasure step for store '{}' failed ({}); continuing with the rest.",
                        store.name(), e.getClass().getName());
            }
        }
        if (failed > 0) {
            throw new IllegalStateException(
                    "NeroMaps erasure incomplete: " + failed + " of " + STORES.size() + " store(s) failed");
        }
    }
}
