// Stand-in for Minecraft 1.20.1's net.minecraft.util.KeyDispatchDataCodec (Minecraft can't be had here).
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

/** The codec of one kind of a dispatched type. */
public final class KeyDispatchDataCodec<A> {
    private final Codec<A> codec;

    private KeyDispatchDataCodec(Codec<A> codec) {
        this.codec = codec;
    }


    public static <A> KeyDispatchDataCodec<A> m_216238_(MapCodec<A> codec) {
        return new KeyDispatchDataCodec<>(codec.codec());
    }

    /** The codec of this kind. */
    public Codec<A> f_216232_() {
        return codec;
    }

}
