// Stand-in for Forge's net.minecraftforge.fml.loading.moddiscovery.ModFile (Forge can't be had here).
package net.minecraftforge.fml.loading.moddiscovery;

import net.minecraftforge.forgespi.locating.IModFile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/** A mod file on disk: a folder (resources under it) or a jar (opened as a zip file system). */
public class ModFile implements IModFile {
    private final Path file;
    private Path root;

    public ModFile(Path file) {
        this.file = file;
    }

    /**
     * The jar is opened as a zip file system on first use and reused after that, including one
     * someone else already opened for the same URI; Forge's ModFile reads its resources through a
     * SecureJar instead.
     */
    private synchronized Path root() {
        if (root == null) {
            if (Files.isDirectory(file)) {
                root = file;
            } else {
                try {
                    FileSystem fs;
                    URI uri = URI.create("jar:" + file.toUri());
                    try {
                        fs = FileSystems.newFileSystem(uri, Map.of());
                    } catch (java.nio.file.FileSystemAlreadyExistsException e) {
                        fs = FileSystems.getFileSystem(uri);
                    }
                    root = fs.getPath("/");
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return root;
    }

    @Override
    public Path findResource(String... pathName) {
        Path p = root();
        for (String part : pathName) {
            if (part.isEmpty()) continue;
            p = p.resolve(part);
        }
        return p;
    }

    @Override
    public String getFileName() {
        Path name = file.getFileName();
        return name == null ? file.toString() : name.toString();
    }

    @Override
    public Path getFilePath() {
        return file;
    }
}
