// Working replacement for NerolandCore's za.co.weldedor.nerolandcore.link.LinkSnapshotProvider, written from NeroMaps' callers (the real library is not served by any registry).
package za.co.weldedor.nerolandcore.link;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.google.gson.JsonObject;

/** A mod's read side for NeroLink: one JSON object per section. */
public interface LinkSnapshotProvider {
    String moduleId();

    int schemaVersion();

    List<String> sections();

    /** The section {@code section} for {@code playerId}, with the client's query parameters. */
    JsonObject snapshot(UUID playerId, String section, Map<String, String> params);
}
