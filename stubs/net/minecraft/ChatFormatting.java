// Stand-in for Minecraft's net.minecraft.ChatFormatting (host program; not served by any registry).
package net.minecraft;

import org.jetbrains.annotations.Nullable;

/** Text colours and format flags; a colour carries its RGB value. */
public enum ChatFormatting {
    /**
     * Only five of Minecraft's formats exist here.
     */
    GRAY(0xAAAAAA),
    GREEN(0x55FF55),
    RED(0xFF5555),
    UNDERLINE(null),
    ITALIC(null);

    private final @Nullable Integer color;

    ChatFormatting(@Nullable Integer color) {
        this.color = color;
    }

    /** The RGB value of a colour, null for a format flag. */
    public @Nullable Integer getColor() {
        return color;
    }
}
