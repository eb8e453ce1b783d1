// Stand-in for Mojang's com.mojang.serialization.DynamicOps (Mojang's serialization library can't be had here).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** How to read and write plain values (numbers, strings, lists, maps) in one format T. */
public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    T createString(String value);

    T createBoolean(boolean value);

    T createList(Stream<T> input);

    /** A map; keys are values of T made with createString. */
    T createMap(Stream<Pair<T, T>> map);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(n -> n.byteValue() != 0);
    }

    default T createInt(int value) {
        return createNumeric(value);
    }

    default T createLong(long value) {
        return createNumeric(value);
    }

    default T createFloat(float value) {
        return createNumeric(value);
    }

    default T createDouble(double value) {
        return createNumeric(value);
    }

    default T createByte(byte value) {
        return createNumeric(value);
    }

    default T createShort(short value) {
        return createNumeric(value);
    }

    default T createMap(Map<T, T> map) {
        return createMap(map.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue())));
    }

    default Number getNumberValue(T input, Number defaultValue) {
        return getNumberValue(input).result().orElse(defaultValue);
    }

    default DataResult<T> get(T input, String key) {
        return getMapValues(input).flatMap(stream -> {
            for (Pair<T, T> p : (Iterable<Pair<T, T>>) stream::iterator) {
                if (getStringValue(p.getFirst()).result().filter(key::equals).isPresent()) {
                    return DataResult.success(p.getSecond());
                }
            }
            return DataResult.error(() -> "No key " + key + " in " + input);
        });
    }

    /** Adds the entries to a map value (an empty value counts as an empty map). */
    default DataResult<T> mergeToMap(T map, Map<T, T> values) {
        DataResult<Stream<Pair<T, T>>> existing = map == null || map.equals(empty())
                ? DataResult.success(Stream.empty()) : getMapValues(map);
        return existing.map(s -> {
            List<Pair<T, T>> all = new ArrayList<>(s.collect(Collectors.toList()));
            values.forEach((k, v) -> all.add(Pair.of(k, v)));
            return createMap(all.stream());
        });
    }

    default DataResult<T> mergeToList(T list, T value) {
        DataResult<Stream<T>> existing = list == null || list.equals(empty()) ? DataResult.success(Stream.empty()) : getStream(list);
        return existing.map(s -> createList(Stream.concat(s, Stream.of(value))));
    }

    /**
     * Mojang's DynamicOps leaves convertTo to each format, but here this default tries map, list,
     * string and then number, and it never calls createBoolean. So a JSON true, which JsonOps
     * reads as the number 1, comes out as a number, whereas Mojang's JsonOps converts it to a
     * boolean.
     */
    default <U> U convertTo(DynamicOps<U> outOps, T input) {
        if (input == null || input.equals(empty())) return outOps.empty();
        DataResult<Stream<Pair<T, T>>> map = getMapValues(input);
        if (map.isSuccess()) {
            return outOps.createMap(map.result().get().map(p -> Pair.of(convertTo(outOps, p.getFirst()), convertTo(outOps, p.getSecond()))));
        }
        DataResult<Stream<T>> list = getStream(input);
        if (list.isSuccess()) {
            return outOps.createList(list.result().get().map(v -> convertTo(outOps, v)));
        }
        DataResult<String> string = getStringValue(input);
        if (string.isSuccess()) return outOps.createString(string.result().get());
        DataResult<Number> number = getNumberValue(input);
        if (number.isSuccess()) return outOps.createNumeric(number.result().get());
        return outOps.empty();
    }
}
