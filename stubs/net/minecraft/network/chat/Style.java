// Stand-in for Minecraft's net.minecraft.network.chat.Style (host program; not served by any registry).
package net.minecraft.network.chat;

import java.util.Objects;

import net.minecraft.ChatFormatting;
import org.jetbrains.annotations.Nullable;

/** Colour, format flags and click action of a piece of text. Immutable. */
public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null);

    private final @Nullable Integer color;
    private final @Nullable Boolean italic;
    private final @Nullable Boolean underlined;
    private final @Nullable ClickEvent clickEvent;

    private Style(@Nullable Integer color, @Nullable Boolean italic, @Nullable Boolean underlined,
            @Nullable ClickEvent clickEvent) {
        this.color = color;
        this.italic = italic;
        this.underlined = underlined;
        this.clickEvent = clickEvent;
    }

    public Style withColor(@Nullable ChatFormatting formatting) {
        return withColor(formatting == null ? null : formatting.getColor());
    }

    public Style withColor(@Nullable Integer rgb) {
        return new Style(rgb, italic, underlined, clickEvent);
    }

    public Style withItalic(@Nullable Boolean v) {
        return new Style(color, v, underlined, clickEvent);
    }

    public Style withUnderlined(@Nullable Boolean v) {
        return new Style(color, italic, v, clickEvent);
    }

    public Style withClickEvent(@Nullable ClickEvent event) {
        return new Style(color, italic, underlined, event);
    }

    /** Applies a colour or a format flag. */
    public Style applyFormat(ChatFormatting f) {
        return switch (f) {
            case ITALIC -> withItalic(true);
            case UNDERLINE -> withUnderlined(true);
            default -> withColor(f);
        };
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(color, s.color) && Objects.equals(italic, s.italic)
                && Objects.equals(underlined, s.underlined) && Objects.equals(clickEvent, s.clickEvent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, italic, underlined, clickEvent);
    }

    @Override
    public String toString() {
        return "Style{color=" + color + ", italic=" + italic + ", underlined=" + underlined
                + ", clickEvent=" + clickEvent + "}";
    }
}
