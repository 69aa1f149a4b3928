package za.co.weldedor.neromaps.survival;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import za.co.weldedor.neromaps.server.tiles.CaptureService;

/**
 * An index of where survival map things (signposts, trail markers, wall maps) have been seen, per
 * dimension.
 *
 * <p>This is a cache and nothing more. Each placed block refreshes its own entry with what it
 * currently holds; entries that are not refreshed age out in {@link #second}, so a block that is
 * gone disappears from the index on its own.
 */
public final class PlacedIndex {

    private PlacedIndex() {}

    public enum Kind { SIGNPOST, TRAIL_MARKER, WALL_MAP }

    /**
     * One placed thing.
     *
     * @param lastTick the server tick this entry was last refreshed on
     */
    public record Entry(Kind kind, BlockPos pos, int lastTick,
            String label, int glyph, int colour, boolean shown) {}

    /** Dimension id to packed position to entry. */
    private static final Map<String, Map<Long, Entry>> BY_DIM = new HashMap<>();

    private static int wallMaps;

    private static int now(ServerLevel level) {
        return level.getServer().getTickCount();
    }

    private static void put(ServerLevel level, Entry entry) {
        BY_DIM.computeIfAbsent(CaptureService.dimension(level), dimension -> new HashMap<>())
                .put(entry.pos().asLong(), entry);
    }

    /**
     * A wall map was seen. {@code hasArea} is stored as the entry's {@code shown} flag and decides
     * whether the map is counted in {@link #wallMaps()}.
     */
    public static void touchWallMap(ServerLevel level, BlockPos pos, boolean hasArea) {
        put(level, new Entry(Kind.WALL_MAP, pos.immutable(), now(level), "", 0, 0, hasArea));
    }

    /** A signpost was seen, with the label, glyph, colour and visibility the layer shows. */
    public static void touchSignpost(ServerLevel level, BlockPos pos, String label, int glyph, int colour,
            boolean shown) {
        put(level, new Entry(Kind.SIGNPOST, pos.immutable(), now(level), label, glyph, colour, shown));
    }

    public static void touchTrailMarker(ServerLevel level, BlockPos pos, int colour) {
        put(level, new Entry(Kind.TRAIL_MARKER, pos.immutable(), now(level), "", 0, colour, true));
    }

    /** A fresh list of one kind in one dimension. */
    public static List<Entry> entries(String dimension, Kind kind) {
        Map<Long, Entry> map = BY_DIM.get(dimension);
        if (map == null) {
            return List.of();
        }
        List<Entry> out = new ArrayList<>();
        for (Entry entry : map.values()) {
            if (entry.kind() == kind) {
                out.add(entry);
            }
        }
        return out;
    }

    /**
     * Once a second: drop entries not refreshed within the last 60 ticks, drop empty dimensions, and
     * pass the wall-map count on to {@link CaptureService} when it changes.
     */
    public static void second(MinecraftServer server) {
        int cutoff = server.getTickCount() - 60;
        int walls = 0;
        Iterator<Map<Long, Entry>> dims = BY_DIM.values().iterator();
        while (dims.hasNext()) {
            Map<Long, Entry> map = dims.next();
            map.values().removeIf(entry -> entry.lastTick() < cutoff);
            for (Entry entry : map.values()) {
                // Count only wall maps that carry an area.
                if (entry.kind() == Kind.WALL_MAP && entry.shown()) {
                    walls++;
                }
            }
            if (map.isEmpty()) {
                dims.remove();
            }
        }
        if (walls != wallMaps) {
            wallMaps = walls;
            CaptureService.setWallMaps(walls);
        }
    }

    /** Wall maps with an area that are currently in the index. */
    public static int wallMaps() {
        return wallMaps;
    }

    /** Forget everything. */
    public static void reset() {
        BY_DIM.clear();
        wallMaps = 0;
    }
}
