// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator (Minecraft can't be had here).
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** A generator driven by noise settings (sea level and height range come from them). */
public class NoiseBasedChunkGenerator extends ChunkGenerator {
    private final Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
    }

    public Holder<NoiseGeneratorSettings> generatorSettings() { return settings; }
    public Holder<NoiseGeneratorSettings> m_224341_() { return generatorSettings(); }

    @Override
    public int getSeaLevel() {
        return settings == null || settings.m_203334_() == null ? super.getSeaLevel() : settings.m_203334_().f_64444_();
    }

    @Override
    public int getMinY() {
        return settings == null || settings.m_203334_() == null ? super.getMinY() : settings.m_203334_().f_64439_().f_158688_();
    }

    @Override
    public int getGenDepth() {
        return settings == null || settings.m_203334_() == null ? super.getGenDepth() : settings.m_203334_().f_64439_().f_64508_();
    }
}
