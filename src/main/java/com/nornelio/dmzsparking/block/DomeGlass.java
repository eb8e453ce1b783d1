package com.nornelio.dmzsparking.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.HalfTransparentBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Glass for the arena dome: it lets sky light straight through and blocks no light at all.
 */
public class DomeGlass extends HalfTransparentBlock {

    /**
     * Every DomeGlass made in SparkingBlocks gets its properties from glassBlock().
     */
    public DomeGlass(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Sky light passes down through it. */
    @Override
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos at) {
        // Constant for every state and position.
        return true;
    }

    /** Blocks no light. */
    @Override
    public int m_7753_(BlockState state, BlockGetter level, BlockPos at) {
        // Zero for every state and position.
        return 0;
    }
}
