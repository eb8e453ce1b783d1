// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.NoiseColumn (Minecraft can't be had here).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** One column of generated blocks from a min y up. */
public class NoiseColumn implements BlockGetter {
    private final int minY;
    private final BlockState[] column;

    public NoiseColumn(int minY, BlockState[] column) {
        this.minY = minY;
        this.column = column;
    }

    /** The block at height y (air outside the column). */
    public BlockState getBlock(int y) {
        int i = y - minY;
        return i >= 0 && i < column.length ? column[i] : Blocks.AIR.defaultBlockState();
    }
    public BlockState m_183556_(int y) { return getBlock(y); }

    public void setBlock(int y, BlockState state) {
        int i = y - minY;
        if (i >= 0 && i < column.length) column[i] = state;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) { return getBlock(pos.m_123342_()); }

    @Override
    public BlockEntity m_7702_(BlockPos pos) { return null; }

    @Override
    public int m_141928_() { return column.length; }

    @Override
    public int m_141937_() { return minY; }
}
