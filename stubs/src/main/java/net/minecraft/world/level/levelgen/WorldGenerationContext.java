// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.WorldGenerationContext (Minecraft can't be had here).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** The height range generation works in: the higher of the generator's and the level's minimum. */
public class WorldGenerationContext {
    private final int minY;
    private final int height;

    public WorldGenerationContext(ChunkGenerator generator, LevelHeightAccessor level) {
        this.minY = Math.max(level.m_141937_(), generator == null ? level.m_141937_() : generator.getMinY());
        this.height = Math.min(level.m_141928_(), generator == null ? level.m_141928_() : generator.getGenDepth());
    }

    public int getMinGenY() { return minY; }

    public int getGenDepth() { return height; }
}
