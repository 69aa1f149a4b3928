// Working replacement for NerolandCore's za.co.weldedor.nerolandcore.data.PlayerDataExport, written from NeroMaps' callers (the real library is not served by any registry).
package za.co.weldedor.nerolandcore.data;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.google.gson.JsonObject;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The "export my data" hub: each mod registers what it keeps about a player; {@link #export} gathers it. */
public final class PlayerDataExport {
    private static final Logger LOG = LoggerFactory.getLogger("NerolandCore/export");
    /** Exporters by mod id, in registration order. */
    private static final Map<String, Exporter> EXPORTERS = Collections.synchronizedMap(new LinkedHashMap<>());

    private PlayerDataExport() {}

    /** One mod's export: its data about a player, or null when it keeps nothing. */
    @FunctionalInterface
    public interface Exporter {
        @Nullable JsonObject export(MinecraftServer server, UUID player);
    }

    /** Sets the exporter of {@code modId} (a second one for the same mod replaces the first). */
    public static void register(String modId, Exporter exporter) {
        EXPORTERS.put(modId, exporter);
    }

    /**
     * Everything the registered mods keep about {@code player}, keyed by mod id. A mod with nothing
     * for the player is left out; one whose exporter fails is left out and logged.
     */
    public static JsonObject export(MinecraftServer server, UUID player) {
        Map<String, Exporter> exporters;
        synchronized (EXPORTERS) {
            exporters = new LinkedHashMap<>(EXPORTERS);
        }
        JsonObject out = new JsonObject();
        for (Map.Entry<String, Exporter> e : exporters.entrySet()) {
            try {
                JsonObject data = e.getValue().export(server, player);
                if (data != null) {
                    out.add(e.getKey(), data);
                }
            } catch (RuntimeException | LinkageError ex) {
                LOG.warn("Exporting player data of {} failed: {}", e.getKey(), ex.toString());
            }
        }
        return out;
    }
}
