// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.chunk.LevelChunkSection (Minecraft can't be had here).
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** A 16-block-tall slice of a chunk (a view onto the chunk's blocks). */
public class LevelChunkSection {
    private final ChunkAccess chunk;
    private final int sectionY;

    public LevelChunkSection(ChunkAccess chunk, int sectionY) {
        this.chunk = chunk;
        this.sectionY = sectionY;
    }

    private BlockPos at(int x, int y, int z) {
        return new BlockPos(chunk.getPos().getMinBlockX() + (x & 15), sectionY * 16 + (y & 15), chunk.getPos().getMinBlockZ() + (z & 15));
    }

    /** The block at local coordinates (0..15 each). */
    public BlockState getBlockState(int x, int y, int z) { return chunk.m_8055_(at(x, y, z)); }
    public BlockState m_62982_(int x, int y, int z) { return getBlockState(x, y, z); }

    /** Sets the block at local coordinates; returns the old one. */
    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean locked) {
        BlockState old = getBlockState(x, y, z);
        chunk.m_6978_(at(x, y, z), state, false);
        return old;
    }
    public BlockState m_62991_(int x, int y, int z, BlockState state, boolean locked) { return setBlockState(x, y, z, state, locked); }

    public BlockState setBlockState(int x, int y, int z, BlockState state) { return setBlockState(x, y, z, state, true); }

    /** Whether every block of the slice is air. */
    public boolean hasOnlyAir() {
        for (int x = 0; x < 16; x++)
            for (int y = 0; y < 16; y++)
                for (int z = 0; z < 16; z++)
                    if (!getBlockState(x, y, z).isAir()) return false;
        return true;
    }
    public boolean m_188008_() { return hasOnlyAir(); }

    public int bottomBlockY() { return sectionY * 16; }
}
