// Stand-in for Forge's net.minecraftforge.forgespi.locating.IModFile (Forge can't be had here).
package net.minecraftforge.forgespi.locating;

import java.nio.file.Path;

/** A mod's file (jar or folder) whose resources can be looked up. */
public interface IModFile {
    /** The path inside the file for the given segments (it may not exist). */
    Path findResource(String... pathName);

    String getFileName();

    Path getFilePath();
}
