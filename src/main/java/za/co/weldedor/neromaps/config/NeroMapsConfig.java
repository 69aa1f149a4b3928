package za.co.weldedor.neromaps.config;

import za.co.weldedor.nerolandcore.config.ConfigManager;
import za.co.weldedor.nerolandcore.config.ConfigSchema;
import za.co.weldedor.nerolandcore.config.ConfigValue;

/**
 * NeroMaps configuration, backed by the shared WeldeDor config runtime.
 *
 * <p>The crash-telemetry switch is {@link #isTelemetryEnabled()}.
 */
public final class NeroMapsConfig {
    public static final ConfigSchema SCHEMA = ConfigSchema.create("neromaps", "NeroMaps configuration.");

    /**
     * Crash reporting, on by default. The description lists exactly what is sent
     * and what never is; toggling it takes effect on the next restart.
     */
    private static final ConfigValue<Boolean> TELEMETRY = SCHEMA.bool("telemetryEnabled", true, false,
            "send anonymous, NeroMaps-only crash reports (Sentry, EU servers) - ON by default. "
                    + "Sends the stack trace, mod/MC/loader/OS/Java versions and your other installed "
                    + "mods' ids and versions; never your IP, username, UUID, position, world data or "
                    + "chat; file paths are scrubbed of your account name. Set false to opt out of "
                    + "all of it (takes effect on restart). See PRIVACY.md");

    private static final ConfigValue<Boolean> CAVE_MODE = SCHEMA.bool("caveMode", true, true,
            "allow the client-only cave-mode slice on the minimap (server policy; default allowed)");

    // ---- server entity radar policy ----
    // Hostile/passive/tamed/vehicles/items default on; showing other players
    // defaults off.
    private static final ConfigValue<Boolean> RADAR_HOSTILE = SCHEMA.bool("radarHostile", true, true,
            "allow hostile mobs on the entity radar (server policy)");
    private static final ConfigValue<Boolean> RADAR_PASSIVE = SCHEMA.bool("radarPassive", true, true,
            "allow passive mobs on the entity radar (server policy)");
    private static final ConfigValue<Boolean> RADAR_TAMED = SCHEMA.bool("radarTamed", true, true,
            "allow tamed animals on the entity radar (server policy)");
    private static final ConfigValue<Boolean> RADAR_VEHICLES = SCHEMA.bool("radarVehicles", true, true,
            "allow boats and minecarts on the entity radar (server policy)");
    private static final ConfigValue<Boolean> RADAR_ITEMS = SCHEMA.bool("radarItems", true, true,
            "allow dropped items on the entity radar (server policy)");
    private static final ConfigValue<Boolean> RADAR_PLAYERS = SCHEMA.bool("radarPlayers", false, true,
            "show other players on the entity radar (server policy; off by default; never sneaking or invisible players)");

    /** Teleport to own waypoints, operators only — off by default. */
    private static final ConfigValue<Boolean> WAYPOINT_TELEPORT = SCHEMA.bool("waypointTeleport", false, true,
            "let operators teleport to their own waypoints (server policy; off by default; operators only even when on)");

    /** Death-point waypoints: the last three deaths become waypoints (server policy). */
    private static final ConfigValue<Boolean> DEATH_WAYPOINTS = SCHEMA.bool("deathWaypoints", true, true,
            "record each player's last three death points as waypoints (server policy; players can still turn their own off)");

    /** Cap on waypoints per player (server policy). */
    private static final ConfigValue<Integer> WAYPOINT_LIMIT = SCHEMA.intRange("waypointLimit", 256, 1, 4096, true,
            "most waypoints one player may keep (server policy)");

    // ---- public map + server capture ----
    /** Public map — server-wide: every player sees all terrain the server
     *  has captured, without fog of war. Off by default; players are told on
     *  join while it is on. */
    private static final ConfigValue<Boolean> PUBLIC_MAP = SCHEMA.bool("publicMap", false, true,
            "public map: every player sees all terrain the server has captured, "
                    + "without fog of war. Players are told on join while this is on "
                    + "(server policy; off by default)");

    /** Explored chunks around a player each second, clamped to the
     *  view distance. */
    private static final ConfigValue<Integer> EXPLORE_RADIUS = SCHEMA.intRange("exploreRadiusChunks", 8, 1, 32, true,
            "chunks around a player that count as explored each second "
                    + "(server policy; clamped to the view distance)");

    /** Server capture — terrain snapshots for the app, wall maps and shared maps.
     *  Reads only chunks that are already loaded; nothing is loaded or generated
     *  for the map. */
    private static final ConfigValue<Boolean> SERVER_CAPTURE = SCHEMA.bool("serverCapture", true, true,
            "capture terrain tiles on the server for the app, wall maps and shared maps "
                    + "(server policy). Only already-loaded chunks are read; nothing is ever "
                    + "loaded or generated for the map");

    /** Debug overlays (grid, chunk borders, slime chunks; server policy). */
    private static final ConfigValue<Boolean> DEBUG_OVERLAYS = SCHEMA.bool("debugOverlays", false, true,
            "allow the grid, chunk-border and slime-chunk debug overlays (server policy)");

    /** Comma-separated deny words for waypoint/signpost names. */
    private static final ConfigValue<String> NAME_DENY_LIST = SCHEMA.string("nameDenyList", "", false,
            "comma-separated words rejected in waypoint and signpost names (case-insensitive; empty = none)");

    // ---- capture throttling ----
    private static final ConfigValue<Integer> CAPTURE_BUDGET = SCHEMA.intRange("captureBudgetMicros", 1000, 50, 20000, false,
            "server-thread time per tick for terrain snapshots, in microseconds");
    private static final ConfigValue<Integer> CAPTURE_MIN_TPS = SCHEMA.intRange("captureMinTps", 15, 1, 20, false,
            "capture pauses entirely while the server runs below this many ticks per second");
    private static final ConfigValue<Integer> CAPTURE_DEMAND = SCHEMA.intRange("captureDemandMinutes", 30, 1, 1440, false,
            "minutes capture keeps running after the last request for server tiles");

    // ---- server tile store limits ----
    private static final ConfigValue<Integer> TILE_CACHE_MB = SCHEMA.intRange("serverTileCacheMb", 32, 4, 1024, false,
            "memory for decoded and encoded server tiles, in MB");
    private static final ConfigValue<Integer> TILE_DISK_MB = SCHEMA.intRange("serverTileDiskMb", 2048, 16, 65536, false,
            "disk cap for server tiles under the world's data folder, in MB (least recently read go first)");

    /** Revealed-area storage: 32×32-chunk region bitsets per
     *  player per dimension — 128 bytes each. */
    private static final ConfigValue<Integer> MAX_EXPLORED_REGIONS = SCHEMA.intRange("maxExploredRegions", 4096, 16, 65536, false,
            "most explored 32 x 32-chunk regions recorded per player per dimension (128 bytes each)");

    private NeroMapsConfig() {}

    public static boolean isTelemetryEnabled() { return TELEMETRY.get(); }

    public static boolean caveModeAllowed() { return CAVE_MODE.get(); }

    public static boolean radarHostile() { return RADAR_HOSTILE.get(); }

    public static boolean radarPassive() { return RADAR_PASSIVE.get(); }

    public static boolean radarTamed() { return RADAR_TAMED.get(); }

    public static boolean radarVehicles() { return RADAR_VEHICLES.get(); }

    public static boolean radarItems() { return RADAR_ITEMS.get(); }

    public static boolean radarPlayers() { return RADAR_PLAYERS.get(); }

    public static boolean waypointTeleport() { return WAYPOINT_TELEPORT.get(); }

    public static boolean deathWaypoints() { return DEATH_WAYPOINTS.get(); }

    public static int waypointLimit() { return WAYPOINT_LIMIT.get(); }

    public static boolean publicMap() { return PUBLIC_MAP.get(); }

    public static int exploreRadiusChunks() { return EXPLORE_RADIUS.get(); }

    public static boolean serverCapture() { return SERVER_CAPTURE.get(); }

    public static boolean debugOverlays() { return DEBUG_OVERLAYS.get(); }

    public static String nameDenyList() { return NAME_DENY_LIST.get(); }

    public static int captureBudgetMicros() { return CAPTURE_BUDGET.get(); }

    public static int captureMinTps() { return CAPTURE_MIN_TPS.get(); }

    public static int captureDemandMinutes() { return CAPTURE_DEMAND.get(); }

    public static int serverTileCacheMb() { return TILE_CACHE_MB.get(); }

    public static int serverTileDiskMb() { return TILE_DISK_MB.get(); }

    public static int maxExploredRegions() { return MAX_EXPLORED_REGIONS.get(); }

    /**
     * Register this schema with the config manager.
     */
    public static void init() { ConfigManager.register(SCHEMA); }
}
