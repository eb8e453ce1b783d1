/*
 * A block whose state holds one horizontal facing, which defaults to south and is chosen at
 * placement, with a single fixed seat shape for every facing. The facing property is added in
 * m_7926_, which the state definition needs before the constructor can set its default.
 */
package com.nornelio.dmzsparking.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A throne with a facing, placed to face the player who places it, and a low seat shape.
 */
public class ZenoThrone extends HorizontalDirectionalBlock {

    /** A low dais, four pixels high. */
    private static final VoxelShape SEAT = Block.m_49796_(2, 0, 2, 14, 4, 14);

    public ZenoThrone(BlockBehaviour.Properties properties) {
        super(properties);
        // Setting the facing here relies on m_7926_ having added f_54117_, which happens while the
        // superclass constructor builds the state definition.
        m_49959_(f_49792_.m_61090_().m_61124_(f_54117_, Direction.SOUTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Starts from the default state, so facing is the only value that placement changes.
        return m_49966_().m_61124_(f_54117_, context.m_8125_().m_122424_());
    }

    @Override
    public VoxelShape m_5940_(
            BlockState state,
            BlockGetter level,
            BlockPos pos,
            CollisionContext context) {
        // The box runs from 2 to 14 on both x and z, so one shape fits every facing without
        // rotation.
        return SEAT;
    }
}
