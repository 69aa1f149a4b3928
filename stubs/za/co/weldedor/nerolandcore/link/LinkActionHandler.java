// Working replacement for NerolandCore's za.co.weldedor.nerolandcore.link.LinkActionHandler, written from NeroMaps' callers (the real library is not served by any registry).
package za.co.weldedor.nerolandcore.link;

import java.util.List;
import java.util.UUID;

import com.google.gson.JsonObject;

/** A mod's write side for NeroLink: the actions a client may run for a player. */
public interface LinkActionHandler {
    String moduleId();

    List<String> actionIds();

    /** True when {@code actionId} may run while the player is not on the server. */
    boolean allowOffline(String actionId);

    /** Drops what the handler keeps about {@code player} (rate limits and the like). */
    void forget(UUID player);

    /** Drops everything the handler keeps (server stopped). */
    void reset();

    /** Runs {@code actionId} for {@code playerId}. */
    LinkActionResult execute(UUID playerId, String actionId, JsonObject params);
}
