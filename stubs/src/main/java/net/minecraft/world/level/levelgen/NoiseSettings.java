// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.NoiseSettings (Minecraft can't be had here).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.LevelHeightAccessor;

/** The vertical range and cell size of noise terrain. */
public record NoiseSettings(int f_158688_, int f_64508_, int f_158689_, int f_158690_) {
    public int minY() { return f_158688_; }
    public int height() { return f_64508_; }
    public int noiseSizeHorizontal() { return f_158689_; }
    public int noiseSizeVertical() { return f_158690_; }

    public int getCellHeight() { return f_158690_ * 4; }
    public int m_189212_() { return getCellHeight(); }

    public int getCellWidth() { return f_158689_ * 4; }
    public int m_189213_() { return getCellWidth(); }

    /** These settings limited to the level's height range. */
    public NoiseSettings clampToHeightAccessor(LevelHeightAccessor h) {
        int min = Math.max(f_158688_, h.m_141937_());
        int max = Math.min(f_158688_ + f_64508_, h.m_151558_()) - min;
        return new NoiseSettings(min, max, f_158689_, f_158690_);
    }
    public NoiseSettings m_224530_(LevelHeightAccessor h) { return clampToHeightAccessor(h); }
}
