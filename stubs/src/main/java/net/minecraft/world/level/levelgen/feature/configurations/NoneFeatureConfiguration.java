// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration (Minecraft can't be had here).
package net.minecraft.world.level.levelgen.feature.configurations;

import com.mojang.serialization.Codec;

/** No settings. */
public class NoneFeatureConfiguration implements FeatureConfiguration {
    public static final NoneFeatureConfiguration INSTANCE = new NoneFeatureConfiguration();
    public static final NoneFeatureConfiguration f_67816_ = INSTANCE;
    public static final Codec<NoneFeatureConfiguration> CODEC = Codec.unit(() -> INSTANCE);
    public static final Codec<NoneFeatureConfiguration> f_67815_ = CODEC;
}
