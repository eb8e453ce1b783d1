// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.LevelReader (Minecraft can't be had here).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** Reading a level: blocks, heights, chunks, biomes, light and entities. */
public interface LevelReader extends BlockGetter, CollisionGetter, EntityGetter {
    boolean m_5776_();
    default boolean isClientSide() { return m_5776_(); }

    /** The chunk at chunk coordinates (made when first asked for). */
    ChunkAccess m_6325_(int x, int z);
    default ChunkAccess getChunk(int x, int z) { return m_6325_(x, z); }

    default ChunkAccess m_46865_(BlockPos pos) { return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }
    default ChunkAccess getChunk(BlockPos pos) { return m_46865_(pos); }

    default ChunkAccess m_46819_(int x, int z, ChunkStatus status) { return m_6325_(x, z); }
    default ChunkAccess getChunk(int x, int z, ChunkStatus status) { return m_46819_(x, z, status); }

    default ChunkAccess m_6522_(int x, int z, ChunkStatus status, boolean create) { return hasChunkLoaded(x, z) || create ? m_6325_(x, z) : null; }
    default ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create) { return m_6522_(x, z, status, create); }

    /** Whether the chunk column at chunk coordinates is present. */
    boolean hasChunkLoaded(int x, int z);

    default boolean m_7232_(int x, int z) { return hasChunkLoaded(x, z); }
    default boolean hasChunk(int x, int z) { return m_7232_(x, z); }

    default boolean m_46805_(BlockPos pos) { return m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }
    default boolean hasChunkAt(BlockPos pos) { return m_46805_(pos); }

    /** The height (one above the top counting block) of the column, or the min height when none counts. */
    default int m_6924_(Heightmap.Types type, int x, int z) {
        int min = m_141937_();
        for (int y = m_151558_() - 1; y >= min; y--)
            if (type.isOpaque().test(m_8055_(new BlockPos(x, y, z)))) return y + 1;
        return min;
    }
    default int getHeight(Heightmap.Types type, int x, int z) { return m_6924_(type, x, z); }

    default BlockPos m_5452_(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.m_123341_(), m_6924_(type, pos.m_123341_(), pos.m_123343_()), pos.m_123343_());
    }
    default BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) { return m_5452_(type, pos); }

    Holder<Biome> m_204166_(BlockPos pos);
    default Holder<Biome> getBiome(BlockPos pos) { return m_204166_(pos); }

    default boolean m_46859_(BlockPos pos) { return m_8055_(pos).isAir(); }
    default boolean isEmptyBlock(BlockPos pos) { return m_46859_(pos); }

    default int m_5736_() { return 63; }
    default int getSeaLevel() { return m_5736_(); }

    /** Whether nothing but see-through blocks are above the position. */
    default boolean m_45527_(BlockPos pos) {
        for (int y = pos.m_123342_() + 1; y < m_151558_(); y++) {
            BlockState s = m_8055_(new BlockPos(pos.m_123341_(), y, pos.m_123343_()));
            if (!s.isAir() && !s.propagatesSkylightDown(this, pos)) return false;
        }
        return true;
    }
    default boolean canSeeSky(BlockPos pos) { return m_45527_(pos); }

    /** Light of a kind at the position: sky light 15 under open sky else 0; block light from emitting blocks nearby. */
    default int m_45517_(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) return m_45527_(pos) ? 15 : 0;
        int best = 0;
        for (int dx = -7; dx <= 7; dx++)
            for (int dy = -7; dy <= 7; dy++)
                for (int dz = -7; dz <= 7; dz++) {
                    int dist = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
                    if (dist > 14) continue;
                    int e = m_8055_(pos.m_7918_(dx, dy, dz)).getLightEmission() - dist;
                    if (e > best) best = e;
                }
        return best;
    }
    default int getBrightness(LightLayer layer, BlockPos pos) { return m_45517_(layer, pos); }

    default int m_46803_(BlockPos pos) { return Math.max(m_45517_(LightLayer.SKY, pos), m_45517_(LightLayer.BLOCK, pos)); }
    default int getMaxLocalRawBrightness(BlockPos pos) { return m_46803_(pos); }

    /** The states of every block the box touches. */
    default java.util.stream.Stream<BlockState> m_45556_(net.minecraft.world.phys.AABB box) {
        java.util.List<BlockState> out = new java.util.ArrayList<>();
        for (int x = (int) Math.floor(box.minX); x <= (int) Math.floor(box.maxX - 1.0E-7); x++)
            for (int y = (int) Math.floor(box.minY); y <= (int) Math.floor(box.maxY - 1.0E-7); y++)
                for (int z = (int) Math.floor(box.minZ); z <= (int) Math.floor(box.maxZ - 1.0E-7); z++)
                    out.add(m_8055_(new BlockPos(x, y, z)));
        return out.stream();
    }
    default java.util.stream.Stream<BlockState> getBlockStates(net.minecraft.world.phys.AABB box) { return m_45556_(box); }

    /** Whether any block the box touches holds a fluid. */
    default boolean m_46855_(net.minecraft.world.phys.AABB box) {
        return m_45556_(box).anyMatch(s -> !s.getFluidState().isEmpty());
    }
    default boolean containsAnyLiquid(net.minecraft.world.phys.AABB box) { return m_46855_(box); }

    /** The biome at quart coordinates (4 blocks each). */
    default Holder<Biome> m_203495_(int qx, int qy, int qz) { return m_204166_(new BlockPos(qx << 2, qy << 2, qz << 2)); }
    default Holder<Biome> getNoiseBiome(int qx, int qy, int qz) { return m_203495_(qx, qy, qz); }

    default boolean m_46749_(BlockPos pos) { return !m_151570_(pos) && m_46805_(pos); }
    default boolean isLoaded(BlockPos pos) { return m_46749_(pos); }
}
