// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator (Minecraft can't be had here).
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

/**
 * A generator driven by noise settings (sea level, height range, default block and fluid come from
 * them). Vanilla's noises are not rebuilt: where the settings' router holds a final density this
 * stand-in can read (a mod's own, say), the ground is where it is positive, fluid below the sea
 * level elsewhere; otherwise the ground is plain - land solid up to one block over the sea level,
 * and where the column's biome is an ocean or a river, the ground below the sea level with its top
 * {@link #OCEAN_DEPTH} (ocean) or {@link #RIVER_DEPTH} (river) blocks fluid.
 */
public class NoiseBasedChunkGenerator extends ChunkGenerator {
    public static final Codec<NoiseBasedChunkGenerator> CODEC = RecordCodecBuilder.create(i -> i.group(
            BiomeSource.CODEC.fieldOf("biome_source").forGetter(ChunkGenerator::m_62218_),
            net.minecraft.resources.RegistryOps.holder(NoiseGeneratorSettings.REGISTRY, () -> NoiseGeneratorSettings.DIRECT_CODEC)
                    .fieldOf("settings").forGetter(NoiseBasedChunkGenerator::generatorSettings)
    ).apply(i, NoiseBasedChunkGenerator::new));

    /** How deep the plain sea is, and a plain river. */
    static final int OCEAN_DEPTH = 16, RIVER_DEPTH = 4;
    /** How far plain land stands over the sea level: its top block is one over it. */
    static final int LAND_HEIGHT = 2;

    private final Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
    }

    @Override
    protected Codec<? extends ChunkGenerator> codec() { return CODEC; }

    public Holder<NoiseGeneratorSettings> generatorSettings() { return settings; }
    public Holder<NoiseGeneratorSettings> m_224341_() { return generatorSettings(); }

    private NoiseGeneratorSettings settings() {
        return settings == null ? null : settings.m_203334_();
    }

    @Override
    public int getSeaLevel() {
        return settings() == null ? super.getSeaLevel() : settings().f_64444_();
    }

    @Override
    public int getMinY() {
        return settings() == null ? super.getMinY() : settings().f_64439_().f_158688_();
    }

    @Override
    public int getGenDepth() {
        return settings() == null ? super.getGenDepth() : settings().f_64439_().f_64508_();
    }

    @Override
    public BlockState baseState(int x, int y, int z, LevelHeightAccessor height, RandomState random) {
        NoiseGeneratorSettings s = settings();
        int sea = getSeaLevel();
        if (y < Math.max(height.m_141937_(), getMinY()) || y >= getMinY() + getGenDepth()) return Blocks.AIR.defaultBlockState();
        BlockState block = s == null ? Blocks.STONE.defaultBlockState() : s.f_64440_();
        BlockState fluid = s == null ? Blocks.WATER.defaultBlockState() : s.f_64441_();
        NoiseRouter router = random == null ? null : random.router();
        if (s != null && s.f_209353_() != null && router != null) {
            double d = router.f_209391_().m_207386_(new DensityFunction.SinglePointContext(x, y, z));
            return d > 0.0 ? block : y < sea ? fluid : Blocks.AIR.defaultBlockState();
        }
        if (y >= sea + LAND_HEIGHT) return Blocks.AIR.defaultBlockState();
        if (y < sea - OCEAN_DEPTH || biomeSource == null) return block;
        Holder<Biome> biome = biomeSource.m_203407_(x >> 2, (sea - 1) >> 2, z >> 2,
                random == null ? net.minecraft.world.level.biome.Climate.empty() : random.m_224579_());
        boolean ocean = biome.m_203656_(BiomeTags.f_207603_) || biome.m_203656_(BiomeTags.f_207602_);
        boolean river = biome.m_203656_(BiomeTags.f_207605_);
        if (!ocean && !river) return block;
        if (y >= sea) return Blocks.AIR.defaultBlockState();
        return ocean || y >= sea - RIVER_DEPTH ? fluid : block;
    }
}
