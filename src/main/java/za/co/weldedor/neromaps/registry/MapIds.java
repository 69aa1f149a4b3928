/*
 * Plain string ids for every NeroMaps block, item and sound event, kept free of game types so the
 * names can be used anywhere. The block, block entity and item registries pass the same names as
 * their own string literals rather than these constants, so renaming an id here means changing
 * those literals too to keep them matching.
 */
package za.co.weldedor.neromaps.registry;

import java.util.List;

/** Registry id names, kept free of any {@code net.minecraft} type. */
public final class MapIds {

    /**
     * Holds only constants, so it is never instantiated.
     */
    private MapIds() {}

    // --- blocks -------------------------------------------------------------
    public static final String CARTOGRAPHY_DESK = "cartography_desk";
    public static final String WALL_MAP = "wall_map";
    public static final String SIGNPOST = "signpost";
    public static final String MAP_TABLE = "map_table";
    public static final String TRAIL_MARKER = "trail_marker";

    // --- items --------------------------------------------------------------
    public static final String ATLAS_BLANK = "atlas_blank";
    /**
     * The ids from here on are items only. The ITEMS list below puts the five block ids first and
     * these five after them. List.of keeps that order, refuses null entries and cannot be
     * modified.
     */
    public static final String ATLAS = "atlas";
    public static final String ATLAS_UPGRADE_PAGES = "atlas_upgrade_pages";
    public static final String ATLAS_UPGRADE_BINDING = "atlas_upgrade_binding";
    public static final String WAYPOINT_COMPASS = "waypoint_compass";

    /** Block ids. */
    public static final List<String> BLOCKS = List.of(CARTOGRAPHY_DESK, WALL_MAP, SIGNPOST, MAP_TABLE, TRAIL_MARKER);

    /** Item ids, including the block items. */
    public static final List<String> ITEMS = List.of(
            CARTOGRAPHY_DESK,
            WALL_MAP,
            SIGNPOST,
            MAP_TABLE,
            TRAIL_MARKER,
            ATLAS_BLANK,
            ATLAS,
            ATLAS_UPGRADE_PAGES,
            ATLAS_UPGRADE_BINDING,
            WAYPOINT_COMPASS);

    /** Sound event ids. */
    public static final List<String> SOUNDS = List.of(
            "atlas.merge",
            "atlas.open",
            "compass.lock",
            "desk.copy",
            "desk.print",
            "map_table.hum",
            "share.accept",
            "share.request",
            "share.revoke",
            "signpost.write",
            "spyglass.mark",
            "survey.ping",
            "trail_marker.place",
            "ui.click",
            "ui.map_close",
            "ui.map_open",
            "ui.zoom",
            "wall_map.set",
            "waypoint.create",
            "waypoint.death",
            "waypoint.remove");
}
