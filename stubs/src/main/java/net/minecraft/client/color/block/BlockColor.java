// Stand-in for Minecraft 1.20.1's net.minecraft.client.color.block.BlockColor (Minecraft can't be had here).
package net.minecraft.client.color.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

/** Gives the tint colour of a block's tinted faces. */
@FunctionalInterface
public interface BlockColor {
    int m_92566_(BlockState state, BlockAndTintGetter level, BlockPos pos, int tintIndex);
}
