// Working replacement for NerolandCore's za.co.weldedor.nerolandcore.map.MapLabel, written from NeroMaps' callers (the real library is not served by any registry).
package za.co.weldedor.nerolandcore.map;

import java.util.List;

/** A map text: a translation key with its arguments, or literal text shown as it is. */
public record MapLabel(String text, boolean literal, List<String> args) {
    public MapLabel {
        text = text == null ? "" : text;
        args = args == null ? List.of() : List.copyOf(args);
    }

    /** A translation key, with {@code %s} arguments. */
    public static MapLabel translatable(String key, String... args) {
        return new MapLabel(key, false, List.of(args));
    }

    /** Text shown as it is. */
    public static MapLabel literal(String text) {
        return new MapLabel(text, true, List.of());
    }
}
