// Stand-in for NeoForge's net.neoforged.neoforge.client.ClientCommandHandler (builds the client command tree on joining a
// world and runs typed client commands; host loader; not served by any registry).
package net.neoforged.neoforge.client;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;

/** The client's command tree while in a world, and the running of typed commands through it. */
public final class ClientCommandHandler {
    private static CommandDispatcher<CommandSourceStack> commands;

    private ClientCommandHandler() {
    }

    /** Host: on joining a world, a fresh tree filled through {@link RegisterClientCommandsEvent}. */
    public static void registerCommands() {
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(dispatcher, CommandBuildContext.simple()));
        commands = dispatcher;
    }

    public static CommandDispatcher<CommandSourceStack> getDispatcher() {
        return commands;
    }

    /**
     * Host: runs a typed command (no leading {@code /}) when its first word is a client command, showing a
     * syntax error in chat as the game does; false (not run) otherwise, so it goes on to the server.
     */
    public static boolean runCommand(String command) {
        CommandDispatcher<CommandSourceStack> dispatcher = commands;
        if (dispatcher == null || dispatcher.getRoot().getChild(command.split(" ", 2)[0]) == null) return false;
        CommandSourceStack source = Minecraft.getInstance().player.createCommandSourceStack();
        Commands.execute(dispatcher, command, source, source::sendFailure);
        return true;
    }
}
