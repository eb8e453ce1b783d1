// Stand-in for Forge's net.minecraftforge.registries.IForgeRegistry (Forge can't be had here).
package net.minecraftforge.registries;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** A registry of V entries by id. */
public interface IForgeRegistry<V> extends Iterable<V> {
    /**
     * Declares registration under an id and lookups both ways between ids, values, resource keys
     * and holders; only abstract methods, so implementations decide all behaviour.
     */
    ResourceKey<Registry<V>> getRegistryKey();

    ResourceLocation getRegistryName();

    void register(String key, V value);

    void register(ResourceLocation key, V value);

    boolean containsKey(ResourceLocation key);

    boolean containsValue(V value);

    boolean isEmpty();

    V getValue(ResourceLocation key);

    ResourceLocation getKey(V value);

    Optional<ResourceKey<V>> getResourceKey(V value);

    Set<ResourceLocation> getKeys();

    Collection<V> getValues();

    Set<Map.Entry<ResourceKey<V>, V>> getEntries();

    Optional<Holder<V>> getHolder(ResourceLocation location);

    Optional<Holder<V>> getHolder(V value);
}
