// Stand-in for Forge's net.minecraftforge.fml.loading.moddiscovery.ModFileInfo (Forge can't be had here).
package net.minecraftforge.fml.loading.moddiscovery;

import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.forgespi.locating.IModFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A mod file with the mods it holds. */
public class ModFileInfo implements IModFileInfo {
    private final ModFile file;
    private final List<IModInfo> mods = new ArrayList<>();

    public ModFileInfo(ModFile file) {
        this.file = file;
    }

    /** Adds a mod carried in this file. */
    public ModInfo addMod(String modId, String displayName, String version) {
        ModInfo info = new ModInfo(this, modId, displayName, version);
        mods.add(info);
        return info;
    }

    @Override
    public IModFile getFile() {
        return file;
    }

    @Override
    public List<IModInfo> getMods() {
        return Collections.unmodifiableList(mods);
    }

    public String moduleName() {
        return mods.isEmpty() ? file.getFileName() : mods.get(0).getModId();
    }
}
