// Stand-in for Fabric API's client-command handling (the part of Fabric API that builds the client command tree
// on joining a world and runs typed client commands; host loader; not served by any registry).
package net.fabricmc.fabric.impl.command.client;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/** The client's command tree while in a world, and the running of typed commands through it. */
public final class ClientCommandInternals {
    private static CommandDispatcher<FabricClientCommandSource> activeDispatcher;

    private ClientCommandInternals() {
    }

    /** Host: on joining a world, a fresh tree filled by {@link ClientCommandRegistrationCallback}. */
    public static void registerCommands() {
        CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, CommandBuildContext.simple());
        activeDispatcher = dispatcher;
    }

    public static CommandDispatcher<FabricClientCommandSource> getActiveDispatcher() {
        return activeDispatcher;
    }

    /**
     * Host: runs a typed command (no leading {@code /}) when its first word is a client command, showing a
     * syntax error in chat as the game does; false (not run) otherwise, so it goes on to the server.
     */
    public static boolean executeCommand(String command) {
        CommandDispatcher<FabricClientCommandSource> dispatcher = activeDispatcher;
        if (dispatcher == null || dispatcher.getRoot().getChild(command.split(" ", 2)[0]) == null) return false;
        Source source = new Source();
        Commands.execute(dispatcher, command, source, source::sendError);
        return true;
    }

    /** The local player as a command source. */
    private static final class Source implements FabricClientCommandSource {
        @Override
        public void sendError(Component message) {
            getPlayer().displayClientMessage(Component.empty().append(message).withStyle(ChatFormatting.RED), false);
        }

        @Override
        public Minecraft getClient() {
            return Minecraft.getInstance();
        }

        @Override
        public LocalPlayer getPlayer() {
            return getClient().player;
        }
    }
}
