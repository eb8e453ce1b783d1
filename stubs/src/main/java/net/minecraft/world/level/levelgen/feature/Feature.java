// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.feature.Feature (Minecraft can't be had here).
package net.minecraft.world.level.levelgen.feature;

import java.util.Optional;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

/**
 * Something placed into the world during generation. A feature defines placing by overriding
 * {@code m_142674_} or {@code place(FeaturePlaceContext)} (each calls the other by default).
 */
public abstract class Feature<FC extends FeatureConfiguration> {
    private final Codec<ConfiguredFeature<FC, Feature<FC>>> configuredCodec;
    private final Codec<FC> configCodec;
    private final ThreadLocal<Boolean> placing = ThreadLocal.withInitial(() -> false);

    /**
     * Places nothing: the stand-in's form of the vanilla configured features it does not hold
     * (trees, ores and the like), which data files may still name.
     */
    public static final Feature<net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration> NO_OP =
            new Feature<>(net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration.CODEC) {
                @Override
                public boolean m_142674_(FeaturePlaceContext<net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration> context) {
                    return false;
                }
            };

    public Feature(Codec<FC> codec) {
        this.configCodec = codec;
        this.configuredCodec = codec.fieldOf("config").codec().xmap(c -> new ConfiguredFeature<>(this, c), ConfiguredFeature::config);
    }

    public Codec<FC> configCodec() { return configCodec; }

    public Codec<ConfiguredFeature<FC, Feature<FC>>> configuredCodec() { return configuredCodec; }

    /** Places the feature; true when something was placed. */
    public boolean m_142674_(FeaturePlaceContext<FC> context) {
        if (placing.get()) throw new IllegalStateException(getClass().getName() + " defines no placing");
        placing.set(true);
        try {
            return place(context);
        } finally {
            placing.set(false);
        }
    }

    public boolean place(FeaturePlaceContext<FC> context) {
        if (placing.get()) throw new IllegalStateException(getClass().getName() + " defines no placing");
        placing.set(true);
        try {
            return m_142674_(context);
        } finally {
            placing.set(false);
        }
    }

    /** Places the feature with a config at a position. */
    public boolean place(FC config, WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        return m_142674_(new FeaturePlaceContext<>(Optional.empty(), level, generator, random, origin, config));
    }
    public boolean m_225028_(FC config, WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        return place(config, level, generator, random, origin);
    }
}
