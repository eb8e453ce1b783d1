// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.NoiseRouter (Minecraft can't be had here).
package net.minecraft.world.level.levelgen;

/** The density functions of noise terrain (only the final density is kept here). */
public record NoiseRouter(DensityFunction f_209391_) {
    public DensityFunction finalDensity() { return f_209391_; }
}
