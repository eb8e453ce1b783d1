// Stand-in for Forge's net.minecraftforge.registries.RegistryManager (Forge can't be had here).
package net.minecraftforge.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The registries by key. A registry is made the first time its key is asked for, so every user of
 * a key (ForgeRegistries, DeferredRegister, RegisterEvent) shares one.
 */
public final class RegistryManager {
    private static final Map<ResourceKey<?>, MappedRegistry<?>> REGISTRIES = new LinkedHashMap<>();

    private RegistryManager() {
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> MappedRegistry<T> registry(ResourceKey<? extends Registry<T>> key) {
        return (MappedRegistry<T>) REGISTRIES.computeIfAbsent(key, k -> new MappedRegistry<>(key));
    }

    /** Uses the given registry for its key (e.g. a vanilla registry made elsewhere), if none exists yet. */
    public static synchronized <T> MappedRegistry<T> adopt(MappedRegistry<T> registry) {
        REGISTRIES.putIfAbsent(registry.key(), registry);
        return registry(registry.key());
    }

    public static synchronized List<ResourceKey<?>> keys() {
        return new ArrayList<>(REGISTRIES.keySet());
    }
}
