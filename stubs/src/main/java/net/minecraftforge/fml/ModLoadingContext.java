// Stand-in for Forge's net.minecraftforge.fml.ModLoadingContext (Forge can't be had here).
package net.minecraftforge.fml;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;

/**
 * The mod being loaded right now. Without an active container (e.g. a host constructing a mod
 * class directly) a container for the mod id "minecraft" stands in, so a bus and configs still work.
 */
public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private ModContainer active;

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public synchronized ModContainer getActiveContainer() {
        if (active == null) {
            active = ModList.get().getModContainerById("minecraft").map(c -> (ModContainer) c)
                    .orElseGet(() -> ModList.get().addMod("minecraft", "Minecraft", "1.20.1", null));
        }
        return active;
    }

    /** The active container as set, without falling back (null when none is set). */
    public synchronized ModContainer peekActiveContainer() {
        return active;
    }

    public synchronized void setActiveContainer(ModContainer container) {
        this.active = container;
    }

    public String getActiveNamespace() {
        return getActiveContainer().getNamespace();
    }

    /** Ties the spec to "&lt;modid&gt;-&lt;type&gt;.toml". */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        ModContainer c = getActiveContainer();
        registerConfig(type, spec, c.getModId() + "-" + type.extension() + ".toml");
    }

    /** Ties the spec to the given file, relative to the config folder (FMLPaths.CONFIGDIR). */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        ModContainer c = getActiveContainer();
        ModConfig config = new ModConfig(type, spec, c, fileName);
        c.addConfig(config);
        ConfigTracker.INSTANCE.trackConfig(config);
    }
}
