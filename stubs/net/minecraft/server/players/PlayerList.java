// Stand-in for Minecraft's net.minecraft.server.players.PlayerList (host program; not served by any registry).
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.jetbrains.annotations.Nullable;

/** The players on the server and who is an operator. */
public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<UUID> ops = new HashSet<>();
    private int viewDistance = 10;

    public PlayerList(MinecraftServer server) {
    }

    /** A snapshot of the players online. */
    public List<ServerPlayer> getPlayers() {
        return List.copyOf(players);
    }

    public @Nullable ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) {
            if (p.getUUID().equals(id)) return p;
        }
        return null;
    }

    /** The player with this name, ignoring case. */
    public @Nullable ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) {
            if (p.getGameProfile().name().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    public int getViewDistance() {
        return viewDistance;
    }

    /** Host: a player joins. */
    public void placeNewPlayer(ServerPlayer player) {
        if (!players.contains(player)) players.add(player);
    }

    /** Host: a player leaves. */
    public void remove(ServerPlayer player) {
        players.remove(player);
    }

    /** Host: makes the player an operator. */
    public void op(ServerPlayer player) {
        ops.add(player.getGameProfile().id());
    }

    /** Host: takes operator rights away. */
    public void deop(ServerPlayer player) {
        ops.remove(player.getGameProfile().id());
    }

    public boolean isOp(GameProfile profile) {
        return ops.contains(profile.id());
    }
}
