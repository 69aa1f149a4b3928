// Working replacement for NerolandCore's za.co.weldedor.nerolandcore.link.NeroLinkRegistry, written from NeroMaps' callers (the real library is not served by any registry).
package za.co.weldedor.nerolandcore.link;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.google.gson.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Where mods plug into NeroLink, and what a NeroLink client calls: {@link #snapshot} reads a
 * module's section through its {@link LinkSnapshotProvider}, {@link #execute} runs one of its
 * actions through its {@link LinkActionHandler}, {@link #eventBus()} carries the modules' events.
 * Modules are found by id.
 */
public final class NeroLinkRegistry {
    private static final Logger LOG = LoggerFactory.getLogger("NerolandCore/link");
    private static final Map<String, LinkModuleInfo> MODULES = new LinkedHashMap<>();
    private static final Map<String, LinkSnapshotProvider> PROVIDERS = new LinkedHashMap<>();
    private static final Map<String, LinkActionHandler> HANDLERS = new LinkedHashMap<>();
    private static final LinkEventBus EVENTS = new LinkEventBus();

    private NeroLinkRegistry() {}

    /** Registers (or replaces) the snapshot provider of {@code info}'s module. */
    public static synchronized void registerSnapshotProvider(LinkSnapshotProvider provider, LinkModuleInfo info) {
        check(provider.moduleId(), info);
        MODULES.put(info.moduleId(), info);
        PROVIDERS.put(info.moduleId(), provider);
    }

    /** Registers (or replaces) the action handler of {@code info}'s module. */
    public static synchronized void registerActionHandler(LinkActionHandler handler, LinkModuleInfo info) {
        check(handler.moduleId(), info);
        MODULES.put(info.moduleId(), info);
        HANDLERS.put(info.moduleId(), handler);
    }

    private static void check(String moduleId, LinkModuleInfo info) {
        if (info == null || !info.moduleId().equals(moduleId)) {
            throw new IllegalArgumentException("module id " + moduleId + " does not match its info " + info);
        }
    }

    /** The bus the modules publish their events on and clients subscribe to. */
    public static LinkEventBus eventBus() {
        return EVENTS;
    }

    /**
     * A section of a module for {@code player}: the provider's answer, or {@code {"error":
     * "unknown_module"}} when no provider has that id, {@code {"error":"internal"}} when it fails.
     */
    public static JsonObject snapshot(String moduleId, UUID player, String section, Map<String, String> params) {
        LinkSnapshotProvider provider;
        synchronized (NeroLinkRegistry.class) {
            provider = PROVIDERS.get(moduleId);
        }
        if (provider == null) {
            return error("unknown_module");
        }
        try {
            JsonObject out = provider.snapshot(player, section, params == null ? Map.of() : params);
            return out == null ? error("internal") : out;
        } catch (RuntimeException e) {
            LOG.warn("NeroLink snapshot {}/{} failed: {}", moduleId, section, e.toString());
            return error("internal");
        }
    }

    /** Runs an action for a player who is on the server (the caller checked). */
    public static LinkActionResult execute(String moduleId, UUID player, String action, JsonObject params) {
        return execute(moduleId, player, action, params, true);
    }

    /**
     * Runs {@code action} of {@code moduleId} for {@code player}. Refused with {@code NOT_FOUND} for
     * an unknown module or an action the module does not list, with {@code OFFLINE} when the player
     * is away and the action needs them online; a handler that throws gives {@code INTERNAL}.
     */
    public static LinkActionResult execute(String moduleId, UUID player, String action, JsonObject params,
                                           boolean playerOnline) {
        LinkActionHandler handler;
        synchronized (NeroLinkRegistry.class) {
            handler = HANDLERS.get(moduleId);
        }
        if (handler == null) {
            return LinkActionResult.error(LinkActionResult.Error.NOT_FOUND, "unknown_module");
        }
        if (action == null || !handler.actionIds().contains(action)) {
            return LinkActionResult.error(LinkActionResult.Error.NOT_FOUND, "unknown_action");
        }
        if (player == null) {
            return LinkActionResult.error(LinkActionResult.Error.VALIDATION, "no_player");
        }
        if (!playerOnline && !handler.allowOffline(action)) {
            return LinkActionResult.error(LinkActionResult.Error.OFFLINE, "offline");
        }
        try {
            LinkActionResult r = handler.execute(player, action, params == null ? new JsonObject() : params);
            return r == null ? LinkActionResult.error(LinkActionResult.Error.INTERNAL, "internal") : r;
        } catch (RuntimeException e) {
            LOG.warn("NeroLink action {}/{} failed: {}", moduleId, action, e.toString());
            return LinkActionResult.error(LinkActionResult.Error.INTERNAL, "internal");
        }
    }

    private static JsonObject error(String code) {
        JsonObject o = new JsonObject();
        o.addProperty("error", code);
        return o;
    }
}
