/*
 * Exercises ExploredMap's marking, refusal count, extent, tile lookup and merge under a
 * per-dimension region cap of 2. It then pushes an ExploredMap, and a PlayerRecord built through
 * MapPlayerState and ConsentLedger, through their codecs. Both tests rely on roundTrip to fail on
 * any codec error or on any field that does not re-encode identically.
 */
package za.co.weldedor.neromaps.store;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import org.junit.jupiter.api.Test;

/** The explored map's marking, and the explored map's and the player record's codec round trips. */
class ExploredMapTest {
    private static final String OVERWORLD = "minecraft:overworld";

    /**
     * Encodes to Gson JSON, parses that back and encodes the parsed value again; getOrThrow turns
     * any codec error into a test failure.
     */
    private static <T> T roundTrip(Codec<T> codec, T value) {
        JsonElement json = codec.encodeStart(JsonOps.INSTANCE, value).getOrThrow();
        T back = codec.parse(JsonOps.INSTANCE, json).getOrThrow();
        // Comparing the JSON trees checks the round trip without needing equals on the decoded
        // type.
        assertEquals(json, codec.encodeStart(JsonOps.INSTANCE, back).getOrThrow());
        return back;
    }

    @Test
    void marksChunksWithinTheRegionCap() {
        ExploredMap map = new ExploredMap();
        assertTrue(map.mark(OVERWORLD, -1, 31, 2));
        assertFalse(map.mark(OVERWORLD, -1, 31, 2), "already explored");
        assertTrue(map.mark(OVERWORLD, 0, 0, 2));
        // The expected extent spans x -32 to 31 and z 0 to 31, which fits 32-chunk regions:
        // (-1,31) lies in region (-1,0), (0,0) in (0,0), and (32,0) would open (1,0), a third
        // region.
        assertFalse(map.mark(OVERWORLD, 32, 0, 2), "a third region is past the cap");
        // Only the capped mark is counted here; the repeat at (-1,31) returned false without
        // adding to it.
        assertEquals(1, map.refused());
        assertTrue(map.mark("minecraft:the_nether", 32, 0, 2), "the cap is per dimension");
        assertTrue(map.isExplored(OVERWORLD, -1, 31));
        assertFalse(map.isExplored(OVERWORLD, -1, 30));
        assertEquals(2, map.chunkCount(OVERWORLD));
        assertArrayEquals(new int[] {-32, 0, 31, 31}, map.extent(OVERWORLD));
        assertTrue(map.anyInTile(OVERWORLD, -1, 1));
        assertFalse(map.anyInTile(OVERWORLD, -1, 0));

        ExploredMap other = new ExploredMap();
        other.mark(OVERWORLD, 0, 0, 2);
        other.mark(OVERWORLD, 5, 5, 2);
        // Of the other map's chunks, (0,0) is already explored and (5,5) falls in the already used
        // region (0,0), so exactly one is added.
        assertEquals(1, map.mergeFrom(other, OVERWORLD, 2));

        ExploredMap back = roundTrip(ExploredMap.CODEC, map);
        assertEquals(3, back.chunkCount(OVERWORLD));
        assertTrue(back.isExplored(OVERWORLD, -1, 31) && back.isExplored(OVERWORLD, 5, 5));
        assertEquals(1, back.chunkCount("minecraft:the_nether"));
    }

    @Test
    void aPlayerRecordSurvivesItsCodec() {
        UUID ann = new UUID(0, 1);
        UUID bob = new UUID(0, 2);
        MapPlayerState state = new MapPlayerState();
        state.addWaypoint(ann, new Waypoint(0, "default", "Camp", 0xE69F00, "neromaps:glyph/dot", OVERWORLD,
                1, -60, 300, false, true, false), 10, "", null);
        state.addDeath(ann, new DeathPoint("minecraft:the_nether", 4, 40, -4), true);
        state.markExplored(ann, OVERWORLD, -40, 7, 10);
        // The supplier always returns 77, the id that the accept below and the expected
        // ShareRequest use for the request.
        ConsentLedger ledger = new ConsentLedger(state, () -> 77L);
        ledger.offer(ann, bob, ShareScope.waypoint(1), 5, null);
        ledger.accept(bob, 77L);
        ledger.offer(bob, ann, ShareScope.map("*"), 6, null);
        state.setDeathWaypoints(bob, false);
        state.setAcceptRequests(bob, false);

        // Ann's record must keep the shared waypoint, the death, the explored chunk, Bob's grant
        // and Bob's pending map request; Bob's record must keep both flags false.
        PlayerRecord r = roundTrip(PlayerRecord.CODEC, state.record(ann));
        assertEquals(state.record(ann).waypoints(), r.waypoints());
        assertTrue(r.waypoint(1).orElseThrow().shared());
        assertEquals(List.of(new DeathPoint("minecraft:the_nether", 4, 40, -4)), r.deaths());
        assertTrue(r.explored().isExplored(OVERWORLD, -40, 7));
        assertEquals(List.of(new Grant(bob, ShareScope.waypoint(1))), r.grants());
        assertEquals(List.of(new ShareRequest(77L, bob, ShareScope.map("*"), 6)), r.incoming());
        assertTrue(r.deathWaypoints() && r.acceptRequests());
        PlayerRecord b = roundTrip(PlayerRecord.CODEC, state.record(bob));
        assertFalse(b.deathWaypoints() || b.acceptRequests());
        assertEquals(state.record(ann).epoch(), r.epoch());
    }
}
