// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.DimensionDataStorage (Minecraft can't be had here).
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The saved data of a level by name, each in its file {@code <name>.dat} of the level's data
 * folder: read from it the first time it is asked for, written back by saving when dirty.
 */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final File dataFolder;

    public DimensionDataStorage(File dataFolder) {
        this.dataFolder = dataFolder;
    }

    private File getDataFile(String name) {
        return new File(dataFolder, name + ".dat");
    }

    /** The entry by name, made by {@code create} when neither held nor in its file. */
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

    /** The entry by name, read from its file the first time; null when there is none. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(Function<CompoundTag, T> load, String name) {
        SavedData d = cache.get(name);
        if (d == null && !cache.containsKey(name)) {
            d = read(load, name);
            cache.put(name, d);
        }
        return (T) d;
    }
    public <T extends SavedData> T m_164858_(Function<CompoundTag, T> load, String name) { return get(load, name); }

    private <T extends SavedData> T read(Function<CompoundTag, T> load, String name) {
        File file = getDataFile(name);
        if (!file.exists()) return null;
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return load.apply(NbtIo.m_128939_(in).m_128469_("data"));
        } catch (IOException | RuntimeException e) {
            System.out.println("[server] Error loading saved data: " + name + ": " + e);
            return null;
        }
    }

    public void set(String name, SavedData data) { cache.put(name, data); }

    /** Writes every dirty entry to its file and marks it clean. */
    public void save() {
        cache.forEach((name, data) -> {
            if (data != null) data.m_77757_(getDataFile(name));
        });
    }
    public void m_78151_() { save(); }
}
