// Stand-in for Minecraft 1.20.1's net.minecraft.core.RegistryCodecs (Minecraft can't be had here).
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Codecs for registry contents. */
public final class RegistryCodecs {
    private RegistryCodecs() {
    }

    /**
     * A set of entries of one registry written as a list of ids. Without the registries at hand the
     * entries read back are references by key (their values are not looked up).
     */
    public static <E> Codec<HolderSet<E>> m_206277_(ResourceKey<? extends Registry<E>> registry) {
        return ResourceLocation.f_135803_.listOf().comapFlatMap(ids -> {
            List<Holder<E>> holders = new ArrayList<>();
            for (ResourceLocation id : ids) holders.add(new Holder.Reference<>(ResourceKey.create(registry, id), null));
            return DataResult.success(new HolderSet.Direct<>(holders));
        }, set -> {
            List<ResourceLocation> ids = new ArrayList<>();
            for (Holder<E> h : set) h.m_203543_().ifPresent(k -> ids.add(k.m_135782_()));
            return ids;
        });
    }
}
