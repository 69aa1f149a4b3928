package za.co.weldedor.neromaps.store;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.LongSupplier;

/**
 * The consent machine: offer, accept and decline share requests and grants, and
 * every honoring of one of them.
 *
 * <p>Pending requests live on the recipient ({@link PlayerRecord#incoming}); grants
 * live on the sharer ({@link PlayerRecord#grants}).
 *
 * <p><b>Nothing is confirmed back to the sender</b>: whether the recipient accepts
 * requests at all always looks the same. Refusing when the recipient does not accept
 * requests, or when their inbox is full, would let a player probe who has opted in
 * with ordinary share offers. {@link #offer} returns a value the <i>sender's</i>
 * feedback depends on; the caller is expected to render every "it went through" case
 * identically and only the structural no-ops (self, already shared, no such waypoint)
 * distinctly.
 *
 * <p>Revocation is always available and always honoured — it is a player revoking
 * their own consent and has no cooldown.
 */
public final class ConsentLedger {

    /** At most this many requests from one sender wait at one recipient. */
    public static final int MAX_PENDING_PER_SENDER = 3;

    private final MapPlayerState state;
    private final java.util.function.LongSupplier random;

    /**
     * What {@link #offer} resolved to, for the sender's feedback. Never tells them
     * whether the recipient is listening — see the class comment.
     */
    public enum Offer {
        /** Queued, dropped by a full inbox, or swallowed by the recipient's
         *  don't-accept-requests setting. Indistinguishable, by design. */
        SENT,
        /** The sender offered themselves a grant. */
        SELF,
        /** The recipient already has this grant from the sender. */
        ALREADY_SHARED,
        /** A waypoint-specific offer for an id this sender does not own. */
        NO_SUCH_WAYPOINT;
    }

    public ConsentLedger(MapPlayerState state, java.util.function.LongSupplier random) {
        this.state = state;
        this.random = random;
    }

    // ---- offering ----

    /**
     * Offer {@code scope} to {@code to} on {@code from}'s behalf.
     *
     * @param idOut one-slot array receiving the queued request id (0 when nothing
     *              was queued). Kept off the return type: callers key off {@link Offer}.
     */
    public Offer offer(java.util.UUID from, java.util.UUID to, ShareScope scope,
                       long day, long[] idOut) {
        // Cleared first so every early return reports "nothing queued" through the out slot.
        if (idOut != null && idOut.length > 0) idOut[0] = 0L;
        if (from.equals(to)) {
            return Offer.SELF;
        }
        // A waypoint offer is only valid for a waypoint the sender owns; another player's waypoint
        // id finds nothing here.
        if (scope.kind() == ShareScope.Kind.WAYPOINT
                && state.find(from).flatMap(r -> r.waypoint(scope.waypointId())).isEmpty()) {
            return Offer.NO_SUCH_WAYPOINT;
        }
        // Only an identical grant counts as already shared. The same recipient with a different
        // scope can still be offered.
        for (Grant g : state.grantsOf(from)) {
            if (g.to().equals(to) && g.scope().equals(scope)) {
                return Offer.ALREADY_SHARED;
            }
        }

        // Looked up without creating, so the accept-requests setting is read only when a record
        // exists. An unknown recipient is treated as accepting.
        PlayerRecord recipient = state.find(to).orElse(null);
        // An offline recipient is a stored record and offers work like they do for anyone.
        if (recipient == null || recipient.acceptRequests) {
            recipient = state.record(to);
            // A repeat offer replaces, so one player's three slots cannot be
            // spent twice on the same ask.
            recipient.incoming.removeIf(r -> r.from().equals(from) && r.scope().equals(scope));
            // Keep each sender under the per-sender cap by dropping their oldest requests.
            while (countFrom(recipient, from) >= MAX_PENDING_PER_SENDER) {
                // Oldest first: the list is in arrival order.
                for (int i = 0; i < recipient.incoming.size(); i++) {
                    if (recipient.incoming.get(i).from().equals(from)) {
                        recipient.incoming.remove(i);
                        break;
                    }
                }
            }
            // The inbox as a whole is capped too. A full one drops the offer silently
            // — the sender must not be able to tell.
            if (recipient.incoming.size() < ShareRequest.MAX_PENDING) {
                long id;
                do {
                    // The mask clears the sign bit, so ids are never negative. Zero is retried
                    // because it is the "nothing queued" value in idOut.
                    id = random.getAsLong() & Long.MAX_VALUE;
                } while (id == 0L || findIncoming(recipient, id) != null);
                recipient.incoming.add(new ShareRequest(id, from, scope, day));
                if (idOut != null && idOut.length > 0) idOut[0] = id;
                state.changed();
            }
        }
        // A recipient who does not accept requests gets no record and no signal: to
        // the sender this is indistinguishable from a queued offer.
        return Offer.SENT;
    }

    private static int countFrom(PlayerRecord r, java.util.UUID from) {
        int n = 0;
        for (ShareRequest q : r.incoming) if (q.from().equals(from)) n++;
        return n;
    }

    private static ShareRequest findIncoming(PlayerRecord r, long id) {
        for (ShareRequest q : r.incoming) if (q.requestId() == id) return q;
        return null;
    }

    // ---- deciding ----

    /** The request {@code recipient} answered, or {@code null} when it was gone
     *  (expired, already answered, or the recipient never had it). */
    public ShareRequest accept(java.util.UUID recipient, long requestId) {
        PlayerRecord r = state.find(recipient).orElse(null);
        if (r == null) return null;
        ShareRequest q = findIncoming(r, requestId);
        if (q == null) return null;
        // Removed before the waypoint check, so a request for a vanished waypoint is still used up
        // and cannot be accepted again.
        r.incoming.remove(q);

        PlayerRecord sharer = state.record(q.from());
        if (q.scope().kind() == ShareScope.Kind.WAYPOINT
                && sharer.waypoint(q.scope().waypointId()).isEmpty()) {
            // The waypoint vanished between offer and acceptance. The request is
            // still consumed — a grant must never point at a waypoint that is not
            // there.
            state.changed();
            return null;
        }
        // Dropping any equal grant first keeps at most one grant per recipient and scope, even
        // when the offer is accepted again.
        sharer.grants.removeIf(g -> g.to().equals(recipient) && g.scope().equals(q.scope()));
        sharer.grants.add(new Grant(recipient, q.scope()));
        if (q.scope().kind() == ShareScope.Kind.WAYPOINT) {
            // The waypoint's shared flag follows its grants.
            int id = q.scope().waypointId();
            // Every waypoint entry with this id is marked, not only the first one.
            for (int i = 0; i < sharer.waypoints.size(); i++) {
                if (sharer.waypoints.get(i).id() == id) {
                    sharer.waypoints.set(i, sharer.waypoints.get(i).withShared(true));
                }
            }
        }
        state.changed();
        return q;
    }

    /** @return the declined request, or {@code null} when it was gone. */
    public ShareRequest decline(java.util.UUID recipient, long requestId) {
        PlayerRecord r = state.find(recipient).orElse(null);
        if (r == null) return null;
        ShareRequest q = findIncoming(r, requestId);
        if (q == null) return null;
        r.incoming.remove(q);
        state.changed();
        return q;
    }

    // ---- ending ----

    /** Who was stopped seeing what, so the caller can notify both sides. */
    public record Revoked(java.util.UUID sharer, java.util.UUID recipient, ShareScope scope) {}

    /**
     * Full revocation, both directions: everything {@code actor}'s and
     * {@code other}'s maps mean for each other, with unanswered offers between
     * them cancelled (requests live on their recipient, so both sides answer).
     * A {@code null} {@code kind} covers every kind.
     */
    public List<Revoked> revoke(java.util.UUID actor, java.util.UUID other, ShareScope.Kind kind) {
        List<Revoked> out = new ArrayList<>();
        // Both directions are removed, so either player can end the sharing no matter who granted
        // it.
        removeGrants(actor, other, kind, out);
        removeGrants(other, actor, kind, out);
        PlayerRecord a = state.find(actor).orElse(null);
        if (a != null) {
            // Requests sit in the recipient's inbox, so each side's inbox is cleared of offers
            // from the other.
            a.incoming.removeIf(
                    q -> q.from().equals(other) && (kind == null || q.scope().kind() == kind));
        }
        PlayerRecord o = state.find(other).orElse(null);
        if (o != null) {
            o.incoming.removeIf(
                    q -> q.from().equals(actor) && (kind == null || q.scope().kind() == kind));
        }
        // Marked changed even when nothing matched, because revocation is always honoured and has
        // no precondition.
        state.changed();
        return out;
    }

    /** Narrow revocation: {@code sharer} stops letting {@code recipient} see one thing. */
    public Revoked revokeGrant(java.util.UUID sharer, java.util.UUID recipient, ShareScope scope) {
        PlayerRecord r = state.find(sharer).orElse(null);
        // Returns null when nothing matched, so callers notify only for a grant that really
        // existed.
        if (r == null || !r.grants
                .removeIf(g -> g.to().equals(recipient) && g.scope().equals(scope))) return null;
        if (scope.kind() == ShareScope.Kind.WAYPOINT) {
            // A waypoint still shared with anyone is still visibly shared.
            int id = scope.waypointId();
            boolean stillShared = r.grants.stream()
                    .anyMatch(g -> g.scope().waypointId() == id);
            if (!stillShared) {
                for (int i = 0; i < r.waypoints.size(); i++) {
                    if (r.waypoints.get(i).id() == id) {
                        r.waypoints.set(i, r.waypoints.get(i).withShared(false));
                    }
                }
            }
        }
        state.changed();
        return new Revoked(sharer, recipient, scope);
    }

    private void removeGrants(java.util.UUID sharer, java.util.UUID recipient,
                              ShareScope.Kind kind, List<Revoked> out) {
        PlayerRecord r = state.find(sharer).orElse(null);
        if (r == null) return;
        // The Revoked list is filled in the same pass that removes the grants, so it holds exactly
        // the grants that were dropped.
        r.grants.removeIf(g -> {
            if (!g.to().equals(recipient)
                    || (kind != null && g.scope().kind() != kind)) return false;
            out.add(new Revoked(sharer, recipient, g.scope()));
            return true;
        });
        // "Shared" means: has at least one waypoint grant.
        for (int i = 0; i < r.waypoints.size(); i++) {
            Waypoint w = r.waypoints.get(i);
            if (w.shared() && r.grants.stream().noneMatch(g ->
                    g.scope().kind() == ShareScope.Kind.WAYPOINT && g.scope().waypointId() == w.id())) {
                r.waypoints.set(i, w.withShared(false));
            }
        }
    }

    /** Drop every request older than a week, counted in days. */
    public int purgeExpired(long today) {
        final int[] n = {0};
        state.forEach((id, r) -> {
            int before = r.incoming.size();
            // The comparison is strict. A request from day d is kept through day d + EXPIRE_DAYS
            // and dropped the day after.
            r.incoming.removeIf(q -> today - q.day() > ShareRequest.EXPIRE_DAYS);
            n[0] += before - r.incoming.size();
        });
        // Nothing is persisted when no request expired.
        if (n[0] > 0) {
            state.changed();
        }
        return n[0];
    }

    // ---- what honouring it looks like ----

    /** Does {@code sharer} currently grant {@code recipient} anything of {@code kind}? */
    public boolean hasGrant(java.util.UUID sharer, java.util.UUID recipient, ShareScope.Kind kind) {
        for (Grant g : state.grantsOf(sharer)) {
            if (g.to().equals(recipient) && g.scope().kind() == kind) return true;
        }
        return false;
    }

    /** Every player whose explored map of {@code dimension} {@code viewer} may see. */
    public List<java.util.UUID> mapSharersFor(java.util.UUID viewer, String dimension) {
        List<java.util.UUID> out = new ArrayList<>();
        // The early return leaves only the current record's loop, so each sharer is listed once
        // however many grants match.
        state.forEach((id, r) -> {
            for (Grant g : r.grants) {
                if (g.to().equals(viewer) && g.scope().coversDimension(dimension)) {
                    out.add(id);
                    return;
                }
            }
        });
        return out;
    }

    /** Every waypoint shared with {@code viewer}, with who shared it. */
    public List<SharedWaypoint> waypointsSharedWith(java.util.UUID viewer) {
        List<SharedWaypoint> out = new ArrayList<>();
        state.forEach((id, r) -> {
            for (Grant g : r.grants) {
                if (g.to().equals(viewer) && g.scope().kind() == ShareScope.Kind.WAYPOINT) {
                    // A grant whose waypoint no longer exists is skipped rather than reported.
                    r.waypoint(g.scope().waypointId()).ifPresent(w -> out.add(new SharedWaypoint(id, w)));
                }
            }
        });
        return out;
    }

    /** A shared waypoint and who shared it. */
    public record SharedWaypoint(java.util.UUID sharer, Waypoint waypoint) {}

    /** Who has granted {@code viewer} their live position. */
    public List<java.util.UUID> positionSharersFor(java.util.UUID viewer) {
        List<java.util.UUID> out = new ArrayList<>();
        // The return ends only this record's loop, so each sharer appears once.
        state.forEach((id, r) -> {
            for (Grant g : r.grants) {
                if (g.to().equals(viewer) && g.scope().kind() == ShareScope.Kind.LIVE_POSITION) {
                    out.add(id);
                    return;
                }
            }
        });
        return out;
    }
}
