// Stand-in for Minecraft's net.minecraft.client.KeyMapping (host program; not served by any registry).
package net.minecraft.client;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.resources.Identifier;
import org.jetbrains.annotations.Nullable;

/** A named key binding. The host presses it by name; the mod drains presses with {@link #consumeClick()}. */
public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private int key;
    private int clickCount;

    public KeyMapping(String name, int keysym, Category category) {
        this.name = name;
        this.key = keysym;
        synchronized (ALL) {
            ALL.put(name, this);
        }
    }

    /** Host: the key code it is bound to (-1 = unbound). */
    public int getKey() {
        return key;
    }

    /** True (once per press) while presses are waiting. */
    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /** Whether the event's key is the one this mapping is bound to. */
    public boolean matches(KeyEvent event) {
        return key != -1 && event.key() == key;
    }

    /** Host: one press of this key. */
    public void press() {
        clickCount++;
    }

    /** Host: every key mapping made so far, by name. */
    public static Map<String, KeyMapping> all() {
        synchronized (ALL) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(ALL));
        }
    }

    /** Host: the key mapping of that name, or null. */
    public static @Nullable KeyMapping get(String name) {
        synchronized (ALL) {
            return ALL.get(name);
        }
    }

    @Override
    public String toString() {
        return "KeyMapping[" + name + "]";
    }

    /** A group of key mappings in the controls screen. */
    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
