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
    /** The registry of configured features (data files under worldgen/configured_feature). */
    public static final net.minecraft.resources.ResourceKey<net.minecraft.core.Registry<ConfiguredFeature<?, ?>>> REGISTRY =
            net.minecraft.resources.ResourceKey.createRegistryKey(new net.minecraft.resources.ResourceLocation("minecraft", "worldgen/configured_feature"));

    /** A configured feature written out: its feature's id as "type" and its "config". */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final Codec<ConfiguredFeature<?, ?>> DIRECT_CODEC = net.minecraft.resources.RegistryOps.dispatch(
            net.minecraft.core.registries.Registries.f_256833_, c -> (Feature) c.feature(), f -> (Codec) ((Feature<?>) f).configuredCodec());

    /** Configured features by id (or written out in place). */
    public static final Codec<Holder<ConfiguredFeature<?, ?>>> CODEC = net.minecraft.resources.RegistryOps.holder(REGISTRY, () -> DIRECT_CODEC);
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
