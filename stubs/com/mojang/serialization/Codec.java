// Working replacement for Mojang's DataFixerUpper com.mojang.serialization.Codec, written from the callers.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.LongStream;

/**
 * Turns values of type {@code A} into a tree ({@link DynamicOps}, e.g. {@link JsonOps}) and back.
 * Problems come back as {@link DataResult} errors, never as exceptions.
 */
public interface Codec<A> {

    /** The value as a tree. */
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    /** The value read from a tree. */
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    Codec<String> STRING = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, String input) {
            return DataResult.success(ops.createString(input));
        }

        @Override
        public <T> DataResult<String> parse(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input);
        }
    };

    Codec<Boolean> BOOL = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Boolean input) {
            return DataResult.success(ops.createBoolean(input));
        }

        @Override
        public <T> DataResult<Boolean> parse(DynamicOps<T> ops, T input) {
            return ops.getBooleanValue(input);
        }
    };

    Codec<Integer> INT = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Integer input) {
            return DataResult.success(ops.createInt(input));
        }

        @Override
        public <T> DataResult<Integer> parse(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::intValue);
        }
    };

    Codec<Long> LONG = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Long input) {
            return DataResult.success(ops.createLong(input));
        }

        @Override
        public <T> DataResult<Long> parse(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::longValue);
        }
    };

    /** A list of longs. */
    Codec<LongStream> LONG_STREAM = LONG.listOf().xmap(
            list -> list.stream().mapToLong(Long::longValue),
            stream -> stream.boxed().toList());

    /** A list of values. */
    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> input) {
                List<T> out = new ArrayList<>(input.size());
                for (int i = 0; i < input.size(); i++) {
                    int index = i;
                    DataResult<T> one = element.encodeStart(ops, input.get(i)).mapError(m -> "[" + index + "]: " + m);
                    if (one instanceof DataResult.Error<T> e) {
                        return e.cast();
                    }
                    out.add(one.getOrThrow());
                }
                return DataResult.success(ops.createList(out.stream()));
            }

            @Override
            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<T> in = stream.toList();
                    List<A> out = new ArrayList<>(in.size());
                    List<String> errors = new ArrayList<>();
                    for (int i = 0; i < in.size(); i++) {
                        DataResult<A> one = element.parse(ops, in.get(i));
                        if (one instanceof DataResult.Error<A> e) {
                            errors.add("[" + i + "]: " + e.message());
                        } else {
                            out.add(one.getOrThrow());
                        }
                    }
                    if (!errors.isEmpty()) {
                        return DataResult.error(() -> String.join("; ", errors));
                    }
                    return DataResult.success(Collections.unmodifiableList(out));
                });
            }
        };
    }

    /** The value as a required field {@code name} of an object. */
    default MapCodec<A> fieldOf(String name) {
        return MapCodec.required(name, this);
    }

    /** The value as field {@code name}, {@code defaultValue} when missing; the default is not written. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return MapCodec.optional(name, this, defaultValue);
    }

    /** A codec for {@code S}, stored as this codec's {@code A}. */
    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        // Built on flatXmap, so an exception in either function here also comes back as an error
        // result instead of propagating.
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    /** As {@link #xmap}, but reading and writing may fail. An exception in either function becomes an error. */
    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                  Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> base = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S input) {
                DataResult<A> a;
                // An exception thrown by the from function becomes an error result here, whereas
                // DataFixerUpper's flatXmap does not catch it and lets it escape encodeStart.
                try {
                    a = narrow(from.apply(input));
                } catch (RuntimeException e) {
                    return DataResult.error(() -> "Cannot write " + input + ": " + e);
                }
                return a.flatMap(value -> base.encodeStart(ops, value));
            }

            @Override
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return base.parse(ops, input).flatMap(value -> {
                    // Likewise, an exception thrown by the to function while reading becomes an
                    // error in this stub, whereas in the library it escapes parse.
                    try {
                        return narrow(to.apply(value));
                    } catch (RuntimeException e) {
                        return DataResult.error(() -> "Cannot read " + value + ": " + e);
                    }
                });
            }
        };
    }

    /** A map with any keys whose codec writes strings (JSON object keys) and values of {@code valueCodec}. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<K, V> input) {
                Map<String, T> out = new LinkedHashMap<>();
                for (Map.Entry<K, V> e : input.entrySet()) {
                    DataResult<String> key = keyCodec.encodeStart(ops, e.getKey()).flatMap(ops::getStringValue)
                            .mapError(m -> "Map key " + e.getKey() + ": " + m);
                    if (key instanceof DataResult.Error<String> error) {
                        return error.cast();
                    }
                    String name = key.getOrThrow();
                    DataResult<T> value = valueCodec.encodeStart(ops, e.getValue()).mapError(m -> name + ": " + m);
                    if (value instanceof DataResult.Error<T> error) {
                        return error;
                    }
                    out.put(name, value.getOrThrow());
                }
                return DataResult.success(ops.createMap(out));
            }

            @Override
            public <T> DataResult<Map<K, V>> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(entries -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    List<String> errors = new ArrayList<>();
                    for (Map.Entry<String, T> e : entries.entrySet()) {
                        DataResult<K> key = keyCodec.parse(ops, ops.createString(e.getKey()));
                        DataResult<V> value = valueCodec.parse(ops, e.getValue());
                        if (key instanceof DataResult.Error<K> error) {
                            errors.add("Map key \"" + e.getKey() + "\": " + error.message());
                        } else if (value instanceof DataResult.Error<V> error) {
                            errors.add(e.getKey() + ": " + error.message());
                        } else {
                            out.put(key.getOrThrow(), value.getOrThrow());
                        }
                    }
                    if (!errors.isEmpty()) {
                        return DataResult.error(() -> String.join("; ", errors));
                    }
                    return DataResult.success(Collections.unmodifiableMap(out));
                });
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static <R> DataResult<R> narrow(DataResult<? extends R> result) {
        return (DataResult<R>) result;
    }
}
