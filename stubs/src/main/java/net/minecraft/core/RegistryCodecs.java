// Stand-in for Minecraft 1.20.1's net.minecraft.core.RegistryCodecs (Minecraft can't be had here).
package net.minecraft.core;

import com.mojang.serialization.Codec;
import net.minecraft.resources.ResourceKey;

/** Codecs for registry contents. */
public final class RegistryCodecs {
    private RegistryCodecs() {
    }

    /** A set of entries of one registry: "#tag", an id or a list of ids (see RegistryOps). */
    public static <E> Codec<HolderSet<E>> m_206277_(ResourceKey<? extends Registry<E>> registry) {
        return net.minecraft.resources.RegistryOps.holderSet(registry, null);
    }
}
