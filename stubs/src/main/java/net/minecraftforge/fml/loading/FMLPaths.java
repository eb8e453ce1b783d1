// Stand-in for Forge's net.minecraftforge.fml.loading.FMLPaths (Forge can't be had here).
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The run's folders. GAMEDIR is the system property "forge.gameDir" or the working directory
 * unless the host calls {@link #setGameDir}; the others lie below it and are created on demand.
 */
public enum FMLPaths {
    GAMEDIR(null),
    MODSDIR("mods"),
    CONFIGDIR("config"),
    FMLCONFIG("config/fml.toml");

    private static Path gameDir = Paths.get(System.getProperty("forge.gameDir", ".")).toAbsolutePath().normalize();
    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public static void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath().normalize();
    }

    public Path get() {
        Path p = relative == null ? gameDir : gameDir.resolve(relative);
        if (this != FMLCONFIG) {
            try {
                Files.createDirectories(p);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return p;
    }

    public Path relative() {
        return relative == null ? Paths.get("") : Paths.get(relative);
    }
}
