// Working replacement for NerolandCore's za.co.weldedor.nerolandcore.map.MapEvents, written from NeroMaps' callers (the real library is not served by any registry).
package za.co.weldedor.nerolandcore.map;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Providers tell map views that a layer changed ({@link #fire}); views listen ({@link #onLayerChanged}). */
public final class MapEvents {
    private static final Logger LOG = LoggerFactory.getLogger("NerolandCore/map");
    private static final List<Consumer<LayerChanged>> LISTENERS = new CopyOnWriteArrayList<>();

    private MapEvents() {}

    /** {@code layer} changed in {@code dimension}, for one viewer ({@code audience}) or for all (null). */
    public record LayerChanged(ResourceKey<Level> dimension, Identifier layer, @Nullable UUID audience) {}

    public static void onLayerChanged(Consumer<LayerChanged> listener) {
        LISTENERS.add(listener);
    }

    /** Tells every listener, on the caller's thread; a listener that throws is logged and skipped. */
    public static void fire(LayerChanged event) {
        for (Consumer<LayerChanged> l : LISTENERS) {
            try {
                l.accept(event);
            } catch (RuntimeException e) {
                LOG.warn("A map layer listener failed on {}: {}", event.layer(), e.toString());
            }
        }
    }
}
