/*
 * Runs the map module's remote link actions for one player: adding, editing and deleting waypoints
 * and death points, and offering, answering and revoking shares. execute rejects the call if no
 * world is supplied, takes a slot from the per-player action limiter, then dispatches on the
 * action id to a static handler. Each handler validates its JSON with the str, intOf and boolOf
 * helpers and changes the store through MapsLinkWorld.state(). It then signals the change through
 * MapsLinkWorld.changed and returns an ok result or a VALIDATION refusal with a short reason code.
 * Share offers also draw from a second limiter, and every share handler builds a fresh
 * ConsentLedger over the same player state.
 */
package za.co.weldedor.neromaps.link;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.link.LinkActionHandler;
import za.co.weldedor.nerolandcore.link.LinkActionResult;
import za.co.weldedor.neromaps.network.RateLimiter;
import za.co.weldedor.neromaps.server.ServerHandlers;
import za.co.weldedor.neromaps.store.ConsentLedger;
import za.co.weldedor.neromaps.store.Grant;
import za.co.weldedor.neromaps.store.MapPlayerState;
import za.co.weldedor.neromaps.store.PlayerRecord;
import za.co.weldedor.neromaps.store.ShareRequest;
import za.co.weldedor.neromaps.store.ShareScope;
import za.co.weldedor.neromaps.store.Waypoint;

/**
 * nerolink actions for NeroMaps.
 *
 * <p>Waypoint changes and share offers, answers and revocations run here as the
 * calling player, rate limited per player.
 *
 * <p>Deleting a death point uses its death id and removes that death entry.
 */
public final class MapsLinkActions implements LinkActionHandler {
    /** Mutating actions per minute. */
    public static final int PER_MINUTE = 20;

    /**
     * Read again on every execute call, so a world that appears or goes away between calls is
     * picked up without rebuilding the handler.
     */
    private final Supplier<@Nullable MapsLinkWorld> world;
    /**
     * One limiter covers every action id. Unknown or invalid requests spend a slot too, because
     * execute acquires it before dispatching.
     */
    final RateLimiter actions = new RateLimiter(PER_MINUTE, 3_000L);
    /** Outgoing share offers. */
    final RateLimiter offers = new RateLimiter(10, 6_000L);

    /** {@code world} supplies null while no server is running. */
    public MapsLinkActions(Supplier<@Nullable MapsLinkWorld> world) {
        this.world = world;
    }

    @Override
    public String moduleId() {
        return MapsLinkModule.MODULE_ID;
    }

    @Override
    public List<String> actionIds() {
        // Any id that reaches execute but has no case in its switch is refused as unknown_action.
        return MapsLinkModule.ACTIONS;
    }

    @Override
    public boolean allowOffline(String actionId) {
        // Every action may also run while the player is offline.
        return true;
    }

    @Override
    public void forget(UUID player) {
        // Drops the player's entries from both limiters. Together with reset, this is the only
        // place the limiters are cleared.
        actions.forget(player);
        offers.forget(player);
    }

    @Override
    public void reset() {
        actions.forgetAll();
        offers.forgetAll();
    }

    @Override
    public LinkActionResult execute(UUID playerId, String actionId, JsonObject params) {
        MapsLinkWorld w = world.get();
        // Reported as INTERNAL rather than VALIDATION, and returned before the limiter is touched,
        // so no slot is spent while no world is supplied.
        if (w == null || playerId == null) return LinkActionResult.error(LinkActionResult.Error.INTERNAL, "not_running");
        // A null body becomes an empty object. Each field helper then returns null, and the
        // handler refuses with its own reason instead of throwing.
        JsonObject p = params == null ? new JsonObject() : params;
        if (!actions.tryAcquire(playerId)) return refuse("rate");
        // A null action id maps to the empty string and falls through to the default refusal.
        return switch (actionId == null ? "" : actionId) {
            case "waypoint_add" -> waypointAdd(w, playerId, p);
            case "waypoint_edit" -> waypointEdit(w, playerId, p);
            case "waypoint_delete" -> waypointDelete(w, playerId, p);
            case "share_offer" -> shareOffer(w, playerId, p);
            case "share_accept" -> shareAnswer(w, playerId, p, true);
            case "share_decline" -> shareAnswer(w, playerId, p, false);
            case "share_revoke" -> shareRevoke(w, playerId, p);
            default -> refuse("unknown_action");
        };
    }

    /** A deliberate refusal with a short reason code. */
    static LinkActionResult refuse(String reason) {
        return LinkActionResult.error(LinkActionResult.Error.VALIDATION, reason);
    }

    /**
     * Builds a validated waypoint from a request.
     *
     * @return the waypoint, or null with {@code why} set to the refusal reason.
     */
    @Nullable
    static Waypoint parse(MapsLinkWorld w, JsonObject p, int id, String[] why) {
        String name = str(p, "name");
        if (name == null || name.isBlank()
                || name.codePointCount(0, name.length()) > 32) {
            why[0] = "bad_name";
            return null;
        }
        String dim = str(p, "dim");
        boolean known = false;
        // The whole list is always scanned. A missing dim is null and never equals an id, so it
        // ends as bad_dimension.
        for (MapsLinkWorld.Dim d : w.dimensions()) known |= d.id().equals(dim);
        if (!known) {
            why[0] = "bad_dimension";
            return null;
        }
        // intOf floors its input, so 10.7 gives 10 and -0.5 gives -1.
        Integer x = intOf(p, "x");
        Integer y = intOf(p, "y");
        Integer z = intOf(p, "z");
        if (x == null || y == null || z == null) {
            why[0] = "bad_position";
            return null;
        }
        Integer colour = intOf(p, "colour");
        // A missing colour means index 0. Any index outside the COLOURS table is refused rather
        // than clamped.
        int c = colour == null ? 0 : colour;
        if (c < 0 || c >= MapsLinkJson.COLOURS.length) {
            why[0] = "bad_colour";
            return null;
        }
        String glyph = str(p, "glyph");
        // Only known glyphs are accepted.
        if (glyph != null && !MapsLinkJson.GLYPHS.contains(glyph)) {
            why[0] = "bad_glyph";
            return null;
        }
        // A missing beam flag counts as true, because of the beam == null || beam below.
        Boolean beam = boolOf(p, "beam");
        // Clamp absurd coordinates instead of rejecting them. The horizontal
        // limit is the world border.
        int cx = clamp(x, ServerHandlers.MAX_COORD);
        int cy = clamp(y, ServerHandlers.MAX_Y);
        int cz = clamp(z, ServerHandlers.MAX_COORD);
        // The set is always "default", shared is false and the distance label is on. waypointEdit
        // overrides these three from the stored waypoint.
        return new Waypoint(id, "default",
                name,
                MapsLinkJson.COLOURS[c], MapsLinkJson.GLYPH_PREFIX + (glyph == null ? "dot" : glyph), dim,
                cx, cy, cz, false,
                beam == null || beam, true);
    }

    private static int clamp(int v, int max) {
        // Symmetric clamp: with max 100, a value of 150 becomes 100, -150 becomes -100, and 42
        // stays 42.
        return Math.max(-max, Math.min(max, v));
    }

    static LinkActionResult result(MapPlayerState.Result r) {
        // Callers only pass non-OK results. Anything besides the listed cases becomes the generic
        // "refused".
        return switch (r) {
            case LIMIT -> refuse("limit");
            case NAME_EMPTY, NAME_DENIED -> refuse("bad_name");
            case NOT_FOUND -> refuse("not_found");
            default -> refuse("refused");
        };
    }

    private static LinkActionResult waypointAdd(MapsLinkWorld w, UUID me, JsonObject p) {
        String[] why = {"bad_request"};
        // The id passed here is 0; the store picks the real id and writes it into id[0] during
        // addWaypoint.
        Waypoint wp = parse(w, p, 0, why);
        if (wp == null) return refuse(why[0]);
        int[] id = new int[1];
        MapPlayerState.Result r = w.state().addWaypoint(me, wp, w.waypointLimit(), w.denyList(), id);
        if (r != MapPlayerState.Result.OK) return result(r);
        // Only the owner is marked, since the new waypoint is stored with shared set to false.
        w.changed(MapsLinkWorld.Change.WAYPOINTS, me);
        // Echo the stored record rather than the request.
        return ok("waypoint", own(w, me, id[0]));
    }

    private static LinkActionResult waypointEdit(MapsLinkWorld w, UUID me, JsonObject p) {
        int id = MapsLinkJson.waypointId(str(p, "id"));
        if (id < 0) return refuse("not_found");
        // The existence check runs before parse, so an unknown id reports not_found even when the
        // rest of the body is invalid.
        PlayerRecord rec = w.state().find(me).orElse(null);
        Waypoint old = rec == null ? null : rec.waypoint(id).orElse(null);
        if (old == null) return refuse("not_found");
        String[] why = {"bad_request"};
        Waypoint wp = parse(w, p, id, why);
        if (wp == null) return refuse(why[0]);
        // Set, share state and distance label stay as stored.
        wp = new Waypoint(id, old.set(), wp.name(), wp.colour(), wp.icon(), wp.dimension(),
                wp.x(), wp.y(), wp.z(), old.shared(), wp.beam(), old.distanceLabel());
        MapPlayerState.Result r = w.state().updateWaypoint(me, wp, w.denyList());
        if (r != MapPlayerState.Result.OK) return result(r);
        // Grant holders on this waypoint are marked along with the owner, so their copies refresh
        // too.
        w.changed(MapsLinkWorld.Change.WAYPOINTS, recipientsAnd(w, me, id));
        return ok("waypoint", own(w, me, id));
    }

    /** Owner first, then every holder of a grant on the waypoint. */
    private static UUID[] recipientsAnd(MapsLinkWorld w, UUID me, int waypointId) {
        List<UUID> out = new ArrayList<>();
        // If several grants on the waypoint go to the same player, that player appears more than
        // once.
        out.add(me);
        w.state().find(me).ifPresent(r -> {
            for (var g : r.grants()) if (g.scope().waypointId() == waypointId) out.add(g.to());
        });
        return out.toArray(UUID[]::new);
    }

    private static LinkActionResult waypointDelete(MapsLinkWorld w, UUID me, JsonObject p) {
        String raw = str(p, "id");
        // A death index is tried first; only a string that is not a death index is parsed as a
        // waypoint id.
        int death = MapsLinkJson.deathIndex(raw);
        if (death >= 0) {
            if (!w.state().removeDeath(me, death)) return refuse("not_found");
            w.changed(MapsLinkWorld.Change.WAYPOINTS, me);
            return deleted(raw);
        }
        int id = MapsLinkJson.waypointId(raw);
        if (id < 0) return refuse("not_found");
        // Recipients are gathered before removeWaypoint, so the list reflects the grants that
        // existed while the waypoint was still stored.
        UUID[] touched = recipientsAnd(w, me, id);
        MapPlayerState.Result r = w.state().removeWaypoint(me, id);
        if (r != MapPlayerState.Result.OK) return result(r);
        w.changed(MapsLinkWorld.Change.WAYPOINTS, touched);
        // A SHARES change is sent only when someone other than the owner held a grant on the
        // waypoint.
        if (touched.length > 1) w.changed(MapsLinkWorld.Change.SHARES, touched);
        return deleted(raw);
    }

    private static LinkActionResult deleted(String id) {
        JsonObject o = new JsonObject();
        // The raw id string from the request is echoed, so death and waypoint deletions answer in
        // the same shape.
        o.addProperty("id", id);
        o.addProperty("deleted", true);
        return LinkActionResult.ok(o);
    }

    private static JsonObject own(MapsLinkWorld w, UUID me, int id) {
        // Gives an empty object if the record or waypoint cannot be found after the write.
        return w.state().find(me).flatMap(r -> r.waypoint(id))
                .map(MapsLinkJson::waypoint).orElseGet(JsonObject::new);
    }

    private static LinkActionResult ok(String key, JsonObject value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return LinkActionResult.ok(o);
    }

    // --- shares ----------------------------------------------------------

    private LinkActionResult shareOffer(MapsLinkWorld w, UUID me, JsonObject p) {
        // Offers have their own tighter limiter, so they spend a slot from both limiters.
        if (!offers.tryAcquire(me)) return refuse("rate");
        // The phone names the recipient, who has to be online.
        String name = str(p, "player");
        // Names longer than 16 chars are refused before any online lookup.
        if (name == null || name.isBlank() || name.length() > 16) return refuse("no_player");
        UUID to = w.onlineByName(name);
        if (to == null) return refuse("no_player");
        ShareScope scope = scope(p);
        // && binds tighter than ||: this refuses a missing scope, or an explored-map scope whose
        // dimension is neither "*" nor a known dimension.
        if (scope == null || scope.kind() == ShareScope.Kind.EXPLORED_MAP
                && !"*".equals(scope.arg())
                && !MapsLinkSnapshots.knownDimension(w, scope.arg())) return refuse("bad_scope");

        long[] id = new long[1];
        MapPlayerState state = w.state();
        // The ledger takes a random source for request ids.
        SecureRandom random = new SecureRandom();
        ConsentLedger.Offer o = new ConsentLedger(state, random::nextLong)
                .offer(me, to, scope, w.today(), id);
        // Outcomes not listed here are reported to the caller as sent.
        return switch (o) {
            case SELF -> refuse("self");
            case ALREADY_SHARED -> refuse("already_shared");
            case NO_SUCH_WAYPOINT -> refuse("not_found");
            default -> {
                // No request id, no event.
                if (id[0] != 0L) w.changed(MapsLinkWorld.Change.SHARE_REQUEST, to);
                JsonObject out = new JsonObject();
                out.addProperty("sent", true);
                yield LinkActionResult.ok(out);
            }
        };
    }

    /**
     * Decodes a wire scope.
     *
     * <p>An explored map takes its dimension from {@code dim}; a missing or blank
     * one means {@code *}, all dimensions.
     */
    @Nullable
    static ShareScope scope(JsonObject p) {
        String kind = str(p, "scope");
        if (kind == null) return null;
        return switch (kind) {
            case "WAYPOINT" -> {
                int id = MapsLinkJson.waypointId(str(p, "waypointId"));
                yield id < 0 ? null : ShareScope.waypoint(id);
            }
            case "EXPLORED_MAP" -> {
                String dim = str(p, "dim");
                // A non-blank dim is passed to Waypoint.cleanId with "*" as its fallback.
                yield ShareScope.map(dim == null || dim.isBlank() ? "*" : Waypoint.cleanId(dim, "*"));
            }
            case "LIVE_POSITION" -> ShareScope.livePosition();
            default -> null;
        };
    }

    /** Accept and decline differ only in what the ledger does with the id. */
    private static LinkActionResult shareAnswer(MapsLinkWorld w, UUID me, JsonObject p, boolean accept) {
        long request = MapsLinkJson.requestId(str(p, "request"));
        // A requestId of 0 is treated as unparseable, so it is refused before the ledger is built.
        if (request == 0L) return refuse("unknown_request");
        // The ledger returns the answered request with its original requester.
        ConsentLedger ledger = new ConsentLedger(w.state(), () -> 0L);
        ShareRequest q = accept ? ledger.accept(me, request) : ledger.decline(me, request);
        if (q == null) return refuse("unknown_request");
        // Both the answering player and the original requester are marked, whether the request was
        // accepted or declined.
        w.changed(MapsLinkWorld.Change.SHARES, me, q.from());
        JsonObject out = new JsonObject();
        if (accept) {
            w.shareAccepted(q.from(), q.scope());
            // The waypoint name comes from the sharer's current record and is null if the sharer
            // has no waypoint with the scope's waypoint id.
            out.add("grant", MapsLinkJson.grant(
                    MapsLinkJson.grantId(q.from(), me, q.scope()), q.scope(), w.nameOf(q.from()),
                    w.state().find(q.from()).flatMap(r -> r.waypoint(q.scope().waypointId()))
                            .map(Waypoint::name).orElse(null)));
        } else out.addProperty("declined", true);
        return LinkActionResult.ok(out);
    }

    /**
     * Revokes one grant by id, from either side.
     *
     * <p>Only grants the caller gives or holds are searched.
     */
    private static LinkActionResult shareRevoke(MapsLinkWorld w, UUID me, JsonObject p) {
        String grantId = str(p, "grantId");
        String direction = str(p, "direction");
        // With precedence applied, this refuses a missing id or any direction other than
        // "outgoing" or "incoming".
        if (grantId == null || !"outgoing".equals(direction) && !"incoming".equals(direction))
            return refuse("unknown_grant");
        MapPlayerState state = w.state();
        // Resolve the id back to its parties first. The ledger revokes by
        // the pair, and the caller can only name the grant.
        UUID[] found = new UUID[2];
        ShareScope[] scope = new ShareScope[1];
        if ("outgoing".equals(direction)) {
            // Outgoing: only the caller's own grants are checked, by rebuilding each grant's id
            // and comparing it with the one supplied.
            for (var g : state.find(me).map(r -> r.grants()).orElse(List.of())) {
                if (MapsLinkJson.grantId(me, g.to(), g.scope()).equals(grantId)) {
                    found[0] = me; found[1] = g.to(); scope[0] = g.scope();
                    break;
                }
            }
        } else {
            // Incoming: every player's grants are scanned. forEach cannot be broken out of, so the
            // found[0] check makes later callbacks return at once after a match.
            state.forEach((sharer, r) -> {
                if (found[0] != null) return;
                for (var g : r.grants()) if (g.to().equals(me)
                        && MapsLinkJson.grantId(sharer, me, g.scope()).equals(grantId)) {
                    found[0] = sharer; found[1] = me; scope[0] = g.scope();
                    return;
                }
            });
        }
        if (found[0] == null || scope[0] == null) return refuse("unknown_grant");
        // A null from revokeGrant means the grant was gone by the time of revocation, and this is
        // reported like an unknown id.
        if (new ConsentLedger(state, () -> 0L).revokeGrant(found[0], found[1], scope[0]) == null)
            return refuse("unknown_grant");
        // Both the sharer and the holder are marked, in that order.
        w.changed(MapsLinkWorld.Change.REVOKED, found[0], found[1]);
        JsonObject out = new JsonObject();
        out.addProperty("revoked", true);
        return LinkActionResult.ok(out);
    }

    // --- field access ---------------------------------------------------
    // Request bodies come off the wire, numbers may arrive as 64.0 and a
    // missing key throws on getAs*. Everything goes through these.

    @Nullable
    static String str(JsonObject p, String key) {
        JsonElement e = p.get(key);
        // Only JSON strings count. A number or boolean under the key reads as missing, not as its
        // text.
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) return null;
        String s = e.getAsString();
        // Overlong strings are treated as missing.
        return s.length() > 256 ? null : s;
    }

    /** Rounds toward negative infinity. */
    @Nullable
    static Integer intOf(JsonObject p, String key) {
        JsonElement e = p.get(key);
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) return null;
        // The 1e9 bound keeps the floored value inside int range. For example, 64.0 gives 64, 3.9
        // gives 3 and -3.1 gives -4.
        double d = e.getAsDouble();
        if (Double.isNaN(d) || Double.isInfinite(d) || Math.abs(d) > 1e9) return null;
        return (int) Math.floor(d);
    }

    @Nullable
    static Boolean boolOf(JsonObject p, String key) {
        JsonElement e = p.get(key);
        // Only JSON booleans count; the string "true" reads as missing.
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isBoolean()) return null;
        return e.getAsBoolean();
    }
}
