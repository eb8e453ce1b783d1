// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.chunk.ChunkGenerator (Minecraft can't be had here).
package net.minecraft.world.level.chunk;

import com.mojang.datafixers.util.Pair;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Makes the terrain of chunks. No terrain is generated here: the base column is what
 * {@link #m_214184_} gives (air unless a subclass says otherwise), and heights are read from it.
 */
public abstract class ChunkGenerator {
    protected final BiomeSource biomeSource;

    protected ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    protected ChunkGenerator() {
        this(null);
    }

    public BiomeSource getBiomeSource() { return biomeSource; }
    public BiomeSource m_62218_() { return getBiomeSource(); }

    public int getSeaLevel() { return 63; }
    public int m_6337_() { return getSeaLevel(); }

    public int getMinY() { return -64; }

    public int getGenDepth() { return 384; }

    /** The generated column at x, z. */
    public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor height, RandomState random) {
        BlockState[] states = new BlockState[height.m_141928_()];
        java.util.Arrays.fill(states, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
        return new NoiseColumn(height.m_141937_(), states);
    }
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor height, RandomState random) { return m_214184_(x, z, height, random); }

    /** One above the top block of the column that counts for the heightmap (min height when none). */
    public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState random) {
        NoiseColumn col = m_214184_(x, z, height, random);
        for (int y = height.m_151558_() - 1; y >= height.m_141937_(); y--)
            if (type.isOpaque().test(col.getBlock(y))) return y + 1;
        return height.m_141937_();
    }
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState random) {
        return m_214096_(x, z, type, height, random);
    }

    /** The top counting block's y (one below the base height). */
    public int m_223221_(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState random) {
        return m_214096_(x, z, type, height, random) - 1;
    }
    public int getFirstOccupiedHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState random) {
        return m_223221_(x, z, type, height, random);
    }

    public int m_223235_(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState random) {
        return m_214096_(x, z, type, height, random);
    }

    /**
     * The nearest start of one of the structures among the chunks already holding starts, within
     * {@code radius} chunks; null when none.
     */
    public Pair<BlockPos, Holder<Structure>> m_223037_(ServerLevel level, HolderSet<Structure> structures, BlockPos near,
                                                       int radius, boolean skipKnown) {
        int cx = near.m_123341_() >> 4, cz = near.m_123343_() >> 4;
        Pair<BlockPos, Holder<Structure>> best = null;
        double bestD = Double.MAX_VALUE;
        for (int r = 0; r <= radius; r++) {
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    ChunkAccess chunk = level.m_6325_(cx + dx, cz + dz);
                    for (java.util.Map.Entry<Structure, StructureStart> e : chunk.getAllStarts().entrySet()) {
                        if (!e.getValue().isValid()) continue;
                        Holder<Structure> match = null;
                        for (Holder<Structure> h : structures) if (h.m_203334_() == e.getKey()) match = h;
                        if (match == null) continue;
                        BlockPos at = e.getValue().getChunkPos().getMiddleBlockPosition(near.m_123342_());
                        double d = at.m_123331_(near);
                        if (d < bestD) {
                            bestD = d;
                            best = Pair.of(at, match);
                        }
                    }
                }
            if (best != null) return best;
        }
        return null;
    }
    public Pair<BlockPos, Holder<Structure>> findNearestMapStructure(ServerLevel level, HolderSet<Structure> structures,
                                                                     BlockPos near, int radius, boolean skipKnown) {
        return m_223037_(level, structures, near, radius, skipKnown);
    }
}
