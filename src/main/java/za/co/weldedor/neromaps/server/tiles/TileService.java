package za.co.weldedor.neromaps.server.tiles;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neromaps.fog.TileMask;
import za.co.weldedor.neromaps.fog.Visibility;
import za.co.weldedor.neromaps.network.MapNetwork;
import za.co.weldedor.neromaps.network.Payloads;
import za.co.weldedor.neromaps.server.MapServer;
import za.co.weldedor.neromaps.store.PlayerStore;
import za.co.weldedor.neromaps.store.Waypoint;
import za.co.weldedor.neromaps.tile.TileCodec;
import za.co.weldedor.neromaps.tile.TileCorruptException;
import za.co.weldedor.neromaps.tile.TileKey;

/**
 * Server-side tile distribution. Clients ask for terrain tiles by (dimension, lod, tx, tz,
 * knownEtag); this answers with the tile imaged through the viewer's terrain-visibility mask,
 * or an empty answer on an etag match.
 *
 * <p>A tile request that passes the gate is handed to the {@link CaptureService} worker to do the
 * read + decode; the resulting encoded bytes return via a small outbox that the server thread
 * drains. Every client answer is bounded by per-viewer byte + in-flight budgets.</p>
 */
public final class TileService {

    /** Highest tile level served; requested levels above it are clamped. */
    public static final int MAX_LOD = 2;

    /** Per-drain send cap, also the in-flight limit handed to the budget. */
    public static final int MAX_INFLIGHT = 64;

    /** Queued client answers allowed before new tile requests are dropped. */
    public static final int MAX_QUEUED = 128;

    /** Carries an encoded (and, when non-empty, masked) answer across the worker→server handoff. */
    private record Answer(UUID viewer, int generation, Payloads.TileData data) {}

    /** A processed tile answer: the etag it ships under and the bytes (empty = etag match). */
    public record Reply(long etag, byte[] bytes) {}

    /** Worker → server-thread outbox. Drained in {@link #drain}. */
    private static final ConcurrentLinkedQueue<Answer> OUTBOX = new ConcurrentLinkedQueue<>();

    /** Per-viewer generation; bumped on leave so stale in-flight answers are discarded. */
    private static final Map<UUID, Integer> GENERATION = new ConcurrentHashMap<>();

    /** Per-viewer budgets: an 8 MiB byte budget plus in-flight and queue limits. */
    static final TileBudget BUDGET = new TileBudget(8L * 1024 * 1024, MAX_INFLIGHT, MAX_QUEUED);

    private TileService() {}

    /** Orphan any in-flight answers for this viewer. */
    public static void dropViewer(UUID viewer) {
        // The first leave maps an absent entry (read as 0) to 1, and later leaves keep counting
        // up, so every answer tagged before any leave stops matching.
        GENERATION.merge(viewer, 1, Integer::sum);
    }

    /** Full disconnect cleanup, including the byte + queue budget. */
    public static void forget(UUID viewer) {
        dropViewer(viewer);
        BUDGET.forget(viewer);
    }

    /** A request may only name a dimension a live world is actually available as. */
    public static boolean knownDimension(MinecraftServer s, String dim) {
        if (dim == null || dim.isEmpty()) return false;
        for (ServerLevel l : s.getAllLevels()) {
            if (l.dimension().identifier().toString().equals(dim)) return true;
        }
        return false;
    }

    /**
     * Produce a tile's reply from its stored bytes. With {@code mask.all()} the reply is the
     * original stored bytes and etag; otherwise the stored tile is decoded, re-encoded under the
     * viewer's visibility (see {@link TileMask#encodeMasked}) and hashed. An etag match answers
     * with empty bytes.
     *
     * <p>{@code clientEtag} and the etags are the same contentHash family, so "client already
     * holds the masked pixels" compares correctly even for a masked tile.
     *
     * @param e stored tile
     * @return {@code null} when the mask leaves nothing to send to this viewer
     * @throws TileCorruptException when the stored tile cannot be decoded
     */
    @Nullable
    public static Reply answer(ServerTileStore.Encoded e, TileMask mask, long clientEtag) throws TileCorruptException {
        byte[] bytes = e.bytes();
        long etag = e.etag();
        if (!mask.all()) {
            byte[] masked = mask.encodeMasked(TileCodec.decode(e.bytes()));
            // Return null before hashing, since a fully hidden tile has no etag to ship.
            if (masked == null) return null; // entirely unexplored: nothing truthful to send
            bytes = masked;
            etag = TileCodec.contentHash(masked);
        }
        // The etag is the masked hash when masked, so a client that already holds these exact
        // masked pixels gets empty bytes.
        return new Reply(etag, etag == clientEtag ? new byte[0] : bytes);
    }

    /**
     * Handle one tile request. Protocol guards run here; the read + encode + masked
     * hash is handed to the {@link CaptureService} worker, the answer returns via {@link #drain}.
     * The Visibility answer is resolved here on the server thread and passed into the job, so
     * the worker computes the mask.
     */
    public static void request(ServerPlayer p, Payloads.TileRequest msg) {
        ServerLevel level = p.level();
        MinecraftServer s = level.getServer();
        CaptureService.PERF.tileRequests.incrementAndGet();
        CaptureService.noteDemand();
        if (!MapServer.policy().serverCapture()) return;
        int lod = Math.min(MAX_LOD, msg.lod());
        String dim = Waypoint.cleanId(msg.dimension(), "");
        if (!knownDimension(s, dim)) return; // only serve dimensions a live world exists as
        UUID viewer = p.getUUID();
        if (BUDGET.overBudget(viewer, System.currentTimeMillis())) return;
        CaptureService.ensureRunning(s);
        // Resolved once per request and shared by every tile in it.
        Visibility v = Visibility.of(PlayerStore.get(s), viewer, dim, MapServer.policy().publicMap());
        // Read once before any job is queued, so a leave during this request orphans all of its
        // answers in drain.
        int gen = GENERATION.getOrDefault(viewer, 0);
        for (int i = 0; i < msg.tiles().length; i++) {
            long key = msg.tiles()[i];
            int tx = TileKey.tx(key);
            int tz = TileKey.tz(key);
            if (!LinkTiles.inWorld(lod, tx, tz)) continue;
            long t0 = System.nanoTime();
            TileMask mask = TileMask.of(v, lod, tx, tz);
            CaptureService.PERF.maskNanos.addAndGet(System.nanoTime() - t0);
            CaptureService.PERF.masks.incrementAndGet();
            // A fully hidden tile is skipped before any reservation, so it costs no budget.
            if (mask.none()) {
                CaptureService.PERF.tilesHidden.incrementAndGet(); // no covered overlap: no worker hop
                continue;
            }
            // Once the budget is out, the remaining tiles of this request get no answer at all.
            if (!BUDGET.tryReserve(viewer)) return;
            long clientEtag = msg.etags()[i];
            boolean queued = CaptureService.onWorker(dim, store -> {
                // The queue slot is released as soon as the job starts, whatever the outcome.
                BUDGET.dequeued();
                boolean sent = false;
                try {
                    ServerTileStore.Encoded e = store.encoded(lod, tx, tz);
                    // A tile with nothing stored produces no answer, and its slot is freed in the
                    // finally block.
                    Reply r = e == null ? null : answer(e, mask, clientEtag);
                    if (r != null) {
                        OUTBOX.add(new Answer(viewer, gen,
                                new Payloads.TileData(dim, lod, tx, tz, r.etag(), r.bytes())));
                        sent = true;
                    }
                } catch (TileCorruptException e) {
                    // Corrupt tile: nothing is sent for this request.
                } finally {
                    // An answer that reached the outbox has its slot released in drain, and every
                    // other outcome releases it here, so each reservation is released exactly
                    // once.
                    if (!sent) BUDGET.finished(viewer);
                }
            });
            // A refused job never runs, so both counts it took are undone here, and the rest of
            // the batch is dropped.
            if (!queued) {
                BUDGET.dequeued();
                BUDGET.finished(viewer);
                return;
            }
        }
    }

    /**
     * Drain the outbox on the server thread, sending at most {@link #MAX_INFLIGHT} answers per call.
     */
    public static void drain(MinecraftServer s) {
        int sent = 0;
        long now = System.currentTimeMillis();
        Answer a;
        // Answers beyond the cap stay queued for the next call.
        while (sent < MAX_INFLIGHT && (a = OUTBOX.poll()) != null) {
            // The in-flight slot is released for every polled answer, before the stale and offline
            // checks, so discarded answers never hold the viewer's budget.
            BUDGET.finished(a.viewer);
            if (GENERATION.getOrDefault(a.viewer, 0) != a.generation) continue; // viewer left
            ServerPlayer p = s.getPlayerList().getPlayer(a.viewer);
            if (p == null) continue;
            // A failed send is neither charged nor counted toward the per-drain cap.
            if (MapNetwork.send(p, a.data)) {
                // Each sent answer is charged its payload length plus 64; a 1000-byte tile counts
                // as 1064 against the 8 MiB budget.
                BUDGET.sent(a.viewer, a.data.data().length + 64L, now);
                CaptureService.PERF.tilesSent.incrementAndGet();
                sent++;
            }
        }
    }

    /** Reset all state. */
    public static void reset() {
        OUTBOX.clear();
        GENERATION.clear();
        BUDGET.reset();
    }
}
