// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.biome.CheckerboardColumnBiomeSource (Minecraft can't be had here).
package net.minecraft.world.level.biome;

import java.util.List;
import java.util.stream.Stream;

import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;

/**
 * Biomes in square cells of 2^(scale + 2) quarts a side, the same from top to bottom: the cell
 * x + z steps counted from the origin pick the biome, in turn, from the list.
 */
public class CheckerboardColumnBiomeSource extends BiomeSource {
    private final List<Holder<Biome>> biomes;
    private final int bitShift;

    public CheckerboardColumnBiomeSource(List<Holder<Biome>> biomes, int scale) {
        this.biomes = List.copyOf(biomes);
        this.bitShift = scale + 2;
    }

    @Override
    protected Codec<? extends BiomeSource> m_5820_() {
        return null;
    }

    @Override
    protected Stream<Holder<Biome>> m_274359_() {
        return biomes.stream().distinct();
    }

    @Override
    public Holder<Biome> m_203407_(int qx, int qy, int qz, Climate.Sampler sampler) {
        return biomes.get(Math.floorMod((qx >> bitShift) + (qz >> bitShift), biomes.size()));
    }
}
