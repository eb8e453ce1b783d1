// Stand-in for Mojang's com.mojang.serialization.Encoder (Mojang's serialization library can't be had here).
package com.mojang.serialization;

/** Writes A values into a format. */
public interface Encoder<A> {
    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops, ops.empty());
    }
}
