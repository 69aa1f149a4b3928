// Working replacement for NerolandCore's za.co.weldedor.nerolandcore.map.MapMarker, written from NeroMaps' callers (the real library is not served by any registry).
package za.co.weldedor.nerolandcore.map;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A point on a layer: id (unique in its layer), layer, level, block position, icon (null = the
 * layer's), colour (ARGB), label and detail lines.
 */
public record MapMarker(String id, Identifier layer, ResourceKey<Level> dimension, int x, int y, int z,
                        @Nullable Identifier icon, int argb, @Nullable MapLabel label, List<MapLabel> details) {
    public MapMarker {
        details = details == null ? List.of() : List.copyOf(details);
    }

    public static Builder builder(String id, Identifier layer, ResourceKey<Level> dimension, BlockPos pos) {
        return new Builder(id, layer, dimension, pos);
    }

    /** Builds a marker; white, with the layer's icon and no label unless set. */
    public static final class Builder {
        private final String id;
        private final Identifier layer;
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;
        private @Nullable Identifier icon;
        private int argb = 0xFFFFFFFF;
        private @Nullable MapLabel label;

        private Builder(String id, Identifier layer, ResourceKey<Level> dimension, BlockPos pos) {
            this.id = id;
            this.layer = layer;
            this.dimension = dimension;
            this.pos = pos;
        }

        public Builder icon(@Nullable Identifier icon) {
            this.icon = icon;
            return this;
        }

        public Builder argb(int argb) {
            this.argb = argb;
            return this;
        }

        public Builder label(@Nullable MapLabel label) {
            this.label = label;
            return this;
        }

        public MapMarker build() {
            return new MapMarker(id, layer, dimension, pos.getX(), pos.getY(), pos.getZ(), icon, argb, label, List.of());
        }
    }
}
