// Working replacement for Mojang's DataFixerUpper com.mojang.serialization.DynamicOps, written from the callers.
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.Stream;

/**
 * How codecs build and read one tree format (see {@link JsonOps}). Readers return an error when
 * the input is not of the asked type. Map keys are strings.
 */
public interface DynamicOps<T> {

    T createNumeric(Number value);

    default T createInt(int value) {
        return createNumeric(value);
    }

    default T createLong(long value) {
        return createNumeric(value);
    }

    T createBoolean(boolean value);

    T createString(String value);

    T createList(Stream<T> values);

    /** An object with these entries, in the map's order. */
    T createMap(Map<String, T> entries);

    DataResult<Number> getNumberValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    /** An object's entries in order; entries whose value is {@link #empty()} count as absent. */
    DataResult<Map<String, T>> getMap(T input);
}
