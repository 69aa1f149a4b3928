// Working replacement for Mojang's DataFixerUpper com.mojang.datafixers.util.Function3, written from the callers.
package com.mojang.datafixers.util;

/** A function of 3 arguments (e.g. a record constructor handed to RecordCodecBuilder). */
@FunctionalInterface
public interface Function3<T1, T2, T3, R> {
    R apply(T1 t1, T2 t2, T3 t3);
}
