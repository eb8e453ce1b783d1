// Stand-in for Forge's net.minecraftforge.forgespi.language.IModInfo (Forge can't be had here).
package net.minecraftforge.forgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;

/** Id, name and version of one mod. */
public interface IModInfo {
    String getModId();

    String getDisplayName();

    ArtifactVersion getVersion();

    IModFileInfo getOwningFile();
}
