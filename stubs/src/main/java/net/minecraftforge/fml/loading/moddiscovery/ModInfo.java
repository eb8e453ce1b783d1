// Stand-in for Forge's net.minecraftforge.fml.loading.moddiscovery.ModInfo (Forge can't be had here).
package net.minecraftforge.fml.loading.moddiscovery;

import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;
import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

/** Id, display name and version of a mod, and the file it came in. */
public class ModInfo implements IModInfo {
    private final String modId;
    private final String displayName;
    private final ArtifactVersion version;
    private final ModFileInfo owner;

    /**
     * Takes the id, name and version as plain strings, where Forge reads them from the mod's
     * mods.toml configuration.
     */
    public ModInfo(ModFileInfo owner, String modId, String displayName, String version) {
        this.owner = owner;
        this.modId = modId;
        this.displayName = displayName == null ? modId : displayName;
        this.version = new DefaultArtifactVersion(version == null ? "0.0NONE" : version);
    }

    @Override
    public String getModId() {
        return modId;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public ArtifactVersion getVersion() {
        return version;
    }

    @Override
    public IModFileInfo getOwningFile() {
        return owner;
    }
}
