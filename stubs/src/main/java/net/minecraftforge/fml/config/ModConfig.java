// Stand-in for Forge's net.minecraftforge.fml.config.ModConfig (Forge can't be had here).
package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModContainer;

import java.nio.file.Path;

/** A spec tied to a file name, of one type, for one mod. */
public class ModConfig {
    public enum Type {
        COMMON, CLIENT, SERVER;

        public String extension() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    private final Type type;
    private final ForgeConfigSpec spec;
    private final ModContainer container;
    private final String fileName;
    private CommentedConfig data;
    private Path fullPath;

    /**
     * Unlike Forge, whose constructor also registers the config with ConfigTracker, this stub only
     * stores the fields, so the caller must call trackConfig itself.
     */
    public ModConfig(Type type, ForgeConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public ForgeConfigSpec getSpec() {
        return spec;
    }

    public String getFileName() {
        return fileName;
    }

    public String getModId() {
        return container.getModId();
    }

    public ModContainer getContainer() {
        return container;
    }

    public CommentedConfig getConfigData() {
        return data;
    }

    /** The file the config was read from, once loaded. */
    public Path getFullPath() {
        return fullPath;
    }

    void setConfigData(CommentedConfig data, Path fullPath) {
        this.data = data;
        this.fullPath = fullPath;
        if (data == null) {
            spec.unload();
        } else {
            spec.setConfig(data);
        }
    }

    public void save() {
        spec.save();
    }
}
