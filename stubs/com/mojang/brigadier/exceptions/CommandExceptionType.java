// Working replacement for Mojang's Brigadier (com.mojang.brigadier.exceptions.CommandExceptionType), written from the callers.
package com.mojang.brigadier.exceptions;

/** Marks the kind of a command error; callers compare kinds by identity. */
public interface CommandExceptionType {
}
