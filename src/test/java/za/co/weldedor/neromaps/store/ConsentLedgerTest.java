/*
 * Tests ConsentLedger against a MapPlayerState built in the constructor, where Ann owns two
 * waypoints, Camp and Mine, addressed below as waypoints 1 and 2. Request ids come from a counter
 * starting at 1, so an id of 0 shows an offer that queued nothing. The helpers wrap offer, which
 * returns a result code and writes the new id into a one-slot array, and read a player's pending
 * ids in inbox order.
 */
package za.co.weldedor.neromaps.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import za.co.weldedor.neromaps.store.ConsentLedger.Offer;

/** The consent ledger's rules: offer, accept, decline, revoke, expiry. */
class ConsentLedgerTest {
    private static final UUID ANN = new UUID(0, 1);
    private static final UUID BOB = new UUID(0, 2);
    /**
     * Request age is measured in these day numbers, so DAY - 8 is eight days old.
     */
    private static final long DAY = 20_000;

    private final MapPlayerState state = new MapPlayerState();
    private long nextId;
    private final ConsentLedger ledger = new ConsentLedger(state, () -> ++nextId);

    ConsentLedgerTest() {
        for (String name : List.of("Camp", "Mine")) {
            state.addWaypoint(ANN, new Waypoint(0, "default", name, 0, "neromaps:glyph/dot", "minecraft:overworld",
                    1, 64, 1, false, true, true), 10, "", null);
        }
    }

    /**
     * Asserts SENT and returns the id written; the slot stays 0 when nothing was queued.
     */
    private long offer(UUID from, UUID to, ShareScope scope, long day) {
        long[] id = new long[1];
        assertSame(Offer.SENT, ledger.offer(from, to, scope, day, id));
        return id[0];
    }

    private List<Long> pending(UUID who) {
        return state.record(who).incoming().stream().map(ShareRequest::requestId).toList();
    }

    @Test
    void offers() {
        // Offering to oneself, or offering a waypoint id Ann lacks, is refused before anything is
        // queued.
        assertSame(Offer.SELF, ledger.offer(ANN, ANN, ShareScope.livePosition(), DAY, null));
        assertSame(Offer.NO_SUCH_WAYPOINT, ledger.offer(ANN, BOB, ShareScope.waypoint(9), DAY, null));
        offer(ANN, BOB, ShareScope.waypoint(1), DAY);
        long again = offer(ANN, BOB, ShareScope.waypoint(1), DAY);
        assertEquals(List.of(again), pending(BOB), "a repeat offer replaces the first");
        long map = offer(ANN, BOB, ShareScope.map("*"), DAY);
        long position = offer(ANN, BOB, ShareScope.livePosition(), DAY);
        long mine = offer(ANN, BOB, ShareScope.waypoint(2), DAY);
        // With the waypoint 1 offer replaced, the map, position and Mine offers push out the
        // oldest, leaving three from Ann.
        assertEquals(List.of(map, position, mine), pending(BOB), "three per sender, the oldest goes");

        state.setAcceptRequests(ANN, false);
        // With Ann refusing requests, Bob's offer still reports SENT, but it writes id 0 and
        // queues nothing.
        assertEquals(0, offer(BOB, ANN, ShareScope.livePosition(), DAY), "looks sent, nothing queued");
        assertEquals(List.of(), pending(ANN));
        // Twenty senders with one offer each overflow Bob's inbox, which keeps sixteen.
        for (int i = 0; i < 20; i++) offer(new UUID(1, i), BOB, ShareScope.livePosition(), DAY);
        assertEquals(16, pending(BOB).size(), "the inbox holds sixteen");
    }

    @Test
    void acceptsAndDeclines() {
        long waypoint = offer(ANN, BOB, ShareScope.waypoint(1), DAY);
        long map = offer(ANN, BOB, ShareScope.map("minecraft:overworld"), DAY);
        // Only the recipient may accept, and only once. Accepting marks the waypoint shared and
        // records a grant, after which offering that waypoint again reports ALREADY_SHARED.
        assertNull(ledger.accept(ANN, waypoint), "only the recipient answers");
        assertEquals(ANN, ledger.accept(BOB, waypoint).from());
        assertNull(ledger.accept(BOB, waypoint), "answered once");
        assertTrue(state.record(ANN).waypoint(1).orElseThrow().shared());
        assertTrue(ledger.hasGrant(ANN, BOB, ShareScope.Kind.WAYPOINT));
        assertEquals("Camp", ledger.waypointsSharedWith(BOB).get(0).waypoint().name());
        assertSame(Offer.ALREADY_SHARED, ledger.offer(ANN, BOB, ShareScope.waypoint(1), DAY, null));

        // Decline returns the request, and a declined request can no longer be accepted.
        assertEquals(map, ledger.decline(BOB, map).requestId());
        assertNull(ledger.accept(BOB, map));
        assertEquals(List.of(), ledger.mapSharersFor(BOB, "minecraft:overworld"));

        long gone = offer(ANN, BOB, ShareScope.waypoint(2), DAY);
        state.removeWaypoint(ANN, 2);
        // Removing the waypoint before the answer makes accept fail and drops the request from the
        // inbox.
        assertNull(ledger.accept(BOB, gone), "the waypoint went before the answer");
        assertEquals(List.of(), pending(BOB));
    }

    @Test
    void revokesBothWays() {
        ledger.accept(BOB, offer(ANN, BOB, ShareScope.waypoint(1), DAY));
        ledger.accept(BOB, offer(ANN, BOB, ShareScope.livePosition(), DAY));
        ledger.accept(ANN, offer(BOB, ANN, ShareScope.map("*"), DAY));
        offer(BOB, ANN, ShareScope.livePosition(), DAY);

        // Revoking between Bob and Ann acts in both directions: Ann's live-position grant to Bob
        // goes, and Bob's open position offer to Ann is cancelled. Bob's map grant, made for every
        // level, still applies in the_end.
        assertEquals(1, ledger.revoke(BOB, ANN, ShareScope.Kind.LIVE_POSITION).size());
        assertEquals(List.of(), pending(ANN), "the open offer of that kind is cancelled");
        assertEquals(List.of(), ledger.positionSharersFor(BOB));
        assertEquals(List.of(BOB), ledger.mapSharersFor(ANN, "minecraft:the_end"));

        // A null kind revokes the rest, Ann's waypoint grant and Bob's map grant, leaving no
        // grants and the waypoint unshared.
        assertEquals(2, ledger.revoke(BOB, ANN, null).size());
        assertFalse(state.record(ANN).waypoint(1).orElseThrow().shared());
        assertEquals(List.of(), state.record(ANN).grants());
        assertEquals(List.of(), state.record(BOB).grants());
    }

    @Test
    void requestsExpireAfterAWeek() {
        offer(ANN, BOB, ShareScope.map("*"), DAY - 8);
        long week = offer(ANN, BOB, ShareScope.livePosition(), DAY - 7);
        // The eight-day-old request goes and the seven-day-old one stays; purgeExpired returns how
        // many it removed, so a second call gives 0.
        assertEquals(1, ledger.purgeExpired(DAY));
        assertEquals(List.of(week), pending(BOB));
        assertEquals(0, ledger.purgeExpired(DAY));
    }
}
