// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer (host program; not served by any registry).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

/** The client's own player. Its messages go to the client's GUI (chat or action bar). */
public class LocalPlayer extends Player {
    private boolean scoping;

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) {
            System.out.println((overlay ? "[action bar] " : "[chat] ") + message.getString());
        } else if (overlay) {
            mc.gui.actionBar(message);
        } else {
            mc.gui.chat(message);
        }
    }

    @Override
    public boolean isScoping() {
        return scoping;
    }

    /** Host: this player as a command source for client commands; its feedback goes to the player's chat. */
    public CommandSourceStack createCommandSourceStack() {
        CommandSource toChat = new CommandSource() {
            @Override
            public void sendSystemMessage(Component message) {
                displayClientMessage(message, false);
            }

            @Override
            public boolean acceptsSuccess() {
                return true;
            }

            @Override
            public boolean acceptsFailure() {
                return true;
            }
        };
        MinecraftServer server = Minecraft.getInstance().getSingleplayerServer();
        String name = getGameProfile().name();
        return new CommandSourceStack(toChat, position(), server.getLevel(level().dimension()), Commands.LEVEL_ALL,
                name, Component.literal(name), server, this);
    }

    /** Host: looks through a spyglass, or stops. */
    public void setScoping(boolean scoping) {
        this.scoping = scoping;
    }
}
