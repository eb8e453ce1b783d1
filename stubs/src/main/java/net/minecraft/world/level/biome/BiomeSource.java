// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.biome.BiomeSource (Minecraft can't be had here).
package net.minecraft.world.level.biome;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;

/** Picks the biome at quart positions. */
public abstract class BiomeSource {
    /**
     * Biome sources by the codec of their kind; kinds are not registered here, so this codec can
     * only write (by the source's own codec) and reads fail.
     */
    public static final Codec<BiomeSource> CODEC = new Codec<BiomeSource>() {
        @Override
        public <T> com.mojang.serialization.DataResult<com.mojang.datafixers.util.Pair<BiomeSource, T>> decode(
                com.mojang.serialization.DynamicOps<T> ops, T input) {
            return com.mojang.serialization.DataResult.error(() -> "biome source kinds are not registered here");
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <T> com.mojang.serialization.DataResult<T> encode(BiomeSource input, com.mojang.serialization.DynamicOps<T> ops, T prefix) {
            return ((Codec) input.m_5820_()).encode(input, ops, prefix);
        }
    };
    public static final Codec<BiomeSource> f_47888_ = CODEC;

    private Set<Holder<Biome>> possibleBiomes;

    protected BiomeSource() {
    }

    protected abstract Codec<? extends BiomeSource> m_5820_();

    /** Every biome this source can give. */
    protected abstract Stream<Holder<Biome>> m_274359_();

    public Set<Holder<Biome>> possibleBiomes() {
        if (possibleBiomes == null) possibleBiomes = m_274359_().collect(Collectors.toCollection(LinkedHashSet::new));
        return possibleBiomes;
    }
    public Set<Holder<Biome>> m_207840_() { return possibleBiomes(); }

    public abstract Holder<Biome> m_203407_(int qx, int qy, int qz, Climate.Sampler sampler);

    public Holder<Biome> getNoiseBiome(int qx, int qy, int qz, Climate.Sampler sampler) { return m_203407_(qx, qy, qz, sampler); }
}
