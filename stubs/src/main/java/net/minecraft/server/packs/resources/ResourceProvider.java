// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.resources.ResourceProvider (Minecraft can't be had here).
package net.minecraft.server.packs.resources;

import net.minecraft.resources.ResourceLocation;

import java.util.Optional;

/** Looks up resources by id. */
@FunctionalInterface
public interface ResourceProvider {
    Optional<Resource> m_213713_(ResourceLocation location);
}
