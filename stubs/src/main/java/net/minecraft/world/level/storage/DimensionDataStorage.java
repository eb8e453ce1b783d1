// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.DimensionDataStorage (Minecraft can't be had here).
package net.minecraft.world.level.storage;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The saved data of a level by name. Saving writes every dirty entry to its stored tag (kept in
 * memory); an entry asked for again after being dropped is read back from that tag.
 */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Map<String, CompoundTag> written = new HashMap<>();

    public DimensionDataStorage() {
    }

    /** The entry by name, made by {@code create} (or read from its saved tag) when absent. */
    public <T extends SavedData> T computeIfAbsent(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        T t = get(load, name);
        if (t != null) return t;
        T made = create.get();
        set(name, made);
        return made;
    }
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        return computeIfAbsent(load, create, name);
    }

    /** The entry by name, read from its saved tag when not held; null when there is none. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(Function<CompoundTag, T> load, String name) {
        SavedData d = cache.get(name);
        if (d == null && written.containsKey(name)) {
            CompoundTag tag = written.get(name);
            d = load.apply(tag.m_128469_("data"));
            if (d != null) cache.put(name, d);
        }
        return (T) d;
    }
    public <T extends SavedData> T m_164858_(Function<CompoundTag, T> load, String name) { return get(load, name); }

    public void set(String name, SavedData data) { cache.put(name, data); }

    /** Writes every dirty entry to its stored tag and marks it clean. */
    public void save() {
        for (Map.Entry<String, SavedData> e : cache.entrySet()) {
            SavedData d = e.getValue();
            if (d == null || !d.isDirty()) continue;
            CompoundTag out = new CompoundTag();
            out.m_128365_("data", d.save(new CompoundTag()));
            written.put(e.getKey(), out);
            d.setDirty(false);
        }
    }
    public void m_78151_() { save(); }

    /** The stored tags by name (what the last saves wrote). */
    public Map<String, CompoundTag> writtenTags() { return Collections.unmodifiableMap(written); }
}
