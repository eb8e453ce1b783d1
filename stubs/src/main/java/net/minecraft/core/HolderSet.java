// Stand-in for Minecraft 1.20.1's net.minecraft.core.HolderSet (Minecraft can't be had here).
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

/** A set of holders. */
public interface HolderSet<T> extends Iterable<Holder<T>> {

    boolean m_203333_(Holder<T> holder);

    @SafeVarargs
    static <T> Direct<T> m_205809_(Holder<T>... holders) {
        return new Direct<>(List.of(holders));
    }

    /** The entries of a tag of one registry, as its tags stand when asked. */
    final class Named<T> implements HolderSet<T> {
        private final MappedRegistry<T> registry;
        private final net.minecraft.tags.TagKey<T> tag;

        public Named(MappedRegistry<T> registry, net.minecraft.tags.TagKey<T> tag) {
            this.registry = registry;
            this.tag = tag;
        }

        public net.minecraft.tags.TagKey<T> key() {
            return tag;
        }

        @Override
        public boolean m_203333_(Holder<T> holder) {
            return holder.m_203656_(tag);
        }

        @Override
        public Iterator<Holder<T>> iterator() {
            return registry.tagged(tag).iterator();
        }
    }

    /** A fixed list of holders. */
    final class Direct<T> implements HolderSet<T> {
        private final List<Holder<T>> contents;

        public Direct(List<Holder<T>> contents) {
            this.contents = contents;
        }

        @Override
        public boolean m_203333_(Holder<T> holder) {
            return contents.contains(holder);
        }

        @Override
        public Iterator<Holder<T>> iterator() {
            return contents.iterator();
        }
    }
}
