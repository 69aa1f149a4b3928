// Working replacement for Mojang's Brigadier (com.mojang.brigadier.Message), written from the callers.
package com.mojang.brigadier;

/** A piece of text carried by a command error. The game's Component can implement it. */
public interface Message {
    String getString();
}
