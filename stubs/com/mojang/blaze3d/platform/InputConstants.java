// Stand-in for Minecraft's com.mojang.blaze3d.platform.InputConstants (host program; not served by any registry).
package com.mojang.blaze3d.platform;

/** Key codes (GLFW numbering). */
public final class InputConstants {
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

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
