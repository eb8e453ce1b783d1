// Stand-in for Minecraft 1.20.1's net.minecraft.network.syncher.EntityDataSerializer (Minecraft can't be had here).
package net.minecraft.network.syncher;

import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import net.minecraft.network.FriendlyByteBuf;

/** How one type of synched value is written, read and copied. */
public interface EntityDataSerializer<T> {
    void m_6856_(FriendlyByteBuf buf, T value);

    T m_6709_(FriendlyByteBuf buf);

    T m_7020_(T value);

    static <T> EntityDataSerializer<T> of(BiConsumer<FriendlyByteBuf, T> writer, Function<FriendlyByteBuf, T> reader,
                                          UnaryOperator<T> copier) {
        return new EntityDataSerializer<>() {
            @Override
            public void m_6856_(FriendlyByteBuf buf, T value) {
                writer.accept(buf, value);
            }

            @Override
            public T m_6709_(FriendlyByteBuf buf) {
                return reader.apply(buf);
            }

            @Override
            public T m_7020_(T value) {
                return copier.apply(value);
            }
        };
    }

    default EntityDataAccessor<T> m_135021_(int id) {
        return new EntityDataAccessor<>(id, this);
    }
}
