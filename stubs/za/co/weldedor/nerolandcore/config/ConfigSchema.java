// Working replacement for NerolandCore's za.co.weldedor.nerolandcore.config.ConfigSchema, written from NeroMaps' callers (the real library is not served by any registry).
package za.co.weldedor.nerolandcore.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A mod's config keys, in the order they are declared; {@link ConfigManager#register} ties the
 * schema to the file {@code <config dir>/<modId>.properties}.
 */
public final class ConfigSchema {
    private final String modId;
    private final String header;
    private final List<ConfigValue<?>> values = new ArrayList<>();

    private ConfigSchema(String modId, String header) {
        this.modId = modId;
        this.header = header;
    }

    public static ConfigSchema create(String modId, String header) {
        return new ConfigSchema(modId, header);
    }

    /** A true/false key. */
    public ConfigValue<Boolean> bool(String key, boolean def, boolean serverAuthoritative, String comment) {
        return add(new ConfigValue<>(key, def, serverAuthoritative, comment, null, text -> {
            if (text.equalsIgnoreCase("true")) {
                return Boolean.TRUE;
            }
            return text.equalsIgnoreCase("false") ? Boolean.FALSE : null;
        }));
    }

    /** A whole number kept within {@code min..max} (a value outside is clamped). */
    public ConfigValue<Integer> intRange(String key, int def, int min, int max, boolean serverAuthoritative,
                                         String comment) {
        return add(new ConfigValue<>(key, def, serverAuthoritative, comment, min + ".." + max, text -> {
            try {
                long v = Long.parseLong(text);
                return (int) Math.max(min, Math.min(max, v));
            } catch (NumberFormatException e) {
                return null;
            }
        }));
    }

    /** A text key. */
    public ConfigValue<String> string(String key, String def, boolean serverAuthoritative, String comment) {
        return add(new ConfigValue<>(key, def, serverAuthoritative, comment, null, text -> text));
    }

    private <T> ConfigValue<T> add(ConfigValue<T> value) {
        values.add(value);
        return value;
    }

    public String modId() {
        return modId;
    }

    String header() {
        return header;
    }

    /** The keys in declaration order. */
    public List<ConfigValue<?>> values() {
        return Collections.unmodifiableList(values);
    }
}
