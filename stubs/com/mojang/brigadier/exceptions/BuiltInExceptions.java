// Working replacement for Mojang's Brigadier (com.mojang.brigadier.exceptions.BuiltInExceptions), written from the callers.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;

/**
 * The library's own error kinds, with the game's English texts. Reached through
 * {@link CommandSyntaxException#BUILT_IN_EXCEPTIONS}; callers may compare an error's type with these.
 */
public class BuiltInExceptions {
    /**
     * This stub offers only the kinds below; the library also has double, float and literal
     * errors, among others.
     */
    private static SimpleCommandExceptionType simple(String text) {
        return new SimpleCommandExceptionType(new LiteralMessage(text));
    }

    private static DynamicCommandExceptionType dynamic(String format) {
        return new DynamicCommandExceptionType(a -> new LiteralMessage(String.format(format, a)));
    }

    /** The format takes (limit, found); the type is created with (found, limit). */
    private static Dynamic2CommandExceptionType range(String format) {
        return new Dynamic2CommandExceptionType((found, limit) -> new LiteralMessage(String.format(format, limit, found)));
    }

    /**
     * These are instance fields, so types compare equal only when taken from the same
     * BuiltInExceptions, such as BUILT_IN_EXCEPTIONS; in the library they are static and shared by
     * every instance.
     */
    private final Dynamic2CommandExceptionType integerTooLow = range("Integer must not be less than %s, found %s");
    private final Dynamic2CommandExceptionType integerTooHigh = range("Integer must not be more than %s, found %s");
    private final Dynamic2CommandExceptionType longTooLow = range("Long must not be less than %s, found %s");
    private final Dynamic2CommandExceptionType longTooHigh = range("Long must not be more than %s, found %s");
    private final SimpleCommandExceptionType readerExpectedEndOfQuote = simple("Unclosed quoted string");
    private final DynamicCommandExceptionType readerInvalidEscape = dynamic("Invalid escape sequence '%s' in quoted string");
    private final SimpleCommandExceptionType readerExpectedInt = simple("Expected integer");
    private final DynamicCommandExceptionType readerInvalidInt = dynamic("Invalid integer '%s'");
    private final SimpleCommandExceptionType readerExpectedLong = simple("Expected long");
    private final DynamicCommandExceptionType readerInvalidLong = dynamic("Invalid long '%s'");
    private final SimpleCommandExceptionType readerExpectedBool = simple("Expected bool");
    private final DynamicCommandExceptionType readerInvalidBool = dynamic("Invalid bool, expected true or false but found '%s'");
    /**
     * The library's own text here is "Unknown command"; this stub uses the longer text that the
     * game shows.
     */
    private final SimpleCommandExceptionType dispatcherUnknownCommand = simple("Unknown or incomplete command, see below for error");
    private final SimpleCommandExceptionType dispatcherUnknownArgument = simple("Incorrect argument for command");
    private final SimpleCommandExceptionType dispatcherExpectedArgumentSeparator =
            simple("Expected whitespace to end one argument, but found trailing data");

    public Dynamic2CommandExceptionType integerTooLow() {
        return integerTooLow;
    }

    public Dynamic2CommandExceptionType integerTooHigh() {
        return integerTooHigh;
    }

    public Dynamic2CommandExceptionType longTooLow() {
        return longTooLow;
    }

    public Dynamic2CommandExceptionType longTooHigh() {
        return longTooHigh;
    }

    public SimpleCommandExceptionType readerExpectedEndOfQuote() {
        return readerExpectedEndOfQuote;
    }

    public DynamicCommandExceptionType readerInvalidEscape() {
        return readerInvalidEscape;
    }

    public SimpleCommandExceptionType readerExpectedInt() {
        return readerExpectedInt;
    }

    public DynamicCommandExceptionType readerInvalidInt() {
        return readerInvalidInt;
    }

    public SimpleCommandExceptionType readerExpectedLong() {
        return readerExpectedLong;
    }

    public DynamicCommandExceptionType readerInvalidLong() {
        return readerInvalidLong;
    }

    public SimpleCommandExceptionType readerExpectedBool() {
        return readerExpectedBool;
    }

    public DynamicCommandExceptionType readerInvalidBool() {
        return readerInvalidBool;
    }

    public SimpleCommandExceptionType dispatcherUnknownCommand() {
        return dispatcherUnknownCommand;
    }

    public SimpleCommandExceptionType dispatcherUnknownArgument() {
        return dispatcherUnknownArgument;
    }

    public SimpleCommandExceptionType dispatcherExpectedArgumentSeparator() {
        return dispatcherExpectedArgumentSeparator;
    }
}
