// Working replacement for Mojang's DataFixerUpper com.mojang.serialization.DataResult, written from the callers.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/**
 * The outcome of encoding or decoding: either a value or an error message. Codecs report every
 * problem (missing field, wrong type) through an error here instead of throwing.
 */
public sealed interface DataResult<R> permits DataResult.Success, DataResult.Error {

    static <R> DataResult<R> success(R value) {
        return new Success<>(value);
    }

    static <R> DataResult<R> error(Supplier<String> message) {
        return new Error<>(message);
    }

    /** The value, or empty for an error. */
    Optional<R> result();

    /** The error, or empty for a success. */
    Optional<Error<R>> error();

    default boolean isError() {
        return this instanceof Error;
    }

    /** The value; an error throws {@link IllegalStateException} with its message. */
    default R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    default <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (this instanceof Success<R> s) {
            return s.value();
        }
        throw exception.apply(((Error<R>) this).message());
    }

    default <T> DataResult<T> map(Function<? super R, ? extends T> function) {
        if (this instanceof Success<R> s) {
            return success(function.apply(s.value()));
        }
        return ((Error<R>) this).cast();
    }

    @SuppressWarnings("unchecked")
    default <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<? extends T>> function) {
        if (this instanceof Success<R> s) {
            return (DataResult<T>) function.apply(s.value());
        }
        return ((Error<R>) this).cast();
    }

    /** The same result with its error message rewritten (a success is unchanged). */
    default DataResult<R> mapError(UnaryOperator<String> function) {
        if (this instanceof Error<R> e) {
            return error(() -> function.apply(e.message()));
        }
        return this;
    }

    record Success<R>(R value) implements DataResult<R> {
        @Override
        public Optional<R> result() {
            return Optional.ofNullable(value);
        }

        @Override
        public Optional<Error<R>> error() {
            return Optional.empty();
        }

        @Override
        public String toString() {
            return "DataResult.Success[" + value + "]";
        }
    }

    record Error<R>(Supplier<String> messageSupplier) implements DataResult<R> {
        public String message() {
            return messageSupplier.get();
        }

        @Override
        public Optional<R> result() {
            return Optional.empty();
        }

        @Override
        public Optional<Error<R>> error() {
            return Optional.of(this);
        }

        /** This error as a result of another value type. */
        public <T> DataResult<T> cast() {
            return new Error<>(messageSupplier);
        }

        @Override
        public String toString() {
            return "DataResult.Error[" + message() + "]";
        }
    }
}
