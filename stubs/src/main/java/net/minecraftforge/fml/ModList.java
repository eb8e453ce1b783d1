// Stand-in for Forge's net.minecraftforge.fml.ModList (Forge can't be had here).
package net.minecraftforge.fml;

import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.moddiscovery.ModFile;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.toml.TomlParser;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** The mods of this run. The host adds them with {@link #addMod}; a mod's version is the one its mods.toml gives. */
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
        ModInfo info = fileInfo.addMod(modId, displayName, tomlVersion(file, modId, version));
        ModContainer container = new net.minecraftforge.fml.javafmlmod.FMLModContainer(info);
        containers.put(modId, container);
        files.put(modId, fileInfo);
        FMLLoader.getLoadingModList().addFile(fileInfo);
        return container;
    }

    /** The version the file's META-INF/mods.toml gives the mod, as Forge reads it; else {@code fallback}. */
    private static String tomlVersion(Path file, String modId, String fallback) {
        if (file == null) return fallback;
        try (FileSystem jar = Files.isDirectory(file) ? null : FileSystems.newFileSystem(file, (ClassLoader) null)) {
            Path toml = (jar == null ? file : jar.getPath("/")).resolve("META-INF/mods.toml");
            if (!Files.isRegularFile(toml)) return fallback;
            List<Config> mods = new TomlParser().parse(toml, FileNotFoundAction.THROW_ERROR).get("mods");
            for (Config mod : mods == null ? List.<Config>of() : mods) {
                if (modId.equals(mod.get("modId")) && mod.get("version") instanceof String v) return v;
            }
        } catch (IOException | RuntimeException unreadable) {
            System.out.println("[Forge] could not read the mods.toml of " + file + ": " + unreadable);
        }
        return fallback;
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
