// Stand-in for Forge's net.minecraftforge.fml.loading.LoadingModList (Forge can't be had here).
package net.minecraftforge.fml.loading;

import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The mod files found before mods are constructed. */
public class LoadingModList {
    private final List<ModFileInfo> files = new ArrayList<>();

    public LoadingModList() {
    }

    /**
     * Forge fills this list once during discovery, while this stub lets files be appended at any
     * time.
     */
    public synchronized void addFile(ModFileInfo info) {
        files.add(info);
    }

    public synchronized List<ModFileInfo> getModFiles() {
        return Collections.unmodifiableList(new ArrayList<>(files));
    }

    public synchronized ModFileInfo getModFileById(String modId) {
        for (ModFileInfo f : files) {
            for (IModInfo m : f.getMods()) {
                if (m.getModId().equals(modId)) return f;
            }
        }
        return null;
    }
}
