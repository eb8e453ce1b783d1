// Stand-in for Mojang's com.mojang.serialization.Decoder (Mojang's serialization library can't be had here).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

/** Reads A values from a format. */
public interface Decoder<A> {
    /** The value read, and what of the input is left. */
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }
}
