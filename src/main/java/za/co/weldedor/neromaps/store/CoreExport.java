package za.co.weldedor.neromaps.store;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * The map-core slice of {@code /neromaps export}: a summary of what the Map Core
 * stores about one player — waypoints, death points, explored chunk counts per
 * dimension, and sharing in both directions.
 */
public final class CoreExport {
    private CoreExport() {}

    /**
     * {@code null} when the player has nothing in this store to report.
     */
    public static @Nullable JsonObject export(MinecraftServer server, UUID player) {
        return summary(PlayerStore.get(server), player);
    }

    // Works on a given state rather than the server's, so it can be used without a server.
    static @Nullable JsonObject summary(MapPlayerState state, UUID player) {
        PlayerRecord r = state.find(player).orElse(null);
        // These are one-slot arrays so the lambda below can update them.
        final int[] received = new int[1];
        final int[] offersYouMade = new int[1]; // an offer you made, still waiting on them
        JsonArray receivedScopes = new JsonArray();
        // Scans every other record, because grants to this player live on their sharers and this
        // player's offers wait in other inboxes.
        state.forEach((other, rec) -> {
            // The player's own record is skipped; its grants and inbox are reported from r below.
            if (other.equals(player)) return;
            for (Grant g : rec.grants()) {
                if (g.to().equals(player)) {
                    received[0]++;
                    // Only the scope kind is listed here, with no sharer id and no scope argument.
                    receivedScopes.add(g.scope().kind().name());
                }
            }
            for (ShareRequest q : rec.incoming()) {
                // These are requests this player sent that are still unanswered in someone else's
                // inbox.
                if (q.from().equals(player)) offersYouMade[0]++;
            }
        });

        // A player with no record of their own still gets a summary when others share with them or
        // they have offers waiting.
        boolean empty = (r == null || r.isEmpty()) && received[0] == 0 && offersYouMade[0] == 0;
        if (empty) return null;

        JsonObject out = new JsonObject();
        JsonArray waypoints = new JsonArray();
        JsonArray deaths = new JsonArray();
        JsonObject explored = new JsonObject();
        JsonArray given = new JsonArray();
        // With no record, the arrays stay empty and the per-player settings and inbox count are
        // left out.
        if (r != null) {
            for (Waypoint w : r.waypoints()) {
                JsonObject o = new JsonObject();
                o.addProperty("name", w.name());
                o.addProperty("set", w.set());
                o.addProperty("dimension", w.dimension());
                o.addProperty("x", w.x());
                o.addProperty("y", w.y());
                o.addProperty("z", w.z());
                o.addProperty("shared", w.shared());
                waypoints.add(o);
            }
            for (DeathPoint d : r.deaths()) {
                JsonObject o = new JsonObject();
                o.addProperty("dimension", d.dimension());
                o.addProperty("x", d.x());
                o.addProperty("y", d.y());
                o.addProperty("z", d.z());
                deaths.add(o);
            }
            for (String dim : r.explored().dimensions()) {
                explored.addProperty(dim, r.explored().chunkCount(dim));
            }
            for (Grant g : r.grants()) {
                JsonObject o = new JsonObject();
                o.addProperty("scope", g.scope().kind().name());
                // Shares this player gave also carry the scope argument, unlike the shares they
                // received.
                o.addProperty("arg", g.scope().arg());
                given.add(o);
            }
            out.addProperty("deathWaypoints", r.deathWaypoints());
            out.addProperty("acceptShareRequests", r.acceptRequests());
            out.addProperty("shareRequestsWaitingForYou", r.incoming().size());
        }
        // position-while-granted is deliberately absent: it is never stored at all.
        out.add("waypoints", waypoints);
        out.add("deathPoints", deaths);
        // Chunk counts only; the full bitsets are in the complete export.
        out.add("exploredChunksByDimension", explored);
        out.add("sharesYouGave", given);
        out.add("sharesGivenToYou", receivedScopes);
        out.addProperty("shareOffersYouMadeStillWaiting", offersYouMade[0]);
        out.addProperty("note",
                "Live position is never stored. /neromaps export gives the complete record, including the explored-map bitsets.");
        return out;
    }
}
