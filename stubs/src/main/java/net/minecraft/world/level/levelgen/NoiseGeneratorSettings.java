// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.NoiseGeneratorSettings (Minecraft can't be had here).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

/** Settings of noise terrain: sizes, default block and fluid, router and sea level. */
public record NoiseGeneratorSettings(NoiseSettings f_64439_, BlockState f_64440_, BlockState f_64441_,
                                     NoiseRouter f_209353_, int f_64444_) {
    public NoiseSettings noiseSettings() { return f_64439_; }
    public BlockState defaultBlock() { return f_64440_; }
    public BlockState defaultFluid() { return f_64441_; }
    public NoiseRouter noiseRouter() { return f_209353_; }
    public int seaLevel() { return f_64444_; }
}
