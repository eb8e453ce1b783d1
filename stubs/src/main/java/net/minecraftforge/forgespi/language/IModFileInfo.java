// Stand-in for Forge's net.minecraftforge.forgespi.language.IModFileInfo (Forge can't be had here).
package net.minecraftforge.forgespi.language;

import net.minecraftforge.forgespi.locating.IModFile;

import java.util.List;

/** What is known about a mod file: the file and the mods in it. */
public interface IModFileInfo {
    IModFile getFile();

    List<IModInfo> getMods();
}
