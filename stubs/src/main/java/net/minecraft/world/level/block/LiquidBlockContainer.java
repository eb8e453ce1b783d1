// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.LiquidBlockContainer (Minecraft can't be had here).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

/** A block that can take in a fluid. */
public interface LiquidBlockContainer {
    boolean m_6044_(BlockGetter level, BlockPos pos, BlockState state, Fluid fluid);

    boolean m_7361_(LevelAccessor level, BlockPos pos, BlockState state, FluidState fluid);
}
