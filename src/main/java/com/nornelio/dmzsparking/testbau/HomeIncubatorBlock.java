/*
 * A block of two stacked cells that uses the part, variant and facing properties of
 * TestbauBlocks.Capsule. Part 0 is the lower cell: it has the full-cube shape and is the only part
 * that creates an IncubatorBlockEntity. Any other part gets the narrower shape and no entity.
 * Rotating and mirroring change only the facing.
 */
package com.nornelio.dmzsparking.testbau;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A two-part incubator; only the lower part holds the block entity.
 */
public class HomeIncubatorBlock extends Block implements EntityBlock {

    public static final int COLOUR = 0;

    private static final VoxelShape LOWER = Block.m_49796_(0, 0, 0, 16, 16, 16);
    /**
     * Inset one sixteenth on each side, spanning 1 to 15 on x and z, at full height.
     */
    private static final VoxelShape UPPER = Block.m_49796_(1, 0, 1, 15, 16, 15);

    /** The light level of either part. */
    static int light(BlockState state) {
        // Gives 13 for every state, whatever the part or facing.
        return 13;
    }

    public HomeIncubatorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New incubators start as the lower part, variant 0, facing south; these three properties
        // must match the ones declared below.
        m_49959_(this.f_49792_.m_61090_()
                .m_61124_(TestbauBlocks.Capsule.PART, 0)
                .m_61124_(TestbauBlocks.Capsule.VARIANT, 0)
                .m_61124_(TestbauBlocks.Capsule.FACING, Direction.SOUTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(TestbauBlocks.Capsule.PART, TestbauBlocks.Capsule.VARIANT, TestbauBlocks.Capsule.FACING);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos at, CollisionContext context) {
        // Only part 0 takes the full cube; every other part value uses the inset shape.
        return state.m_61143_(TestbauBlocks.Capsule.PART) == 0 ? LOWER : UPPER;
    }

    @Override
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos at) {
        return true;
    }

    @Override
    public int m_7753_(BlockState state, BlockGetter level, BlockPos at) {
        return 0;
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Only facing turns; part and variant keep their values.
        return state.m_61124_(TestbauBlocks.Capsule.FACING,
                rotation.m_55954_(state.m_61143_(TestbauBlocks.Capsule.FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state.m_61124_(TestbauBlocks.Capsule.FACING,
                mirror.m_54848_(state.m_61143_(TestbauBlocks.Capsule.FACING)));
    }

    @Override
    public BlockEntity m_142194_(BlockPos at, BlockState state) {
        // The upper cell gets no entity, so the entity lives only at the foot, and its render box
        // reaches up over both cells.
        return state.m_61143_(TestbauBlocks.Capsule.PART) == 0 ? new IncubatorBlockEntity(at, state) : null;
    }
}
