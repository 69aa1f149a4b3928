package za.co.weldedor.neromaps.fog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import za.co.weldedor.neromaps.store.ConsentLedger;
import za.co.weldedor.neromaps.store.ExploredMap;
import za.co.weldedor.neromaps.store.MapPlayerState;
import za.co.weldedor.neromaps.store.PlayerRecord;

/**
 * One viewer's effective fog-of-war in one dimension: the viewer's own explored map plus those of
 * the players sharing their map with the viewer. Answers "is chunk (cx, cz) visible?", "is any chunk
 * of tile (tx, tz) visible?", and "OR one whole 32-region into a scratch".
 */
public final class Visibility {

    public static final long[] FULL = {-1L, -1L, -1L, -1L};
    /**
     * True when every chunk is visible and everything short-circuits.
     */
    private final boolean everything;
    private final String dimension;
    private final List<ExploredMap> maps;

    private Visibility(boolean everything, String dimension, List<ExploredMap> maps) {
        this.everything = everything;
        this.dimension = dimension;
        this.maps = maps;
    }

    /**
     * Distils the viewer's effective fog-of-war to a {@link Visibility}; a public map sees everything.
     */
    public static Visibility of(MapPlayerState state, UUID viewer, String dimension, boolean publicMap) {
        if (publicMap) {
            return new Visibility(true, dimension, List.of());
        }
        List<ExploredMap> maps = new ArrayList<>(2);
        state.find(viewer).map(PlayerRecord::explored).ifPresent(maps::add);
        for (UUID sharer : new ConsentLedger(state, () -> 0L).mapSharersFor(viewer, dimension)) {
            state.find(sharer).map(PlayerRecord::explored).ifPresent(maps::add);
        }
        return new Visibility(false, dimension, maps);
    }

    public boolean everything() {
        return everything;
    }

    /**
     * Is chunk (cx, cz) explored by anyone in the group?
     */
    public boolean chunk(int chunkX, int chunkZ) {
        if (everything) {
            return true;
        }
        for (ExploredMap m : maps) {
            if (m.isExplored(dimension, chunkX, chunkZ)) {
                return true;
            }
        }
        return false;
    }

    /**
     * ORs whichever members hold this 32-region into {@code out}. Returns whether ANY do - false
     * means the region is unexplored for the whole group.
     */
    public boolean orRegion(int regionX, int regionZ, long[] out) {
        long key = ExploredMap.regionKey(regionX, regionZ);
        boolean any = false;
        for (ExploredMap m : maps) {
            long[] bits = m.regionBits(dimension, key);
            if (bits != null) {
                for (int i = 0; i < out.length && i < bits.length; i++) {
                    out[i] |= bits[i];
                }
                any = true;
            }
        }
        return any;
    }

    /**
     * The dimension this snapshot covers.
     */
    public String dimension() {
        return dimension;
    }

    /**
     * Does any member's explored map report an explored chunk in tile (tx, tz)?
     */
    public boolean anyInTile(int tx, int tz) {
        if (everything) {
            return true;
        }
        for (ExploredMap m : maps) {
            if (m.anyInTile(dimension, tx, tz)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Zero/full predicates over the first four words of a mask.
     */
    public static boolean empty(long[] mask) {
        return (mask[0] | mask[1] | mask[2] | mask[3]) == 0;
    }

    public static boolean full(long[] mask) {
        return (mask[0] & mask[1] & mask[2] & mask[3]) == -1L;
    }
}
