// Stand-in for Minecraft 1.20.1's net.minecraft.core.Holder (Minecraft can't be had here).
package net.minecraft.core;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** A reference to a registry entry (with its key and tags), or to a bare value. */
public interface Holder<T> {
    T m_203334_();

    default T value() {
        return m_203334_();
    }

    /** The entry's key, empty for a bare value. */
    Optional<ResourceKey<T>> m_203543_();

    default Optional<ResourceKey<T>> unwrapKey() {
        return m_203543_();
    }

    /** Whether the entry is in the tag. */
    boolean m_203656_(TagKey<T> tag);

    /** Whether this is the entry with the id. */
    default boolean m_203373_(ResourceLocation id) {
        return m_203543_().map(k -> k.m_135782_().equals(id)).orElse(false);
    }

    /** Whether this is the entry with the key. */
    default boolean m_203565_(ResourceKey<T> key) {
        return m_203543_().map(k -> k == key).orElse(false);
    }

    default boolean is(ResourceKey<T> key) {
        return m_203565_(key);
    }

    default boolean is(TagKey<T> tag) {
        return m_203656_(tag);
    }

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    /** A holder of a bare value, registered nowhere and in no tag. */
    final class Direct<T> implements Holder<T> {
        private final T value;

        public Direct(T value) {
            this.value = value;
        }

        @Override
        public T m_203334_() {
            return value;
        }

        @Override
        public Optional<ResourceKey<T>> m_203543_() {
            return Optional.empty();
        }

        @Override
        public boolean m_203656_(TagKey<T> tag) {
            return false;
        }

        @Override
        public String toString() {
            return "Direct{" + value + "}";
        }
    }

    /** A holder of a registered entry: knows its key and the tags it is in. */
    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private T value;
        private final Set<TagKey<T>> tags = new CopyOnWriteArraySet<>();

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> m_205785_() {
            return key;
        }

        public ResourceKey<T> key() {
            return m_205785_();
        }

        @Override
        public T m_203334_() {
            return value;
        }

        @Override
        public Optional<ResourceKey<T>> m_203543_() {
            return Optional.of(key);
        }

        @Override
        public boolean m_203656_(TagKey<T> tag) {
            return tags.contains(tag);
        }

        /** Gives a holder made by reference (before its entry was read) its value. */
        public void bindValue(T value) {
            this.value = value;
        }

        /** Puts the entry in these tags (as loading tags does). */
        public void bindTags(Collection<TagKey<T>> more) {
            tags.addAll(more);
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
