// Working replacement for Mojang's Brigadier (com.mojang.brigadier.arguments.StringArgumentType), written from the callers.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Text: one plain word, or everything left on the line. */
public class StringArgumentType implements ArgumentType<String> {
    /**
     * The library's enum also holds QUOTABLE_PHRASE, made by string(), which reads quoted or plain
     * text; this stub has neither.
     */
    public enum StringType {
        SINGLE_WORD, GREEDY_PHRASE
    }

    private final StringType type;

    private StringArgumentType(StringType type) {
        this.type = type;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(StringType.SINGLE_WORD);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(StringType.GREEDY_PHRASE);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        if (type == StringType.GREEDY_PHRASE) {
            String rest = reader.getRemaining();
            reader.setCursor(reader.getTotalLength());
            return rest;
        }
        return reader.readUnquotedString();
    }
}
