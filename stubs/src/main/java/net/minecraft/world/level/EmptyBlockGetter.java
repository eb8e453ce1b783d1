// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.EmptyBlockGetter (Minecraft can't be had here).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A place with nothing in it: air everywhere. */
public enum EmptyBlockGetter implements BlockGetter {
    INSTANCE;

    @Override
    public BlockState m_8055_(BlockPos pos) { return Blocks.AIR.defaultBlockState(); }

    @Override
    public BlockEntity m_7702_(BlockPos pos) { return null; }

    @Override
    public int m_141928_() { return 0; }

    @Override
    public int m_141937_() { return 0; }
}
