// Stand-in for the host (DataFixerUpper), written from the mod's calls; not the real library.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** The outcome of encoding or decoding: a value, or an error message. */
public final class DataResult<R> {
    private final R value;
    private final String error;

    private DataResult(R value, String error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) { return new DataResult<>(value, null); }

    /**
     * Reads the message at once; DataFixerUpper keeps the supplier and reads it only when the
     * message is needed.
     */
    public static <R> DataResult<R> error(Supplier<String> message) { return new DataResult<>(null, message.get()); }

    public static <R> DataResult<R> error(String message) { return new DataResult<>(null, message); }

    public boolean isSuccess() { return error == null; }

    public boolean isError() { return error != null; }

    public Optional<R> result() { return error == null ? Optional.ofNullable(value) : Optional.empty(); }

    public Optional<String> errorMessage() { return Optional.ofNullable(error); }

    public R getOrThrow() {
        if (error != null) throw new IllegalStateException(error);
        return value;
    }

    public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (error != null) throw exception.apply(error);
        return value;
    }

    /**
     * Gives null on error, not DataFixerUpper's Optional, and never a partial result.
     */
    public R resultOrPartial(Consumer<String> onError) {
        if (error != null) { onError.accept(error); return null; }
        return value;
    }

    /**
     * Never gives a partial result, unlike DataFixerUpper's.
     */
    public Optional<R> resultOrPartial() { return result(); }

    public <T> DataResult<T> map(Function<? super R, ? extends T> f) {
        return error != null ? new DataResult<>(null, error) : new DataResult<>(f.apply(value), null);
    }

    public <T> DataResult<T> flatMap(Function<? super R, DataResult<T>> f) {
        return error != null ? new DataResult<>(null, error) : f.apply(value);
    }

    public DataResult<R> mapError(Function<String, String> f) {
        return error != null ? new DataResult<>(null, f.apply(error)) : this;
    }

    public R orElse(R other) { return error == null ? value : other; }

    @Override public String toString() { return error == null ? "DataResult[" + value + "]" : "DataResult.error[" + error + "]"; }
}
