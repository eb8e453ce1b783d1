// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.PackResources (Minecraft can't be had here).
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

/** The files of one pack. */
public interface PackResources extends AutoCloseable {
    /** Opens a file of the pack (null when the pack lacks it). */
    Supplier<InputStream> m_214146_(PackType type, ResourceLocation location);

    String m_5542_();

    @Override
    default void close() {
    }
}
