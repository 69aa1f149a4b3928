package za.co.weldedor.neromaps.link;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.link.LinkModuleInfo;
import za.co.weldedor.nerolandcore.link.NeroLinkRegistry;
import za.co.weldedor.neromaps.NeroMapsCommon;
import za.co.weldedor.neromaps.platform.Services;
import za.co.weldedor.neromaps.server.tiles.LinkTiles;

/**
 * NeroMaps' participation in the interactive mod-link panel: wires the {@link MapsLinkSnapshots}
 * section contributor + the {@link MapsLinkActions} handler into the shared core registry.
 *
 * <h2>Wiring</h2>
 * {@link #init()} adds the contributor + handler to {@link NeroLinkRegistry}. {@link #tick} binds the live
 * server and rebuilds the palette off-thread; {@link #stopping} unbinds.
 */
public final class MapsLinkModule {

    /** The module's short id — namespaces section names and action ids. */
    public static final String MODULE_ID = "neromaps";
    /** This module's schema version. */
    public static final int SCHEMA_VERSION = 1;
    /** This module's {@code sections} capability field — the snapshot model. */
    public static final List<String> SECTIONS = List.of(
            "dimensions", "tiles", "palette", "waypoints", "layers", "position", "shares");
    /** This module's {@code actions} capability field — the action model. */
    public static final List<String> ACTIONS = List.of(
            "waypoint_add", "waypoint_edit", "waypoint_delete",
            "share_offer", "share_accept", "share_decline", "share_revoke");

    /** The live server, bound in tick() and cleared on stopping(). */
    @Nullable
    private static volatile MinecraftServer server;
    /** The palette document, rebuilt off-thread on a new server, published here, clear on stopping(). */
    @Nullable
    private static volatile MapsPalette palette;
    /** The bound handler, so erased() can forget a departed player's panel state. */
    @Nullable
    private static MapsLinkActions actions;

    /**
     * Static state only; never instantiated.
     */
    private MapsLinkModule() {}

    /**
     * Registers the snapshot contributor + action handler in the core panel registry. Any failure is
     * logged and the panel is simply not offered, so it cannot take down the mod.
     */
    public static void init() {
        try {
            // One info record describes both the snapshot provider and the action handler.
            LinkModuleInfo info = new LinkModuleInfo(
                    MODULE_ID, modVersion(), SCHEMA_VERSION, SECTIONS, ACTIONS);
            NeroLinkRegistry.registerSnapshotProvider(
                    new MapsLinkSnapshots(MapsLinkModule::world, () -> palette), info);
            MapsLinkActions a = new MapsLinkActions(MapsLinkModule::world);
            // Kept in a field so stopping() and erased() can reach the same handler instance.
            actions = a;
            NeroLinkRegistry.registerActionHandler(a, info);
        } catch (RuntimeException | LinkageError e) {
            NeroMapsCommon.LOGGER.warn("[NeroMaps] link module not registered ({})",
                    e.getClass().getName());
        }
    }

    /** Binds the live server and kicks a palette rebuild the first time we see it. */
    public static void tick(MinecraftServer s) {
        // Reference comparison: after the first call for a server this is a single check, and work
        // repeats only when the instance changes.
        if (server != s) {
            server = s;
            // Cleared at once so snapshots report pending instead of serving the previous server's
            // palette while the new one builds.
            palette = null;
            // Runs on the common fork-join pool, off the calling thread.
            CompletableFuture.runAsync(() -> {
                try {
                    MapsPalette p = MapsPalette.load(s);
                    // A build that finishes after this server stopped or was replaced is dropped.
                    if (server == s) palette = p;
                } catch (RuntimeException | LinkageError e) {
                    // Leave the palette null; the section keeps reporting pending.
                    NeroMapsCommon.LOGGER.debug("[NeroMaps] link palette not built ({})",
                            e.getClass().getName());
                }
            });
        }
    }

    /** Teardown on server stopping — drop every reference to the dying server + its cached panel state. */
    public static void stopping() {
        // With server null, world() returns null and every section degrades to offline, and a
        // build still running fails its server == s check.
        server = null;
        palette = null;
        // Read into a local, so the null check and the call use the same reference.
        MapsLinkActions a = actions;
        if (a != null) {
            a.reset();
        }
    }

    /** A player's data erasure — drop their panel and link-tile state from this process. */
    public static void erased(UUID player) {
        MapsLinkActions a = actions;
        if (a != null) {
            a.forget(player);
        }
        // Runs even when no handler was registered.
        LinkTiles.LIVE.forget(player);
    }

    /** The live facade, or {@code null} before the server binds (the snapshot's degrade signal). */
    @Nullable
    private static MapsLinkWorld world() {
        MinecraftServer s = server;
        // A new facade per call, bound to whatever server is current at that moment.
        return s == null ? null : new LiveMapsWorld(s);
    }

    private static String modVersion() {
        try {
            String v = Services.PLATFORM.getModVersion();
            // Null or blank metadata is reported as "unknown" rather than an empty version.
            return v == null || v.isBlank() ? "unknown" : v;
        } catch (RuntimeException | LinkageError e) {
            return "unknown"; // metadata is best-effort; it must never break the panel
        }
    }
}
