// Stand-in for Mojang's com.mojang.serialization.MapLike (Mojang's serialization library can't be had here).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/** The entries of a map value, looked up by string key. */
public interface MapLike<T> {
    T get(String key);

    Stream<Pair<T, T>> entries();

    /** The map value read with the ops; an error when it is no map. */
    static <T> DataResult<MapLike<T>> of(DynamicOps<T> ops, T input) {
        return ops.getMapValues(input).map(stream -> {
            List<Pair<T, T>> entries = new ArrayList<>();
            stream.forEach(entries::add);
            return new MapLike<T>() {
                @Override
                public T get(String key) {
                    for (Pair<T, T> p : entries) {
                        if (ops.getStringValue(p.getFirst()).result().filter(key::equals).isPresent()) return p.getSecond();
                    }
                    return null;
                }

                @Override
                public Stream<Pair<T, T>> entries() {
                    return entries.stream();
                }

                @Override
                public String toString() {
                    return "MapLike[" + entries + "]";
                }
            };
        });
    }
}
