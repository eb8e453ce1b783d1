// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.feature.ConfiguredFeature (Minecraft can't be had here).
package net.minecraft.world.level.levelgen.feature;

import java.util.Optional;
import java.util.stream.Stream;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

/** A feature with its settings. */
public record ConfiguredFeature<FC extends FeatureConfiguration, F extends Feature<FC>>(F f_65377_, FC f_65378_) {
    /**
     * Configured features by reference; features are not registered here, so this codec cannot
     * read them (reading fails with a message).
     */
    public static final Codec<Holder<ConfiguredFeature<?, ?>>> CODEC = Codec.STRING.comapFlatMap(
            s -> com.mojang.serialization.DataResult.error(() -> "configured features are not registered here: " + s),
            h -> String.valueOf(h.m_203543_().map(k -> k.m_135782_().toString()).orElse("")));
    public static final Codec<Holder<ConfiguredFeature<?, ?>>> f_65374_ = CODEC;

    public F feature() { return f_65377_; }
    public FC config() { return f_65378_; }

    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        return f_65377_.m_142674_(new FeaturePlaceContext<>(Optional.of(this), level, generator, random, origin, f_65378_));
    }
    public boolean m_224953_(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        return place(level, generator, random, origin);
    }

    /** This feature and the ones nested in its settings. */
    public Stream<ConfiguredFeature<?, ?>> getFeatures() { return Stream.concat(Stream.of(this), f_65378_.m_7817_()); }
    public Stream<ConfiguredFeature<?, ?>> m_65398_() { return getFeatures(); }
}
