/*
 * Defines a horizontally facing block that stands for a parked pod. It faces north by default and
 * keeps only its facing in its state. It uses one fixed two-by-two-block shape whatever the
 * facing, and creates a ParkedPodBlockEntity for each placed block, so the pod is drawn through
 * that entity rather than as a plain block model.
 */
package com.nornelio.dmzsparking.testbau;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A parked space pod, drawn by its block entity.
 *
 * @see ParkedPodBlockEntity
 * @see ParkedPodRenderer
 */
public class ParkedPodBlock extends HorizontalDirectionalBlock implements EntityBlock {

    /** Two blocks wide and two blocks high, centred on the block. */
    private static final VoxelShape SHAPE = Block.m_49796_(-8.0, 0.0, -8.0, 24.0, 32.0, 24.0);

    /**
     * North is set as the default facing, so a state built without any other choice faces north.
     */
    public ParkedPodBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Facing has to be registered here; without it, setting it on the default state in the
        // constructor would fail.
        builder.m_61104_(f_54117_);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos,
                              CollisionContext context) {
        // The same box is returned for every facing, since it is square in x and z: from -8 to 24
        // pixels it reaches half a block past each side, and 32 pixels make it two blocks high.
        return SHAPE;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // No static block model is drawn; the animated block entity renderer draws the pod
        // instead.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Each placed pod gets its own block entity, which holds the GeckoLib instance cache.
        return new ParkedPodBlockEntity(pos, state);
    }

    @Override
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    /** Blocks no light. */
    @Override
    public int m_7753_(BlockState state, BlockGetter level, BlockPos pos) {
        return 0;
    }
}
