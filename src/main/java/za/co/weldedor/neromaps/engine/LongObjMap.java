package za.co.weldedor.neromaps.engine;

import org.jetbrains.annotations.Nullable;

/**
 * A small open-addressed {@code long → V} map with linear probing.
 *
 * <p><b>Deletion without tombstones:</b> backward-shift (see {@link #shift}),
 * so probe chains stay exactly as short as the load factor says.
 */
public final class LongObjMap<V> {

    // Parallel arrays instead of per-slot entry objects.
    private long[] keys;
    private Object[] values;
    private boolean[] used;
    private int size;
    private int mask;

    public LongObjMap() { this(64); }

    public LongObjMap(int capacity) {
        int cap = Integer.highestOneBit(Math.max(4, capacity * 2 - 1));
        keys = new long[cap];
        values = new Object[cap];
        used = new boolean[cap];
        mask = cap - 1;
    }

    /** Fibonacci hashing: multiply by the golden-ratio constant and fold the
     *  high half in, so the probe start spreads across the table. */
    private static int mix(long k) {
        long h = k * -7046029254386353131L;
        return (int) (h ^ (h >>> 32));
    }

    public int size() { return size; }

    @SuppressWarnings("unchecked")
    public @Nullable V get(long k) {
        int i = mix(k) & mask;
        while (used[i]) {
            if (keys[i] == k) return (V) values[i];
            i = (i + 1) & mask;
        }
        return null;
    }

    public boolean containsKey(long k) {
        int i = mix(k) & mask;
        while (used[i]) {
            if (keys[i] == k) return true;
            i = (i + 1) & mask;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    public @Nullable V put(long k, V v) {
        if ((size + 1) * 4 > keys.length * 3) grow();
        int i = mix(k) & mask;
        while (used[i]) {
            if (keys[i] == k) {
                V old = (V) values[i];
                values[i] = v;
                return old;
            }
            i = (i + 1) & mask;
        }
        used[i] = true;
        keys[i] = k;
        values[i] = v;
        size++;
        return null;
    }

    @SuppressWarnings("unchecked")
    public @Nullable V remove(long k) {
        int i = mix(k) & mask;
        while (used[i]) {
            if (keys[i] == k) {
                V old = (V) values[i];
                shift(i);
                size--;
                return old;
            }
            i = (i + 1) & mask;
        }
        return null;
    }

    /** Backward-shift deletion: pull follow-on entries back into the gap so
     *  no probe chain breaks, with no tombstones to age out. */
    private void shift(int gap) {
        int i = gap;
        for (;;) {
            i = (i + 1) & mask;
            if (!used[i]) break;
            int home = mix(keys[i]) & mask;
            // An entry may move into the gap only if its home is NOT cyclically
            // within (gap, i] — otherwise it sits in its own chain past the gap.
            boolean move = gap <= i ? (home <= gap || home > i) : (home <= gap && home > i);
            if (move) {
                keys[gap] = keys[i];
                values[gap] = values[i];
                gap = i;
            }
        }
        used[gap] = false;
        values[gap] = null;
    }

    private void grow() {
        long[] oldKeys = keys;
        Object[] oldValues = values;
        boolean[] oldUsed = used;
        int cap = oldKeys.length * 2;
        keys = new long[cap];
        values = new Object[cap];
        used = new boolean[cap];
        mask = cap - 1;
        size = 0;
        for (int i = 0; i < oldKeys.length; i++) {
            if (oldUsed[i]) put(oldKeys[i], cast(oldValues[i]));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object o) { return (T) o; }

    public void clear() {
        java.util.Arrays.fill(used, false);
        java.util.Arrays.fill(values, null);
        size = 0;
    }

    public void forEach(Visitor<V> visitor) {
        for (int i = 0; i < keys.length; i++) {
            if (used[i]) visitor.visit(keys[i], cast(values[i]));
        }
    }

    /** Remove every entry matching the predicate. Collects the doomed keys
     *  first so the removal shifts never disturb the scan. */
    public void removeIf(java.util.function.LongPredicate predicate) {
        long[] doomed = new long[size];
        int n = 0;
        for (int i = 0; i < keys.length; i++) {
            if (used[i] && predicate.test(keys[i])) doomed[n++] = keys[i];
        }
        for (int i = 0; i < n; i++) remove(doomed[i]);
    }

    @FunctionalInterface
    public interface Visitor<V> {
        void visit(long key, V value);
    }
}
