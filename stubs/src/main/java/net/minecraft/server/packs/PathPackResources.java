// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.PathPackResources (Minecraft can't be had here).
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

/** A pack read from a folder: <root>/<assets|data>/<namespace>/<path>. */
public class PathPackResources implements PackResources {
    private final String name;
    private final Path root;
    private final boolean builtin;

    public PathPackResources(String name, Path root, boolean builtin) {
        this.name = name;
        this.root = root;
        this.builtin = builtin;
    }

    @Override
    public Supplier<InputStream> m_214146_(PackType type, ResourceLocation location) {
        if (root == null) return null;
        Path file = root.resolve(type.m_10305_()).resolve(location.m_135827_()).resolve(location.m_135815_());
        if (!Files.isRegularFile(file)) return null;
        // A failed open throws UncheckedIOException from this stub's Supplier, unlike the game's
        // method, which hands back an IoSupplier whose open throws IOException itself.
        return () -> {
            try {
                return Files.newInputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
    }

    @Override
    public String m_5542_() {
        return name;
    }

}
