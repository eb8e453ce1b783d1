// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.placement.PlacementContext (Minecraft can't be had here).
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

/** Where placement modifiers run: the level and generator. */
public class PlacementContext extends WorldGenerationContext {
    private final WorldGenLevel level;
    private final ChunkGenerator generator;

    public PlacementContext(WorldGenLevel level, ChunkGenerator generator) {
        super(generator, level);
        this.level = level;
        this.generator = generator;
    }

    public WorldGenLevel getLevel() { return level; }

    public ChunkGenerator generator() { return generator; }

    public int getHeight(Heightmap.Types type, int x, int z) { return level.m_6924_(type, x, z); }

    public BlockState getBlockState(BlockPos pos) { return level.m_8055_(pos); }
}
