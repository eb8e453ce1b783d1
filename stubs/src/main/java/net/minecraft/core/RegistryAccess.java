// Stand-in for Minecraft 1.20.1's net.minecraft.core.RegistryAccess (Minecraft can't be had here).
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceKey;

/** Access to registries by their keys. */
public interface RegistryAccess {
    <E> Optional<Registry<E>> m_6632_(ResourceKey<? extends Registry<? extends E>> key);

    /** The registry, or an IllegalStateException when there is none. */
    default <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>m_6632_(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return m_175515_(key);
    }

    /** Registries kept in a map; asking for one not yet there makes it (empty) and keeps it. */
    final class Simple implements RegistryAccess {
        private final Map<ResourceKey<?>, Registry<?>> registries = new LinkedHashMap<>();

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public synchronized <E> Optional<Registry<E>> m_6632_(ResourceKey<? extends Registry<? extends E>> key) {
            Registry<?> found = registries.computeIfAbsent(key, k -> new MappedRegistry((ResourceKey) k));
            return Optional.of((Registry<E>) found);
        }

        /** Puts a registry in (replacing one with its key). */
        public synchronized <E> void put(Registry<E> registry) {
            registries.put(registry.key(), registry);
        }
    }
}
