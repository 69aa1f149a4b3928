// Working replacement for NerolandCore's za.co.weldedor.nerolandcore.link.LinkEvent, written from NeroMaps' callers (the real library is not served by any registry).
package za.co.weldedor.nerolandcore.link;

import java.util.UUID;

import com.google.gson.JsonObject;

import org.jetbrains.annotations.Nullable;

/** Something a NeroLink client is told about: a module's topic, for one player (or everyone when null). */
public record LinkEvent(String moduleId, String topic, @Nullable UUID player, JsonObject payload) {

    /** An event for {@code player} only. */
    public static LinkEvent forPlayer(String moduleId, String topic, UUID player, JsonObject payload) {
        if (player == null) {
            throw new IllegalArgumentException("player must not be null");
        }
        return new LinkEvent(moduleId, topic, player, payload == null ? new JsonObject() : payload);
    }
}
