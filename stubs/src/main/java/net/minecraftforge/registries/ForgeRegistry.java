// Stand-in for Forge's net.minecraftforge.registries.ForgeRegistry (Forge can't be had here).
package net.minecraftforge.registries;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** An IForgeRegistry over the shared registry of its key (see RegistryManager). */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> key;
    /** For a defaulted registry (blocks, items, ...): the entry unknown ids fall back to. */
    private final ResourceLocation defaultKey;

    public ForgeRegistry(ResourceKey<Registry<V>> key) {
        this(key, null);
    }

    public ForgeRegistry(ResourceKey<Registry<V>> key, ResourceLocation defaultKey) {
        this.key = key;
        this.defaultKey = defaultKey;
    }

    public ResourceLocation getDefaultKey() {
        return defaultKey;
    }

    public MappedRegistry<V> registry() {
        return RegistryManager.registry(key);
    }

    @Override
    public ResourceKey<Registry<V>> getRegistryKey() {
        return key;
    }

    @Override
    public ResourceLocation getRegistryName() {
        return key.m_135782_();
    }

    @Override
    public void register(String name, V value) {
        // Unlike Forge, which puts a name without a namespace under the active mod's id, this stub
        // parses the name as is, so "stone" registers as minecraft:stone.
        register(new ResourceLocation(name), value);
    }

    @Override
    public void register(ResourceLocation name, V value) {
        if (registry().m_7804_(name)) {
            throw new IllegalStateException("Duplicate registration " + name + " in " + key.m_135782_());
        }
        registry().add(name, value);
    }

    @Override
    public boolean containsKey(ResourceLocation name) {
        return registry().m_7804_(name);
    }

    @Override
    public boolean containsValue(V value) {
        return registry().m_7981_(value) != null;
    }

    @Override
    public boolean isEmpty() {
        return getKeys().isEmpty();
    }

    /** The entry, or for a defaulted registry its default entry (if registered), else null. */
    @Override
    public V getValue(ResourceLocation name) {
        V found = registry().m_7745_(name);
        if (found == null && defaultKey != null) found = registry().m_7745_(defaultKey);
        return found;
    }

    /** The id of the entry, or null when the value is not registered. */
    @Override
    public ResourceLocation getKey(V value) {
        // Unlike Forge, which gives the default key for an unregistered value in a defaulted
        // registry, this stub gives null even when defaultKey is set.
        return registry().m_7981_(value);
    }

    @Override
    public Optional<ResourceKey<V>> getResourceKey(V value) {
        ResourceLocation id = registry().m_7981_(value);
        return id == null ? Optional.empty() : Optional.of(ResourceKey.create(key, id));
    }

    @Override
    public Set<ResourceLocation> getKeys() {
        Set<ResourceLocation> out = new LinkedHashSet<>();
        for (V v : registry()) out.add(registry().m_7981_(v));
        return out;
    }

    @Override
    public Collection<V> getValues() {
        Collection<V> out = new ArrayList<>();
        for (V v : registry()) out.add(v);
        return out;
    }

    @Override
    public Set<Map.Entry<ResourceKey<V>, V>> getEntries() {
        Set<Map.Entry<ResourceKey<V>, V>> out = new LinkedHashSet<>();
        for (V v : registry()) {
            out.add(new AbstractMap.SimpleImmutableEntry<>(ResourceKey.create(key, registry().m_7981_(v)), v));
        }
        return out;
    }

    @Override
    public Optional<Holder<V>> getHolder(ResourceLocation location) {
        return registry().m_203636_(ResourceKey.create(key, location)).map(h -> (Holder<V>) h);
    }

    @Override
    public Optional<Holder<V>> getHolder(V value) {
        ResourceLocation id = registry().m_7981_(value);
        return id == null ? Optional.empty() : getHolder(id);
    }

    @Override
    public Iterator<V> iterator() {
        return getValues().iterator();
    }

    @Override
    public String toString() {
        return "ForgeRegistry[" + key.m_135782_() + "]";
    }
}
