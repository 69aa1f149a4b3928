// Working replacement for NerolandCore's za.co.weldedor.nerolandcore.map.MapDimensionBadge, written from NeroMaps' callers (the real library is not served by any registry).
package za.co.weldedor.nerolandcore.map;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** A mark a provider puts on a whole level (shown beside the level's name), with an optional label. */
public record MapDimensionBadge(Identifier id, ResourceKey<Level> dimension, Identifier icon, @Nullable MapLabel label) {}
