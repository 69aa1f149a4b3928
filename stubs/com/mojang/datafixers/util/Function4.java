// Working replacement for Mojang's DataFixerUpper com.mojang.datafixers.util.Function4, written from the callers.
package com.mojang.datafixers.util;

/** A function of 4 arguments (e.g. a record constructor handed to RecordCodecBuilder). */
@FunctionalInterface
public interface Function4<T1, T2, T3, T4, R> {
    R apply(T1 t1, T2 t2, T3 t3, T4 t4);
}
