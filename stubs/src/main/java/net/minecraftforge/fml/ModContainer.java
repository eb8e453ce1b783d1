// Stand-in for Forge's net.minecraftforge.fml.ModContainer (Forge can't be had here).
package net.minecraftforge.fml;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.forgespi.language.IModInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A loaded mod: its info, its own (MOD) event bus and its configs. */
public class ModContainer {
    protected final String modId;
    protected final IModInfo modInfo;
    private final IEventBus eventBus;
    protected final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(IModInfo info) {
        this.modInfo = info;
        this.modId = info.getModId();
        // Forge's ModContainer is abstract; in this stub the base class itself makes each mod's
        // bus, named by its mod id.
        this.eventBus = new EventBus(modId);
    }

    public String getModId() {
        return modId;
    }

    public IModInfo getModInfo() {
        return modInfo;
    }

    public String getNamespace() {
        return modId;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    public void addConfig(ModConfig config) {
        configs.add(config);
    }

    public List<ModConfig> getConfigs() {
        return Collections.unmodifiableList(configs);
    }
}
