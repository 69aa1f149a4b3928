// Working replacement for NerolandCore's za.co.weldedor.nerolandcore.config.ConfigValue, written from NeroMaps' callers (the real library is not served by any registry).
package za.co.weldedor.nerolandcore.config;

import java.util.function.Function;

/**
 * One key of a {@link ConfigSchema}: its default, its comment, whether the server's value is the one
 * that counts ({@link #serverAuthoritative()}), and the value read from the file ({@link #get()};
 * the default until {@link ConfigManager} loads the file).
 */
public final class ConfigValue<T> {
    private final String key;
    private final T defaultValue;
    private final boolean serverAuthoritative;
    private final String comment;
    private final String range;
    /** Text from the file to a value (clamped), or null when the text is not a valid value. */
    private final Function<String, T> parser;
    private volatile T value;

    ConfigValue(String key, T defaultValue, boolean serverAuthoritative, String comment, String range,
                Function<String, T> parser) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.serverAuthoritative = serverAuthoritative;
        this.comment = comment;
        this.range = range;
        this.parser = parser;
        this.value = defaultValue;
    }

    /** The current value. */
    public T get() {
        return value;
    }

    public String key() {
        return key;
    }

    public T defaultValue() {
        return defaultValue;
    }

    /** True when the server's value is pushed to the players (server policy). */
    public boolean serverAuthoritative() {
        return serverAuthoritative;
    }

    String comment() {
        return comment;
    }

    /** The allowed range as text ({@code "1..4096"}), or null when any value of the type is allowed. */
    String range() {
        return range;
    }

    /** Sets the value from the file's text; false (and the default kept) when the text is not valid. */
    boolean load(String text) {
        T parsed = text == null ? null : parser.apply(text.trim());
        value = parsed == null ? defaultValue : parsed;
        return parsed != null;
    }

    void reset() {
        value = defaultValue;
    }
}
