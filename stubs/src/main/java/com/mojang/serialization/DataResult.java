// Stand-in for Mojang's com.mojang.serialization.DataResult (Mojang's serialization library can't be had here).
package com.mojang.serialization;

import com.mojang.datafixers.util.Either;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/** The outcome of encoding or decoding: a value, or an error message (maybe with a partial value). */
public final class DataResult<R> {
    private final R result;
    private final boolean success;
    private final Supplier<String> message;
    private final R partial;

    /**
     * Unlike Mojang's DataResult, this one stores no Lifecycle, so nothing here reports a
     * lifecycle or combines one through map or flatMap.
     */
    private DataResult(R result, boolean success, Supplier<String> message, R partial) {
        this.result = result;
        this.success = success;
        this.message = message;
        this.partial = partial;
    }

    public static <R> DataResult<R> success(R result) {
        return new DataResult<>(result, true, null, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, false, message, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message, R partialResult) {
        return new DataResult<>(null, false, message, partialResult);
    }

    /** The error side: its message and partial value. */
    public static final class PartialResult<R> {
        private final Supplier<String> message;
        private final Optional<R> partialResult;

        PartialResult(Supplier<String> message, Optional<R> partialResult) {
            this.message = message;
            this.partialResult = partialResult;
        }

        public String message() {
            return message.get();
        }

        public Optional<R> partialResult() {
            return partialResult;
        }

        @Override
        public String toString() {
            return "DataResult.Error['" + message() + "'" + partialResult.map(p -> ": " + p).orElse("") + "]";
        }
    }

    public Either<R, PartialResult<R>> get() {
        return success ? Either.left(result) : Either.right(new PartialResult<>(message, Optional.ofNullable(partial)));
    }

    public Optional<R> result() {
        return success ? Optional.ofNullable(result) : Optional.empty();
    }

    public Optional<PartialResult<R>> error() {
        return success ? Optional.empty() : Optional.of(new PartialResult<>(message, Optional.ofNullable(partial)));
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isError() {
        return !success;
    }

    public R getOrThrow(boolean allowPartial, Consumer<String> onError) {
        if (success) return result;
        String text = message.get();
        onError.accept(text);
        if (allowPartial && partial != null) return partial;
        throw new RuntimeException(text);
    }

    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (success) return Optional.ofNullable(result);
        onError.accept(message.get());
        return Optional.ofNullable(partial);
    }

    public R getOrThrow() {
        return getOrThrow(false, s -> { });
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
        if (success) return success(function.apply(result));
        return new DataResult<>(null, false, message, partial == null ? null : function.apply(partial));
    }

    public <R2> DataResult<R2> flatMap(Function<? super R, ? extends DataResult<R2>> function) {
        if (success) return function.apply(result);
        if (partial == null) return error(message);
        DataResult<R2> second = function.apply(partial);
        Supplier<String> joined = second.success ? message : () -> message.get() + "; " + second.message.get();
        return new DataResult<>(null, false, joined, second.success ? second.result : second.partial);
    }

    public DataResult<R> mapError(UnaryOperator<String> function) {
        if (success) return this;
        return new DataResult<>(null, false, () -> function.apply(message.get()), partial);
    }

    public DataResult<R> promotePartial(Consumer<String> onError) {
        if (success) return this;
        onError.accept(message.get());
        return partial == null ? this : success(partial);
    }

    public DataResult<R> setPartial(R partial) {
        return success ? this : new DataResult<>(null, false, message, partial);
    }

    @Override
    public String toString() {
        return success ? "DataResult.Success[" + result + "]" : error().get().toString();
    }
}
