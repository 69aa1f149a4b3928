/*
 * Answers the web link's questions about the game from the running server. It reads player records
 * from the player store, policy and config values from MapServer and NeroMapsConfig, and live
 * player and level data from the server itself. It also carries effects back into the game:
 * refreshing players, sending notices and raising link events when waypoints or shares change.
 * Layer snapshots are built through LinkLayers. Each call reads current state; only the server
 * reference is kept.
 */
package za.co.weldedor.neromaps.link;

import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.locale.Language;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.map.MapBounds;
import za.co.weldedor.nerolandcore.map.MapViewer;
import za.co.weldedor.neromaps.config.NeroMapsConfig;
import za.co.weldedor.neromaps.network.MapNetwork;
import za.co.weldedor.neromaps.network.Payloads;
import za.co.weldedor.neromaps.progression.MapMilestones;
import za.co.weldedor.neromaps.server.MapServer;
import za.co.weldedor.neromaps.server.ServerHandlers;
import za.co.weldedor.neromaps.server.layers.LayerService;
import za.co.weldedor.neromaps.server.tiles.CaptureService;
import za.co.weldedor.neromaps.server.tiles.LinkTiles;
import za.co.weldedor.neromaps.store.MapPlayerState;
import za.co.weldedor.neromaps.store.PlayerRecord;
import za.co.weldedor.neromaps.store.PlayerStore;
import za.co.weldedor.neromaps.store.ShareScope;

/** The production world: live server state, the real packets, the news observer. */
final class LiveMapsWorld implements MapsLinkWorld {
    private final MinecraftServer server;

    LiveMapsWorld(MinecraftServer server) {
        this.server = server;
    }

    @Override
    public MapPlayerState state() {
        return PlayerStore.get(server);
    }

    @Override
    public LinkTiles tiles() {
        return LinkTiles.LIVE;
    }

    @Override
    public boolean publicMap() {
        return MapServer.policy().publicMap();
    }

    @Override
    public boolean capture() {
        return MapServer.policy().serverCapture();
    }

    @Override
    public int waypointLimit() {
        return NeroMapsConfig.waypointLimit();
    }

    @Override
    public String denyList() {
        return NeroMapsConfig.nameDenyList();
    }

    @Override
    public List<Dim> dimensions() {
        List<Dim> out = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            // One entry per loaded level, with its id, its sea level and whether it has a ceiling.
            out.add(new Dim(level.dimension().identifier().toString(), level.getSeaLevel(),
                    level.dimensionType().hasCeiling()));
        }
        return out;
    }

    @Override
    public @Nullable Online online(UUID player) {
        // Returns null for an offline player. Otherwise it returns a snapshot of name, dimension,
        // position, yaw and the shareable flag at the moment of the call.
        ServerPlayer p = server.getPlayerList().getPlayer(player);
        if (p == null) {
            return null;
        }
        return new Online(MapServer.nameOf(server, player), MapServer.dimension(p),
                p.getX(), p.getY(), p.getZ(), p.getYRot(), MapServer.shareable(p));
    }

    @Override
    public @Nullable UUID onlineByName(String name) {
        ServerPlayer p = server.getPlayerList().getPlayerByName(name);
        return p == null ? null : p.getUUID();
    }

    @Override
    public String nameOf(UUID player) {
        return MapServer.nameOf(server, player);
    }

    @Override
    public long nowMillis() {
        // Wall-clock milliseconds, unlike today, which comes from MapServer.
        return System.currentTimeMillis();
    }

    @Override
    public long today() {
        return MapServer.today();
    }

    @Override
    public void ensureTiles() {
        // Demand is recorded before the capture service is asked to run on this server.
        CaptureService.noteDemand();
        CaptureService.ensureRunning(server);
    }

    @Override
    public void shareAccepted(UUID sharer, ShareScope scope) {
        MapMilestones.shareAccepted(server, sharer, scope);
    }

    @Override
    public void changed(Change change, UUID... players) {
        switch (change) {
            case WAYPOINTS -> {
                // The first player owns the waypoints; any others get a share update.
                for (int i = 0; i < players.length; i++) {
                    MapServer.refresh(server, players[i]);
                    if (i == 0) {
                        MapsLinkEvents.waypoints(players[i]);
                    } else {
                        MapsLinkEvents.shares(players[i]); // the accepted leg of a grant
                    }
                }
            }
            case SHARES -> {
                for (UUID id : players) {
                    MapServer.refresh(server, id);
                    LayerService.sharesChanged(id);
                    MapsLinkEvents.shares(id);
                }
            }
            case SHARE_REQUEST -> {
                for (UUID id : players) {
                    MapServer.refresh(server, id);
                    // If that player is online, tell them (UX only — pending is truth).
                    ServerPlayer p = server.getPlayerList().getPlayer(id);
                    PlayerRecord r = state().find(id).orElse(null);
                    if (p != null && r != null) {
                        // The notice carries the count of pending incoming requests as text, for
                        // example "3" after a third request arrives.
                        MapNetwork.send(p,
                                Payloads.Notice.of(
                                        "neromaps.share.pending", Integer.toString(r.incoming().size())));
                    }
                    MapsLinkEvents.shareRequest(id);
                }
            }
            case REVOKED -> {
                // afterRevoke runs only for exactly two players, passed in order; with any other
                // count only the shares events go out.
                if (players.length == 2) {
                    ServerHandlers.afterRevoke(server, players[0], players[1]);
                }
                for (UUID id : players) {
                    MapsLinkEvents.shares(id);
                }
            }
        }
    }

    @Override
    public JsonArray layers(UUID viewerId, String dim, int x0, int z0, int x1, int z1, boolean[] online) {
        ServerLevel level = null;
        // Levels are matched by their id string, such as "minecraft:overworld".
        for (ServerLevel l : server.getAllLevels()) {
            if (l.dimension().identifier().toString().equals(dim)) {
                level = l;
                break;
            }
        }
        if (level == null) {
            // An unknown dimension gives an empty array and leaves online[0] untouched.
            return new JsonArray();
        }
        ServerPlayer p = server.getPlayerList().getPlayer(viewerId);
        // online is a one-element out-parameter reporting whether the viewer was online for this
        // snapshot.
        online[0] = p != null;
        // Offline viewers are still served, through an offline viewer built from the server and
        // the player id.
        MapViewer viewer = p != null ? MapViewer.of(p) : MapViewer.offline(server, viewerId);
        // Lang keys are resolved with the server's language table; getOrDefault returns the key
        // itself when the table has no entry for it.
        return LinkLayers.build(viewer, level.dimension(),
                new MapBounds(x0, z0, x1, z1), Language.getInstance()::getOrDefault);
    }
}
