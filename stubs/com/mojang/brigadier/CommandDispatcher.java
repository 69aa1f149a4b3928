// Working replacement for Mojang's Brigadier (com.mojang.brigadier.CommandDispatcher), written from the callers.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the command tree for sources of type S, parses typed input along it and runs the matched command.
 * Input is given without the leading slash.
 */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    /** Adds a top-level command (merged into one already registered under the same word). */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        CommandNode<S> registered = root.getChild(node.getName());
        return registered instanceof LiteralCommandNode ? (LiteralCommandNode<S>) registered : node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public ParseResults<S> parse(String command, S source) {
        return parse(new StringReader(command), source);
    }

    public ParseResults<S> parse(StringReader command, S source) {
        return parseNodes(root, command, new CommandContextBuilder<>(source));
    }

    /**
     * Runs a parsed command. Input left unread is an error: the one argument error met, or else
     * "unknown command" when nothing matched and "incorrect argument" when something did. A match
     * whose last node has no command is "unknown or incomplete".
     */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        CommandContextBuilder<S> context = parse.getContext();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) {
                throw parse.getExceptions().values().iterator().next();
            }
            if (context.getNodes().isEmpty()) {
                throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(reader);
            }
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument().createWithContext(reader);
        }
        Command<S> command = context.getCommand();
        if (command == null) {
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(reader);
        }
        return command.run(context.build(reader.getString()));
    }

    /**
     * Tries every child that fits at the cursor (hidden ones skipped), each on its own copy of the reader
     * and context, goes deeper after a space, and keeps the best outcome: one that read all the input,
     * then one without errors, then the first tried. When no child fits, the outcome stops here and
     * carries the errors of the children that failed.
     */
    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> contextSoFar) {
        S source = contextSoFar.getSource();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> outcomes = new ArrayList<>();
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(source)) {
                continue;
            }
            CommandContextBuilder<S> context = contextSoFar.copy();
            StringReader reader = new StringReader(original);
            try {
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherExpectedArgumentSeparator()
                            .createWithContext(reader);
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            context.withCommand(child.getCommand());
            if (reader.canRead(2)) {
                reader.skip();
                outcomes.add(parseNodes(child, reader, context));
            } else {
                outcomes.add(new ParseResults<>(context, reader, Collections.emptyMap()));
            }
        }
        if (outcomes.isEmpty()) {
            return new ParseResults<>(contextSoFar, original, errors);
        }
        ParseResults<S> best = outcomes.get(0);
        for (ParseResults<S> outcome : outcomes) {
            if (rank(outcome) < rank(best)) {
                best = outcome;
            }
        }
        return best;
    }

    private static int rank(ParseResults<?> outcome) {
        return (outcome.getReader().canRead() ? 2 : 0) + (outcome.getExceptions().isEmpty() ? 0 : 1);
    }
}
