// Stand-in for Minecraft's com.mojang.blaze3d.platform.InputConstants (host program; not served by any registry).
package com.mojang.blaze3d.platform;

/** Key codes (GLFW numbering). */
public final class InputConstants {
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_ENTER = 257;
    public static final int KEY_BACKSPACE = 259;
    public static final int KEY_E = 69;

    /** The "no key" value of unbound key mappings. */
    public static final Key UNKNOWN = new Key("key.keyboard.unknown", -1);

    private InputConstants() {
    }

    /** One key of the keyboard. */
    public static final class Key {
        private final String name;
        private final int value;

        public Key(String name, int value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
