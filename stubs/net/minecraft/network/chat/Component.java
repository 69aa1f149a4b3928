// Stand-in for Minecraft's net.minecraft.network.chat.Component (host program; not served by any registry).
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

/**
 * A piece of chat text: literal or translatable, with a style and appended siblings.
 * {@link #getString()} gives the plain text, translated through {@code Language.getInstance()}.
 */
public interface Component extends Message {
    @Override
    String getString();

    /** A mutable copy of this component (siblings included). */
    MutableComponent copy();

    static MutableComponent literal(String text) {
        return MutableComponent.ofLiteral(text);
    }

    static MutableComponent empty() {
        return MutableComponent.ofLiteral("");
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.ofTranslatable(key, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.ofTranslatable(key, null, args);
    }

    static MutableComponent translatableWithFallback(String key, String fallback) {
        return MutableComponent.ofTranslatable(key, fallback, new Object[0]);
    }
}
