package za.co.weldedor.neromaps.link;

import com.google.gson.JsonArray;

import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neromaps.server.tiles.LinkTiles;
import za.co.weldedor.neromaps.store.MapPlayerState;
import za.co.weldedor.neromaps.store.ShareScope;

/**
 * The server facts a {@link MapsLinkModule} needs: who is online, their shared regions, the live
 * map state, the tile store, and the map settings.
 */
public interface MapsLinkWorld {

    /**
     * A live view of one online player, as returned by online(): dimension id, position, yaw and
     * the shareable flag.
     */
    record Online(String name, String dim, double x, double y, double z, float yaw, boolean shareable) {}

    /** A dimension as the app labels it, plus the render knobs it needs. */
    record Dim(String id, int seaLevel, boolean roofed) {}

    /** What changed, for {@link #changed}. */
    enum Change { WAYPOINTS, SHARES, SHARE_REQUEST, REVOKED }

    /**
     * The live map state that link requests read and change.
     */
    MapPlayerState state();

    /**
     * The tile store; call ensureTiles() first, because it may not be running yet.
     */
    LinkTiles tiles();

    /** Whether the server runs a public map. */
    boolean publicMap();

    /** Whether the server captures map tiles. */
    boolean capture();

    /** The configured waypoint cap. */
    int waypointLimit();

    /** The word list used for waypoint and share names. */
    String denyList();

    /** Every known dimension. */
    List<Dim> dimensions();

    /** A live view of a player, or null when they are not online. */
    @Nullable Online online(UUID player);

    /** The online player with this name, if any. */
    @Nullable UUID onlineByName(String name);

    /** A player's current name, for resolving a stored id to a display name. */
    String nameOf(UUID player);

    /** The shared map layers for a player in a dimension, within the given bounds. */
    JsonArray layers(UUID player, String dimension, int minX, int minZ,
                     int maxX, int maxZ, boolean[] online);

    /** The server's clock, ms-resolution epoch. */
    long nowMillis();

    /** The current day number. */
    long today();

    /** Start the tile store if it isn't running yet. */
    void ensureTiles();

    /** Fire a push event at the affected players. */
    void changed(Change what, UUID... players);

    /** A share from {@code sharer} was accepted. The default does nothing. */
    default void shareAccepted(UUID sharer, ShareScope scope) {}
}
