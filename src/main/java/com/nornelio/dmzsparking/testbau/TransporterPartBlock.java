/*
 * Fills one cell of a multi-block parked transporter with an invisible block whose collision comes
 * from the shared shape table, looked up by part number, open flag and facing. Any method that
 * deals with the transporter as a whole first finds the anchor position by reversing the part's
 * turned offset. Door parts pass clicks to the anchor's door handling. Breaking a part also breaks
 * a standing anchor. A part placed where no anchor stands is checked again a tick later and
 * removed.
 */
package com.nornelio.dmzsparking.testbau;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * One invisible cell of a parked transporter. Its collision comes from its own state
 * (PART, OPEN and facing) and the table in {@link TransporterShapes}. Right-clicking a
 * part belonging to the door uses the door of its anchor.
 */
public class TransporterPartBlock extends HorizontalDirectionalBlock {

    /**
     * Starts at 1 because part 0 is the anchor's own cell. The upper bound must match the table's
     * last part number.
     */
    public static final IntegerProperty PART = IntegerProperty.m_61631_("part", 1, TransporterShapes.LAST_PART);
    /**
     * Reuses the anchor block's property object, so the open flag means the same on both block
     * kinds.
     */
    public static final BooleanProperty OPEN = ParkedTransporterBlock.OPEN;

    public TransporterPartBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(f_54117_, Direction.NORTH)
                .m_61124_(OPEN, false)
                .m_61124_(PART, 1));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_, OPEN, PART);
    }

    /**
     * The table builds each combination of part, open flag and facing once and caches it, so
     * repeated lookups stay cheap.
     */
    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos at, CollisionContext context) {
        return TransporterShapes.shape(
                state.m_61143_(PART),
                state.m_61143_(OPEN),
                state.m_61143_(f_54117_));
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    /**
     * Undoes the turned offset. Facing EAST with table offset dx 2, dy 1, dz 1 turns to (-1, 2),
     * so the anchor is at (+1, -1, -2) from this cell. Returns null for a number missing from the
     * table.
     */
    static BlockPos anchorOf(BlockState state, BlockPos at) {
        return TransporterShapes.anchorOf(at, state.m_61143_(f_54117_), state.m_61143_(PART));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos at, Player player, InteractionHand hand, BlockHitResult hit) {
        // Parts missing from the table or not marked as door parts return PASS.
        TransporterShapes.Part part = TransporterShapes.part(state.m_61143_(PART));
        if (part != null && part.door()) {
            return ParkedTransporterBlock.useDoor(level, anchorOf(state, at), state.m_61143_(f_54117_), player);
        }
        return InteractionResult.PASS;
    }

    @Override
    public void m_5707_(Level level, BlockPos at, BlockState state, Player player) {
        super.m_5707_(level, at, state, player);

        // Only the server breaks the anchor. The load check means breaking a part never reaches
        // into an unloaded chunk.
        if (!(level instanceof ServerLevel server)) return;
        BlockPos anchor = anchorOf(state, at);
        if (anchor == null || !server.m_46749_(anchor)) return;

        BlockState anchorState = server.m_8055_(anchor);
        // Breaks the anchor without drops, and only if it still stands with the same facing. Any
        // other block at that position is left alone.
        if (ParkedTransporterBlock.stands(anchorState, state.m_61143_(f_54117_))) {
            server.m_46953_(anchor, false, player);
        }
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos at, BlockState old, boolean moving) {
        super.m_6807_(state, level, at, old, moving);

        if (!(level instanceof ServerLevel server)) return;
        // Swapping one part state for another, such as toggling OPEN, skips the orphan check.
        if (old.m_60713_(this)) return;

        BlockPos anchor = anchorOf(state, at);
        // Defers the actual removal by one tick to the tick handler below.
        if (TransporterCleanup.removed(server, anchor, state.m_61143_(f_54117_))) {
            server.m_186460_(at, this, 1);
        }
    }

    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos at, RandomSource random) {
        // Checks again at tick time because the anchor may have appeared in between. The expected
        // number, facing and anchor let removeIfOrphan compare them with what now stands here.
        BlockPos anchor = anchorOf(state, at);
        if (TransporterCleanup.removed(level, anchor, state.m_61143_(f_54117_))) {
            TransporterCleanup.removeIfOrphan(level, at, state.m_61143_(PART), state.m_61143_(f_54117_), anchor);
        }
    }

    /**
     * The cell lets sky light through and blocks no light, matching its invisible render shape.
     */
    @Override
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos at) {
        return true;
    }

    @Override
    public int m_7753_(BlockState state, BlockGetter level, BlockPos at) {
        return 0;
    }

    /**
     * Picking this block gives an empty stack.
     */
    @Override
    public ItemStack m_7397_(BlockGetter level, BlockPos at, BlockState state) {
        return ItemStack.f_41583_;
    }

}
