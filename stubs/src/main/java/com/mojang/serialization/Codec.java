// Stand-in for Mojang's com.mojang.serialization.Codec (Mojang's serialization library can't be had here).
package com.mojang.serialization;

import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

/** Reads and writes A values in any format given by DynamicOps. */
public interface Codec<A> extends Encoder<A>, Decoder<A> {

    static <A> Codec<A> of(Encoder<A> encoder, Decoder<A> decoder) {
        return new Codec<A>() {
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return encoder.encode(input, ops, prefix);
            }

            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return decoder.decode(ops, input);
            }
        };
    }

    private static <A> Codec<A> primitive(String name, Function<Number, A> fromNumber, Function<A, Number> toNumber) {
        return new Codec<A>() {
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                // Every primitive codec here writes its number through createNumeric. In
                // DataFixerUpper each primitive uses its own typed call instead (createInt,
                // createLong, createFloat, createByte and so on), which formats such as NBT keep
                // apart.
                return DataResult.success(ops.createNumeric(toNumber.apply(input)));
            }

            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getNumberValue(input).map(n -> Pair.of(fromNumber.apply(n), ops.empty()));
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    Codec<Integer> INT = primitive("Int", Number::intValue, i -> i);
    Codec<Long> LONG = primitive("Long", Number::longValue, l -> l);
    Codec<Float> FLOAT = primitive("Float", Number::floatValue, f -> f);
    Codec<Double> DOUBLE = primitive("Double", Number::doubleValue, d -> d);
    Codec<Byte> BYTE = primitive("Byte", Number::byteValue, b -> b);
    Codec<Short> SHORT = primitive("Short", Number::shortValue, s -> s);

    Codec<Boolean> BOOL = new Codec<Boolean>() {
        @Override
        public <T> DataResult<T> encode(Boolean input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(ops.createBoolean(input));
        }

        @Override
        public <T> DataResult<Pair<Boolean, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getBooleanValue(input).map(b -> Pair.of(b, ops.empty()));
        }

        @Override
        public String toString() {
            return "Bool";
        }
    };

    Codec<String> STRING = new Codec<String>() {
        @Override
        public <T> DataResult<T> encode(String input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(ops.createString(input));
        }

        @Override
        public <T> DataResult<Pair<String, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input).map(s -> Pair.of(s, ops.empty()));
        }

        @Override
        public String toString() {
            return "String";
        }
    };

    // ---- derived codecs

    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<A>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.error(() -> "No key " + name + " in " + input);
                return self.parse(ops, value).mapError(e -> name + ": " + e);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> into) {
                return self.encodeStart(ops, input).map(v -> {
                    into.put(name, v);
                    return into;
                });
            }

            @Override
            public String toString() {
                return "Field[" + name + ": " + self + "]";
            }
        };
    }

    /** A missing or unreadable field reads as empty; an empty value is not written. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<Optional<A>>() {
            @Override
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.success(Optional.empty());
                DataResult<A> parsed = self.parse(ops, value);
                return DataResult.success(parsed.result());
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(Optional<A> input, DynamicOps<T> ops, Map<String, T> into) {
                if (input.isEmpty()) return DataResult.success(into);
                return self.encodeStart(ops, input.get()).map(v -> {
                    into.put(name, v);
                    return into;
                });
            }

            @Override
            public String toString() {
                return "OptionalField[" + name + ": " + self + "]";
            }
        };
    }

    /** A missing or unreadable field reads as the default; the default is not written. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue),
                a -> Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }

    default Codec<List<A>> listOf() {
        return list(this);
    }

    static <A> Codec<List<A>> list(Codec<A> element) {
        return new Codec<List<A>>() {
            @Override
            public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                List<T> out = new ArrayList<>();
                for (A a : input) {
                    DataResult<T> r = element.encodeStart(ops, a);
                    if (r.isError()) return DataResult.error(() -> r.error().get().message());
                    out.add(r.result().orElse(ops.empty()));
                }
                // The list is built on its own and the prefix is ignored. DataFixerUpper merges
                // the elements into the prefix through a list builder. This loop also returns at
                // the first element that fails to encode, with no partial result, while
                // DataFixerUpper adds every element and gathers the errors.
                return DataResult.success(ops.createList(out.stream()));
            }

            @Override
            public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<A> out = new ArrayList<>();
                    List<String> errors = new ArrayList<>();
                    stream.forEach(v -> {
                        DataResult<A> r = element.parse(ops, v);
                        r.result().ifPresent(out::add);
                        r.error().ifPresent(e -> errors.add(e.message()));
                    });
                    Pair<List<A>, T> result = Pair.of(out, ops.empty());
                    return errors.isEmpty() ? DataResult.success(result) : DataResult.error(() -> String.join("; ", errors), result);
                });
            }

            @Override
            public String toString() {
                return "ListCodec[" + element + "]";
            }
        };
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> elementCodec) {
        return new Codec<Map<K, V>>() {
            @Override
            public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops, T prefix) {
                Map<T, T> out = new LinkedHashMap<>();
                for (Map.Entry<K, V> e : input.entrySet()) {
                    DataResult<T> k = keyCodec.encodeStart(ops, e.getKey());
                    DataResult<T> v = elementCodec.encodeStart(ops, e.getValue());
                    if (k.isError()) return DataResult.error(() -> k.error().get().message());
                    if (v.isError()) return DataResult.error(() -> v.error().get().message());
                    out.put(k.result().get(), v.result().get());
                }
                return ops.mergeToMap(prefix, out);
            }

            @Override
            public <T> DataResult<Pair<Map<K, V>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMapValues(input).flatMap(stream -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    List<String> errors = new ArrayList<>();
                    stream.forEach(p -> {
                        DataResult<K> k = keyCodec.parse(ops, p.getFirst());
                        DataResult<V> v = elementCodec.parse(ops, p.getSecond());
                        if (k.isSuccess() && v.isSuccess()) out.put(k.result().get(), v.result().get());
                        k.error().ifPresent(e -> errors.add(e.message()));
                        v.error().ifPresent(e -> errors.add(e.message()));
                    });
                    Pair<Map<K, V>, T> result = Pair.of(out, input);
                    return errors.isEmpty() ? DataResult.success(result) : DataResult.error(() -> String.join("; ", errors), result);
                });
            }
        };
    }

    static <F, S> Codec<Either<F, S>> either(Codec<F> first, Codec<S> second) {
        return new Codec<Either<F, S>>() {
            @Override
            public <T> DataResult<T> encode(Either<F, S> input, DynamicOps<T> ops, T prefix) {
                return input.map(f -> first.encode(f, ops, prefix), s -> second.encode(s, ops, prefix));
            }

            @Override
            public <T> DataResult<Pair<Either<F, S>, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<Pair<Either<F, S>, T>> left = first.decode(ops, input).map(p -> p.mapFirst(Either::left));
                if (left.isSuccess()) return left;
                DataResult<Pair<Either<F, S>, T>> right = second.decode(ops, input).map(p -> p.mapFirst(Either::right));
                if (right.isSuccess()) return right;
                return DataResult.error(() -> "Failed to parse either: " + left.error().get().message() + "; "
                        + right.error().get().message());
            }
        };
    }

    static <A> Codec<A> unit(A value) {
        return unit(() -> value);
    }

    static <A> Codec<A> unit(Supplier<A> value) {
        return MapCodec.unit((A) null).xmap(ignored -> value.get(), a -> null).codec();
    }

    private static <N extends Number & Comparable<N>> Function<N, DataResult<N>> checkRange(N min, N max) {
        return value -> value.compareTo(min) >= 0 && value.compareTo(max) <= 0
                ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]", value);
    }

    static Codec<Integer> intRange(int min, int max) {
        Function<Integer, DataResult<Integer>> check = checkRange(min, max);
        return INT.flatXmap(check, check);
    }

    static Codec<Float> floatRange(float min, float max) {
        Function<Float, DataResult<Float>> check = checkRange(min, max);
        return FLOAT.flatXmap(check, check);
    }

    static Codec<Double> doubleRange(double min, double max) {
        Function<Double, DataResult<Double>> check = checkRange(min, max);
        return DOUBLE.flatXmap(check, check);
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> flatComapMap(Function<? super A, ? extends S> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), from);
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                  Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<S>() {
            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return from.apply(input).flatMap(a -> self.encode((A) a, ops, prefix));
            }

            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).flatMap(p -> to.apply(p.getFirst()).map(s -> Pair.of((S) s, p.getSecond())));
            }

            @Override
            public String toString() {
                return self + "[mapped]";
            }
        };
    }

    /**
     * A codec choosing the codec of each value by its type, written under {@code typeKey} next to
     * the value's own fields (or under "value" when the value is no map).
     */
    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type,
                                  Function<? super A, ? extends Codec<? extends E>> codec) {
        Codec<A> self = this;
        return new Codec<E>() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<T> encode(E input, DynamicOps<T> ops, T prefix) {
                A key = type.apply(input);
                Codec<E> valueCodec = (Codec<E>) codec.apply(key);
                DataResult<T> keyValue = self.encodeStart(ops, key);
                DataResult<T> encoded = valueCodec.encodeStart(ops, input);
                return keyValue.flatMap(k -> encoded.flatMap(v -> {
                    Map<T, T> map = new LinkedHashMap<>();
                    map.put(ops.createString(typeKey), k);
                    DataResult<Stream<Pair<T, T>>> fields = ops.getMapValues(v);
                    // The stub chooses between inlining the fields and nesting them under "value"
                    // by whether the encoded value reads as a map. DataFixerUpper chooses by the
                    // kind of value codec: a codec built from a MapCodec has its fields inlined,
                    // and any other codec is nested under "value".
                    if (fields.isSuccess()) {
                        fields.result().get().forEach(p -> map.put(p.getFirst(), p.getSecond()));
                    } else {
                        map.put(ops.createString("value"), v);
                    }
                    return ops.mergeToMap(prefix, map);
                }));
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<Pair<E, T>> decode(DynamicOps<T> ops, T input) {
                return MapLike.of(ops, input).flatMap(map -> {
                    T keyValue = map.get(typeKey);
                    if (keyValue == null) return DataResult.error(() -> "Input does not contain a key [" + typeKey + "]: " + input);
                    return self.parse(ops, keyValue).flatMap(key -> {
                        Codec<E> valueCodec = (Codec<E>) codec.apply(key);
                        T inner = map.get("value");
                        // The stub decodes the nested "value" entry only when the map holds
                        // exactly the type key and "value"; otherwise it decodes the whole input.
                        // DataFixerUpper decides by the kind of value codec instead of the shape
                        // of the data. So a map codec whose own field is named "value" reads
                        // differently here.
                        return valueCodec.decode(ops, inner != null && map.entries().count() == 2 ? inner : input);
                    });
                });
            }
        };
    }

    default Codec<A> stable() {
        // The stub returns the codec unchanged because it keeps no lifecycle. In DataFixerUpper,
        // stable() marks the codec's results with a stable lifecycle.
        return this;
    }
}
