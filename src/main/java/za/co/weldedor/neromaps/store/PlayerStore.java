package za.co.weldedor.neromaps.store;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.data.PlayerDataExport;
import za.co.weldedor.neromaps.data.NeroMapsData;
import za.co.weldedor.neromaps.data.NeroMapsSavedData;

/**
 * Domain facade over the one {@code neromaps:players} store. Registers its eraser
 * with the shared hub at init.
 */
public final class PlayerStore {
    private static final List<BiConsumer<UUID, List<UUID>>> ERASE_LISTENERS = new CopyOnWriteArrayList<>();

    private static final NeroMapsData.StoreEraser ERASER = new NeroMapsData.StoreEraser() {
        @Override public String name() {
            return MapPlayerState.STORE;
        }

        @Override public void erase(MinecraftServer server, UUID player) {
            // offline → the injected test state
            MapPlayerState state = server != null
                    ? PlayerStore.get(server) : detached;
            if (state == null) {
                return;
            }
            List<UUID> touched = state.erase(player);
            for (BiConsumer<UUID, List<UUID>> l : ERASE_LISTENERS) {
                l.accept(player, touched);
            }
        }

        @Override public void backupNow(MinecraftServer server) {
            if (server == null) {
                return;  // no running server
            }
            NeroMapsSavedData.backupNow(server.overworld(), MapPlayerState.TYPE, PlayerStore.get(server),
                    MapPlayerState.STORE);
        }
    };

    /** Tests only: detach from the server (and its data file) entirely. */
    @Nullable
    private static volatile MapPlayerState detached;

    public static void detachedForTest(@Nullable MapPlayerState state) {
        detached = state;
    }

    private PlayerStore() {
    }

    /** Register with the shared erase hub and the full-export fan-out. */
    public static void init() {
        NeroMapsData.addStore(ERASER);
        PlayerDataExport.register("neromaps",
                CoreExport::export);
    }

    /** The envelope, created on demand in the overworld's data. */
    public static MapPlayerState get(MinecraftServer server) {
        return NeroMapsSavedData.get(server.overworld(), MapPlayerState.TYPE, MapPlayerState::new,
                MapPlayerState.STORE);
    }

    /** Let other modules notice their per-player state was just purged. */
    public static void onErased(BiConsumer<UUID, List<UUID>> listener) {
        ERASE_LISTENERS.add(listener);
    }

    /** Exposed for tests that assert the erase hub carries this store. */
    public static NeroMapsData.StoreEraser eraser() {
        return ERASER;
    }
}
