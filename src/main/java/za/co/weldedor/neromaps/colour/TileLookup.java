package za.co.weldedor.neromaps.colour;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neromaps.tile.Tile;

/** Looks up neighbouring tiles by lod and tile coordinates. */
@FunctionalInterface
public interface TileLookup {
    /** {@code null} when that lod/tx/tz tile is not available. */
    @Nullable
    Tile get(int lod, int tx, int tz);

    TileLookup NONE = (lod, tx, tz) -> null;
}
