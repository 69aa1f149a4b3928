// Working replacement for Mojang's DataFixerUpper com.mojang.serialization.MapCodec, written from the callers.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Reads and writes a value as some fields of an object (one field for {@link Codec#fieldOf},
 * all of a record's fields for {@link RecordCodecBuilder}). {@link #codec()} makes the whole object.
 */
public abstract class MapCodec<A> {

    /** Reads the value from an object's entries. */
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> entries);

    /** Adds the value's fields to {@code out} (mutable, ordered) and returns it. */
    public abstract <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> out);

    /** This codec as one field of a record whose getter is {@code getter}. */
    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    /** A codec for the whole object holding these fields. */
    public Codec<A> codec() {
        MapCodec<A> fields = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
                return fields.encode(input, ops, new LinkedHashMap<>()).map(ops::createMap);
            }

            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(entries -> fields.decode(ops, entries));
            }
        };
    }

    /** Writes no fields and reads a fresh value from {@code value} each time. */
    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> entries) {
                return DataResult.success(value.get());
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> out) {
                return DataResult.success(out);
            }
        };
    }

    /** A field that must be present. */
    static <A> MapCodec<A> required(String name, Codec<A> codec) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> entries) {
                T value = entries.get(name);
                if (value == null) {
                    return DataResult.error(() -> "Missing field \"" + name + "\"");
                }
                return codec.parse(ops, value).mapError(m -> name + ": " + m);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> out) {
                if (input == null) {
                    return DataResult.error(() -> "No value for field \"" + name + "\"");
                }
                return put(name, codec, input, ops, out);
            }
        };
    }

    /** A field that may be missing (then {@code defaultValue}); a value equal to the default is not written. */
    static <A> MapCodec<A> optional(String name, Codec<A> codec, A defaultValue) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> entries) {
                T value = entries.get(name);
                if (value == null) {
                    return DataResult.success(defaultValue);
                }
                return codec.parse(ops, value).mapError(m -> name + ": " + m);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> out) {
                if (input == null || Objects.equals(input, defaultValue)) {
                    return DataResult.success(out);
                }
                return put(name, codec, input, ops, out);
            }
        };
    }

    private static <A, T> DataResult<Map<String, T>> put(String name, Codec<A> codec, A input,
                                                          DynamicOps<T> ops, Map<String, T> out) {
        return codec.encodeStart(ops, input).mapError(m -> name + ": " + m).map(value -> {
            out.put(name, value);
            return out;
        });
    }
}
