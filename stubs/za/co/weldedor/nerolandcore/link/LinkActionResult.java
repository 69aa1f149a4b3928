// Working replacement for NerolandCore's za.co.weldedor.nerolandcore.link.LinkActionResult, written from NeroMaps' callers (the real library is not served by any registry).
package za.co.weldedor.nerolandcore.link;

import com.google.gson.JsonObject;

import org.jetbrains.annotations.Nullable;

/** The answer to a NeroLink action: {@link #ok(JsonObject)} with data, or {@link #error(Error, String)}. */
public final class LinkActionResult {

    /** Why an action failed. */
    public enum Error {
        /** The request was refused: bad or missing parameters, a rule of the mod (the message says which). */
        VALIDATION,
        /** No such module or action. */
        NOT_FOUND,
        /** The action needs the player on the server and they are not. */
        OFFLINE,
        /** Something broke on the server side (or it is not running). */
        INTERNAL
    }

    private final @Nullable JsonObject data;
    private final @Nullable Error error;
    private final String message;

    private LinkActionResult(@Nullable JsonObject data, @Nullable Error error, String message) {
        this.data = data;
        this.error = error;
        this.message = message;
    }

    public static LinkActionResult ok(JsonObject data) {
        return new LinkActionResult(data == null ? new JsonObject() : data, null, "");
    }

    public static LinkActionResult error(Error error, String message) {
        return new LinkActionResult(null, error == null ? Error.INTERNAL : error, message == null ? "" : message);
    }

    public boolean isOk() {
        return error == null;
    }

    /** The result's data; null for an error. */
    public @Nullable JsonObject data() {
        return data;
    }

    /** The error kind; null for a success. */
    public @Nullable Error error() {
        return error;
    }

    /** The error's short reason code (e.g. {@code not_running}); empty for a success. */
    public String message() {
        return message;
    }

    @Override
    public String toString() {
        return isOk() ? "ok " + data : "error " + error + " " + message;
    }
}
