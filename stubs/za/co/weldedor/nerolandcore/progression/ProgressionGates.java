// Working replacement for NerolandCore's za.co.weldedor.nerolandcore.progression.ProgressionGates, written from NeroMaps' callers (the real library is not served by any registry).
package za.co.weldedor.nerolandcore.progression;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.mojang.serialization.Codec;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import za.co.weldedor.nerolandcore.data.SavedDataCompat;
import za.co.weldedor.nerolandcore.data.SavedDataRecovery;

/**
 * Progression gates: named milestones a player opens once. The opened gates are kept per player in
 * the world's saved data ({@code nerolandcore:progression_gates}, with the overworld's data), so a
 * gate stays open across restarts and opening it again does nothing.
 */
public final class ProgressionGates {
    private static final Logger LOG = LoggerFactory.getLogger("NerolandCore/progression");

    private ProgressionGates() {}

    /** Opens {@code gate} for {@code player}; true the first time, false when it was already open. */
    public static boolean open(MinecraftServer server, UUID player, Identifier gate) {
        Gates gates = gates(server);
        synchronized (gates) {
            if (!gates.byPlayer.computeIfAbsent(player.toString(), k -> new LinkedHashSet<>()).add(gate.toString())) {
                return false;
            }
            gates.setDirty();
        }
        LOG.info("Progression gate {} opened for {}", gate, player);
        return true;
    }

    /** True when {@code player} has opened {@code gate}. */
    public static boolean isOpen(MinecraftServer server, UUID player, Identifier gate) {
        Gates gates = gates(server);
        synchronized (gates) {
            Set<String> open = gates.byPlayer.get(player.toString());
            return open != null && open.contains(gate.toString());
        }
    }

    private static Gates gates(MinecraftServer server) {
        return SavedDataRecovery.get(server.overworld(), Gates.TYPE, Gates::new, "nerolandcore:progression_gates");
    }

    /** The saved store: player UUID -> opened gate ids. */
    static final class Gates extends SavedData {
        static final Codec<Gates> CODEC = Codec.unboundedMap(Codec.STRING, Codec.STRING.listOf())
                .xmap(Gates::new, Gates::toMap);
        static final SavedDataType<Gates> TYPE = SavedDataCompat.type(
                Identifier.fromNamespaceAndPath("nerolandcore", "progression_gates"), Gates::new, CODEC);

        final Map<String, Set<String>> byPlayer = new LinkedHashMap<>();

        Gates() {}

        private Gates(Map<String, List<String>> saved) {
            saved.forEach((player, gates) -> byPlayer.put(player, new LinkedHashSet<>(gates)));
        }

        private synchronized Map<String, List<String>> toMap() {
            Map<String, List<String>> out = new LinkedHashMap<>();
            byPlayer.forEach((player, gates) -> out.put(player, new ArrayList<>(gates)));
            return out;
        }
    }
}
