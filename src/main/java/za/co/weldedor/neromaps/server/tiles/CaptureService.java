package za.co.weldedor.neromaps.server.tiles;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neromaps.NeroMapsCommon;
import za.co.weldedor.neromaps.cache.TileDiskCache;
import za.co.weldedor.neromaps.config.NeroMapsConfig;
import za.co.weldedor.neromaps.server.MapServer;

/**
 * The server's terrain capture and its worker. The worker holds one {@link ServerTileStore}
 * per dimension and runs the tile jobs off the server thread; it starts on demand and stops
 * when no one has asked for tiles for {@code captureDemandMinutes} and no wall map shows any.
 *
 * <p>Scanning explored chunks into tiles comes with the server-tiles work; until then
 * {@link #explored} only counts them.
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

    private static final AtomicLong EXPLORED = new AtomicLong();

    /** Stores by dimension id; touched by the worker only. */
    private static final Map<String, ServerTileStore> STORES = new ConcurrentHashMap<>();

    @Nullable
    private static volatile ThreadPoolExecutor worker;
    @Nullable
    private static volatile Path root;
    private static volatile long lastDemandMs;
    private static volatile int wallMaps;

    private CaptureService() {}

    /** The id tiles and the placed index file a level under. */
    public static String dimension(ServerLevel level) {
        return level.dimension().identifier().toString();
    }

    /** Someone asked for server tiles: keeps the worker alive a while longer. */
    public static void noteDemand() {
        lastDemandMs = System.currentTimeMillis();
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

    /** Once a server tick: stops the worker when capture is off or nothing wants tiles. */
    public static void tick(MinecraftServer server) {
        if (worker == null) return;
        long idleMs = System.currentTimeMillis() - lastDemandMs;
        if (!MapServer.policy().serverCapture()
                || (wallMaps == 0 && idleMs > NeroMapsConfig.captureDemandMinutes() * 60_000L)) {
            stop();
        }
    }

    /** A chunk a player has just explored. */
    public static void explored(ServerLevel level, int cx, int cz) {
        EXPLORED.incrementAndGet();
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
        return new ServerTileStore(dim, dir, NeroMapsConfig.serverTileDiskMb() * 1024L * 1024L);
    }

    /** Stops the worker; queued jobs are dropped. */
    public static synchronized void stop() {
        ThreadPoolExecutor w = worker;
        worker = null;
        if (w != null) {
            w.shutdownNow();
            NeroMapsCommon.LOGGER.debug("[NeroMaps] capture worker stopped");
        }
        STORES.clear();
    }

    /** Diagnostic lines (not localized). */
    public static List<String> perfLines() {
        ThreadPoolExecutor w = worker;
        return List.of(
                "capture " + (w == null ? "stopped" : "running, " + w.getQueue().size() + " queued")
                        + ", explored " + EXPLORED.get() + ", wall maps " + wallMaps,
                "tiles requests " + PERF.tileRequests.get() + ", sent " + PERF.tilesSent.get()
                        + ", hidden " + PERF.tilesHidden.get() + ", masks " + PERF.masks.get()
                        + String.format(Locale.ROOT, " (%.2f ms)", PERF.maskNanos.get() / 1e6));
    }

    public static void resetCounters() {
        PERF.reset();
        EXPLORED.set(0);
    }
}
