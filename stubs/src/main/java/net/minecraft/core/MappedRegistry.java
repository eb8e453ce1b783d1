// Stand-in for Minecraft 1.20.1's net.minecraft.core.MappedRegistry (Minecraft can't be had here).
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A registry backed by maps: id -> entry, entry -> id, and a numeric id in insertion order. */
public class MappedRegistry<T> implements Registry<T>, HolderLookup<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<T> byNumber = new ArrayList<>();
    private final Map<ResourceLocation, Holder.Reference<T>> pending = new LinkedHashMap<>();

    /** The id whose entry an unknown id gives (a defaulted registry, e.g. air for items), or null. */
    private ResourceLocation defaultId;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** Makes this a defaulted registry: an unknown id gives the entry of {@code id}. */
    public MappedRegistry<T> defaultTo(ResourceLocation id) {
        this.defaultId = id;
        return this;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public synchronized Holder.Reference<T> add(ResourceLocation id, T value) {
        ResourceKey<T> entryKey = ResourceKey.create((ResourceKey) key, id);
        Holder.Reference<T> holder = new Holder.Reference<>(entryKey, value);
        Holder.Reference<T> old = byId.put(id, holder);
        if (old != null) {
            byValue.remove(old.m_203334_());
            byNumber.remove(old.m_203334_());
        }
        byValue.put(value, holder);
        byNumber.add(value);
        return holder;
    }

    /**
     * The holder of the id, made without a value when the entry is not read yet (data files name
     * each other before all are read); {@link #bind} gives it its value.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public synchronized Holder.Reference<T> holder(ResourceLocation id) {
        return pending.computeIfAbsent(id, i -> byId.containsKey(i) ? byId.get(i)
                : new Holder.Reference<>(ResourceKey.create((ResourceKey) key, i), null));
    }

    /** Registers the entry under the holder named by {@link #holder} (or a new one). */
    public synchronized Holder.Reference<T> bind(ResourceLocation id, T value) {
        Holder.Reference<T> holder = holder(id);
        Holder.Reference<T> old = byId.put(id, holder);
        if (old != null && old.m_203334_() != null) {
            byValue.remove(old.m_203334_());
            byNumber.remove(old.m_203334_());
        }
        holder.bindValue(value);
        byValue.put(value, holder);
        byNumber.add(value);
        return holder;
    }

    /** The holders named by reference whose entries were never read. */
    public synchronized List<ResourceLocation> unbound() {
        List<ResourceLocation> out = new ArrayList<>();
        pending.forEach((id, h) -> { if (h.m_203334_() == null) out.add(id); });
        return out;
    }

    /** The entries in the tag. */
    public synchronized List<Holder<T>> tagged(net.minecraft.tags.TagKey<T> tag) {
        List<Holder<T>> out = new ArrayList<>();
        for (Holder.Reference<T> h : byId.values()) if (h.m_203656_(tag)) out.add(h);
        return out;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public ResourceLocation m_7981_(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().m_135782_();
    }

    @Override
    public T m_7745_(ResourceLocation id) {
        Holder.Reference<T> holder = id == null ? null : byId.get(id);
        if (holder == null && defaultId != null) holder = byId.get(defaultId);
        return holder == null ? null : holder.m_203334_();
    }

    /** The entry of exactly this id, or null (no default). */
    private T exact(ResourceLocation id) {
        Holder.Reference<T> holder = id == null ? null : byId.get(id);
        return holder == null ? null : holder.m_203334_();
    }

    @Override
    public java.util.Set<ResourceLocation> m_6566_() {
        return java.util.Collections.unmodifiableSet(new java.util.LinkedHashSet<>(byId.keySet()));
    }

    @Override
    public T m_6246_(ResourceKey<T> key) {
        return key == null ? null : exact(key.m_135782_());
    }

    @Override
    public Optional<T> m_6612_(ResourceLocation id) {
        return Optional.ofNullable(exact(id));
    }

    @Override
    public boolean m_7804_(ResourceLocation id) {
        return byId.containsKey(id);
    }

    @Override
    public int m_7447_(T value) {
        return byNumber.indexOf(value);
    }

    @Override
    public Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> key) {
        return key == null ? Optional.empty() : Optional.ofNullable(byId.get(key.m_135782_()));
    }

    @Override
    public Optional<Holder.Reference<T>> m_254902_(ResourceKey<T> key) {
        return m_203636_(key);
    }

    @Override
    public Holder<T> m_263177_(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder : Holder.direct(value);
    }

    @Override
    public HolderLookup<T> m_255303_() {
        return this;
    }

    @Override
    public Stream<T> m_123024_() {
        return new ArrayList<>(byNumber).stream();
    }

    @Override
    public Iterator<T> iterator() {
        return new ArrayList<>(byNumber).iterator();
    }
}
