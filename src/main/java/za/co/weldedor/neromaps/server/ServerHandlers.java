package za.co.weldedor.neromaps.server;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neromaps.config.NeroMapsConfig;
import za.co.weldedor.neromaps.link.MapsLinkEvents;
import za.co.weldedor.neromaps.network.MapNetwork;
import za.co.weldedor.neromaps.network.Payloads;
import za.co.weldedor.neromaps.network.RateLimiter;
import za.co.weldedor.neromaps.progression.MapMilestones;
import za.co.weldedor.neromaps.server.layers.LayerService;
import za.co.weldedor.neromaps.server.tiles.TileService;
import za.co.weldedor.neromaps.store.ConsentLedger;
import za.co.weldedor.neromaps.store.Grant;
import za.co.weldedor.neromaps.store.MapPlayerState;
import za.co.weldedor.neromaps.store.PlayerRecord;
import za.co.weldedor.neromaps.store.PlayerStore;
import za.co.weldedor.neromaps.store.ShareRequest;
import za.co.weldedor.neromaps.store.ShareScope;
import za.co.weldedor.neromaps.store.Waypoint;

/**
 * The server-side handling of every C2S message: validate, rate-limit, act, and, after
 * any change, push refreshed state back to the players it could affect. Stateless; the
 * mutable state is the {@link MapPlayerState} store.
 *
 * <p>The parameterised methods do the work without a transport; the message handlers
 * unpack a payload and delegate to them.
 */
public final class ServerHandlers {

    private ServerHandlers() {
    }

    /** Largest coordinate a waypoint may name. */
    public static final int MAX_COORD = 30_000_000;
    /** Sane vertical clamp for a stored Y. */
    public static final int MAX_Y = 20_000;

    // One limiter per inbound type.
    static final RateLimiter WAYPOINTS = new RateLimiter(20, 250);
    static final RateLimiter OFFERS = new RateLimiter(10, 6_000);
    static final RateLimiter ANSWERS = new RateLimiter(20, 500);
    static final RateLimiter PRIVACY = new RateLimiter(5, 1_000);
    static final RateLimiter VIEWS = new RateLimiter(10, 200);
    static final RateLimiter TILES = new RateLimiter(8, 250);

    /** Clear every limiter. */
    static void reset() {
        // This list must name every limiter field; a limiter left out here or in forget() keeps
        // its buckets.
        for (RateLimiter r : List.of(WAYPOINTS, OFFERS, ANSWERS, PRIVACY, VIEWS, TILES)) r.forgetAll();
    }

    /** Drop a player's rate buckets from every limiter. */
    public static void forget(UUID id) {
        for (RateLimiter r : List.of(WAYPOINTS, OFFERS, ANSWERS, PRIVACY, VIEWS, TILES)) r.forget(id);
    }

    // ---- helpers ----------------------------------------------------------

    @Nullable
    private static MinecraftServer server(ServerPlayer p) {
        return p.level().getServer();
    }

    /** A localized notice to one player, with optional substitutions. */
    private static void tell(ServerPlayer p, String key, String... args) {
        MapNetwork.send(p, Payloads.Notice.of(key, args));
    }

    /**
     * Create, edit, or remove a waypoint on {@code p}'s own map, or discard one of their
     * death markers.
     */
    public static void waypointEdit(Payloads.WaypointEdit msg, ServerPlayer p) {
        MinecraftServer s = server(p);
        // A null server or an exhausted budget drops the edit silently, with no notice to the
        // player.
        if (s == null || !WAYPOINTS.tryAcquire(p.getUUID())) return;
        Waypoint w = msg.waypoint();
        switch (msg.op()) {
            case Payloads.WaypointEdit.CREATE -> create(s, p, w);
            case Payloads.WaypointEdit.UPDATE -> update(s, p, w);
            case Payloads.WaypointEdit.DELETE -> remove(s, p, w.id());
            case Payloads.WaypointEdit.DELETE_DEATH -> {
                // Discard the death marker at the given index, then push the shorter list.
                if (PlayerStore.get(s).removeDeath(p.getUUID(), msg.deathIndex())) {
                    // Synced only when removeDeath reports that an entry was actually removed; an
                    // out-of-range index changes nothing.
                    MapServer.syncWaypoints(s, p);
                    MapsLinkEvents.waypoints(p.getUUID());
                }
            }
            // Unknown ops are ignored after the rate limiter has already been charged.
            default -> { /* unknown op, ignore */ }
        }
    }

    /**
     * Clamp the coordinates and reject data a client must not dictate: the {@code death}
     * flag is always cleared, and an unknown dimension makes the waypoint unusable.
     * Returns {@code null} when the waypoint is unusable.
     */
    @Nullable
    static Waypoint sanitise(MinecraftServer s, Waypoint w) {
        // The dimension must equal, as a string, the identifier of a currently loaded level. Any
        // other value makes sanitise return null.
        boolean known = false;
        for (ServerLevel level : s.getAllLevels()) {
            if (level.dimension().identifier().toString().equals(w.dimension())) {
                known = true;
                break;
            }
        }
        if (!known) return null;
        // The death flag is always forced false, and coordinates are clamped. For example, x =
        // 40_000_000 becomes 30_000_000 and y = -25_000 becomes -20_000.
        return new Waypoint(w.id(), w.set(), w.name(),
                w.colour(), w.icon(), w.dimension(),
                clamp(w.x(), MAX_COORD), clamp(w.y(), MAX_Y), clamp(w.z(), MAX_COORD),
                false, w.beam(), w.distanceLabel());
    }

    /**
     * Symmetric range [-max, max]; a value already inside it is returned unchanged.
     */
    private static int clamp(int v, int max) {
        return Math.max(-max, Math.min(max, v));
    }

    /** Add a waypoint; sanitise, enforce the cap/name rules, mint the id, then sync. */
    public static int create(MinecraftServer s, ServerPlayer p, Waypoint raw) {
        Waypoint w = sanitise(s, raw);
        if (w == null) {
            tell(p, "neromaps.waypoint.bad_dimension");
            return -1;
        }
        // Single-slot array used as an out-parameter; the store writes the minted id into id[0].
        int[] id = new int[1];
        MapPlayerState.Result r = PlayerStore.get(s).addWaypoint(p.getUUID(), w,
                NeroMapsConfig.waypointLimit(), NeroMapsConfig.nameDenyList(), id);
        if (r != MapPlayerState.Result.OK) {
            refuse(p, r);
            return -1;
        }
        MapServer.syncWaypoints(s, p);
        MapsLinkEvents.waypoints(p.getUUID());
        // Returns the new id on success, or -1 on any refusal or bad dimension.
        return id[0];
    }

    /** Update an existing waypoint; sanitise + name rules; a miss is refused. */
    public static boolean update(MinecraftServer s, ServerPlayer p, Waypoint raw) {
        Waypoint w = sanitise(s, raw);
        if (w == null) {
            tell(p, "neromaps.waypoint.bad_dimension");
            return false;
        }
        MapPlayerState.Result r = PlayerStore.get(s).updateWaypoint(p.getUUID(), w,
                NeroMapsConfig.nameDenyList());
        if (r != MapPlayerState.Result.OK) {
            refuse(p, r);
            return false;
        }
        MapServer.syncWaypoints(s, p);
        // A shared waypoint edited here changes every recipient's copy.
        refreshRecipients(s, p.getUUID(), w.id());
        MapsLinkEvents.waypoints(p.getUUID());
        return true;
    }

    /** Remove a waypoint and refresh everyone it was shared with. */
    public static boolean remove(MinecraftServer s, ServerPlayer p, int id) {
        // Read the recipients before the store removes the waypoint, so the list reflects the
        // grants as they stood before removal and everyone who held a copy gets refreshed.
        List<UUID> recipients = recipients(s, p.getUUID(), id);
        MapPlayerState.Result r = PlayerStore.get(s).removeWaypoint(p.getUUID(), id);
        if (r != MapPlayerState.Result.OK) {
            refuse(p, r);
            return false;
        }
        MapServer.syncWaypoints(s, p);
        MapServer.syncShares(s, p);
        MapsLinkEvents.waypoints(p.getUUID());
        // The recipients lost their copy of it; remove it from their maps.
        for (UUID to : recipients) {
            // Refreshed by UUID, so offline recipients are included, unlike refreshRecipients.
            MapServer.refresh(s, to);
            MapsLinkEvents.shares(to);
        }
        return true;
    }

    /** Who holds a grant on {@code waypointId}, read from the store. */
    private static List<UUID> recipients(MinecraftServer s, UUID owner, int waypointId) {
        PlayerRecord r = PlayerStore.get(s).find(owner).orElse(null);
        if (r == null) return List.of();
        return r.grants().stream().filter(g -> g.scope().waypointId() == waypointId)
                .map(Grant::to).toList();
    }

    /** Re-sync the waypoints of every online recipient of {@code owner}'s grant on {@code waypointId}. */
    private static void refreshRecipients(MinecraftServer s, UUID owner, int waypointId) {
        // Recipients who are offline are skipped here; only online players get a waypoint sync.
        for (UUID to : recipients(s, owner, waypointId)) {
            ServerPlayer rp = s.getPlayerList().getPlayer(to);
            if (rp != null) MapServer.syncWaypoints(s, rp);
        }
    }

    private static void refuse(ServerPlayer p, MapPlayerState.Result r) {
        switch (r) {
            case LIMIT -> tell(p, "neromaps.waypoint.limit",
                    Integer.toString(NeroMapsConfig.waypointLimit()));
            case NAME_EMPTY -> tell(p, "neromaps.waypoint.name_empty");
            case NAME_DENIED -> tell(p, "neromaps.waypoint.name_denied");
            case NOT_FOUND -> tell(p, "neromaps.waypoint.not_found");
            default -> { }
        }
    }

    // ---- sharing ----------------------------------------------------------

    /** Inbound {@code ShareAction}: offer / accept / decline / revoke. */
    public static void shareAction(Payloads.ShareAction msg, ServerPlayer p) {
        MinecraftServer s = server(p);
        if (s == null) return;
        // There is no limiter at dispatch; each branch applies its own. Offers use OFFERS, while
        // answers and revokes share the ANSWERS bucket.
        switch (msg.op()) {
            case Payloads.ShareAction.OFFER -> {
                ServerPlayer target = s.getPlayerList().getPlayerByName(msg.player());
                offer(s, p, target, msg.scope());
            }
            case Payloads.ShareAction.ACCEPT -> answer(s, p, msg.requestId(), true);
            case Payloads.ShareAction.DECLINE -> answer(s, p, msg.requestId(), false);
            case Payloads.ShareAction.REVOKE -> revoke(s, p, msg.player(),
                    msg.allKinds() ? null : msg.scope().kind());
            default -> { }
        }
    }

    /** Offer a share to {@code target} and notify them. */
    public static boolean offer(MinecraftServer s, ServerPlayer p,
                                @Nullable ServerPlayer target, ShareScope scope) {
        // The limiter is charged before the target is checked, so offers to unknown names still
        // use up the sender's budget.
        if (!OFFERS.tryAcquire(p.getUUID())) {
            tell(p, "neromaps.share.rate_limited");
            return false;
        }
        if (target == null) {
            tell(p, "neromaps.share.no_player");
            return false;
        }
        ConsentLedger ledger = MapServer.ledger(s);
        long[] id = new long[1];
        ConsentLedger.Offer o = ledger.offer(p.getUUID(), target.getUUID(), scope, MapServer.today(), id);
        switch (o) {
            case SELF -> tell(p, "neromaps.share.self");
            case ALREADY_SHARED -> tell(p, "neromaps.share.already");
            case NO_SUCH_WAYPOINT -> tell(p, "neromaps.waypoint.not_found");
            case SENT -> {
                tell(p, "neromaps.share.sent", target.getGameProfile().name());
                // Ask the recipient to answer the new request.
                if (id[0] != 0) {
                    // The request id rides along with the notice; ACCEPT and DECLINE carry a
                    // requestId back to answer().
                    MapNetwork.send(target, new Payloads.Notice("neromaps.share.request",
                            List.of(p.getGameProfile().name(), "neromaps.share.kind." + kindKey(scope)), id[0]));
                    // Their share list now shows the request.
                    MapServer.syncShares(s, target);
                    MapsLinkEvents.shareRequest(target.getUUID());
                }
            }
            default -> { }
        }
        return o == ConsentLedger.Offer.SENT;
    }

    /** The key fragment for a scope's kind, for {@code neromaps.share.kind.*}. */
    public static String kindKey(ShareScope scope) {
        // An exhaustive switch over Kind; adding a constant makes this fail to compile until a key
        // fragment is added.
        return switch (scope.kind()) {
            case WAYPOINT -> "waypoint";
            case EXPLORED_MAP -> "map";
            case LIVE_POSITION -> "position";
        };
    }

    /** Answer a pending request; accepting mints the grant and syncs both sides. */
    public static boolean answer(MinecraftServer s, ServerPlayer p, long requestId, boolean accept) {
        if (!ANSWERS.tryAcquire(p.getUUID())) return false;
        ConsentLedger ledger = MapServer.ledger(s);
        ShareRequest q = accept ? ledger.accept(p.getUUID(), requestId)
                : ledger.decline(p.getUUID(), requestId);
        // A null result means no pending request matched this player and id. The share list is
        // resynced so a stale client entry disappears.
        if (q == null) {
            tell(p, "neromaps.share.no_request");
            MapServer.syncShares(s, p);
            return false;
        }
        ServerPlayer sharer = s.getPlayerList().getPlayer(q.from());
        String who = MapServer.nameOf(s, q.from());
        if (accept) {
            // The milestone is credited to the sharer, not to the player who accepted.
            MapMilestones.shareAccepted(s, q.from(), q.scope());
            tell(p, "neromaps.share.accepted_you", who);
            if (sharer != null) tell(sharer, "neromaps.share.accepted_them", p.getGameProfile().name());
            // The recipient gains the shared waypoint / layer.
            MapServer.syncWaypoints(s, p);
            // Layers re-resolve for the new grant.
            LayerService.sharesChanged(p.getUUID());
        } else {
            tell(p, "neromaps.share.declined_you", who);
        }
        MapServer.syncShares(s, p);
        // The sharer is refreshed by UUID whether or not they are online.
        MapServer.refresh(s, q.from());
        MapsLinkEvents.shares(p.getUUID());
        MapsLinkEvents.shares(q.from());
        return accept;
    }

    /** Revoke grants with {@code who} (by name; resolved offline too) and sync both sides. */
    public static int revoke(MinecraftServer s, ServerPlayer p, String who,
                             ShareScope.@Nullable Kind kind) {
        if (!ANSWERS.tryAcquire(p.getUUID())) return 0;
        // Resolve a name to a counterparty: an online player, or someone on the other
        // side of a grant or request (a "#id" handle also works).
        UUID other = resolveCounterparty(s, p.getUUID(), who);
        // A null result means no online name, grant recipient, request sender or granting sharer
        // matched.
        if (other == null) {
            tell(p, "neromaps.share.no_player");
            return 0;
        }
        List<ConsentLedger.Revoked> gone = MapServer.ledger(s).revoke(p.getUUID(), other, kind);
        // Runs before the count check, so both sides are refreshed even when zero grants went.
        afterRevoke(s, p.getUUID(), other); // pending requests may have gone even when no grant did
        if (gone.isEmpty()) {
            tell(p, "neromaps.share.revoked", "0");
            return 0;
        }
        tell(p, "neromaps.share.revoked", Integer.toString(gone.size()));
        ServerPlayer op = s.getPlayerList().getPlayer(other);
        if (op != null && !gone.isEmpty()) tell(op, "neromaps.share.revoked_them", p.getGameProfile().name());
        return gone.size();
    }

    /**
     * Everything that must follow a grant set changing without an accept: both sides'
     * caches and share lists, layers, derived tiles, and an empty position push so
     * clients clear any subject left without a position.
     */
    public static void afterRevoke(MinecraftServer s, UUID a, UUID b) {
        MapServer.refresh(s, a);
        MapServer.refresh(s, b);
        MapsLinkEvents.shares(a);
        MapsLinkEvents.shares(b);
        // Layer grants changed for both sides: drop derived tiles and re-resolve layers.
        TileService.dropViewer(a);
        TileService.dropViewer(b);
        LayerService.sharesChanged(a);
        LayerService.sharesChanged(b);
        // Only online sides get the empty Positions push; offline ones are skipped.
        for (UUID id : List.of(a, b)) {
            ServerPlayer pl = s.getPlayerList().getPlayer(id);
            if (pl != null) MapNetwork.send(pl, new Payloads.Positions(List.of()));
        }
    }

    /**
     * Find the player on the other side of a share/revoke from a typed name.
     * Order: an online player by name; then, by handle, a recipient of one of our
     * grants, a sender of one of our incoming requests, or a sharer who granted us.
     */
    @Nullable
    static UUID resolveCounterparty(MinecraftServer s, UUID me, String raw) {
        ServerPlayer online = s.getPlayerList().getPlayerByName(raw);
        if (online != null) return online.getUUID();
        // Handles are compared with a leading '#', so "bob" and "#bob" match alike, and case is
        // ignored. The online lookup above uses the raw text unchanged.
        String who = raw.startsWith("#") ? raw : "#" + raw;
        MapPlayerState state = PlayerStore.get(s);
        PlayerRecord mine = state.find(me).orElse(null);
        if (mine != null) {
            for (Grant g : mine.grants()) if (MapServer.handle(g.to()).equalsIgnoreCase(who)) return g.to();
            for (ShareRequest q : mine.incoming()) if (MapServer.handle(q.from()).equalsIgnoreCase(who)) return q.from();
        }
        UUID[] found = new UUID[1];
        // Scans every record for a sharer whose handle matches and who holds a grant to us. Once
        // found[0] is set, later matching sharers are skipped, so the first one in iteration order
        // wins.
        state.forEach((sharer, r) -> {
            if (found[0] == null && MapServer.handle(sharer).equalsIgnoreCase(who)) {
                for (Grant g : r.grants()) if (g.to().equals(me)) found[0] = sharer;
            }
        });
        return found[0];
    }

    // ---- privacy ----------------------------------------------------------

    public static void privacy(Payloads.PrivacySet msg, ServerPlayer p) {
        MinecraftServer s = server(p);
        // Both flags are written on every message, so the payload must carry the player's full
        // privacy state, not a delta.
        if (s == null || !PRIVACY.tryAcquire(p.getUUID())) return;
        setPrivacy(s, p, msg.deathWaypoints(), msg.acceptRequests());
    }

    public static void setPrivacy(MinecraftServer s, ServerPlayer p, boolean deathWaypoints,
                                  boolean acceptRequests) {
        MapPlayerState state = PlayerStore.get(s);
        state.setDeathWaypoints(p.getUUID(), deathWaypoints);
        state.setAcceptRequests(p.getUUID(), acceptRequests);
        // Reflect the change in the player's waypoints and share list.
        MapServer.syncWaypoints(s, p);
        MapServer.syncShares(s, p);
        MapsLinkEvents.waypoints(p.getUUID());
        MapsLinkEvents.shares(p.getUUID());
    }

    // ---- exploration layers -----------------------------------------------

    /** A player's viewport update: rate-limit, then forward to the layer service. */
    public static void layerView(Payloads.LayerView msg, ServerPlayer p) {
        // Unlike the other handlers, this one forwards without checking that the player's server
        // is non-null.
        if (!VIEWS.tryAcquire(p.getUUID())) return;
        LayerService.view(p, msg);
    }

    public static void tileRequest(Payloads.TileRequest msg, ServerPlayer p) {
        // Tile requests have their own limiter, separate from viewport updates.
        if (!TILES.tryAcquire(p.getUUID())) return;
        TileService.request(p, msg);
    }
}
