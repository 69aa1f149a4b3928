package za.co.weldedor.neromaps.server.tiles;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neromaps.fog.TileMask;
import za.co.weldedor.neromaps.fog.Visibility;
import za.co.weldedor.neromaps.tile.TileCodec;
import za.co.weldedor.neromaps.tile.TileCorruptException;
import za.co.weldedor.neromaps.tile.TileKey;

/**
 * Server-side state for the link transport: the ETag index and the masked, base64 views we serve.
 *
 * <p>The index answers "which tiles changed under my fog" without reading a tile; it is updated
 * from the tile writer's listener and a one-time listing per dimension. Pages are base64 because
 * the wire is JSON; a payload cache keyed by (dim, tile, mask) lets one encoded view serve every
 * viewer that asks for it. A page is capped at {@code PAGE_BYTES - PAGE_RESERVE} of predicted
 * cost: a tile that would push past it is reported via {@code "next"}, one that could never fit
 * is counted as oversize and skipped.
 *
 * <p>Production uses the single instance {@link #LIVE}.
 */
public final class LinkTiles {
    /** Per-page size cap, measured on the base64 bodies plus per-entry overhead. */
    public static final int PAGE_BYTES = 262_144;
    /** Assumed overhead of one tile entry (key, e, b framing) for size prediction. */
    public static final int ENTRY_OVERHEAD = 48;
    /** Subtracted from {@code PAGE_BYTES} to give the per-page limit. */
    public static final int PAGE_RESERVE = 512;
    /** Per-viewer rolling budget: bytes per 60s window. */
    public static final long VIEWER_BYTES_PER_MINUTE = 8L << 20;
    /** Warm payload cache cap. Each entry is one base64 tile view. */
    public static final long PAYLOAD_CACHE_BYTES = 48L << 20;
    /** Separate byte budget for masked variants. */
    public static final long MASKED_CACHE_BYTES = 16 << 20;
    /** The fallback retry interval handed to clients. */
    public static final int RETRY_MS = 750;
    public static final int MAX_LOD = 4;
    public static final long RECENT_MS = 10 * 60_000;
    /** Changed-chunk set cap per dimension between drains. Beyond the cap chunks are simply
     *  dropped. */
    public static final int MAX_CHANGED_CHUNKS = 16_384;
    public static final int BLOCK = 8;
    public static final int TILES = 64;
    /** Sentinel etag for "still warming". */
    public static final String WARMING_ETAG = "pending";

    /** Where page assembly and learning read tiles from. */
    public interface Source {
        /**
         * Returns null when the tile no longer exists; fill then drops its index entry and views.
         */
        @Nullable ServerTileStore.Encoded encoded(int lod, int tx, int tz);

        void forEachEtag(KeyEtag out);
    }

    /** Receives one (tile key, etag) pair of a listing. */
    @FunctionalInterface
    public interface KeyEtag {
        void accept(long key, long etag);
    }

    /** Runs a task for a dimension. */
    @FunctionalInterface
    public interface Worker {
        /** @return whether the job was accepted; false means it was dropped */
        boolean submit(String dim, Consumer<Source> job);
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Production instance: jobs run on the capture worker of the dimension. */
    public static final LinkTiles LIVE =
            new LinkTiles((dim, job) -> CaptureService.onWorker(dim, job::accept));

    /** The write-side tap. */
    public interface Listener {
        /** A tile was encoded and persisted. Must not block and must not throw. */
        void written(long key, byte[] bytes, long etag);

        /** A tile stopped existing. Must not block and must not throw. */
        void removed(long key);

        /** Blocks under one chunk were written. Folded into the per-dim changed-chunk set,
         *  drained by {@link #drainChangedChunks}. Must not block. */
        void chunkChanged(int chunkX, int chunkZ);
    }

    private static final class DimIndex {
        /** key -> {etag, arrivalStamp}. A removed key is absent entirely. */
        final ConcurrentHashMap<Long, long[]> etags = new ConcurrentHashMap<>();
        /** Chunk coords (see {@link #chunkKey}) whose tiles changed since the last drain. */
        final Set<Long> changedChunks = ConcurrentHashMap.newKeySet();
        volatile boolean learned;
        volatile boolean learning;
    }

    private final Worker worker;
    private final ConcurrentHashMap<String, DimIndex> dims = new ConcurrentHashMap<>();
    /** Dimension directory -> dim id, to map a deleted file back to a store identity. */
    private final ConcurrentHashMap<Path, String> dirs = new ConcurrentHashMap<>();
    /** Warm base64 payloads, LRU by bytes. Keyed dim|key[|maskhash]. */
    private final LinkedHashMap<String, Payload> payloads =
            new LinkedHashMap<>(256, 0.75f, true);
    /**
     * Guarded by the payloads lock.
     */
    private long payloadBytes;
    /** Masked per-tile variants, LRU by bytes. */
    private final LinkedHashMap<String, Masked> masked =
            new LinkedHashMap<>(256, 0.75f, true);
    /** Content key -> masked cache keys built from it, for O(variants) invalidation. */
    private final Map<String, Set<String>> variants = new HashMap<>();
    /**
     * Guarded by the masked lock, together with variants.
     */
    private long maskedBytes;
    /** Cache keys with a read already queued, so concurrent requests enqueue once. */
    private final Set<String> inflight = ConcurrentHashMap.newKeySet();
    /** Monotone arrival stamps, never behind the wall clock. Learned entries get stamp 0. */
    private final AtomicLong clock = new AtomicLong();
    private final Map<UUID, long[]> spend = new HashMap<>();
    private final Map<UUID, Long> recent = new HashMap<>();
    private volatile String epoch = newEpoch();

    // measurement ----------------------------------------------------------------------------
    public final AtomicLong indexCalls = new AtomicLong();
    public final AtomicLong pageCalls = new AtomicLong();
    /** Nanoseconds spent inside the request handlers. */
    public final AtomicLong serverNanos = new AtomicLong();
    public final AtomicLong tilesServed = new AtomicLong();
    public final AtomicLong bytesServed = new AtomicLong();
    public final AtomicLong misses = new AtomicLong();
    public final AtomicLong oversize = new AtomicLong();
    public final AtomicLong encodeNanos = new AtomicLong();
    public final AtomicLong learnNanos = new AtomicLong();
    public final AtomicLong sameWrites = new AtomicLong();
    public volatile long maxPageBytes;
    /** World border radius in blocks. */
    public static final long WORLD_LIMIT = 30_000_000L;

    public LinkTiles(Worker worker) {
        this.worker = worker;
    }

    private static String newEpoch() {
        // 40 random bits give at most 8 base-36 digits. A new epoch fails every earlier cursor.
        return Long.toString(RANDOM.nextLong() & 0xFF_FFFF_FFFFL, 36);
    }

    /** Drop every index, cache, budget and the epoch. */
    public void reset() {
        dims.clear();
        dirs.clear();
        synchronized (masked) {
            masked.clear();
            variants.clear();
            maskedBytes = 0;
        }
        synchronized (payloads) {
            payloads.clear();
            payloadBytes = 0;
        }
        inflight.clear();
        spend.clear();
        recent.clear();
        // The new epoch makes every outstanding cursor stale, so clients get a full changed set.
        epoch = newEpoch();
    }

    /** Forget a viewer's budget window and recency. */
    public void forget(UUID viewer) {
        spend.remove(viewer);
        recent.remove(viewer);
    }

    public String epoch() {
        return epoch;
    }

    private DimIndex dim(String dim) {
        return dims.computeIfAbsent(dim, k -> new DimIndex());
    }

    private long stamp() {
        long now = System.currentTimeMillis();
        // Strictly increasing even within one millisecond, and never behind the wall clock.
        // Learned entries carry stamp 0, so any stamp issued here counts as newer than a listing.
        return clock.updateAndGet(prev -> Math.max(prev + 1, now));
    }

    // ---- write-side: the tap ----

    /** A per-dimension listener for the tile store. */
    public Listener listener(String dim, Path dir) {
        // Normalized absolute paths let fileDeleted match a path however it is spelled.
        dirs.put(dir.toAbsolutePath().normalize(), dim);
        return new Listener() {
            @Override
            public void written(long key, byte[] bytes, long etag) {
                DimIndex d = dim(dim);
                long[] cur = d.etags.get(key);
                // Identical rewrite: nothing to refresh.
                if (cur != null && cur[0] == etag) {
                    sameWrites.incrementAndGet();
                    return;
                }
                // A new stamp moves this cell past every cursor issued before it.
                d.etags.put(key, new long[]{etag, stamp()});
                // Only re-encode a full view that is already cached; otherwise the next miss
                // enqueues a fresh fill against the new etag.
                String full = cacheKey(dim, key, null);
                boolean demanded;
                synchronized (payloads) {
                    demanded = payloads.containsKey(full);
                }
                if (demanded) {
                    long t0 = System.nanoTime();
                    // For a full view, the content etag and the served etag are the same value.
                    putPayload(full, new Payload(etag, etag, Base64.getEncoder().encodeToString(bytes)));
                    encodeNanos.addAndGet(System.nanoTime() - t0);
                }
                // Masked views are rebuilt on the worker. Until then the index keeps serving the
                // old view and queues a rebuild.
                refreshVariants(dim, key);
            }

            @Override
            public void removed(long key) {
                dim(dim).etags.remove(key);
                dropVariants(dim, key);
            }

            @Override
            public void chunkChanged(int chunkX, int chunkZ) {
                DimIndex d = dim(dim);
                // Cap reached: stop growing the set (see MAX_CHANGED_CHUNKS).
                if (d.changedChunks.size() < MAX_CHANGED_CHUNKS) d.changedChunks.add(chunkKey(chunkX, chunkZ));
            }
        };
    }

    /** A tile file disappeared. Map the path to a store identity, drop its index entry and the
     *  derived views. Paths that do not parse as {@code lod/tx.tz.ext} are ignored. */
    public void fileDeleted(Path file) {
        Path lodDir = file.getParent();
        if (lodDir == null) return;
        Path dimDir = lodDir.getParent();
        if (dimDir == null) return;
        // Layout is dimDir/lodDir/file, so the dimension directory is the grandparent.
        String dim = dirs.get(dimDir.toAbsolutePath().normalize());
        if (dim == null) return;
        String name = file.getFileName().toString();
        int dot = name.indexOf('.');
        // For "12.-3.png", dot is 2 and end is 5. With fewer than two dots, substring throws and
        // the catch ignores the name.
        int end = name.indexOf('.', dot + 1);
        try {
            int lod = Integer.parseInt(lodDir.getFileName().toString());
            long key = TileKey.tile(lod,
                    Integer.parseInt(name.substring(0, dot)),
                    Integer.parseInt(name.substring(dot + 1, end)));
            dim(dim).etags.remove(key);
            dropVariants(dim, key);
        } catch (RuntimeException ignored) {
        }
    }

    // ---- learning ----

    /** Queue a one-time listing. Does nothing if already known or in flight. */
    void learn(String dim) {
        DimIndex d = dim(dim);
        if (d.learned || d.learning) return;
        d.learning = true;
        boolean queued = worker.submit(dim, src -> {
            long t0 = System.nanoTime();
            try {
                // putIfAbsent lets an entry already written by the listener keep its newer etag
                // and stamp. Listed entries get seq 0, so a valid cursor never reports them as
                // changed.
                src.forEachEtag((key, etag) -> d.etags.putIfAbsent(key, new long[]{etag, 0}));
                d.learned = true;
            } finally {
                learnNanos.addAndGet(System.nanoTime() - t0);
                d.learning = false;
            }
        });
        // A rejected job must clear the flag, or no later call would ever retry the listing.
        if (!queued) d.learning = false;
    }

    public boolean learned(String dim) {
        DimIndex d = dims.get(dim);
        return d != null && d.learned;
    }

    // ---- masked views ----------------------------------------------------------------------

    /** {@code dim|key}: groups all masked views of one tile, for O(views) invalidation. */
    private static String variantKey(String dim, long key) {
        // The same string as the full view's cache key, so full and masked views of a tile share a
        // prefix.
        return dim + "|" + key;
    }

    private @Nullable Masked maskedFor(String ck, TileMask m) {
        // Held for the get as well as the puts, because access order makes get a structural
        // change.
        synchronized (masked) {
            Masked e = masked.get(ck);
            // The cache key carries only the mask hash, so the stored mask is compared in full
            // before the view is reused.
            return e != null && e.mask().sameAs(m) ? e : null;
        }
    }

    private void putMasked(String ck, Masked e) {
        synchronized (masked) {
            Masked old = masked.put(ck, e);
            maskedBytes += e.bytes() - (old == null ? 0 : old.bytes());
            variants.computeIfAbsent(e.variantKey(), k -> new HashSet<>()).add(ck);
            Iterator<Map.Entry<String, Masked>> it = masked.entrySet().iterator();
            while (maskedBytes > MASKED_CACHE_BYTES && it.hasNext()) {
                Map.Entry<String, Masked> x = it.next();
                if (x.getKey().equals(ck)) continue; // never drop the one being inserted
                maskedBytes -= x.getValue().bytes();
                it.remove();
                Set<String> vs = variants.get(x.getValue().variantKey());
                if (vs != null) {
                    vs.remove(x.getKey());
                    if (vs.isEmpty()) variants.remove(x.getValue().variantKey());
                }
                // Keep the two caches coherent: evicting a masked entry also drops its payload.
                removePayload(x.getKey());
            }
        }
    }

    /** A tile changed: queue a re-read for every masked view built from it. */
    private void refreshVariants(String dim, long key) {
        // Candidates are copied under the lock so that enqueue, which submits to the worker, runs
        // without holding it.
        List<Masked> todo = new ArrayList<>();
        List<String> cks = new ArrayList<>();
        synchronized (masked) {
            Set<String> vs = variants.get(variantKey(dim, key));
            if (vs == null) return;
            for (String ck : vs) {
                Masked e = masked.get(ck);
                if (e != null) {
                    todo.add(e);
                    cks.add(ck);
                }
            }
        }
        for (int i = 0; i < todo.size(); i++) {
            enqueue(dim, TileKey.lod(key), TileKey.tx(key), TileKey.tz(key), todo.get(i).mask(), cks.get(i));
        }
    }

    private void dropVariants(String dim, long key) {
        synchronized (masked) {
            Set<String> vs = variants.remove(variantKey(dim, key));
            if (vs == null) return;
            for (String ck : vs) {
                Masked e = masked.remove(ck);
                if (e != null) maskedBytes -= e.bytes();
                removePayload(ck);
            }
        }
    }

    // ---- serve -----------------------------------------------------------------------------

    /** The whole 8x8 block's masks at {@code lod}: null for cells the visibility excludes. */
    static TileMask[] masks(Visibility v, int lod, int bx, int bz) {
        TileMask[] out = new TileMask[TILES];
        for (int i = 0; i < TILES; i++) {
            // Cell i is row i >> 3 and column i & 7 of the block; for example, i = 19 is column 3,
            // row 2. The shift assumes BLOCK is 8 and TILES is 64.
            TileMask m = TileMask.of(v, lod, bx * BLOCK + (i & (BLOCK - 1)), bz * BLOCK + (i >> 3));
            out[i] = m.none() ? null : m;
        }
        return out;
    }

    /**
     * The index response: per-cell etags for one block, never any image bytes.
     *
     * <p>{@code since} is a cursor of the form {@code epoch.seq.fog}; it only counts when the
     * epoch and the fog part match the current ones, otherwise every known cell is reported as
     * changed.
     */
    public JsonObject index(String dim, int lod, int bx, int bz, String since, Visibility v) {
        long t0 = System.nanoTime();
        indexCalls.incrementAndGet();
        DimIndex d = dim(dim);
        if (!d.learned) {
            learn(dim);
            JsonObject warm = warming(d, dim, lod, bx, bz, v);
            serverNanos.addAndGet(System.nanoTime() - t0);
            return warm;
        }
        TileMask[] masks = masks(v, lod, bx, bz);
        // Order-sensitive mix of every cell's mask, so a cursor only holds under the same fog.
        long fog = 0xcbf29ce484222325L ^ lod;
        String[] etags = new String[TILES];
        long[] seqs = new long[TILES];
        long pending = 0, cursorSeq = 0;
        for (int i = 0; i < TILES; i++) {
            TileMask m = masks[i];
            fog = (fog ^ (m == null ? 0 : m.hash() ^ (m.all() ? 1 : 2))) * 0x100000001b3L;
            fog ^= fog >>> 29;
            if (m == null) continue;
            int tx = bx * BLOCK + (i & (BLOCK - 1));
            int tz = bz * BLOCK + (i >> 3);
            long key = TileKey.tile(lod, tx, tz);
            long[] e = d.etags.get(key);
            if (e == null) continue;
            if (m.all()) {
                etags[i] = hex(e[0]);
                seqs[i] = e[1];
            } else {
                String ck = cacheKey(dim, key, m);
                Masked me = maskedFor(ck, m);
                if (me == null) {
                    // No view yet: pending like any miss, and a fill is queued for it.
                    etags[i] = WARMING_ETAG;
                    pending |= 1L << i;
                    enqueue(dim, lod, tx, tz, m, ck);
                    continue;
                }
                // The view was built from older content: rebuild it, keep answering with it.
                if (me.contentEtag() != e[0]) enqueue(dim, lod, tx, tz, m, ck);
                // An empty view leaves the etag null, so the cell is sent as JSON null and does
                // not raise cursorSeq.
                if (me.empty()) continue; // known all-fogged: no client ever needs a frame
                etags[i] = hex(me.etag());
                seqs[i] = me.seq();
            }
            // The cursor holds the highest seq reported, and a later call flags only cells whose
            // seq exceeds it.
            cursorSeq = Math.max(cursorSeq, seqs[i]);
        }
        // The sign bit is cleared so the radix-36 form has no minus sign. The cursor needs three
        // dot-separated parts.
        String fogPart = Long.toString(fog & 0x7FFF_FFFF_FFFF_FFFFL, 36);
        // Split a cursor into epoch/seq/fog. Anything that does not parse is simply "no cursor".
        boolean fresh = false;
        long sinceSeq = 0;
        // With limit -1, trailing empty parts are kept, so "e.s." gives three parts with an empty
        // fog that never matches. A null or empty since never counts as fresh.
        String[] parts = since == null ? new String[0] : since.split("\\.", -1);
        if (parts.length == 3 && parts[0].equals(epoch) && parts[2].equals(fogPart)) {
            try {
                sinceSeq = Long.parseLong(parts[1], 36);
                fresh = true;
            } catch (NumberFormatException ignored) {
            }
        }
        long changed = 0;
        JsonArray arr = new JsonArray(TILES);
        for (int i = 0; i < TILES; i++) {
            if (etags[i] == null) {
                arr.add(JsonNull.INSTANCE);
            } else {
                arr.add(etags[i]);
                // Pending cells are always flagged, even under a fresh cursor, so the client asks
                // again.
                if (!fresh || seqs[i] > sinceSeq || (pending & (1L << i)) != 0) changed |= 1L << i;
            }
        }
        JsonObject out = new JsonObject();
        // While anything is pending, hand back an empty cursor so nothing counts as seen yet.
        out.addProperty("cursor", pending != 0 ? "" : epoch + "." + Long.toString(cursorSeq, 36) + "." + fogPart);
        out.add("etags", arr);
        out.addProperty("changed", hex(changed));
        if (pending != 0) {
            out.addProperty("pending", hex(pending));
            out.addProperty("retryMs", RETRY_MS);
        }
        serverNanos.addAndGet(System.nanoTime() - t0);
        return out;
    }

    /** Cold-start index: per-tile truth for whatever is already known, and a pending retry for
     *  the rest. A tile known to be all-fogged is not pending. */
    private JsonObject warming(DimIndex d, String dim, int lod, int bx, int bz, Visibility v) {
        TileMask[] masks = masks(v, lod, bx, bz);
        JsonArray arr = new JsonArray(TILES);
        long changed = 0, pending = 0;
        for (int i = 0; i < TILES; i++) {
            TileMask m = masks[i];
            if (m == null) {
                arr.add(JsonNull.INSTANCE);
                continue;
            }
            long key = TileKey.tile(lod, bx * BLOCK + (i & (BLOCK - 1)), bz * BLOCK + (i >> 3));
            long[] e = d.etags.get(key);
            Masked me = e == null || m.all() ? null : maskedFor(cacheKey(dim, key, m), m);
            if (e != null && m.all()) {
                arr.add(hex(e[0]));
            } else if (me != null && me.empty()) {
                arr.add(JsonNull.INSTANCE);
                continue;
            } else if (me != null) {
                arr.add(hex(me.etag()));
            } else {
                arr.add(WARMING_ETAG);
                pending |= 1L << i;
            }
            // With no cursor during warming, every reported non-null cell is flagged as changed.
            changed |= 1L << i;
        }
        JsonObject out = new JsonObject();
        out.addProperty("cursor", ""); // warm state cannot count as seen
        out.add("etags", arr);
        out.addProperty("changed", hex(changed));
        out.addProperty("pending", hex(pending));
        out.addProperty("retryMs", RETRY_MS);
        return out;
    }

    /**
     * The page response: base64 image bodies for the cells in {@code want}, under a byte budget.
     *
     * <p>Tiles that do not fit this page come back in {@code "next"}; cache misses and cells
     * held back by the viewer's budget come back in {@code "pending"}.
     */
    public JsonObject page(UUID viewer, String dim, int lod, int bx, int bz, long want, Visibility v, long nowMs) {
        long t0 = System.nanoTime();
        pageCalls.incrementAndGet();
        recent.put(viewer, nowMs);
        DimIndex d = dim(dim);
        // The page starts the listing but does not wait for it.
        if (!d.learned) learn(dim);

        long[] window = spend.computeIfAbsent(viewer, k -> new long[]{nowMs, 0});
        // This is a fixed 60 s window that resets once a full minute has passed since its start.
        // The budget is checked only before a page, so one page can overshoot it by up to the page
        // limit.
        if (nowMs - window[0] >= 60_000) {
            window[0] = nowMs;
            window[1] = 0;
        }
        boolean overBudget = window[1] >= VIEWER_BYTES_PER_MINUTE;

        TileMask[] masks = masks(v, lod, bx, bz);
        JsonObject tiles = new JsonObject();
        long pending = 0, next = 0, used = 0;
        // 262,144 - 512 = 261,632 bytes of predicted cost per page.
        long limit = PAGE_BYTES - PAGE_RESERVE;
        for (int i = 0; i < TILES; i++) {
            if ((want & (1L << i)) == 0) continue;
            TileMask m = masks[i];
            if (m == null) continue;
            int tx = bx * BLOCK + (i & (BLOCK - 1));
            int tz = bz * BLOCK + (i >> 3);
            long key = TileKey.tile(lod, tx, tz);
            long[] e = d.etags.get(key);
            // Once the listing is in, an absent key means no tile exists. Before that, the cell is
            // tried and a fill will learn it.
            if (e == null && d.learned) continue;

            if (overBudget) {
                pending |= 1L << i;
                continue;
            }
            // Full views are certified against the index etag, masked views against their
            // masked entry.
            String ck = cacheKey(dim, key, m.all() ? null : m);
            Payload p;
            // The get must run under the lock because it reorders the access-ordered map.
            synchronized (payloads) {
                p = payloads.get(ck);
            }
            if (m.all()) {
                // A null index entry before learning is also treated as a miss; the fill then
                // records the etag.
                if (p == null || e == null || p.contentEtag != e[0]) {
                    misses.incrementAndGet();
                    pending |= 1L << i;
                    enqueue(dim, lod, tx, tz, null, ck);
                    continue;
                }
            } else {
                Masked me = maskedFor(ck, m);
                // Built from older content: queue a rebuild.
                if (me != null && e != null && me.contentEtag() != e[0]) enqueue(dim, lod, tx, tz, m, ck);
                if (me != null && me.empty()) continue; // nothing of this tile survives the mask
                // The payload must carry the same etag as the current masked entry, or it belongs
                // to another build.
                if (me == null || p == null || p.etag != me.etag()) {
                    misses.incrementAndGet();
                    pending |= 1L << i;
                    enqueue(dim, lod, tx, tz, m, ck);
                    continue;
                }
            }
            // Predict the wire cost from the base64 length plus per-entry overhead.
            long cost = p.b64.length() + ENTRY_OVERHEAD;
            if (cost > limit) {
                // No page could hold this tile; count it and keep serving the rest.
                oversize.incrementAndGet();
                continue;
            }
            // This tile is deferred to "next", but smaller later cells may still fit this page.
            if (used + cost > limit) {
                next |= 1L << i;
                continue;
            }
            JsonObject t = new JsonObject();
            t.addProperty("e", hex(p.etag));
            t.addProperty("b", p.b64);
            tiles.add(Integer.toString(i), t);
            used += cost;
            tilesServed.incrementAndGet();
        }
        window[1] += used;
        bytesServed.addAndGet(used);
        maxPageBytes = Math.max(maxPageBytes, used);

        JsonObject out = new JsonObject();
        out.add("tiles", tiles);
        out.addProperty("pending", hex(pending));
        out.addProperty("next", hex(next));
        int retry = 0;
        if (pending != 0) {
            // Over budget: retry when the viewer's budget window resets.
            retry = overBudget ? (int) Math.max(RETRY_MS, 60_000 - (nowMs - window[0])) : RETRY_MS;
        }
        out.addProperty("retryMs", retry);
        serverNanos.addAndGet(System.nanoTime() - t0);
        return out;
    }

    // ---- fills -----------------------------------------------------------------------------

    private void enqueue(String dim, int lod, int tx, int tz, @Nullable TileMask mask, String ck) {
        // The set guards against double queueing; fill clears the key in its finally block.
        if (!inflight.add(ck)) return;
        boolean queued = worker.submit(dim, src -> fill(src, dim, lod, tx, tz, mask, ck));
        // A rejected job frees the key so a later request can queue again.
        if (!queued) inflight.remove(ck);
    }

    /** Worker-thread read: decode, mask, encode, cache. */
    void fill(Source src, String dim, int lod, int tx, int tz, @Nullable TileMask mask, String ck) {
        long t0 = System.nanoTime();
        try {
            long key = TileKey.tile(lod, tx, tz);
            DimIndex d = dim(dim);
            ServerTileStore.Encoded e = src.encoded(lod, tx, tz);
            if (e == null) {
                // The tile is gone: drop the index entry and every view built from it.
                d.etags.remove(key);
                dropVariants(dim, key);
                return;
            }
            long[] cur = d.etags.get(key);
            // A fill that sees newer content than the index records it with a fresh stamp.
            if (cur == null || cur[0] != e.etag()) d.etags.put(key, new long[]{e.etag(), stamp()});
            if (mask == null) {
                putPayload(ck, new Payload(e.etag(), e.etag(), Base64.getEncoder().encodeToString(e.bytes())));
                return;
            }
            byte[] mb = mask.encodeMasked(TileCodec.decode(e.bytes()));
            boolean empty = mb == null;
            // Null from encodeMasked means nothing survives the mask; such a view gets etag 0.
            long etag = empty ? 0 : TileCodec.contentHash(mb);
            // Same masked content as before: keep its sequence so clients see no change.
            Masked old = maskedFor(ck, mask);
            // Same masked bytes keep the old seq, so content changes hidden by fog do not reach
            // clients.
            long seq = old != null && old.empty() == empty && old.etag() == etag ? old.seq() : stamp();
            // The masked entry records the content etag it was built from, which stops the index
            // and page from queueing again.
            putMasked(ck, new Masked(variantKey(dim, key), mask, e.etag(), etag, seq, empty));
            if (empty) {
                // An empty view has no body, so any stale payload under this key is dropped.
                removePayload(ck);
                return;
            }
            // Reuse the cached base64 when the masked content hash is unchanged.
            Payload p;
            synchronized (payloads) {
                p = payloads.get(ck);
            }
            String b64 = (p != null && p.etag == etag) ? p.b64
                    : Base64.getEncoder().encodeToString(mb);
            putPayload(ck, new Payload(e.etag(), etag, b64));
        } catch (TileCorruptException | RuntimeException ex) {
            // Unreadable tile or store error: nothing is cached, a later request queues again.
        } finally {
            inflight.remove(ck);
            encodeNanos.addAndGet(System.nanoTime() - t0);
        }
    }

    private void putPayload(String ck, Payload p) {
        synchronized (payloads) {
            Payload old = payloads.put(ck, p);
            payloadBytes += p.bytes() - (old == null ? 0 : old.bytes());
            Iterator<Map.Entry<String, Payload>> it = payloads.entrySet().iterator();
            // Iteration starts at the least recently used entry. If the new entry alone exceeds
            // the cap, the iterator runs out and the total stays above the cap.
            while (payloadBytes > PAYLOAD_CACHE_BYTES && it.hasNext()) {
                Map.Entry<String, Payload> e = it.next();
                if (e.getKey().equals(ck)) continue; // never drop the view just inserted
                payloadBytes -= e.getValue().bytes();
                it.remove();
            }
        }
    }

    private void removePayload(String ck) {
        synchronized (payloads) {
            Payload old = payloads.remove(ck);
            if (old != null) payloadBytes -= old.bytes();
        }
    }

    private static String cacheKey(String dim, long key, @Nullable TileMask mask) {
        // Full views have two parts and masked views add the mask hash in hex.
        return dim + "|" + key + (mask == null ? "" : "|" + Long.toHexString(mask.hash()));
    }

    // ---- introspection ---------------------------------------------------------------------

    /** Viewers seen inside the recency window. */
    public Set<UUID> recentViewers(long nowMs) {
        // Stale viewers are pruned on each call, and the returned set is a copy.
        recent.values().removeIf(t -> nowMs - t > RECENT_MS);
        return Set.copyOf(recent.keySet());
    }

    /** Pack a (chunkX, chunkZ) pair into one long. */
    public static long chunkKey(int chunkX, int chunkZ) {
        // chunkZ is masked so its sign does not overwrite the high word; (1, -1) packs to
        // 0x00000001FFFFFFFF.
        return ((long) chunkX << 32) | (chunkZ & 0xFFFF_FFFFL);
    }

    public static int chunkX(long chunkKey) {
        // The arithmetic shift restores the sign of chunkX, and the int cast restores chunkZ.
        return (int) (chunkKey >> 32);
    }

    public static int chunkZ(long chunkKey) {
        return (int) chunkKey;
    }

    /**
     * Drain the per-dimension changed-chunk sets accumulated by {@code chunkChanged} since the
     * last drain. A dimension with no changed chunks does not appear in the result.
     */
    public Map<String, long[]> drainChangedChunks() {
        Map<String, long[]> out = new HashMap<>();
        dims.forEach((dim, d) -> {
            if (d.changedChunks.isEmpty()) return;
            Long[] keys = d.changedChunks.toArray(new Long[0]);
            // Removing key by key, rather than clearing, keeps chunks added after toArray for the
            // next drain.
            for (Long k : keys) d.changedChunks.remove(k);
            long[] arr = new long[keys.length];
            for (int i = 0; i < keys.length; i++) arr[i] = keys[i];
            out.put(dim, arr);
        });
        return out;
    }

    /** The block bounds ({@code BLOCK} coords) of the known lod 0 tiles in {@code dim},
     *  as {@code {minBx, minBz, maxBx, maxBz}}, or null if none are known. */
    public int @Nullable [] knownExtent(String dim) {
        DimIndex d = dims.get(dim);
        if (d == null) return null;
        int[] ext = null;
        for (Long key : d.etags.keySet()) {
            if (TileKey.lod(key) != 0) continue;
            // The arithmetic shift floors, so tx = -1 falls in block -1.
            int bx = TileKey.tx(key) >> 3, bz = TileKey.tz(key) >> 3;
            if (ext == null) {
                ext = new int[]{bx, bz, bx, bz};
            } else {
                ext[0] = Math.min(ext[0], bx);
                ext[1] = Math.min(ext[1], bz);
                ext[2] = Math.max(ext[2], bx);
                ext[3] = Math.max(ext[3], bz);
            }
        }
        return ext;
    }

    /**
     * Whether the tile at {@code (lod, tx, tz)} lies within {@code WORLD_LIMIT} (plus one tile
     * side of slack) on both axes.
     */
    public static boolean inWorld(int lod, int tx, int tz) {
        // A tile is 256 << lod blocks wide. At lod 0, |tx| may go up to 117,188. The long math
        // avoids int overflow.
        long side = 256L << lod;
        return Math.abs((long) tx) * side <= WORLD_LIMIT + side
                && Math.abs((long) tz) * side <= WORLD_LIMIT + side;
    }

    /** Whether both the first and the last tile of the block are in-world. */
    public static boolean blockInWorld(int lod, int bx, int bz) {
        // |t| peaks at one end of an interval, so the two corners bound every tile of the block.
        return inWorld(lod, bx * BLOCK, bz * BLOCK)
                && inWorld(lod, bx * BLOCK + BLOCK - 1, bz * BLOCK + BLOCK - 1);
    }

    public static String hex(long v) {
        String s = Long.toHexString(v);
        // Zero-padded to 16 digits; hex(255) is "00000000000000ff".
        return "0000000000000000".substring(s.length()) + s;
    }

    /** Parse an up-to-16-hex-digit mask. Absent, empty, non-hex or too long gives empty. */
    public static OptionalLong parseMask(@Nullable String s) {
        // More than 16 digits would overflow a long.
        if (s == null || s.isEmpty() || s.length() > 16) return OptionalLong.empty();
        for (int i = 0; i < s.length(); i++) if (Character.digit(s.charAt(i), 16) < 0) return OptionalLong.empty();
        // Unsigned parse, so "ffffffffffffffff" sets all 64 bits.
        return OptionalLong.of(Long.parseUnsignedLong(s, 16));
    }

    public List<String> perfLines() {
        long calls = indexCalls.get() + pageCalls.get();
        int variantsNow;
        synchronized (masked) {
            variantsNow = masked.size();
        }
        return List.of(String.format(
                "link tiles: %d index + %d page calls, %.1f us/call on the server thread, "
                        + "%d tiles / %d KiB served, max page %d B, %d misses, %d oversize, "
                        + "%d masked variants, %d identical writes skipped, worker encode %.1f ms, learn %.1f ms",
                indexCalls.get(), pageCalls.get(),
                calls == 0 ? 0.0 : serverNanos.get() / 1000.0 / calls,
                tilesServed.get(), bytesServed.get() >> 10, maxPageBytes, misses.get(),
                oversize.get(), variantsNow, sameWrites.get(),
                encodeNanos.get() / 1e6, learnNanos.get() / 1e6));
    }

    private record Payload(long contentEtag, long etag, String b64) {
        long bytes() {
            // A fixed 64 is added to the char count as per-entry overhead.
            return b64.length() + 64L;
        }
    }

    private record Masked(String variantKey, TileMask mask, long contentEtag, long etag, long seq, boolean empty) {
        long bytes() {
            return mask.byteSize() + 160L;
        }
    }
}
