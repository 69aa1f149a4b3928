package za.co.weldedor.neromaps.data;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import za.co.weldedor.nerolandcore.data.SavedDataRecovery;

/**
 * NeroMaps attachment to the data-layer base — routes NeroMaps world-saved
 * state through {@link SavedDataRecovery}. Thin by design: the recovery
 * capability lives in the shared base; NeroMaps only names its stores.
 *
 * <p>The store-name labels here ({@code "neromaps:<store>"}) identify the
 * stores in the shared base; renaming one is a visible change.
 */
public final class NeroMapsSavedData {
    private NeroMapsSavedData() {}

    /**
     * The recovery-store label for a NeroMaps store
     * (e.g. {@code label("explored_map") == "neromaps:explored_map"}).
     */
    public static String label(String store) {
        return "neromaps:" + store;
    }

    /**
     * Fetch (or create) a NeroMaps saved-data store through the shared recovery base.
     */
    public static <T extends SavedData> T get(ServerLevel level, SavedDataType<T> type,
                                              Supplier<T> fresh, String store) {
        return SavedDataRecovery.get(level, type, fresh, label(store));
    }

    /**
     * Snapshot a currently-open NeroMaps store out of band. {@code instance}
     * should be the live store for {@code store}.
     */
    public static <T extends SavedData> void backupNow(ServerLevel level, SavedDataType<T> type,
                                                       T instance, String store) {
        SavedDataRecovery.backupNow(level, type, instance, label(store));
    }
}
