package za.co.weldedor.neromaps.server.tiles;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Per-viewer limits on tile answers: bytes sent per rolling minute, answers in flight per
 * viewer, and answers queued for the worker across all viewers. Called from the server
 * thread and the capture worker.
 */
final class TileBudget {

    private static final long WINDOW_MS = 60_000L;

    private final long bytesPerMinute;
    private final int maxInflight;
    private final int maxQueued;

    private final Map<UUID, Viewer> viewers = new HashMap<>();
    private int queued;

    TileBudget(long bytesPerMinute, int maxInflight, int maxQueued) {
        this.bytesPerMinute = bytesPerMinute;
        this.maxInflight = maxInflight;
        this.maxQueued = maxQueued;
    }

    /** Whether the viewer has used up this minute's bytes. */
    synchronized boolean overBudget(UUID viewer, long nowMs) {
        Viewer v = viewers.get(viewer);
        if (v == null) return false;
        roll(v, nowMs);
        return v.bytes >= bytesPerMinute;
    }

    /** Reserves one answer: in flight for the viewer and queued for the worker. */
    synchronized boolean tryReserve(UUID viewer) {
        Viewer v = viewers.computeIfAbsent(viewer, k -> new Viewer());
        if (v.inflight >= maxInflight || queued >= maxQueued) return false;
        v.inflight++;
        queued++;
        return true;
    }

    /** A reserved answer left the worker's queue. */
    synchronized void dequeued() {
        if (queued > 0) queued--;
    }

    /** A reserved answer was sent or given up. */
    synchronized void finished(UUID viewer) {
        Viewer v = viewers.get(viewer);
        if (v != null && v.inflight > 0) v.inflight--;
    }

    /** Counts bytes sent to the viewer in the current minute. */
    synchronized void sent(UUID viewer, long bytes, long nowMs) {
        Viewer v = viewers.computeIfAbsent(viewer, k -> new Viewer());
        roll(v, nowMs);
        v.bytes += bytes;
    }

    /** Drops a viewer who left. */
    synchronized void forget(UUID viewer) {
        viewers.remove(viewer);
    }

    synchronized void reset() {
        viewers.clear();
        queued = 0;
    }

    private static void roll(Viewer v, long nowMs) {
        if (nowMs - v.windowStart >= WINDOW_MS) {
            v.windowStart = nowMs;
            v.bytes = 0;
        }
    }

    private static final class Viewer {
        long windowStart = Long.MIN_VALUE / 2;
        long bytes;
        int inflight;
    }
}
