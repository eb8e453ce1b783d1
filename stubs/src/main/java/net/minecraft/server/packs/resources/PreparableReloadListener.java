// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.resources.PreparableReloadListener (Minecraft can't be had here).
package net.minecraft.server.packs.resources;

/** Something that reloads when resources or data packs are reloaded. */
public interface PreparableReloadListener {
    default String m_7812_() {
        return getClass().getSimpleName();
    }

    default String getName() {
        return m_7812_();
    }
}
