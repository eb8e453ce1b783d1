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
    private final java.util.Optional<PlacedFeature> topFeature;

    public PlacementContext(WorldGenLevel level, ChunkGenerator generator) {
        this(level, generator, java.util.Optional.empty());
    }

    public PlacementContext(WorldGenLevel level, ChunkGenerator generator, java.util.Optional<PlacedFeature> topFeature) {
        super(generator, level);
        this.level = level;
        this.generator = generator;
        this.topFeature = topFeature;
    }

    /** The placed feature being placed, if any. */
    public java.util.Optional<PlacedFeature> topFeature() { return topFeature; }

    public WorldGenLevel getLevel() { return level; }

    public ChunkGenerator generator() { return generator; }

    public int getHeight(Heightmap.Types type, int x, int z) { return level.m_6924_(type, x, z); }

    public BlockState getBlockState(BlockPos pos) { return level.m_8055_(pos); }
}
