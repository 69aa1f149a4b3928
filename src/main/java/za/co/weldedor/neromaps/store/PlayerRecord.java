package za.co.weldedor.neromaps.store;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Everything Nero Maps stores about one player. Deliberately contains NO live
 * position field.
 *
 * <p>Mutable by design: one {@link MapPlayerState} envelope holds all players and
 * is written as a unit. {@link #CODEC} serialises it.
 */
public final class PlayerRecord {
    /**
     * A missing "next" reads as 1 and a missing "epoch" as 0, which the constructor replaces with
     * a fresh epoch.
     */
    public static final Codec<PlayerRecord> CODEC = RecordCodecBuilder.create(i -> i.group(
            Waypoint.CODEC.listOf().optionalFieldOf("waypoints", List.of()).forGetter(r -> r.waypoints),
            Codec.INT.optionalFieldOf("next", 1).forGetter(r -> r.nextId),
            DeathPoint.CODEC.listOf().optionalFieldOf("deaths", List.of()).forGetter(r -> r.deaths),
            ExploredMap.CODEC.optionalFieldOf("explored", new ExploredMap()).forGetter(r -> r.explored),
            Grant.CODEC.listOf().optionalFieldOf("grants", List.of()).forGetter(r -> r.grants),
            ShareRequest.CODEC.listOf().optionalFieldOf("incoming", List.of()).forGetter(r -> r.incoming),
            Codec.BOOL.optionalFieldOf("deathWaypoints", true).forGetter(r -> r.deathWaypoints),
            Codec.BOOL.optionalFieldOf("acceptRequests", true).forGetter(r -> r.acceptRequests),
            Codec.LONG.optionalFieldOf("epoch", 0L).forGetter(r -> r.epoch))
            .apply(i, PlayerRecord::new));

    /** Secure source for the per-record epoch. */
    private static final SecureRandom RANDOM = new SecureRandom();

    final List<Waypoint> waypoints;
    int nextId;
    final List<DeathPoint> deaths;
    final ExploredMap explored;
    final List<Grant> grants;
    final List<ShareRequest> incoming;
    /** Whether deaths are recorded for this player. */
    boolean deathWaypoints;
    boolean acceptRequests;
    /**
     * Reseed generation: a nonzero random value. A decoded 0 means absent and is
     * replaced by {@link #newEpoch()}.
     */
    long epoch;

    /**
     * Defaults match the codec's: ids from 1, deaths and requests on, epoch generated.
     */
    public PlayerRecord() {
        this(List.of(), 1, List.of(), new ExploredMap(), List.of(), List.of(), true, true, 0L);
    }

    private PlayerRecord(List<Waypoint> waypoints, int nextId, List<DeathPoint> deaths, ExploredMap explored,
                         List<Grant> grants, List<ShareRequest> incoming,
                         boolean deathWaypoints, boolean acceptRequests, long epoch) {
        // Lists are copied because decoded or default lists may be immutable and the store mutates
        // them in place.
        this.waypoints = new ArrayList<>(waypoints);
        // Ids start at 1; a stored 0 or negative "next" is raised to 1.
        this.nextId = Math.max(1, nextId);
        // A save with more deaths than KEEP loads only the first KEEP, which are the newest.
        this.deaths = new ArrayList<>(deaths.subList(0, Math.min(DeathPoint.KEEP, deaths.size())));
        this.explored = explored;
        this.grants = new ArrayList<>(grants);
        this.incoming = new ArrayList<>(incoming);
        this.deathWaypoints = deathWaypoints;
        this.acceptRequests = acceptRequests;
        this.epoch = epoch != 0L ? epoch : newEpoch();
        // Never reissue an id that already exists.
        for (Waypoint w : this.waypoints) {
            // Ids 3 and 7 with next 2 leave nextId at 8, so addWaypoint can't collide with a
            // loaded id.
            this.nextId = Math.max(this.nextId, w.id() + 1);
        }
    }

    public List<Waypoint> waypoints() { return Collections.unmodifiableList(waypoints); }

    public Optional<Waypoint> waypoint(int id) {
        for (Waypoint w : waypoints) {
            if (w.id() == id) {
                return Optional.of(w);
            }
        }
        return Optional.empty();
    }

    public List<DeathPoint> deaths() { return Collections.unmodifiableList(deaths); }

    public ExploredMap explored() { return explored; }

    public List<Grant> grants() { return Collections.unmodifiableList(grants); }

    public List<ShareRequest> incoming() { return Collections.unmodifiableList(incoming); }

    public boolean deathWaypoints() { return deathWaypoints; }

    public boolean acceptRequests() { return acceptRequests; }

    /** A fresh, nonzero, random 48-bit reseed generation — never zero so the
     *  field's "unset" marker stays distinct. */
    static long newEpoch() {
        long e;
        do {
            // The mask keeps the low 48 bits, so values range from 1 to 2^48 - 1
            // (281,474,976,710,655).
            e = RANDOM.nextLong() & 0xFFFF_FFFF_FFFFL;
        } while (e == 0L);
        return e;
    }

    /** The epoch in base 36 for the wire. */
    public String epoch() {
        // 35 becomes "z" and 36 becomes "10"; the largest 48-bit epoch is at most 10 characters.
        return Long.toString(epoch, 36);
    }

    /** True when this record holds nothing beyond defaults (so it can be pruned). */
    public boolean isEmpty() {
        // Turning deaths or requests off keeps the record so the preference persists. nextId and
        // epoch are not checked, so a pruned player comes back with ids from 1 and a new epoch.
        return waypoints.isEmpty() && deaths.isEmpty() && explored.isEmpty()
                && grants.isEmpty() && incoming.isEmpty()
                && deathWaypoints && acceptRequests;
    }
}
