/*
 * Keeps one Session per online player and drives the mod's server-side work from tick(). Each tick
 * checks for new deaths and drains capture and tile work; every 20th tick second() reconciles
 * sessions (join, dimension change, leave), reveals explored chunks, pushes live positions and
 * purges expired consent at most once per calendar day. Sessions are created only inside second(),
 * so a player is skipped by the per-tick death check until the next whole-second pass has sent
 * their hello, waypoints and shares. The static state is wiped by reset(), through stopping() or
 * when tick() sees a different server instance. The public hooks resend client views after store
 * or policy changes made elsewhere.
 */
package za.co.weldedor.neromaps.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neromaps.NeroMapsCommon;
import za.co.weldedor.neromaps.config.NeroMapsConfig;
import za.co.weldedor.neromaps.network.MapNetwork;
import za.co.weldedor.neromaps.network.Payloads;
import za.co.weldedor.neromaps.policy.PolicySnapshot;
import za.co.weldedor.neromaps.store.ConsentLedger;
import za.co.weldedor.neromaps.store.DeathPoint;
import za.co.weldedor.neromaps.store.Grant;
import za.co.weldedor.neromaps.store.MapPlayerState;
import za.co.weldedor.neromaps.store.PlayerStore;
import za.co.weldedor.neromaps.store.ShareRequest;
import za.co.weldedor.neromaps.store.ShareScope;

/**
 * Server lifecycle owner: per-player sessions (join/leave, dimension
 * transitions), the coarse server tick that drives position broadcasts and
 * consent pushes, and the hooks commands/policy switches call.
 *
 * <p>All state lives on the server thread.
 */
public final class MapServer {
    /**
     * Static-only holder; all state is in the static fields below.
     */
    private MapServer() {}

    /**
     * Set by tick() on first use and cleared by reset(); hooks such as erased() do nothing
     * server-side while it is null.
     */
    private static @Nullable MinecraftServer server;
    /**
     * Per-player bookkeeping kept only while the player is online; nothing here is persisted.
     */
    static final class Session {
        String dimension = "";
        boolean dead;
        // explore throttling: last processed chunk position/dimension
        int exploredCx = Integer.MIN_VALUE;
        int exploredCz;
        String exploredDim = "";
        // hash of the last positions payload sent
        int lastPositionsHash;
        // explored-area milestone rungs already credited; -1 until seeded
        int exploredRungs = -1;
    }
    /**
     * Keyed by player UUID; entries are added in second() and removed in leave().
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Counts ticks since the last reset; second() runs when it is a multiple of 20.
     */
    private static int ticks;
    /**
     * Starts at 1 and is bumped by policyReloaded(), so clients can tell a reloaded policy from
     * the one they already hold.
     */
    private static int policyRevision = 1;
    /**
     * Day number of the last consent purge; -1 makes the first whole-second pass after start purge
     * immediately. reset() does not touch it.
     */
    private static long purgeDay = -1;
    /**
     * Cached lazily by hello() and cleared by reset().
     */
    private static @Nullable String worldId;

    public static @Nullable MinecraftServer server() {
        return server;
    }

    public static PolicySnapshot policy() {
        // Builds a fresh snapshot from the current config on each call, stamped with the current
        // revision.
        return PolicySnapshot.fromConfig(policyRevision);
    }

    public static long today() {
        // Whole days since the Unix epoch in UTC, e.g. 1.5 days of milliseconds gives 1; used as
        // the purge key.
        return System.currentTimeMillis() / 86_400_000L;
    }

    /**
     * A new ledger is built on every call over the shared player state.
     */
    public static ConsentLedger ledger(MinecraftServer s) {
        MapPlayerState state = PlayerStore.get(s);
        // id source for the ledger
        java.security.SecureRandom random = new java.security.SecureRandom();
        // Each ledger gets its own SecureRandom, whose nextLong supplies new ids.
        return new ConsentLedger(state, random::nextLong);
    }

    // ---- server tick ----

    public static void tick(MinecraftServer s) {
        // A different server instance means a new world: drop all prior state before adopting it.
        if (s != server) {
            // per-world state never leaks across logical servers if the
            // stopping event is missed
            reset();
            server = s;
        }
        // Incremented before the work, so after a reset the first second() runs on the 20th tick.
        ticks++;
        za.co.weldedor.neromaps.link.MapsLinkModule.tick(s);
        // Everything below runs inside the catch, so a failure skips the rest of this tick's steps
        // but the next tick starts fresh.
        try {
            var players = s.getPlayerList().getPlayers();
            // death edges every tick (cheap), world-scale work at 1 Hz
            for (ServerPlayer p : players) {
                Session ss = SESSIONS.get(p.getUUID());
                if (ss == null) continue;
                boolean dead = p.isDeadOrDying();
                // Acts only on the alive-to-dead edge, so a player lying dead over several ticks
                // yields one death point.
                if (dead && !ss.dead) {
                    onDeath(s, p);
                }
                // Stored every tick so the next death after respawning is seen as a new edge.
                ss.dead = dead;
            }
            za.co.weldedor.neromaps.server.tiles.CaptureService.tick(s);
            za.co.weldedor.neromaps.server.tiles.TileService.drain(s);
            // At the standard 20 ticks per second this is once per second.
            if (ticks % 20 == 0) {
                second(s, players);
                za.co.weldedor.neromaps.survival.PlacedIndex.second(s);
            }
        } catch (RuntimeException e) {
            // per-world state must never take down the server tick
            NeroMapsCommon.LOGGER.warn("[NeroMaps] server tick step failed ({})", e.getClass().getName());
            // The stack trace goes to debug only; the warning carries just the exception class.
            NeroMapsCommon.LOGGER.debug("[NeroMaps] server tick failure", e);
        }
    }

    /**
     * Stops capture and the link module before clearing the shared state.
     */
    public static void stopping() {
        za.co.weldedor.neromaps.server.tiles.CaptureService.stop();
        za.co.weldedor.neromaps.link.MapsLinkModule.stopping();
        reset();
    }

    /**
     * Clears sessions and every dependent service, so the next tick() re-adopts a server from
     * scratch.
     */
    private static void reset() {
        SESSIONS.clear();
        ServerHandlers.reset();
        za.co.weldedor.neromaps.server.layers.LayerService.reset();
        za.co.weldedor.neromaps.server.tiles.TileService.reset();
        za.co.weldedor.neromaps.survival.PlacedIndex.reset();
        za.co.weldedor.neromaps.server.tiles.LinkTiles.LIVE.reset();
        za.co.weldedor.neromaps.link.MapsLinkEvents.reset();
        server = null;
        worldId = null;
        ticks = 0;
    }

    /**
     * Runs once per second with the current player list.
     */
    private static void second(MinecraftServer s, List<ServerPlayer> players) {
        Set<UUID> online = new HashSet<>();
        for (ServerPlayer p : players) {
            UUID id = p.getUUID();
            online.add(id);
            Session ss = SESSIONS.get(id);
            String dim = dimension(p);
            // First sighting: create the session, then send the join package; the dimension check
            // is skipped because the session was just seeded with it.
            if (ss == null) {
                ss = new Session();
                ss.dimension = dim;
                ss.dead = p.isDeadOrDying();
                SESSIONS.put(id, ss);
                join(s, p);
                continue;
            }
            // Dimension ids are compared as strings from dimension().
            if (!ss.dimension.equals(dim)) {
                // dimension change: resend the hello and update layers
                ss.dimension = dim;
                hello(s, p);
                za.co.weldedor.neromaps.server.layers.LayerService.dimensionChanged(p);
            }
        }
        // disconnected players leave the session map; their shares stay
        List<UUID> gone = new ArrayList<>();
        for (UUID id : SESSIONS.keySet()) {
            if (!online.contains(id)) gone.add(id);
        }
        for (UUID id : gone) {
            leave(s, id);
        }
        // Runs after session reconciliation so every listed player has a session.
        explore(s, players);
        positions(s, players);
        za.co.weldedor.neromaps.server.layers.LayerService.second(s, players);
        za.co.weldedor.neromaps.link.MapsLinkEvents.second(
                PlayerStore.get(s), za.co.weldedor.neromaps.server.tiles.LinkTiles.LIVE,
                policy().publicMap(),
                System.currentTimeMillis());
        // purgeExpired runs only when the day number changes, e.g. at the first second after
        // midnight UTC.
        long day = today();
        if (day != purgeDay) {
            purgeDay = day;
            ledger(s).purgeExpired(day);
        }
    }

    // ---- sessions ----

    private static void join(MinecraftServer s, ServerPlayer p) {
        // Hello goes first so the client has world id and policy before waypoint and share data.
        hello(s, p);
        syncWaypoints(s, p);
        syncShares(s, p);
        za.co.weldedor.neromaps.server.layers.LayerService.joined(p);
        if (policy().publicMap()) {
            MapNetwork.send(p, Payloads.Notice.of("neromaps.policy.public_map_notice"));
        }
        za.co.weldedor.neromaps.store.PlayerRecord r =
                PlayerStore.get(s).find(p.getUUID()).orElse(null);
        // Tells the player how many share requests wait for an answer, e.g. three pending gives
        // the argument "3".
        if (r != null && !r.incoming().isEmpty()) {
            MapNetwork.send(p, Payloads.Notice.of("neromaps.share.pending",
                    Integer.toString(r.incoming().size())));
        }
    }

    private static void leave(MinecraftServer s, UUID id) {
        // Forgets the player in every per-player service; the stored record, including grants, is
        // left as is.
        SESSIONS.remove(id);
        ServerHandlers.forget(id);
        za.co.weldedor.neromaps.server.layers.LayerService.left(id);
        za.co.weldedor.neromaps.server.tiles.TileService.forget(id);

        za.co.weldedor.neromaps.survival.SurvivalHandlers.forget(id);
    }

    public static void hello(MinecraftServer s, ServerPlayer p) {
        if (worldId == null) {
            worldId = WorldId.get(s);
        }
        // Each hello carries the cached world id, a fresh policy snapshot and the protocol
        // constant.
        MapNetwork.send(p, new Payloads.Hello(worldId, policy(), Payloads.Hello.PROTOCOL));
    }

    public static void policyReloaded(MinecraftServer s) {
        // Bump first so every resent hello carries the new revision.
        policyRevision++;
        for (ServerPlayer p : s.getPlayerList().getPlayers()) {
            hello(s, p);
        }
    }

    // ---- death waypoints ----

    private static void onDeath(MinecraftServer s, ServerPlayer p) {
        MapPlayerState state = PlayerStore.get(s);
        // Block coordinates of the player at the tick the death edge was seen.
        DeathPoint d = new DeathPoint(dimension(p), p.getBlockX(), p.getBlockY(), p.getBlockZ());

        // addDeath decides, with the configured death-waypoint setting, whether a point is stored;
        // nothing is sent when it returns false.
        if (state.addDeath(p.getUUID(), d, NeroMapsConfig.deathWaypoints())) {
            syncWaypoints(s, p);
            za.co.weldedor.neromaps.link.MapsLinkEvents.death(p.getUUID());
            MapNetwork.send(p, Payloads.Notice.of("neromaps.waypoint.death_marked"));
        }
    }

    // ---- exploration ----

    /**
     * Explore-reveal: mark a disc of chunks around every non-spectating
     * player as explored, throttled to chunk-position changes and bounded by
     * the configured explored-region cap. Server-side only — no client world
     * data is used.
     */
    private static void explore(MinecraftServer s, List<ServerPlayer> players) {
        // The radius is the smaller of the configured radius and the server view distance, the
        // latter raised to at least 2.
        MapPlayerState state = PlayerStore.get(s);
        // cap by the view distance actually set (at least 2) and by config
        int radius = Math.min(NeroMapsConfig.exploreRadiusChunks(),
                Math.max(2, s.getPlayerList().getViewDistance()));
        int maxRegions = NeroMapsConfig.maxExploredRegions();
        for (ServerPlayer p : players) {
            if (p.isSpectator()) continue;
            Session ss = SESSIONS.get(p.getUUID());
            if (ss == null) continue;
            // The arithmetic shift floors, so block x -1 maps to chunk -1, not 0.
            int cx = p.getBlockX() >> 4, cz = p.getBlockZ() >> 4;
            String dim = dimension(p);
            // Unchanged chunk and dimension since the last pass: skip, so a standing player costs
            // nothing.
            if (cx == ss.exploredCx && cz == ss.exploredCz && dim.equals(ss.exploredDim)) {
                continue;
            }
            // Updated before marking, so a capped or partly failed reveal is not retried until the
            // player moves.
            ss.exploredCx = cx;
            ss.exploredCz = cz;
            ss.exploredDim = dim;
            ServerLevel level = level(p);
            boolean revealed = false;
            // The extra +radius rounds the disc outward: with radius 2, r2 is 6, so offset (2,1)
            // at 5 is kept and (2,2) at 8 is dropped.
            int r2 = radius * radius + radius;
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    if (dx * dx + dz * dz > r2) continue;
                    // markExplored takes the region cap; capture is queued only for chunks it
                    // reports true for.
                    if (state.markExplored(p.getUUID(), dim, cx + dx, cz + dz, maxRegions)) {
                        za.co.weldedor.neromaps.server.tiles.CaptureService.explored(level, cx + dx, cz + dz);
                        revealed = true;
                    }
                }
            }
            // the explored-area milestones are counted off the player's
            // stored explored chunks, only when fresh chunks were revealed
            if (revealed && ss.exploredRungs < za.co.weldedor.neromaps.progression.MapMilestoneRules.EXPLORED_RUNGS.length) {
                long chunks = za.co.weldedor.neromaps.progression.MapMilestones.exploredChunks(
                        state.record(p.getUUID()).explored());
                ss.exploredRungs = za.co.weldedor.neromaps.progression.MapMilestones.creditExplored(
                        s, p.getUUID(), chunks, Math.max(0, ss.exploredRungs));
            }
        }
    }

    /**
     * Whether a player's position may be shown to others: not while
     * sneaking, invisible or spectating.
     */
    public static boolean shareable(ServerPlayer p) {
        // Any one of sneaking, invisibility or spectator mode hides the player from every viewer.
        return !p.isShiftKeyDown() && !p.isInvisible() && !p.isSpectator();
    }

    /**
     * Sends each online viewer the list of players sharing live position with them.
     */
    private static void positions(MinecraftServer s, List<ServerPlayer> players) {
        if (players.isEmpty()) return;
        MapPlayerState state = PlayerStore.get(s);
        // index live-position grants by viewer once per second
        Map<UUID, List<UUID>> sharersByViewer = new HashMap<>();
        // One pass over all stored records builds viewer to sharer lists, instead of scanning
        // every record per viewer.
        state.forEach((sharer, r) -> {
            for (Grant g : r.grants()) {
                if (g.scope().kind() == ShareScope.Kind.LIVE_POSITION) {
                    sharersByViewer.computeIfAbsent(g.to(), k -> new ArrayList<>(2)).add(sharer);
                }
            }
        });
        for (ServerPlayer viewer : players) {
            Session ss = SESSIONS.get(viewer.getUUID());
            if (ss == null) continue;
            List<UUID> sharers = sharersByViewer.getOrDefault(viewer.getUUID(), List.of());
            List<Payloads.Position> out = new ArrayList<>(sharers.size());
            String vdim = dimension(viewer);
            for (UUID sharerId : sharers) {
                ServerPlayer sharer = s.getPlayerList().getPlayer(sharerId);
                // Offline or concealed sharers are left out entirely rather than sent stale
                // coordinates.
                if (sharer == null || !shareable(sharer)) continue; // offline/concealed: not shared
                String sdim = dimension(sharer);
                // coordinates only when both are in the same dimension
                if (sdim.equals(vdim)) {
                    out.add(new Payloads.Position(nameOf(s, sharerId), sdim, true,
                            sharer.getBlockX(), sharer.getBlockZ()));
                } else {
                    // Other dimension: only the name and dimension go out, coordinates zeroed with
                    // the flag false.
                    out.add(new Payloads.Position(nameOf(s, sharerId), sdim, false, 0, 0));
                }
                // At most 64 entries per viewer per second.
                if (out.size() >= 64) break;
            }
            int hash = out.hashCode();
            // A non-empty list is resent every second; an empty list is skipped only when the last
            // list sent was also empty. An empty list hashes to 1, so a stored 0 forces one empty
            // send.
            if (hash == ss.lastPositionsHash && out.isEmpty()) continue;
            ss.lastPositionsHash = hash;
            MapNetwork.send(viewer, new Payloads.Positions(out));
        }
    }

    // ---- waypoints & shares sync ----

    public static void syncWaypoints(MinecraftServer s, ServerPlayer p) {
        // Sends own waypoints, own death points and waypoints others share with this player.
        MapPlayerState state = PlayerStore.get(s);
        za.co.weldedor.neromaps.store.PlayerRecord r =
                state.find(p.getUUID()).orElse(null);
        List<Payloads.SharedWaypoint> shared = new ArrayList<>();
        for (ConsentLedger.SharedWaypoint sw : ledger(s).waypointsSharedWith(p.getUUID())) {
            shared.add(new Payloads.SharedWaypoint(nameOf(s, sw.sharer()), sw.waypoint()));
        }
        // A player with no stored record gets empty own lists but still receives shared waypoints.
        MapNetwork.send(p, new Payloads.Waypoints(
                r == null ? List.of() : r.waypoints(),
                r == null ? List.of() : r.deaths(),
                shared));
    }

    /**
     * Builds three lists: grants this player gave, grants given to this player, and requests
     * awaiting their answer.
     */
    public static void syncShares(MinecraftServer s, ServerPlayer p) {
        MapPlayerState state = PlayerStore.get(s);
        UUID me = p.getUUID();
        za.co.weldedor.neromaps.store.PlayerRecord r = state.find(me).orElse(null);
        List<Payloads.ShareLine> out = new ArrayList<>();
        List<Payloads.ShareLine> in = new ArrayList<>();
        List<Payloads.ShareLine> pending = new ArrayList<>();
        if (r != null) {
            for (Grant g : r.grants()) {
                // Grants carry no request id, so 0 is sent; only pending requests carry their real
                // id.
                out.add(new Payloads.ShareLine(nameOf(s, g.to()), g.scope(), 0));
            }
            for (ShareRequest q : r.incoming()) {
                pending.add(new Payloads.ShareLine(nameOf(s, q.from()), q.scope(), q.requestId()));
            }
        }
        // Incoming grants are not indexed, so every stored record is scanned for grants to this
        // player.
        state.forEach((sharer, rec) -> {
            for (Grant g : rec.grants()) {
                if (g.to().equals(me)) {
                    in.add(new Payloads.ShareLine(nameOf(s, sharer), g.scope(), 0));
                }
            }
        });
        // Without a record both settings are reported as on.
        MapNetwork.send(p, new Payloads.Shares(out, in, pending,
                r == null || r.deathWaypoints(),
                r == null || r.acceptRequests()));
    }


    /**
     * Resends waypoints and shares only if the player is online; offline ids are ignored.
     */
    public static void refresh(MinecraftServer s, UUID player) {
        ServerPlayer p = s.getPlayerList().getPlayer(player);
        if (p != null) {
            syncWaypoints(s, p);
            syncShares(s, p);
        }
    }

    /**
     * Display name for a share/waypoint owner: online players by name;
     * offline owners render as an opaque handle.
     */
    public static String nameOf(MinecraftServer s, UUID id) {
        // Online players show their profile name; anyone else gets the handle below, so a name can
        // change as players log in or out.
        ServerPlayer p = s.getPlayerList().getPlayer(id);
        if (p != null) return p.getGameProfile().name();
        return handle(id);
    }

    /** Opaque, stable display handle for a UUID without a known name. */
    public static String handle(UUID id) {
        // cheap non-cryptographic mix; purely cosmetic
        long h = id.getMostSignificantBits() * 0x9E3779B97F4A7C15L ^ id.getLeastSignificantBits();
        h ^= h >>> 29;
        // Keeps the low 32 bits as eight hex digits after "#".
        return "#" + String.format("%08x", (int) h);
    }

    public static String dimension(ServerPlayer p) {
        ServerLevel level = level(p);
        // Dimension key as a string; sessions, exploration and positions all compare it as text.
        return level.dimension().identifier().toString();
    }

    public static ServerLevel level(ServerPlayer p) {
        return p.level();
    }

    /**
     * Erasure cascade hook: drop the erased player's map and link state,
     * resync the erased player if online, and refresh every touched player's
     * views. {@code touched} = players whose shares involved the erased
     * player.
     */
    public static void erased(UUID erased, List<UUID> touched) {
        // Link-side cleanup runs before the server check, so it happens even with no server
        // adopted.
        za.co.weldedor.neromaps.link.MapsLinkEvents.forget(erased);
        za.co.weldedor.neromaps.link.MapsLinkModule.erased(erased);
        za.co.weldedor.neromaps.link.MapsLinkEvents.waypoints(erased);
        za.co.weldedor.neromaps.link.MapsLinkEvents.shares(erased);
        MinecraftServer s = server;
        if (s == null) return;
        ServerHandlers.forget(erased);

        // Only an online erased player has a session to reset and a client to resync.
        Session own = SESSIONS.get(erased);
        if (own != null) {
            // Zeroing the hash makes the next empty positions list go out instead of being
            // skipped.
            own.lastPositionsHash = 0;
            ServerPlayer ep = s.getPlayerList().getPlayer(erased);
            if (ep != null) {
                syncWaypoints(s, ep);
                syncShares(s, ep);
                MapNetwork.send(ep, new Payloads.Positions(List.of()));
            }
        }
        // Each touched player drops link shares, tile views and layer access to the erased player,
        // then has their views resent.
        for (UUID id : touched) {
            za.co.weldedor.neromaps.link.MapsLinkEvents.shares(id);
            za.co.weldedor.neromaps.server.tiles.TileService.dropViewer(id);

            za.co.weldedor.neromaps.server.layers.LayerService.sharesChanged(id);
            refresh(s, id);
            Session ss = SESSIONS.get(id);
            if (ss != null) {
                // Same reset as for the erased player, followed by an immediate empty positions
                // list so stale markers clear now.
                ss.lastPositionsHash = 0;
                ServerPlayer p = s.getPlayerList().getPlayer(id);
                if (p != null) {
                    MapNetwork.send(p, new Payloads.Positions(List.of()));
                }
            }
        }
        // the erased player's own layers: rebuild if online, else drop
        if (s.getPlayerList().getPlayer(erased) != null) {
            za.co.weldedor.neromaps.server.layers.LayerService.sharesChanged(erased);
        } else {
            za.co.weldedor.neromaps.server.layers.LayerService.left(erased);
        }
        za.co.weldedor.neromaps.server.tiles.TileService.forget(erased);
    }

    /** Diagnostic performance lines (not localized). */
    public static List<String> perfLines() {
        // One line with the session count, then lines from capture, layers and live link tiles in
        // that order.
        List<String> lines = new ArrayList<>();
        lines.add("sessions " + SESSIONS.size());
        lines.addAll(za.co.weldedor.neromaps.server.tiles.CaptureService.perfLines());
        lines.addAll(za.co.weldedor.neromaps.server.layers.LayerService.perfLines());
        lines.addAll(za.co.weldedor.neromaps.server.tiles.LinkTiles.LIVE.perfLines());
        return lines;
    }
}
