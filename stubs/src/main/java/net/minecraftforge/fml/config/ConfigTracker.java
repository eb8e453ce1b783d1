// Stand-in for Forge's net.minecraftforge.fml.config.ConfigTracker (Forge can't be had here).
package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.loading.FMLPaths;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Knows every registered config and reads/writes them as TOML files. The host calls
 * {@link #loadConfigs} for a type once mods are constructed (COMMON and CLIENT from
 * FMLPaths.CONFIGDIR); configs registered after that load at once. Each load posts
 * ModConfigEvent.Loading on the owning mod's bus; {@link #reload} posts Reloading.
 */
public class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();

    private final List<ModConfig> configs = new ArrayList<>();
    private final Map<ModConfig.Type, Path> openFolders = new EnumMap<>(ModConfig.Type.class);

    private ConfigTracker() {
    }

    public synchronized void trackConfig(ModConfig config) {
        for (ModConfig known : configs) {
            if (known.getFileName().equals(config.getFileName())) {
                throw new IllegalStateException("Config file " + config.getFileName() + " is registered twice ("
                        + known.getModId() + ", " + config.getModId() + ")");
            }
        }
        configs.add(config);
        Path folder = openFolders.get(config.getType());
        if (folder != null) open(config, folder);
    }

    public synchronized List<ModConfig> configs(ModConfig.Type type) {
        List<ModConfig> out = new ArrayList<>();
        for (ModConfig c : configs) if (c.getType() == type) out.add(c);
        return out;
    }

    /** Reads (or creates with defaults) every config of the type from the folder. */
    public synchronized void loadConfigs(ModConfig.Type type, Path folder) {
        openFolders.put(type, folder);
        for (ModConfig c : configs(type)) {
            if (c.getConfigData() == null) open(c, folder);
        }
    }

    /** COMMON and CLIENT configs from the run's config folder. */
    public void loadConfigs(ModConfig.Type type) {
        loadConfigs(type, FMLPaths.CONFIGDIR.get());
    }

    public synchronized void unloadConfigs(ModConfig.Type type) {
        openFolders.remove(type);
        for (ModConfig c : configs(type)) {
            if (c.getConfigData() == null) continue;
            c.getContainer().getEventBus().post(new ModConfigEvent.Unloading(c));
            if (c.getConfigData() instanceof CommentedFileConfig f) f.close();
            c.setConfigData(null, null);
        }
    }

    private void open(ModConfig config, Path folder) {
        Path file = folder.resolve(config.getFileName());
        try {
            Files.createDirectories(file.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        CommentedFileConfig data = CommentedFileConfig.builder(file, TomlFormat.instance())
                .sync().preserveInsertionOrder().writingMode(com.electronwill.nightconfig.core.io.WritingMode.REPLACE)
                .build();
        if (Files.exists(file)) {
            data.load();
        }
        config.setConfigData(data, file);
        data.save();
        config.getContainer().getEventBus().post(new ModConfigEvent.Loading(config));
    }

    /** Reads the file of a loaded config again and posts ModConfigEvent.Reloading. */
    public synchronized void reload(ModConfig config) {
        if (!(config.getConfigData() instanceof CommentedFileConfig data)) return;
        data.load();
        config.setConfigData(data, config.getFullPath());
        config.getContainer().getEventBus().post(new ModConfigEvent.Reloading(config));
    }
}
