// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer (host program; not served by any registry).
package net.minecraft.server.level;

import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import org.jetbrains.annotations.Nullable;

/**
 * A player on the server. Its messages go to {@link #connection} (the local client), or are printed as
 * {@code [to NAME] text} when it has none (a player whose client is not ours).
 */
public class ServerPlayer extends Player implements CommandSource {
    private final MinecraftServer server;
    public @Nullable Connection connection;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        BlockPos spawn = level.getSharedSpawnPos();
        setPos(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        if (connection != null) {
            connection.deliver(message, overlay);
        } else {
            System.out.println("[to " + getGameProfile().name() + "] " + (overlay ? "[action bar] " : "")
                    + message.getString());
        }
    }

    /** Opens the menu; the client of a player who has ours shows its screen over that same menu (one process). */
    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        OptionalInt id = super.openMenu(provider);
        Minecraft mc = Minecraft.getInstance();
        if (id.isPresent() && connection != null && mc != null) {
            AbstractContainerMenu menu = containerMenu;
            mc.execute(() -> {
                Screen screen = MenuScreens.create(menu.getType(), menu, mc.player.getInventory(), provider.getDisplayName());
                if (screen != null) mc.setScreen(screen);
            });
        }
        return id;
    }

    /** Closes the menu; its screen on the player's client closes too. */
    @Override
    public void closeContainer() {
        AbstractContainerMenu menu = containerMenu;
        super.closeContainer();
        Minecraft mc = Minecraft.getInstance();
        if (connection != null && mc != null) {
            mc.execute(() -> {
                if (mc.gui.screen() instanceof AbstractContainerScreen<?> s && s.getMenu() == menu) mc.setScreen(null);
            });
        }
    }

    /** Moves the player, to another level if need be. */
    public void teleportTo(ServerLevel level, double x, double y, double z) {
        if (level != level()) setLevel(level);
        setPos(x, y, z);
    }

    public CommandSourceStack createCommandSourceStack() {
        int permission = server.getPlayerList().isOp(getGameProfile()) ? Commands.LEVEL_OWNERS : Commands.LEVEL_ALL;
        String name = getGameProfile().name();
        return new CommandSourceStack(this, position(), level(), permission, name, Component.literal(name), server, this);
    }

    /** Host: the player dies (health 0). */
    public void die() {
        setHealth(0.0f);
    }

    /** Host: the player comes back to life at the overworld spawn. */
    public void respawn() {
        setHealth(20.0f);
        ServerLevel overworld = server.overworld();
        BlockPos spawn = overworld.getSharedSpawnPos();
        teleportTo(overworld, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
    }

    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    @Override
    public String toString() {
        return "ServerPlayer[" + getGameProfile().name() + "]";
    }
}
