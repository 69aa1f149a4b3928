package za.co.weldedor.neromaps.client;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neromaps.NeroMapsCommon;
import za.co.weldedor.neromaps.cache.TileDiskCache;
import za.co.weldedor.neromaps.client.hud.MinimapHud;
import za.co.weldedor.neromaps.client.screen.MapSettingsScreen;
import za.co.weldedor.neromaps.client.screen.WorldMapScreen;
import za.co.weldedor.neromaps.compat.PlayerMessages;
import za.co.weldedor.neromaps.engine.LongObjMap;
import za.co.weldedor.neromaps.engine.MapStore;
import za.co.weldedor.neromaps.engine.ScanResult;
import za.co.weldedor.neromaps.perf.PerfCounters;
import za.co.weldedor.neromaps.policy.PolicySnapshot;
import za.co.weldedor.neromaps.scan.ChunkColumns;
import za.co.weldedor.neromaps.scan.ColumnScanner;
import za.co.weldedor.neromaps.settings.MapPresets;
import za.co.weldedor.neromaps.settings.MinimapSettings;
import za.co.weldedor.neromaps.tile.TileKey;

/**
 * The client mapping pipeline: detects dirty chunks, captures plain-data
 * {@link ChunkSnapshot}s on the client thread, scans them off-thread, and
 * applies the results to the per-dimension {@link MapStore}.
 *
 * <p>Scans run off the client thread and see only snapshot data; cave mode
 * is layered on top of the surface map.
 */
public final class ClientMap {

    public static final MinimapSettings SETTINGS = new MinimapSettings();

    private static @Nullable Path settingsFile;
    /** Capacity of the scan executor's queue. */
    public static final int SCAN_QUEUE = 256;
    /** At most this many chunks are picked per map per tick. */
    public static final int SNAPSHOTS_PER_TICK = 16;
    public static final long SNAPSHOT_BUDGET_NANOS = 1_000_000L;
    /** Coalescing: a block edit waits this long for neighbours to join the batch. */
    public static final int QUIET_TICKS = 10;
    /** ...but never more than this, however busy the world is being. */
    public static final int MAX_WAIT_TICKS = 40;
    /** Persistence cadence, in ticks. */
    public static final int FLUSH_TICKS = 600;

    private static @Nullable ThreadPoolExecutor scanExec;
    private static @Nullable ExecutorService ioExec;
    private static @Nullable TileDiskCache cache;

    private static @Nullable MapStore store;
    private static @Nullable ClientLevel level;
    /** Identifier string of the active dimension; "" when not ready. */
    private static String dimensionId = "";
    private static int epoch;
    private static long ticks;
    private static int pollRow;
    private static boolean listenerRegistered;

    /** Loader-side colour table registration already happened; tick then only
     * reloads the tables. */
    public static volatile boolean colourTablesRegisteredByLoader;

    /** Whether the active dimension has a ceiling. */
    private static boolean roofed;
    /** Logical build top, used by the roofed scan. */
    private static int logicalTop;
    /** Current cave-mode slice; Y+2, recentered as the player moves vertically. */
    private static int caveSlice = Integer.MIN_VALUE;
    private static boolean caveActive;
    /** HUD rows drawn above the minimap panel (beneficial + harmful row). */
    private static int effectRows;

    /** Dirty tracking: chunk key -> {first-mark tick, last-change tick}. */
    private static final LongObjMap<long[]> DIRTY = new LongObjMap<>(1024);
    private static final LongObjMap<long[]> CAVE_DIRTY = new LongObjMap<>(256);
    /** Polled loaded chunks: key -> identity hash of the chunk seen. */
    private static final LongObjMap<int[]> SEEN = new LongObjMap<>(2048);

    private static final ConcurrentLinkedQueue<ScanResult> RESULTS = new ConcurrentLinkedQueue<>();

    private static final long[] PICK_KEYS = new long[SNAPSHOTS_PER_TICK];
    private static final long[] PICK_DIST = new long[SNAPSHOTS_PER_TICK];

    private ClientMap() {
    }

    public static void init() {
        Minecraft mc = Minecraft.getInstance();
        Path game = mc.gameDirectory.toPath();
        settingsFile = game.resolve("config").resolve("neromaps-client.properties");
        SETTINGS.load(settingsFile);
        presetsFile = game.resolve("config").resolve("neromaps-presets.json");
        PRESETS.load(presetsFile);
        // The cast to long comes before the multiply, so sizes of 2048 MB and above do not
        // overflow int.
        cache = new TileDiskCache(game.resolve("neromaps").resolve("cache").resolve("v1"),
                (long) SETTINGS.cacheMb * 1024L * 1024L);
        // The queue is bounded; work beyond capacity stays in the dirty maps.
        scanExec = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(SCAN_QUEUE), r -> daemon(r, "NeroMaps scan"));
        // The IO queue is unbounded and single-threaded, so IO tasks never reject and run strictly
        // in order.
        ioExec = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), r -> daemon(r, "NeroMaps io"));
        TileDiskCache c = cache;
        ioExec.execute(c::scan);
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        // Daemon threads do not keep the JVM running at exit.
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY - 1); // below normal priority
        return t;
    }

    public static final MapPresets PRESETS = new MapPresets();
    private static @Nullable Path presetsFile;
    private static @Nullable Path dimensionDir;
    private static boolean reopen;
    private static boolean caveLockShown;
    private static int epochCave;

    public static void savePresets() {
        Path f = presetsFile;
        if (f == null) {
            return;
        }
        try {
            PRESETS.save(f);
        } catch (IOException e) {
            NeroMapsCommon.LOGGER.warn("[NeroMaps] could not save presets ({})", e.getClass().getSimpleName());
        }
    }

    /** Step to the next preset, apply it, announce it. */
    public static void cyclePreset(Minecraft mc) {
        String next = PRESETS.next(SETTINGS.preset);
        if (PRESETS.apply(next, SETTINGS)) {
            saveSettings();
            say(mc, Component.translatable("gui.neromaps.settings.presets.applied", presetName(next)));
        }
    }

    /** A preset's name, translated iff it is a built-in; user presets are literal. */
    public static Component presetName(String name) {
        return PRESETS.isBuiltIn(name)
                ? Component.translatable("gui.neromaps.settings.presets." + name)
                : Component.literal(name);
    }

    public static void saveSettings() {
        Path f = settingsFile;
        if (f == null) {
            return;
        }
        try {
            SETTINGS.save(f);
        } catch (IOException e) {
            NeroMapsCommon.LOGGER.warn("[NeroMaps] could not save client settings ({})", e.getClass().getSimpleName());
        }
    }

    public static @Nullable MapStore store() {
        return store;
    }

    public static @Nullable TileDiskCache cache() {
        return cache;
    }

    public static String dimensionId() {
        return dimensionId;
    }

    public static boolean roofed() {
        return roofed;
    }

    public static int effectRows() {
        return effectRows;
    }

    public static boolean caveActive() {
        return caveActive;
    }

    /** This world's cache folder; null when the current dimension has no disk cache. */
    public static @Nullable Path worldDir() {
        TileDiskCache c = cache;
        Path d = dimensionDir;
        // Two levels above the dimension folder. It is null whenever the disk tier is off for this
        // dimension.
        return c != null && d != null ? d.getParent().getParent() : null;
    }

    /** Whether the connection's policy allows overlays. */
    public static boolean overlaysAllowed() {
        return ClientState.INSTANCE.allows(PolicySnapshot.Feature.OVERLAYS);
    }

    /** Forces the store to be reopened on the next tick. */
    public static void reopenStore() {
        reopen = true;
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (settingsFile == null) {
            // init sets settingsFile, so this runs once.
            init(); // lazy initialisation on the first tick
        }
        // Colour tables ride the normal resource reload; registration happens
        // against the concrete manager exactly once per process. Loaders that
        // register up front skip the registration here.
        if (!listenerRegistered && mc.getResourceManager() instanceof ReloadableResourceManager rm) {
            // Set before registering, so a rejected registration is not retried every tick. The
            // one reload below still builds the tables.
            listenerRegistered = true;
            if (!colourTablesRegisteredByLoader) {
                try {
                    rm.registerReloadListener(ColourTables.INSTANCE);
                } catch (UnsupportedOperationException ex) {
                    NeroMapsCommon.LOGGER.warn("[NeroMaps] reload listeners are frozen; colour table will not follow resource reloads");
                }
            }
            ColourTables.reload(rm);
        }
        ClientState.INSTANCE.tick(mc);
        handleKeys(mc);
        ClientLevel lvl = mc.level;
        // A pending reopen forces a level switch below.
        if (reopen) {
            reopen = false;
            // When mc.level is also null, both sides are null and no switch happens. The reopen is
            // then consumed without effect.
            level = null;
        }
        LocalPlayer player = mc.player;
        if (lvl != level) {
            switchLevel(mc, lvl);
        }
        MapStore s = store;
        if (lvl == null || player == null || s == null) {
            return;
        }

        ticks++;
        // The arithmetic shift floors, so block -1 lands in chunk -1, not chunk 0.
        int pcx = player.getBlockX() >> 4;
        int pcz = player.getBlockZ() >> 4;
        updateCave(lvl, player, pcx, pcz);
        pollChunks(lvl, pcx, pcz);
        submitDirty(lvl, pcx, pcz);

        // Apply up to 64 results per tick; results from stale epochs are dropped.
        ScanResult r;
        // A cave result needs cave mode still active and the current cave epoch. A surface result
        // needs the current level epoch. Anything else came from a slice or level that has since
        // been replaced.
        for (int applied = 0; applied < 64 && (r = RESULTS.poll()) != null; applied++) {
            if (r.cave ? (caveActive && r.epoch == epochCave) : r.epoch == epoch) {
                s.apply(r);
            }
        }
        // Passes the player's chunk coordinates divided by 16 and floored. For example, chunk -17
        // gives -2.
        s.tick(pcx >> 4, pcz >> 4);
        // Writes out every 600 ticks, counted from the ticks this store has seen with a player
        // present.
        if (ticks % FLUSH_TICKS == 0) {
            s.flush();
        }
        effectRows = effectRows(player);
        Readouts.update(mc, lvl, player);

        PerfCounters.scanQueue.set(scanExec != null ? scanExec.getQueue().size() : 0);
        PerfCounters.dirtyChunks = DIRTY.size() + CAVE_DIRTY.size();
    }

    private static void handleKeys(Minecraft mc) {
        // Drain every key each tick so stale clicks can't fire later; keys that
        // open a screen only act while no screen is open.
        while (MapKeys.WORLD_MAP.consumeClick()) {
            if (screen(mc) == null && mc.level != null) {
                setScreen(mc, new WorldMapScreen());
            }
        }
        while (MapKeys.TOGGLE_MINIMAP.consumeClick()) {
            SETTINGS.enabled = !SETTINGS.enabled;
            SETTINGS.changed();
            saveSettings();
        }
        while (MapKeys.ZOOM_IN.consumeClick()) {
            SETTINGS.zoomStep(true);
            saveSettings();
        }
        while (MapKeys.ZOOM_OUT.consumeClick()) {
            SETTINGS.zoomStep(false);
            saveSettings();
        }
        while (MapKeys.NEW_WAYPOINT.consumeClick()) {
            if (screen(mc) == null) {
                ClientWaypoints.key(mc);
            }
        }
        while (MapKeys.TOGGLE_BEAMS.consumeClick()) {
            SETTINGS.beams = !SETTINGS.beams;
            SETTINGS.changed();
            saveSettings();
            say(mc, Component.translatable(SETTINGS.beams ? "neromaps.beams.on" : "neromaps.beams.off"));
        }
        while (MapKeys.CYCLE_PRESET.consumeClick()) {
            cyclePreset(mc);
        }
        while (MapKeys.OPEN_SETTINGS.consumeClick()) {
            if (screen(mc) == null) {
                setScreen(mc, new MapSettingsScreen(null));
            }
        }
    }

    /** The current screen. */
    public static @Nullable Screen screen(Minecraft mc) {
        return mc.gui.screen();
    }

    /** Opens the given screen, or closes the current one on null. */
    public static void setScreen(Minecraft mc, @Nullable Screen screen) {
        mc.gui.setScreen(screen);
    }

    public static boolean hudHidden(Minecraft mc) {
        return mc.gui.hud.isHidden();
    }

    private static void say(Minecraft mc, Component c) {
        if (mc.player != null) {
            PlayerMessages.overlay(mc.player, c);
        }
    }

    private static void switchLevel(Minecraft mc, @Nullable ClientLevel lvl) {
        MapStore old = store;
        if (old != null) {
            old.close();
        }
        store = null;
        level = lvl;
        // Scans already queued for the old level carry the old epoch and are dropped on arrival.
        epoch++;
        DIRTY.clear();
        CAVE_DIRTY.clear();
        SEEN.clear();
        RESULTS.clear();
        caveSlice = Integer.MIN_VALUE;
        // Rebuilt below; cleared first so every return path leaves them consistent.
        dimensionDir = null;
        dimensionId = "";
        // Without an IO executor no store is built, and tick returns early while store is null.
        if (lvl == null || ioExec == null) {
            return;
        }
        Identifier dim = lvl.dimension().identifier();
        dimensionId = dim.toString();
        roofed = lvl.dimensionType().hasCeiling();
        // The last usable Y. For example, minY -64 with logical height 384 gives 319.
        logicalTop = lvl.getMinY() + lvl.dimensionType().logicalHeight() - 1;
        // A cache size of 0 disables only the disk tier; the map still runs in memory.
        TileDiskCache c = cache;
        if (c != null) {
            // The cap is in bytes. For example, 256 MB is 268435456.
            c.setCap((long) SETTINGS.cacheMb * 1024L * 1024L);
            // With a cache size of 0, dimensionDir stays null and the store gets no disk cache.
            if (SETTINGS.cacheMb > 0) {
                dimensionDir = c.dimensionDir(serverKey(mc), ClientState.INSTANCE.worldId(),
                        dim.getNamespace(), dim.getPath());
            }
        }
        store = new MapStore(dimensionDir != null ? c : null, dimensionDir, ioExec,
                SETTINGS.memoryTiles);
        MinimapHud.reset();
    }

    private static String serverKey(Minecraft mc) {
        ServerData server = mc.getCurrentServer();
        if (server != null) {
            // Trimmed and lowercased first, so the same address typed with other case or spaces
            // maps to the same cache folder.
            return TileDiskCache.hashKey("mp:" + server.ip.trim().toLowerCase(Locale.ROOT));
        }
        IntegratedServer sp = mc.getSingleplayerServer();
        if (sp != null) {
            Path root = sp.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
            Path name = root.getFileName();
            // Keyed by the world folder name. The full path is used only when the path has no file
            // name.
            return "sp-" + TileDiskCache.hashKey(name == null ? root.toString() : name.toString());
        }
        return "unknown";
    }

    /** Block-update hook: marks the containing chunk dirty. A no-op off the
     * client thread or while there is no store. */
    public static void blockChanged(int x, int z) {
        // The dirty and seen maps are touched only on the client thread. Calls from any other
        // thread are ignored, not queued.
        if (store == null || !Minecraft.getInstance().isSameThread()) {
            return;
        }
        long key = TileKey.chunk(x >> 4, z >> 4);
        mark(DIRTY, key, false);
        if (caveActive) {
            mark(CAVE_DIRTY, key, false);
        }
    }

    /** {@code [firstMarkTick, lastChangeTick]}. A chunk is due once it has been quiet
     * for {@link #QUIET_TICKS} or was first marked {@link #MAX_WAIT_TICKS} ago.
     * {@code immediate} (a fresh load) makes it due at once. */
    private static void mark(LongObjMap<long[]> map, long key, boolean immediate) {
        long[] m = map.get(key);
        long now = ticks;
        if (m == null) {
            // An immediate mark backdates both ticks, so it is due at once. For example, at now =
            // 100 it stores {60, 90}, and now - 60 = 40 reaches MAX_WAIT_TICKS.
            map.put(key, new long[] { immediate ? now - MAX_WAIT_TICKS : now,
                    immediate ? now - QUIET_TICKS : now });
        } else if (!immediate) {
            // Only the last-change tick moves. The first-mark tick stays, so continuous edits
            // still come due after MAX_WAIT_TICKS.
            m[1] = now;
        } else {
            // Re-loading a known chunk makes it due at once.
            m[0] = now - MAX_WAIT_TICKS;
        }
    }

    /**
     * Rotating scan of the loaded square for new or replaced chunk instances,
     * about a quarter of the rows per tick.
     */
    private static void pollChunks(ClientLevel lvl, int pcx, int pcz) {
        // One ring beyond render distance. For example, render distance 10 gives r = 11 and 23
        // rows, so 6 rows are polled per tick and a full sweep takes 4 ticks.
        int r = Minecraft.getInstance().options.getEffectiveRenderDistance() + 1;
        int rows = 2 * r + 1;
        int perTick = Math.max(1, (rows + 3) / 4);
        for (int k = 0; k < perTick; k++) {
            int dz = pollRow - r;
            // pollRow wraps modulo the current row count. A render distance change only shifts
            // where the sweep continues.
            pollRow = (pollRow + 1) % rows;
            int cz = pcz + dz;
            for (int dx = -r; dx <= r; dx++) {
                int cx = pcx + dx;
                long key = TileKey.chunk(cx, cz);
                LevelChunk chunk = lvl.getChunkSource().getChunk(cx, cz, ChunkStatus.FULL, false);
                int[] seen = SEEN.get(key);
                if (chunk == null) {
                    if (seen != null) {
                        SEEN.remove(key);
                    }
                } else {
                    // An instance with a different identity hash at the same key counts as a
                    // reload.
                    int id = System.identityHashCode(chunk);
                    if (seen == null) {
                        SEEN.put(key, new int[] { id });
                        mark(DIRTY, key, true);
                        if (caveActive) {
                            mark(CAVE_DIRTY, key, true);
                        }
                    } else if (seen[0] != id) {
                        seen[0] = id;
                        // A new Chunk instance is a genuine (re)load: the baked
                        // tile from before the unload no longer describes it.
                        mark(DIRTY, key, true);
                        if (caveActive) {
                            mark(CAVE_DIRTY, key, true);
                        }
                    }
                }
            }
        }
        // Every 200 ticks, entries more than r + 4 chunks away on either axis are dropped, so SEEN
        // does not grow as the player travels.
        if (ticks % 200L == 0) {
            int far = r + 4;
            SEEN.removeIf(k -> Math.abs(TileKey.chunkX(k) - pcx) > far
                    || Math.abs(TileKey.chunkZ(k) - pcz) > far);
        }
    }

    /** Cave mode: re-slice when the player has moved a few blocks vertically. */
    private static void updateCave(ClientLevel lvl, LocalPlayer player, int pcx, int pcz) {
        // The policy can disable cave mode without changing the saved setting.
        boolean allowed = ClientState.INSTANCE.allows(PolicySnapshot.Feature.CAVE_MODE);
        boolean want = SETTINGS.caveMode && allowed;
        // Tell the player why, once per lock.
        if (SETTINGS.caveMode && !allowed && !caveLockShown) {
            caveLockShown = true;
            PlayerMessages.overlay(player, Component.translatable(PolicySnapshot.Feature.CAVE_MODE.lockKey()));
        } else if (allowed || !SETTINGS.caveMode) {
            caveLockShown = false;
        }
        MapStore s = store;
        if (!want) {
            // Cave tiles and dirty marks are cleared only on the active to inactive transition,
            // not every tick.
            if (caveActive && s != null) {
                s.clearCave();
                CAVE_DIRTY.clear();
                MinimapHud.reset();
            }
            caveActive = false;
            caveSlice = Integer.MIN_VALUE;
            return;
        }
        // The slice sits two blocks above the player's feet.
        int slice = player.getBlockY() + 2;
        // Re-slices only after a move of 4 or more blocks from the last slice, so small jumps do
        // not wipe the cave map.
        if (caveActive && Math.abs(slice - caveSlice) < 4) {
            return;
        }
        caveActive = true;
        caveSlice = slice;
        if (s != null) {
            s.clearCave();
        }
        CAVE_DIRTY.clear();
        // Results from the previous slice are then rejected by the epoch check in tick.
        epochCave++; // scans already in flight carry the old slice's pixels
        // Only chunks already in SEEN within the minimap window plus one ring are queued. The rest
        // are marked by polling as they load.
        int span = MinimapHud.windowChunks() / 2 + 1;
        for (int dz = -span; dz <= span; dz++) {
            for (int dx = -span; dx <= span; dx++) {
                long key = TileKey.chunk(pcx + dx, pcz + dz);
                if (SEEN.containsKey(key)) {
                    mark(CAVE_DIRTY, key, true);
                }
            }
        }
        MinimapHud.reset();
    }

    /**
     * Nearest-first scan scheduling within this tick's snapshot-time budget;
     * cave chunks are submitted first.
     */
    private static void submitDirty(ClientLevel lvl, int pcx, int pcz) {
        long t0 = System.nanoTime();
        if (caveActive) {
            submitFrom(CAVE_DIRTY, lvl, pcx, pcz, true, t0);
        }
        submitFrom(DIRTY, lvl, pcx, pcz, false, t0);
    }

    private static void submitFrom(LongObjMap<long[]> map, ClientLevel lvl,
            int pcx, int pcz, boolean cave, long t0) {
        if (map.size() == 0) {
            return;
        }
        ThreadPoolExecutor exec = scanExec;
        if (exec == null) {
            return;
        }
        int[] n = { 0 };
        long now = ticks;
        // PICK_KEYS and PICK_DIST are shared across calls. Only the client thread uses them, and
        // the distances are reset on each call.
        Arrays.fill(PICK_DIST, Long.MAX_VALUE);
        map.forEach((key, m) -> {
            // Due once quiet for QUIET_TICKS or first marked MAX_WAIT_TICKS ago. For example, with
            // edits every 5 ticks a chunk first marked at tick 100 is still due at tick 140.
            if (now - m[1] < QUIET_TICKS && now - m[0] < MAX_WAIT_TICKS) {
                return; // still settling
            }
            long dx = TileKey.chunkX(key) - pcx;
            long dz = TileKey.chunkZ(key) - pcz;
            // Squared distance in long. Only the ordering matters, so no square root is needed.
            long d = dx * dx + dz * dz;
            // Keeps the 16 nearest due chunks by always overwriting the farthest slot. Empty slots
            // hold Long.MAX_VALUE and are filled first.
            int worst = 0;
            for (int i = 1; i < PICK_DIST.length; i++) {
                if (PICK_DIST[i] > PICK_DIST[worst]) {
                    worst = i;
                }
            }
            if (d < PICK_DIST[worst]) {
                PICK_DIST[worst] = d;
                PICK_KEYS[worst] = key;
                n[0]++;
            }
        });
        int ep = cave ? epochCave : epoch;
        int slice = caveSlice;
        for (int i = 0; i < PICK_DIST.length; i++) {
            if (PICK_DIST[i] == Long.MAX_VALUE) {
                continue;
            }
            // t0 is shared with the cave pass, so cave chunks can use up the whole 1 ms budget
            // before any surface chunk is snapshotted. Picks are tried in slot order, not in
            // distance order.
            if (System.nanoTime() - t0 > SNAPSHOT_BUDGET_NANOS
                    || exec.getQueue().remainingCapacity() == 0) {
                return;
            }
            long key = PICK_KEYS[i];
            LevelChunk chunk = lvl.getChunkSource().getChunk(TileKey.chunkX(key), TileKey.chunkZ(key),
                    ChunkStatus.FULL, false);
            if (chunk == null) {
                map.remove(key); // unloaded since selection: nothing to scan
                continue;
            }
            ChunkSnapshot.Mode mode = cave ? ChunkSnapshot.Mode.CAVE
                    : (roofed ? ChunkSnapshot.Mode.ROOFED : ChunkSnapshot.Mode.SURFACE);
            ChunkSnapshot snap = ChunkSnapshot.of(chunk, lvl, mode, slice);
            int top = logicalTop;
            try {
                // Snapshot, mode, top, slice and epoch are all captured here on the client thread,
                // so a later re-slice or level switch cannot change a scan already queued. Its
                // stale epoch gets the result dropped instead.
                exec.execute(() -> scan(snap, mode, top, slice, cave, ep));
            } catch (RejectedExecutionException e) {
                // The key stays in the map, so the chunk is picked again next tick.
                return; // queue full: retry next tick
            }
            // Removed only after a successful submit, so a chunk is never lost between the dirty
            // map and the queue.
            map.remove(key);
            PerfCounters.scanQueue.set(exec.getQueue().size());
        }
    }

    private static void scan(ChunkSnapshot snap, ChunkSnapshot.Mode mode, int top,
            int slice, boolean cave, int ep) {
        long t0 = System.nanoTime();
        try {
            ChunkColumns cols = new ChunkColumns();
            switch (mode) {
                case CAVE -> ColumnScanner.scanCave(snap, slice, cols);
                case ROOFED -> ColumnScanner.scanRoofed(snap, top, cols);
                default -> ColumnScanner.scanSurface(snap, cols);
            }
            ScanResult r = new ScanResult(snap.chunkX, snap.chunkZ, cols, cave, ep);
            // One entry per column of the 16 by 16 chunk.
            for (int i = 0; i < 256; i++) {
                r.blockIds[i] = ChunkSnapshot.StateKeys.id(cols.block[i]);
                r.biomeIds[i] = snap.biomeIdOf(cols.biome[i]);
            }
            RESULTS.add(r);
        } catch (RuntimeException e) {
            // A failed scan is skipped and counted.
            PerfCounters.corruptTiles.incrementAndGet();
        } finally {
            // Counts every attempt, failed ones included, together with its time.
            PerfCounters.scans.incrementAndGet();
            PerfCounters.scanNanos.addAndGet(System.nanoTime() - t0);
        }
    }

    private static int effectRows(LocalPlayer player) {
        boolean good = false;
        boolean bad = false;
        for (MobEffectInstance e : player.getActiveEffects()) {
            if (!e.showIcon()) {
                continue;
            }
            if (e.getEffect().value().isBeneficial()) {
                good = true;
            } else {
                bad = true;
            }
        }
        // Ranges from 0 to 2. Only effects that show an icon count.
        return (good ? 1 : 0) + (bad ? 1 : 0);
    }

    /** Button action: wipe this world's cached tiles. Closes the active store
     * first; the delete then runs on the IO executor after its pending work. */
    public static void clearCache() {
        // Read before switchLevel, because switchLevel clears dimensionDir and worldDir() would
        // then return null.
        Path d = worldDir();
        TileDiskCache c = cache;
        ExecutorService io = ioExec;
        // Switching to null closes the store, bumps the epoch and empties the dirty, seen and
        // result queues.
        switchLevel(Minecraft.getInstance(), null);
        if (d != null && c != null && io != null) {
            // The IO executor has one thread and runs tasks in submission order, so this delete
            // runs after every IO task queued before it. The next tick sees mc.level differ from
            // the now null level and reopens a store.
            io.execute(() -> c.deleteTree(d));
        }
    }

    public static @Nullable ExecutorService io() {
        return ioExec;
    }
}
