// Working replacement for Mojang's Brigadier (com.mojang.brigadier.LiteralMessage), written from the callers.
package com.mojang.brigadier;

/** A Message holding plain, already final text. */
public class LiteralMessage implements Message {
    private final String text;

    public LiteralMessage(String text) {
        this.text = text;
    }

    @Override
    public String getString() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
