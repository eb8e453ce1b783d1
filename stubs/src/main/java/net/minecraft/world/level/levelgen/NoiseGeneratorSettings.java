// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.NoiseGeneratorSettings (Minecraft can't be had here).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

/** Settings of noise terrain: sizes, default block and fluid, router and sea level. */
public record NoiseGeneratorSettings(NoiseSettings f_64439_, BlockState f_64440_, BlockState f_64441_,
                                     NoiseRouter f_209353_, int f_64444_) {
    /** The registry of noise settings (data files under worldgen/noise_settings). */
    public static final net.minecraft.resources.ResourceKey<net.minecraft.core.Registry<NoiseGeneratorSettings>> REGISTRY =
            net.minecraft.resources.ResourceKey.createRegistryKey(new net.minecraft.resources.ResourceLocation("minecraft", "worldgen/noise_settings"));

    /**
     * Noise settings as their data file gives them: "noise", "default_block", "default_fluid",
     * "sea_level" and the router's "final_density"; a router this stand-in cannot read is left
     * out (the ground is then plain).
     */
    public static final com.mojang.serialization.Codec<NoiseGeneratorSettings> DIRECT_CODEC =
            com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
                    com.mojang.serialization.codecs.RecordCodecBuilder.<NoiseSettings>create(n -> n.group(
                            com.mojang.serialization.Codec.INT.fieldOf("min_y").forGetter(NoiseSettings::f_158688_),
                            com.mojang.serialization.Codec.INT.fieldOf("height").forGetter(NoiseSettings::f_64508_),
                            com.mojang.serialization.Codec.INT.fieldOf("size_horizontal").forGetter(NoiseSettings::f_158689_),
                            com.mojang.serialization.Codec.INT.fieldOf("size_vertical").forGetter(NoiseSettings::f_158690_)
                    ).apply(n, NoiseSettings::new)).fieldOf("noise").forGetter(NoiseGeneratorSettings::f_64439_),
                    BlockState.CODEC.fieldOf("default_block").forGetter(NoiseGeneratorSettings::f_64440_),
                    BlockState.CODEC.fieldOf("default_fluid").forGetter(NoiseGeneratorSettings::f_64441_),
                    DensityFunction.DIRECT_CODEC.xmap(NoiseRouter::new, NoiseRouter::f_209391_).fieldOf("final_density").codec()
                            .optionalFieldOf("noise_router").forGetter(s -> java.util.Optional.ofNullable(s.f_209353_())),
                    com.mojang.serialization.Codec.INT.fieldOf("sea_level").forGetter(NoiseGeneratorSettings::f_64444_)
            ).apply(i, (noise, block, fluid, router, sea) -> new NoiseGeneratorSettings(noise, block, fluid, router.orElse(null), sea)));

    /** Plain ground of the given blocks up to the sea level (no router): the vanilla levels' settings here. */
    public static NoiseGeneratorSettings plain(int minY, int height, BlockState block, BlockState fluid, int seaLevel) {
        return new NoiseGeneratorSettings(new NoiseSettings(minY, height, 1, 2), block, fluid, null, seaLevel);
    }

    public NoiseSettings noiseSettings() { return f_64439_; }
    public BlockState defaultBlock() { return f_64440_; }
    public BlockState defaultFluid() { return f_64441_; }
    public NoiseRouter noiseRouter() { return f_209353_; }
    public int seaLevel() { return f_64444_; }
}
