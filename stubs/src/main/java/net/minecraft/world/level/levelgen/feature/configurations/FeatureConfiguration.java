// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration (Minecraft can't be had here).
package net.minecraft.world.level.levelgen.feature.configurations;

import java.util.stream.Stream;

import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

/** The settings of a feature. */
public interface FeatureConfiguration {
    /** The nested features (none by default). */
    default Stream<ConfiguredFeature<?, ?>> m_7817_() { return Stream.empty(); }

    default Stream<ConfiguredFeature<?, ?>> getFeatures() { return m_7817_(); }
}
