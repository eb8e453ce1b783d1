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
    /** Biome sources by their kind's codec: "type" names a registered kind (minecraft:fixed, or a mod's). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final Codec<BiomeSource> CODEC = net.minecraft.resources.RegistryOps.dispatch(
            net.minecraft.core.registries.Registries.f_256826_, s -> (Codec) s.m_5820_(), c -> (Codec) c);
    public static final Codec<BiomeSource> f_47888_ = CODEC;

    private Set<Holder<Biome>> possibleBiomes;

    protected BiomeSource() {
    }

    /** Registers the vanilla kinds held here. */
    public static void bootstrap() {
        net.minecraftforge.registries.RegistryManager.registry(net.minecraft.core.registries.Registries.f_256826_)
                .add(new net.minecraft.resources.ResourceLocation("minecraft", "fixed"), FixedBiomeSource.CODEC);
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
