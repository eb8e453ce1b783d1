// Stand-in for Forge's net.minecraftforge.common.util.LazyOptional (Forge can't be had here).
package net.minecraftforge.common.util;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** A value that is produced on first use, or nothing. */
public class LazyOptional<T> {
    private static final LazyOptional<Void> EMPTY = new LazyOptional<>(null);

    private final Supplier<? extends T> supplier;
    private T resolved;
    private boolean valid = true;

    private LazyOptional(Supplier<? extends T> supplier) {
        this.supplier = supplier;
    }

    public static <T> LazyOptional<T> of(Supplier<? extends T> supplier) {
        return supplier == null ? empty() : new LazyOptional<>(supplier);
    }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() {
        return (LazyOptional<T>) EMPTY;
    }

    @SuppressWarnings("unchecked")
    public <X> LazyOptional<X> cast() {
        return (LazyOptional<X>) this;
    }

    private T value() {
        if (!valid || supplier == null) return null;
        // A supplier returning null leaves this unresolved, so it runs again on every call; Forge
        // throws IllegalStateException instead.
        if (resolved == null) resolved = supplier.get();
        return resolved;
    }

    public boolean isPresent() {
        return value() != null;
    }

    public void ifPresent(Consumer<? super T> consumer) {
        T v = value();
        if (v != null) consumer.accept(v);
    }

    public <U> LazyOptional<U> map(Function<? super T, ? extends U> mapper) {
        T v = value();
        if (v == null) return empty();
        U out = mapper.apply(v);
        return out == null ? empty() : of(() -> out);
    }

    public Optional<T> resolve() {
        return Optional.ofNullable(value());
    }

    public T orElse(T other) {
        T v = value();
        return v != null ? v : other;
    }

    public T orElseGet(Supplier<? extends T> other) {
        T v = value();
        return v != null ? v : other.get();
    }

    public <X extends Throwable> T orElseThrow(Supplier<? extends X> exception) throws X {
        T v = value();
        if (v == null) throw exception.get();
        return v;
    }

    /**
     * Only clears the flag; Forge's invalidate also notifies invalidation listeners, which this
     * stub cannot hold.
     */
    public void invalidate() {
        valid = false;
    }
}
