// Stand-in for Minecraft 1.20.1's net.minecraft.core.Registry (Minecraft can't be had here).
package net.minecraft.core;

import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A keyed, numbered collection of entries. */
public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    /** The id an entry was registered under, or null. */
    ResourceLocation m_7981_(T value);

    /** The entry with this id, or null. */
    T m_7745_(ResourceLocation id);

    default T get(ResourceLocation id) {
        return m_7745_(id);
    }

    /** The ids of every entry. */
    java.util.Set<ResourceLocation> m_6566_();

    T m_6246_(ResourceKey<T> key);

    Optional<T> m_6612_(ResourceLocation id);

    boolean m_7804_(ResourceLocation id);

    int m_7447_(T value);

    Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> key);

    Holder<T> m_263177_(T value);

    HolderLookup<T> m_255303_();

    Stream<T> m_123024_();

    /** Adds an entry (the way registration fills a registry); returns the value. */
    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        ((MappedRegistry<V>) registry).add(id, value);
        return value;
    }
}
