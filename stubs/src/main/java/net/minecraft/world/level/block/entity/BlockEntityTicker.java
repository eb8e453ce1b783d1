// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.entity.BlockEntityTicker (Minecraft can't be had here).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Runs a block entity once per tick. */
public interface BlockEntityTicker<T extends BlockEntity> {
    void m_155252_(Level level, BlockPos pos, BlockState state, T blockEntity);

    default void tick(Level level, BlockPos pos, BlockState state, T blockEntity) { m_155252_(level, pos, state, blockEntity); }
}
