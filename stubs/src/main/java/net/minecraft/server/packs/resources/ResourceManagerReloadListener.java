// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.resources.ResourceManagerReloadListener (Minecraft can't be had here).
package net.minecraft.server.packs.resources;

/** A reload listener that only needs the new resources. */
@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void m_6213_(ResourceManager manager);
}
