// Stand-in for Minecraft's net.minecraft.commands.Commands (host program; not served by any registry).
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Predicate;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.Message;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * The server's command tree. The stand-in registers no commands of the game's own; mods add theirs
 * to {@link #getDispatcher()} (the loaders' command events do).
 */
public class Commands {
    public static final int LEVEL_ALL = 0;
    public static final int LEVEL_GAMEMASTERS = 2;
    public static final int LEVEL_OWNERS = 4;

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static Predicate<CommandSourceStack> hasPermission(int level) {
        return source -> source.hasPermission(level);
    }

    /**
     * Runs a typed command (a leading {@code /} is dropped). A syntax error goes back to the source as
     * the game shows it: the red message, then the input up to the error with {@code <--[HERE]}.
     */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String input = command.startsWith("/") ? command.substring(1) : command;
        try {
            execute(dispatcher, input, source, source::sendFailure);
        } catch (RuntimeException e) {
            System.err.println("[Commands] command '" + input + "' failed: " + e);
            e.printStackTrace();
            source.sendFailure(Component.translatable("command.failed"));
        }
    }

    /** Host: runs {@code input} through any tree; a syntax error goes to {@code failure} as the game shows it. */
    public static <S> void execute(CommandDispatcher<S> dispatcher, String input, S source, Consumer<Component> failure) {
        try {
            dispatcher.execute(dispatcher.parse(input, source));
        } catch (CommandSyntaxException e) {
            failure.accept(messageOf(e));
            if (e.getInput() != null && e.getCursor() >= 0) failure.accept(contextLine(e.getInput(), e.getCursor()));
        }
    }

    /** The message of a syntax error, with the game's translation keys for the dispatcher's two own errors. */
    private static Component messageOf(CommandSyntaxException e) {
        if (e.getType() == CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand()) {
            return Component.translatable("command.unknown.command");
        }
        if (e.getType() == CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument()) {
            return Component.translatable("command.unknown.argument");
        }
        Message raw = e.getRawMessage();
        return raw instanceof Component c ? c : Component.literal(raw.getString());
    }

    /** Up to ten characters before the error, the rest in red underline, then the marker. */
    private static Component contextLine(String input, int cursor) {
        int at = Math.min(input.length(), cursor);
        MutableComponent line = Component.empty().withStyle(ChatFormatting.GRAY);
        if (at > 10) line.append("...");
        line.append(input.substring(Math.max(0, at - 10), at));
        if (at < input.length()) {
            line.append(Component.literal(input.substring(at)).withStyle(ChatFormatting.RED, ChatFormatting.UNDERLINE));
        }
        line.append(Component.translatable("command.context.here").withStyle(ChatFormatting.RED, ChatFormatting.ITALIC));
        return line;
    }

    /** Which kind of server a command set is for. */
    public enum CommandSelection {
        ALL, DEDICATED, INTEGRATED
    }
}
