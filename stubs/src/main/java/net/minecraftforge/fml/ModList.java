// Stand-in for Forge's net.minecraftforge.fml.ModList (Forge can't be had here).
package net.minecraftforge.fml;

import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.moddiscovery.ModFile;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** The mods of this run. The host adds them with {@link #addMod}. */
public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> containers = new LinkedHashMap<>();
    private final Map<String, ModFileInfo> files = new LinkedHashMap<>();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    /**
     * Adds a mod found in the given file (jar or folder; may be null when there is none) and
     * returns its container. Adding an id twice returns the first container.
     */
    public synchronized ModContainer addMod(String modId, String displayName, String version, Path file) {
        ModContainer known = containers.get(modId);
        if (known != null) return known;
        ModFileInfo fileInfo = new ModFileInfo(new ModFile(file == null ? Path.of(".") : file));
        ModInfo info = fileInfo.addMod(modId, displayName, version);
        ModContainer container = new net.minecraftforge.fml.javafmlmod.FMLModContainer(info);
        containers.put(modId, container);
        files.put(modId, fileInfo);
        FMLLoader.getLoadingModList().addFile(fileInfo);
        return container;
    }

    public synchronized boolean isLoaded(String modId) {
        return containers.containsKey(modId);
    }

    public synchronized IModFileInfo getModFileById(String modId) {
        return files.get(modId);
    }

    public synchronized Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }

    public synchronized List<IModInfo> getMods() {
        List<IModInfo> out = new ArrayList<>();
        for (ModContainer c : containers.values()) out.add(c.getModInfo());
        return Collections.unmodifiableList(out);
    }

    public synchronized List<IModFileInfo> getModFiles() {
        return Collections.unmodifiableList(new ArrayList<>(files.values()));
    }

    public synchronized int size() {
        return containers.size();
    }
}
