package za.co.weldedor.neromaps.perf;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Cheap in-process performance counters.
 *
 * <p>Everything is a plain field or an atomic, so observing a hot path costs no lock.
 */
public final class PerfCounters {

    // ---- Frame / upload -------------------------------------------------------------------
    /** Frames recorded since the last {@link #reset()}. */
    public static long frames;
    /** Smoothed HUD cost in nanoseconds (exponential moving average). */
    public static double hudNanos;
    /** Bytes allocated during the last recorded HUD frame. */
    public static long hudBytesLastFrame;
    /** Largest single-frame HUD allocation since the last reset. */
    public static long hudBytesMax;
    /** Uploads in the last recorded frame. */
    public static int uploadsLastFrame;
    /** Most uploads in any single frame since the last reset. */
    public static int uploadsMax;
    /** Batches in the last recorded frame. */
    public static int batchesLastFrame;

    // ---- Scanner -------------------------------------------------------------------------
    public static final AtomicInteger scanQueue = new AtomicInteger();
    public static final AtomicLong scans = new AtomicLong();
    public static final AtomicLong scanNanos = new AtomicLong();

    // ---- I/O -----------------------------------------------------------------------------
    public static final AtomicInteger ioQueue = new AtomicInteger();
    public static final AtomicLong corruptTiles = new AtomicLong();
    public static final AtomicLong cacheBytes = new AtomicLong();
    public static final AtomicLong tilesWritten = new AtomicLong();
    public static final AtomicLong tilesRead = new AtomicLong();

    // ---- Tiles / patches -----------------------------------------------------------------
    public static int tilesInMemory;
    public static long textureBytes;
    public static int dirtyChunks;

    private PerfCounters() {}

    /** Called once per drawn HUD frame. */
    public static void recordHud(long nanos, long bytesAllocated) {
        frames++;
        hudNanos = hudNanos == 0 ? nanos : hudNanos * 0.98 + nanos * 0.02;
        hudBytesLastFrame = bytesAllocated;
        if (bytesAllocated > hudBytesMax) {
            hudBytesMax = bytesAllocated;
        }
    }

    public static void recordUploads(int quads, int batches) {
        uploadsLastFrame = quads;
        batchesLastFrame = batches;
        if (quads > uploadsMax) {
            uploadsMax = quads;
        }
    }

    /** Reset the run counters. Gauges (queue sizes, cache bytes, last-frame values) are left alone. */
    public static void reset() {
        frames = 0;
        hudNanos = 0;
        hudBytesMax = 0;
        uploadsMax = 0;
        scans.set(0);
        scanNanos.set(0);
        corruptTiles.set(0);
        tilesWritten.set(0);
        tilesRead.set(0);
    }
}
