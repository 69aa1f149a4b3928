package za.co.weldedor.neromaps.server.tiles;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neromaps.NeroMapsCommon;
import za.co.weldedor.neromaps.cache.TileDiskCache;
import za.co.weldedor.neromaps.config.NeroMapsConfig;
import za.co.weldedor.neromaps.engine.ScanResult;
import za.co.weldedor.neromaps.scan.ChunkColumns;
import za.co.weldedor.neromaps.scan.ColumnScanner;
import za.co.weldedor.neromaps.scan.LevelChunkSource;
import za.co.weldedor.neromaps.server.MapServer;

/**
 * The server's terrain capture and its worker. The worker holds one {@link ServerTileStore}
 * per dimension and runs the tile jobs off the server thread; it runs from the server's start
 * and on demand, and pauses when no one has asked for tiles for {@code captureDemandMinutes}
 * (in server ticks) and no wall map shows any.
 *
 * <p>While it runs, chunks players newly explore are scanned on the server thread, within
 * {@code captureBudgetMicros} a tick and not below {@code captureMinTps}, if still loaded;
 * the worker writes them into the dimension's store, flushed to disk once a second.
 */
public final class CaptureService {

    /** Jobs waiting for the worker before new ones are dropped. */
    public static final int MAX_QUEUED_JOBS = 256;

    /** The tile-request counters, shown by {@code /neromaps perf}. */
    public static final Counters PERF = new Counters();

    /** Tile-request counters; updated from the server thread and the worker. */
    public static final class Counters {
        public final AtomicLong tileRequests = new AtomicLong();
        public final AtomicLong maskNanos = new AtomicLong();
        public final AtomicLong masks = new AtomicLong();
        public final AtomicLong tilesHidden = new AtomicLong();
        public final AtomicLong tilesSent = new AtomicLong();

        private Counters() {}

        void reset() {
            for (AtomicLong c : List.of(tileRequests, maskNanos, masks, tilesHidden, tilesSent)) {
                c.set(0);
            }
        }
    }

    /** Chunks waiting for a scan, kept while capture runs. */
    public static final int MAX_PENDING = 16_384;
    private static final long TICKS_A_MINUTE = 1200L;

    private static final AtomicLong EXPLORED = new AtomicLong();
    private static final AtomicLong CAPTURED = new AtomicLong();
    private static final AtomicLong UNLOADED = new AtomicLong();
    private static final AtomicLong DROPPED = new AtomicLong();
    private static final AtomicLong SCAN_NANOS = new AtomicLong();
    static final AtomicLong TILES_WRITTEN = new AtomicLong();

    private record Pending(ServerLevel level, int cx, int cz) {}

    /** Chunks to scan, and the dimensions written since the last flush; server thread only. */
    private static final LinkedHashSet<Pending> PENDING = new LinkedHashSet<>();
    private static final Set<String> UNFLUSHED = new HashSet<>();

    /** Stores by dimension id; touched by the worker only. */
    private static final Map<String, ServerTileStore> STORES = new ConcurrentHashMap<>();

    @Nullable
    private static volatile ThreadPoolExecutor worker;
    @Nullable
    private static volatile Path root;
    @Nullable
    private static MinecraftServer started;
    private static volatile int ticks;
    private static volatile int lastDemandTick;
    private static volatile int wallMaps;
    private static volatile boolean slow;

    private CaptureService() {}

    /** The id tiles and the placed index file a level under. */
    public static String dimension(ServerLevel level) {
        return level.dimension().identifier().toString();
    }

    /** Someone asked for server tiles: keeps the worker alive a while longer. */
    public static void noteDemand() {
        lastDemandTick = ticks;
    }

    /** Wall maps showing a print keep the worker alive too. */
    public static void setWallMaps(int count) {
        wallMaps = count;
    }

    /** Starts the worker if capture is on and it is not running. */
    public static synchronized void ensureRunning(MinecraftServer server) {
        if (worker != null || !MapServer.policy().serverCapture()) return;
        root = server.getWorldPath(LevelResource.ROOT)
                .resolve("data").resolve(NeroMapsCommon.MOD_ID).resolve("tiles");
        worker = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(MAX_QUEUED_JOBS), r -> {
                    Thread t = new Thread(r, "NeroMaps capture");
                    t.setDaemon(true);
                    return t;
                });
        NeroMapsCommon.LOGGER.debug("[NeroMaps] capture worker started");
    }

    /**
     * Once a server tick: a starting server counts as demand; runs the worker while capture is
     * on and wanted, scans pending chunks within the budget, and flushes once a second.
     */
    public static void tick(MinecraftServer server) {
        ticks = server.getTickCount();
        if (server != started) {
            started = server;
            noteDemand();
        }
        if (!MapServer.policy().serverCapture() || (wallMaps == 0
                && ticks - lastDemandTick > NeroMapsConfig.captureDemandMinutes() * TICKS_A_MINUTE)) {
            halt();
            return;
        }
        ensureRunning(server);
        long tickNanos = server.getAverageTickTimeNanos();
        slow = tickNanos > 0 && 1e9 / tickNanos < NeroMapsConfig.captureMinTps();
        if (!slow) scan(System.nanoTime() + NeroMapsConfig.captureBudgetMicros() * 1000L);
        if (ticks % 20 == 0) {
            for (String dim : UNFLUSHED) onWorker(dim, ServerTileStore::flush);
            UNFLUSHED.clear();
        }
    }

    /** Scans pending chunks until the deadline and hands them to the worker by dimension. */
    private static void scan(long deadline) {
        Map<String, List<ScanResult>> batch = new HashMap<>();
        long t0 = System.nanoTime();
        for (Iterator<Pending> it = PENDING.iterator(); it.hasNext() && System.nanoTime() < deadline; ) {
            Pending p = it.next();
            it.remove();
            if (!p.level.hasChunk(p.cx, p.cz)) {
                UNLOADED.incrementAndGet();
                continue;
            }
            ScanResult r = scan(p.level, p.level.getChunk(p.cx, p.cz));
            batch.computeIfAbsent(dimension(p.level), d -> new ArrayList<>()).add(r);
        }
        SCAN_NANOS.addAndGet(System.nanoTime() - t0);
        batch.forEach((dim, results) -> {
            if (onWorker(dim, store -> results.forEach(store::put))) {
                CAPTURED.addAndGet(results.size());
                UNFLUSHED.add(dim);
            } else {
                DROPPED.addAndGet(results.size());
            }
        });
    }

    private static ScanResult scan(ServerLevel level, LevelChunk chunk) {
        LevelChunkSource src = new LevelChunkSource(level, chunk);
        ChunkColumns cols = new ChunkColumns();
        if (level.dimensionType().hasCeiling()) {
            ColumnScanner.scanRoofed(src, level.getMinY() + level.dimensionType().logicalHeight() - 1, cols);
        } else {
            ColumnScanner.scanSurface(src, cols);
        }
        ScanResult r = new ScanResult(chunk.getPos().x, chunk.getPos().z, cols, false, 0);
        for (int i = 0; i < 256; i++) {
            r.blockIds[i] = src.blockId(cols.block[i]);
            r.biomeIds[i] = src.biomeId(cols.biome[i]);
        }
        return r;
    }

    /** A chunk a player has just explored: queued for a scan while capture runs. */
    public static void explored(ServerLevel level, int cx, int cz) {
        EXPLORED.incrementAndGet();
        if (worker != null && PENDING.size() < MAX_PENDING) PENDING.add(new Pending(level, cx, cz));
    }

    /**
     * Runs {@code job} on the worker with the dimension's store.
     *
     * @return false when the job was dropped: the worker is not running or its queue is full
     */
    public static boolean onWorker(String dim, Consumer<? super ServerTileStore> job) {
        ThreadPoolExecutor w = worker;
        Path r = root;
        if (w == null || r == null) return false;
        try {
            w.execute(() -> {
                try {
                    job.accept(STORES.computeIfAbsent(dim, d -> open(r, d)));
                } catch (RuntimeException e) {
                    NeroMapsCommon.LOGGER.debug("[NeroMaps] tile job for {} failed", dim, e);
                }
            });
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    private static ServerTileStore open(Path root, String dim) {
        int colon = dim.indexOf(':');
        String namespace = colon < 0 ? "minecraft" : dim.substring(0, colon);
        String path = dim.substring(colon + 1);
        Path dir = root.resolve(TileDiskCache.safe(namespace)).resolve(TileDiskCache.safe(path));
        return new ServerTileStore(dim, dir, NeroMapsConfig.serverTileDiskMb() * 1024L * 1024L,
                NeroMapsConfig.serverTileCacheMb() * 1024L * 1024L);
    }

    /** Stops with the server: the worker finishes its jobs and every store is written. */
    public static synchronized void stop() {
        halt();
        started = null;
    }

    /** Pauses capture: unscanned chunks are dropped, the worker's jobs finish, the stores are flushed. */
    private static synchronized void halt() {
        PENDING.clear();
        UNFLUSHED.clear();
        ThreadPoolExecutor w = worker;
        worker = null;
        if (w == null) return;
        w.shutdown();
        try {
            if (w.awaitTermination(10, TimeUnit.SECONDS)) STORES.values().forEach(ServerTileStore::flush);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        STORES.clear();
        NeroMapsCommon.LOGGER.debug("[NeroMaps] capture worker stopped");
    }

    /** Diagnostic lines (not localized). */
    public static List<String> perfLines() {
        ThreadPoolExecutor w = worker;
        return List.of(
                "capture " + (w == null ? started == null ? "stopped" : "paused" : slow ? "paused (tps)"
                        : "running, " + w.getQueue().size() + " queued, " + PENDING.size() + " pending")
                        + ", wall maps " + wallMaps,
                "capture explored " + EXPLORED.get() + ", captured " + CAPTURED.get() + ", unloaded "
                        + UNLOADED.get() + ", dropped " + DROPPED.get() + ", tiles written " + TILES_WRITTEN.get()
                        + String.format(Locale.ROOT, " (%.2f ms)", SCAN_NANOS.get() / 1e6),
                "tiles requests " + PERF.tileRequests.get() + ", sent " + PERF.tilesSent.get()
                        + ", hidden " + PERF.tilesHidden.get() + ", masks " + PERF.masks.get()
                        + String.format(Locale.ROOT, " (%.2f ms)", PERF.maskNanos.get() / 1e6));
    }

    public static void resetCounters() {
        PERF.reset();
        for (AtomicLong c : List.of(EXPLORED, CAPTURED, UNLOADED, DROPPED, SCAN_NANOS, TILES_WRITTEN)) {
            c.set(0);
        }
    }
}
