package za.co.weldedor.neromaps.network;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A token bucket per player: {@code burst} tokens at most, one more every
 * {@code millisPerToken}. Safe to share between the server thread and the link thread.
 */
public final class RateLimiter {

    private final int burst;
    private final long nanosPerToken;
    private final Map<UUID, Bucket> buckets = new ConcurrentHashMap<>();

    public RateLimiter(int burst, long millisPerToken) {
        this.burst = burst;
        this.nanosPerToken = millisPerToken * 1_000_000L;
    }

    /** Takes one token for {@code id}; false when the player has none left. */
    public boolean tryAcquire(UUID id) {
        Bucket b = buckets.computeIfAbsent(id, k -> new Bucket(burst, System.nanoTime()));
        synchronized (b) {
            long now = System.nanoTime();
            long earned = (now - b.stamp) / nanosPerToken;
            if (earned > 0) {
                b.tokens = (int) Math.min(burst, b.tokens + earned);
                // A full bucket earns nothing while it waits; otherwise keep the part-token.
                b.stamp = b.tokens == burst ? now : b.stamp + earned * nanosPerToken;
            }
            if (b.tokens == 0) {
                return false;
            }
            b.tokens--;
            return true;
        }
    }

    /** Drops a player's bucket, e.g. when they leave. */
    public void forget(UUID id) {
        buckets.remove(id);
    }

    /** Drops every bucket. */
    public void forgetAll() {
        buckets.clear();
    }

    private static final class Bucket {
        int tokens;
        long stamp;

        Bucket(int tokens, long stamp) {
            this.tokens = tokens;
            this.stamp = stamp;
        }
    }
}
