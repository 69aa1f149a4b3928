package za.co.weldedor.neromaps.client;

import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neromaps.cache.TileDiskCache;
import za.co.weldedor.neromaps.client.hud.PerfOverlay;
import za.co.weldedor.neromaps.client.screen.SignpostEditScreen;
import za.co.weldedor.neromaps.colour.MapPalette;
import za.co.weldedor.neromaps.compat.PlayerMessages;
import za.co.weldedor.neromaps.network.ClientSink;
import za.co.weldedor.neromaps.network.Payloads;
import za.co.weldedor.neromaps.perf.PerfCounters;
import za.co.weldedor.neromaps.policy.PolicySnapshot;
import za.co.weldedor.neromaps.settings.MinimapSettings;
import za.co.weldedor.neromaps.store.DeathPoint;
import za.co.weldedor.neromaps.store.ShareScope;
import za.co.weldedor.neromaps.store.Waypoint;
import za.co.weldedor.neromaps.tile.Tile;
import za.co.weldedor.neromaps.tile.TileCodec;
import za.co.weldedor.neromaps.tile.TileCorruptException;
import za.co.weldedor.neromaps.tile.TileKey;

/**
 * Client-side mirror of everything the server has told this player: the live
 * network state (fed by {@link Payloads}) plus the client-only waypoints and
 * the minimap marker scratch built from them.
 */
public final class ClientState implements ClientSink {
    /**
     * The one instance, installed as the network sink by install() and read by the rest of the
     * client.
     */
    public static final ClientState INSTANCE = new ClientState();

    /** The most foreign tiles held; older are evicted. */
    public static final int MAX_SHARED_TILES = 96;

    private boolean serverHasMod;
    private String worldId = "default";
    private PolicySnapshot policy = PolicySnapshot.CLIENT_ONLY;
    private List<Waypoint> own = List.of();
    private List<DeathPoint> deaths = List.of();
    private List<Payloads.SharedWaypoint> shared = List.of();
    private final List<Waypoint> temporary = new ArrayList<>();
    private int nextTemp = -1;   // client-invented ids are negative

    private Payloads.@Nullable Shares shares;
    private List<Payloads.Position> positions = List.of();

    private final LinkedHashMap<String, Payloads.LayerInfo> catalogue = new LinkedHashMap<>();
    private String layerDimension = "";
    private final LinkedHashMap<String, Payloads.LayerItem> items = new LinkedHashMap<>();
    private List<Payloads.DimensionBadge> badges = List.of();

    /** Foreign map tiles by packed {@link TileKey#tile}, least recently used first for eviction. */
    private final LinkedHashMap<Long, Tile> sharedTiles = new LinkedHashMap<>(64, 0.75f, true);
    /** Latest etag seen per tile in {@link #sharedTiles}, sent back as a have-version cookie. */
    private final Map<Long, Long> sharedEtags = new HashMap<>();
    /**
     * Dimension the held shared tiles belong to. Lookups for any other dimension miss, and a tile
     * for another dimension replaces the whole set.
     */
    private String sharedTilesDim = "";

    /** Bumped on any change the screen should notice. */
    private int version;

    /**
     * The connection the cached state belongs to. Comparing it is how every
     * handler turns a reconnect silently onto an empty client: whichever
     * payload arrives first on a new connection finds the object changed and
     * clears, so no single path can forget to.
     */
    @Nullable
    private Object connection;

    private ClientState() {}

    /**
     * Registers this instance with ClientSink.Holder so payload handlers reach it.
     */
    public static void install() {
        ClientSink.Holder.install(INSTANCE);
    }

    // --- server-provided state --------------------------------------------

    public boolean serverHasMod() { return serverHasMod; }
    public String worldId() { return worldId; }
    public PolicySnapshot policy() { return policy; }
    public boolean allows(PolicySnapshot.Feature f) { return policy.allows(f); }

    public List<Waypoint> own() { return own; }
    public List<DeathPoint> deaths() { return deaths; }
    public List<Payloads.SharedWaypoint> shared() { return shared; }

    /**
     * A read-only view. The server-fed lists are handed out as they were received.
     */
    public List<Waypoint> temporary() { return Collections.unmodifiableList(temporary); }

    public Payloads.@Nullable Shares shares() { return shares; }
    public List<Payloads.Position> positions() { return positions; }

    public Map<String, Payloads.LayerInfo> catalogue() { return Collections.unmodifiableMap(catalogue); }

    public Map<String, Payloads.LayerItem> items(String dimension) {
        // Items are held for one dimension at a time. Asking for any other dimension gives an
        // empty map rather than stale items.
        return dimension.equals(layerDimension) ? Collections.unmodifiableMap(items) : Map.of();
    }

    public List<Payloads.DimensionBadge> badges() { return badges; }

    public int version() { return version; }

    /** Whether anyone has shared their map with us covering {@code dimension}. */
    public boolean hasSharedMap(String dimension) {
        // Reads the field once, so the loop works on a single snapshot.
        Payloads.Shares s = shares;
        if (s == null) return false;
        for (Payloads.ShareLine l : s.incoming()) {
            if (l.scope().coversDimension(dimension)) return true;
        }
        return false;
    }

    /** The shared-down tile, or {@code null} if not (yet) held. */
    public @Nullable Tile sharedTile(String dimension, int lod, int tx, int tz) {
        if (!dimension.equals(sharedTilesDim)) return null;
        // The map keeps access order, so this get marks the tile as recently used. Tiles that are
        // still being drawn then survive eviction.
        return sharedTiles.get(TileKey.tile(lod, tx, tz));
    }

    /** The version cookie to send with a re-request for {@code tile}: 0 if none held. */
    public long sharedEtag(String dimension, int lod, int tx, int tz) {
        if (!dimension.equals(sharedTilesDim)) return 0;
        Long e = sharedEtags.get(TileKey.tile(lod, tx, tz));
        // A cookie of 0 means no tile is held, whether the dimension differs or the key is absent.
        return e == null ? 0 : e;
    }

    // --- client-only waypoints --------------------------------------------

    /** Allocates an id the server will never have announced (negative). */
    public Waypoint addTemporary(Waypoint w) {
        // The incoming id is ignored. Ids count down from -1, so the first temporary waypoint is
        // -1, the next -2, and so on.
        Waypoint t = new Waypoint(nextTemp--, w.set(), w.name(), w.colour(), w.icon(),
            w.dimension(), w.x(), w.y(), w.z(), false, w.beam(), w.distanceLabel());
        temporary.add(t);
        version++;
        return t;
    }

    public void updateTemporary(Waypoint w) {
        // Replaces every entry carrying the id. The version is bumped only if one matched.
        for (int i = 0; i < temporary.size(); i++) {
            if (temporary.get(i).id() == w.id()) {
                temporary.set(i, w);
                version++;
            }
        }
    }

    public void removeTemporary(int id) {
        // The version is bumped only when something was actually removed.
        if (temporary.removeIf(w -> w.id() == id)) version++;
    }

    // --- ticking and teardown ---------------------------------------------

    public void tick(Minecraft mc) {
        // Attaching first means a changed connection clears wall tiles before they tick.
        attach(mc);
        WallTiles.tick();
    }

    /** Drops every byte of server state when the connection it arrived on is gone. */
    private void attach(Minecraft mc) {
        // This is null while disconnected. The comparison is by identity, so any new connection
        // object counts as a change.
        Object c = mc.getConnection();
        if (c != connection) {
            connection = c;
            clear();
        }
    }

    private void clear() {
        // A pending export belongs to the server that sent it; it must not
        // be saved after moving to another one.
        EXPORTS.clear();
        serverHasMod = false;
        worldId = "default";
        policy = PolicySnapshot.CLIENT_ONLY;
        own = List.of();
        deaths = List.of();
        shared = List.of();
        // Client-only waypoints go too; they do not outlive the connection.
        temporary.clear();
        shares = null;
        positions = List.of();
        catalogue.clear();
        items.clear();
        layerDimension = "";
        badges = List.of();
        sharedTiles.clear();
        sharedEtags.clear();
        WallTiles.clear();
        version++;
    }

    // --- ClientSink --------------------------------------------------------

    @Override
    public void hello(Payloads.Hello p) {
        // Every handler attaches before writing. Otherwise the first payload of a new connection
        // would store its data and then have it wiped by the clear.
        attach(Minecraft.getInstance());
        serverHasMod = true;
        String id = TileDiskCache.safe(p.worldId());
        // After a reconnect worldId has been reset to "default", so any other id reopens the local
        // store.
        boolean changed = !id.equals(worldId);
        worldId = id;
        policy = p.policy();
        version++;
        if (changed) ClientMap.reopenStore();
    }

    @Override
    public void waypoints(Payloads.Waypoints p) {
        attach(Minecraft.getInstance());
        own = p.own();
        deaths = p.deaths();
        shared = p.shared();
        version++;
    }

    @Override
    public void shares(Payloads.Shares p) {
        attach(Minecraft.getInstance());
        // A retraction or a shrunk scope can void held tiles; drop them rather
        // than serve what someone is no longer entitled to show.
        boolean hadMap = shares != null && !shares.incoming().isEmpty();
        shares = p;
        // Tiles are dropped only if an incoming share existed before and no remaining one has the
        // EXPLORED_MAP scope. Narrowing a map share's scope keeps the tiles.
        if (hadMap && p.incoming().stream()
            .noneMatch(l -> l.scope().kind() == ShareScope.Kind.EXPLORED_MAP)) {
            sharedTiles.clear();
            sharedEtags.clear();
        }
        version++;
    }

    @Override
    public void positions(Payloads.Positions p) {
        attach(Minecraft.getInstance());
        positions = p.positions();
        version++;
    }

    @Override
    public void notice(Payloads.Notice p) {
        attach(Minecraft.getInstance());
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        Object[] args = new Object[p.args().size()];
        for (int i = 0; i < args.length; i++) {
            String a = p.args().get(i);
            // Our own keys are translated here, in the client's language.
            args[i] = a.startsWith("neromaps.") ? Component.translatable(a) : Component.literal(a);
        }
        MutableComponent msg = Component.translatable(p.key(), args);
        // A request gets accept and decline links naming its own id.
        if (p.requestId() != 0) {
            // The request id is a number, so the command text is our own plus digits.
            msg.append(" ").append(button("neromaps.share.button.accept",
                "/neromaps share accept " + p.requestId(), ChatFormatting.GREEN));
            msg.append(" ").append(button("neromaps.share.button.decline",
                "/neromaps share decline " + p.requestId(), ChatFormatting.RED));
        }
        PlayerMessages.chat(mc.player, msg);
    }

    /**
     * An export received from the server, held until the player saves it
     * through the chat link; {@link #clear} drops it when the connection
     * changes.
     */
    public static final ExportInbox EXPORTS = new ExportInbox();

    @Override
    public void export(Payloads.Export p) {
        attach(Minecraft.getInstance());
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        // When hold refuses the data, nothing is shown and no save link appears.
        if (!EXPORTS.hold(p.deflated())) return;
        PlayerMessages.chat(mc.player, Component.translatable("neromaps.export.arrived")
            .append(" ")
            .append(button("neromaps.export.button.save", "/neromaps-client export save",
                ChatFormatting.GREEN)));
    }

    /**
     * Writes the held export into {@code <gameDir>/neromaps/exports/} under a
     * timestamped name. Failures are reported in chat without details.
     */
    public static void saveExport() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        if (!EXPORTS.holding()) {
            PlayerMessages.chat(mc.player, Component.translatable("neromaps.export.none"));
            return;
        }
        // Local time.
        String file = ExportInbox.PREFIX
            + LocalDateTime.now().format(
                DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) + ".json";
        try {
            Path dir = mc.gameDirectory.toPath().resolve("neromaps").resolve("exports");
            EXPORTS.save(dir, file);
            PlayerMessages.chat(mc.player,
                Component.translatable("neromaps.export.saved", "neromaps/exports/" + file));
        } catch (IOException | RuntimeException e) {
            PlayerMessages.chat(mc.player, Component.translatable("neromaps.export.failed"));
        }
    }

    /** A chat link running a command of our own -- never one from the server. */
    private static MutableComponent button(String key, String command, ChatFormatting colour) {
        ClickEvent click = new ClickEvent.RunCommand(command);
        return Component.literal("[").append(Component.translatable(key)).append("]")
            .setStyle(Style.EMPTY.withColor(colour).withClickEvent(click));
    }

    @Override
    public void layerCatalogue(Payloads.LayerCatalogue p) {
        attach(Minecraft.getInstance());
        // The catalogue is replaced whole and keeps the payload's order.
        catalogue.clear();
        for (Payloads.LayerInfo l : p.layers()) catalogue.put(l.id(), l);
        version++;
    }

    /**
     * Applies a layer change. A reset, or a change for another dimension than
     * the one held, starts the items over before applying it.
     */
    @Override
    public void layerDelta(Payloads.LayerDelta p) {
        attach(Minecraft.getInstance());
        if (p.reset() || !p.dimension().equals(layerDimension)) {
            items.clear();
            layerDimension = p.dimension();
        }
        // Removals run before upserts. A key listed in both ends up present, with the new value.
        for (String k : p.removed()) items.remove(k);
        for (Payloads.LayerItem i : p.upserts()) {
            // Refuse new items past the cap; updates to held ones still apply.
            if (items.size() >= Payloads.MAX_LAYER_ITEMS && !items.containsKey(i.key())) continue;
            items.put(i.key(), i);
        }
        version++;
    }

    @Override
    public void dimensionBadges(Payloads.DimensionBadges p) {
        attach(Minecraft.getInstance());
        badges = p.badges();
        version++;
    }

    @Override
    public void signpostOpen(Payloads.SignpostOpen p) {
        attach(Minecraft.getInstance());
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) ClientMap.setScreen(mc, new SignpostEditScreen(p));
    }

    @Override
    public void tile(Payloads.TileData p) {
        attach(Minecraft.getInstance());
        // Wall displays see every tile as well.
        WallTiles.accept(p);
        // Tiles of another dimension replace everything held.
        if (!p.dimension().equals(sharedTilesDim)) {
            sharedTiles.clear();
            sharedEtags.clear();
            sharedTilesDim = p.dimension();
        }
        long key = TileKey.tile(p.lod(), p.tx(), p.tz());
        // An empty body is "you already hold this"; keep what is held.
        if (p.data().length == 0) return;
        try {
            // Nothing is stored until decoding succeeds. A corrupt body leaves the earlier tile
            // and its etag for this key in place.
            Tile t = TileCodec.decode(p.data());
            sharedTiles.put(key, t);
            sharedEtags.put(key, p.etag());
            // The 97th tile evicts the least recently used one. Its etag is removed alongside, so
            // both maps keep the same keys.
            while (sharedTiles.size() > MAX_SHARED_TILES) {
                Long eldest = sharedTiles.keySet().iterator().next();
                sharedTiles.remove(eldest);
                sharedEtags.remove(eldest);
            }
        } catch (TileCorruptException e) {
            // a share is best-effort
        }
    }

    @Override
    public void perf(Payloads.Perf p) {
        attach(Minecraft.getInstance());
        Minecraft mc = Minecraft.getInstance();
        // Server lines are stored on every op, before the switch.
        PerfOverlay.serverLines = List.copyOf(p.serverLines());
        switch (p.op()) {
        case Payloads.Perf.TOGGLE -> {
            PerfOverlay.enabled = !PerfOverlay.enabled;
            if (mc.player != null) {
                PlayerMessages.chat(mc.player, Component.translatable(
                    PerfOverlay.enabled ? "gui.neromaps.perf.on" : "gui.neromaps.perf.off"));
            }
        }
        case Payloads.Perf.RESET -> {
            PerfCounters.reset();
            if (mc.player != null) {
                PlayerMessages.chat(mc.player,
                    Component.translatable("gui.neromaps.perf.reset"));
            }
        }
        default -> {
            // A dump goes to chat: client lines, then the server's.
            if (mc.player != null) {
                for (String line : PerfOverlay.lines()) {
                    PlayerMessages.chat(mc.player, Component.literal(line));
                }
                for (String line : p.serverLines()) {
                    PlayerMessages.chat(mc.player, Component.literal("[server] " + line));
                }
            }
        }
        }
    }

    // --- minimap markers ---------------------------------------------------
    //
    // The scratch arrays are fixed-size and reused on every refresh.

    public static final int MARKERS = 256;
    public final double[] markerX = new double[MARKERS];
    public final double[] markerZ = new double[MARKERS];
    public final int[] markerColour = new int[MARKERS];
    public int markerCount;
    private int markerVersion = -1;
    private String markerDim = "";
    private int markerSettings = -1;

    /**
     * Rebuilds the marker scratch only when something feeding it moved: the
     * state version, the dimension or the settings.
     */
    public void refreshMarkers(String dimension, MinimapSettings s) {
        // markerVersion starts at -1 and version at 0, so the first call always rebuilds.
        if (markerVersion == version && dimension.equals(markerDim)
            && markerSettings == s.version) return;
        markerVersion = version;
        markerDim = dimension;
        markerSettings = s.version;
        // Order sets priority under the 256 cap: own, temporary and shared waypoints, then deaths,
        // players and layer points.
        int n = 0;
        if (s.waypointsOnMinimap) {
            // Forces the colour opaque: 0xE69F00 becomes 0xFFE69F00.
            for (Waypoint w : own) n = add(n, w, dimension, 0xFF000000 | w.colour());
            for (Waypoint w : temporary) n = add(n, w, dimension, 0xFF000000 | w.colour());
            for (Payloads.SharedWaypoint sw : shared) {
                n = add(n, sw.waypoint(), dimension, 0xFF000000 | sw.waypoint().colour());
            }
        }
        // Death points have their own switch; the cap still holds.
        if (s.deathPointsShown) for (DeathPoint d : deaths) {
            if (!d.dimension().equals(dimension) || n >= MARKERS) continue;
            // Adds 0.5 to centre the marker on its block, e.g. block -3 becomes -2.5.
            markerX[n] = d.x() + 0.5;
            markerZ[n] = d.z() + 0.5;
            // Opaque vermillion, the same value as PALETTE[4].
            markerColour[n++] = 0xFFD55E00;
        }
        // Players share the markers' cap, and come after them: a crowded
        // server must not be able to push the player's own waypoints off the
        // minimap.
        for (Payloads.Position p : positions) {
            if (!p.known() || !p.dimension().equals(dimension) || n >= MARKERS) continue;
            markerX[n] = p.x() + 0.5;
            markerZ[n] = p.z() + 0.5;
            markerColour[n++] = 0xFF56B4E9;
        }
        // Point items (shape 0) of layers the minimap shows.
        if (dimension.equals(layerDimension)) for (Payloads.LayerItem i : items.values()) {
            // Once the cap is reached nothing more can be added, so the loop ends.
            if (n >= MARKERS) break;
            Payloads.LayerInfo info = catalogue.get(i.layer());
            if (i.shape() != 0 || info == null
                || !s.layerOnMinimap(i.layer(), info.defaultOnMinimap())) continue;
            markerX[n] = i.x() + 0.5;
            markerZ[n] = i.z() + 0.5;
            // Items without a colour of their own get a default.
            markerColour[n++] = i.argb() == 0 ? 0xFFF2F5F8 : (0xFF000000 | i.argb());
        }
        // The palette is applied once, to every marker (see MapPalette).
        for (int k = 0; k < n; k++) {
            // Every colour written above is the pre-palette value.
            markerColour[k] = MapPalette.marker(markerColour[k], s.markerPalette);
        }
        markerCount = n;
    }

    private int add(int n, Waypoint w, String dimension, int argb) {
        // Returns n unchanged when full or in another dimension, so calls chain with n = add(n,
        // ...).
        if (n >= MARKERS || !w.dimension().equals(dimension)) return n;
        markerX[n] = w.x() + 0.5;
        markerZ[n] = w.z() + 0.5;
        markerColour[n] = argb;
        return n + 1;
    }
}
