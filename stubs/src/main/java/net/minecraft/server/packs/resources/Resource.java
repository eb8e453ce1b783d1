// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.resources.Resource (Minecraft can't be had here).
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

/** One file found in the packs: which pack, and how to open it. */
public class Resource {
    private final String sourcePack;
    private final IoSupplier opener;

    public Resource(String sourcePack, IoSupplier opener) {
        this.sourcePack = sourcePack;
        this.opener = opener;
    }

    public InputStream m_215507_() throws IOException {
        return opener.open();
    }

    /** Opens the file. */
    @FunctionalInterface
    public interface IoSupplier {
        InputStream open() throws IOException;
    }
}
