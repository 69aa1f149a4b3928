package za.co.weldedor.neromaps.perf;

import com.sun.management.ThreadMXBean;

import java.lang.management.ManagementFactory;

/**
 * Per-thread allocation probe.
 *
 * <p>{@code com.sun.management.ThreadMXBean} returns a cumulative byte count for the
 * <em>calling</em> thread, so sampling it before and after a piece of work gives that work's
 * allocation on that thread. Support differs by JDK; without it {@link #supported()} is false and
 * {@link #current()} returns {@code -1}.
 */
public final class AllocationMeter {

    private static final ThreadMXBean BEAN = bean();

    private AllocationMeter() {}

    private static com.sun.management.ThreadMXBean bean() {
        try {
            java.lang.management.ThreadMXBean b = ManagementFactory.getThreadMXBean();
            // Only the com.sun.management extension exposes per-thread allocation; the plain
            // java.lang.management bean has no such call.
            if (!(b instanceof com.sun.management.ThreadMXBean sun)) {
                return null;
            }
            if (!sun.isThreadAllocatedMemorySupported()) {
                return null;
            }
            // While measurement is disabled, getCurrentThreadAllocatedBytes returns -1. Enabling
            // it applies to the whole JVM, not only this thread.
            if (!sun.isThreadAllocatedMemoryEnabled()) {
                sun.setThreadAllocatedMemoryEnabled(true);
            }
            return sun;
        } catch (RuntimeException | LinkageError e) {
            // No com.sun.management extension, or enabling it was refused: the meter is unavailable.
            return null;
        }
    }

    /** Whether real per-thread allocation figures are available on this JVM. */
    public static boolean supported() {
        return BEAN != null;
    }

    /**
     * Cumulative bytes allocated by the calling thread, or {@code -1} when unsupported.
     * Callers take a delta around the work they want to measure.
     */
    public static long current() {
        com.sun.management.ThreadMXBean b = BEAN;
        // Both samples must come from the same thread. For example, 4096 before and 6144 after
        // means the work allocated 2048 bytes.
        return b == null ? -1L : b.getCurrentThreadAllocatedBytes();
    }
}
