/*
 * Anchors a transporter built from several cells. Its state holds the facing and whether the doors
 * are open, its shape is TransporterShapes part 0, and placing or removing an anchor with a given
 * facing hands over to TransporterCleanup. useDoor handles a press on the server: it checks the
 * press, stamps the block entity's lastDoorMove and flips OPEN on the anchor. It then either
 * schedules a tick that later opens the door part cells or closes them at once, and plays a sound.
 * setDoorCells and doorwayTaken walk the door parts through TransporterShapes.
 */
package com.nornelio.dmzsparking.testbau;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The anchor block of a parked transporter with two doors. */
public class ParkedTransporterBlock extends HorizontalDirectionalBlock implements EntityBlock {

    /**
     * The anchor's own door flag; the door part cells carry a separate TransporterPartBlock.OPEN,
     * which setDoorCells brings in line with it.
     */
    public static final BooleanProperty OPEN = BooleanProperty.m_61465_("open");

    /**
     * Compared squared against the squared distance to the anchor centre; a player more than six
     * blocks away is turned away.
     */
    static final double DOOR_REACH = 6.0;
    /**
     * Delay in game ticks between opening the anchor and opening the door cells.
     */
    static final int DOOR_TICKS = 20;
    /** Game ticks after a door move during which the door does not answer again. */
    static final long DOOR_PAUSE = 20;

    // Part geometry, door parts and collision shapes live in TransporterShapes.

    public ParkedTransporterBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(this.f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH).m_61124_(OPEN, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here, or the default state built in the constructor
        // could not set them.
        builder.m_61104_(f_54117_, OPEN);
    }

    /**
     * Counts as the same transporter only if the block is this class and faces the given way; an
     * anchor turned to another facing counts as a different one.
     */
    static boolean stands(BlockState state, Direction facing) {
        return state.m_60734_() instanceof ParkedTransporterBlock
                && state.m_61143_(f_54117_) == facing;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Part number 0 is the anchor cell itself; its shape changes with the open flag and the
        // facing.
        return TransporterShapes.shape(0, state.m_61143_(OPEN), state.m_61143_(f_54117_));
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new ParkedTransporterBlockEntity(pos, state);
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moved) {
        super.m_6807_(state, level, pos, oldState, moved);
        // Cleanup runs only on the server, and not when the old state was already an anchor with
        // this facing, so a change such as toggling OPEN is not taken for a new placement.
        if (level instanceof ServerLevel server && !stands(oldState, state.m_61143_(f_54117_))) {
            TransporterCleanup.anchorPlaced(server, pos, state.m_61143_(f_54117_));
        }
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // The same test keeps a door toggle on the same anchor from counting as a removal; cleanup
        // runs before the superclass removal does.
        if (level instanceof ServerLevel server && !stands(newState, state.m_61143_(f_54117_))) {
            TransporterCleanup.anchorRemoved(server, pos, state.m_61143_(f_54117_));
        }
        super.m_6810_(state, level, pos, newState, moved);
    }

    /** Toggles the doors of the transporter anchored at {@code anchor}. */
    static InteractionResult useDoor(Level level, BlockPos anchor, Direction facing, Player player) {
        // On the client the press is reported as handled with no change; all door logic runs on
        // the server.
        if (!(level instanceof ServerLevel server)) return InteractionResult.SUCCESS;
        // Every rejection returns CONSUME, so the press is used up without a door move: a null
        // anchor, a spectator and an unloaded anchor each end here.
        if (anchor == null || player.m_5833_() || !server.m_46749_(anchor)) return InteractionResult.CONSUME;
        BlockState state = server.m_8055_(anchor);
        // The anchor must still be a transporter facing the way the caller passed in.
        if (!stands(state, facing)) return InteractionResult.CONSUME;
        // Example: a player at squared distance 37 is refused, since 6 * 6 is 36.
        if (player.m_20238_(anchor.m_252807_()) > DOOR_REACH * DOOR_REACH) {
            return InteractionResult.CONSUME;
        }
        if (!(server.m_7702_(anchor) instanceof ParkedTransporterBlockEntity anchorEntity)) {
            return InteractionResult.CONSUME;
        }
        // Example: after a move at time 100, presses from 100 to 119 are ignored and one at 120
        // goes through; if the stored time lies ahead of now, the first test fails and the press
        // also goes through.
        long now = server.m_46467_();
        // A fresh door move ignores further presses for DOOR_PAUSE ticks.
        if (now >= anchorEntity.lastDoorMove && now - anchorEntity.lastDoorMove < DOOR_PAUSE) {
            return InteractionResult.CONSUME;
        }
        // Every door cell has to be loaded before anything changes.
        List<BlockPos> doorCells = new ArrayList<>();
        for (TransporterShapes.Part part : TransporterShapes.parts()) {
            // Parts that are not doors, and part numbers of zero or below, are skipped. One
            // unloaded cell aborts the press before OPEN, the timestamp or any cell is touched.
            if (!part.door() || part.number() <= 0) continue;
            BlockPos at = TransporterShapes.partAt(anchor, facing, part.number());
            if (!server.m_46749_(at)) return InteractionResult.CONSUME;
            doorCells.add(at);
        }
        // The new value is the opposite of the anchor's flag, so the part cells follow the anchor
        // rather than their own state.
        boolean nowOpen = !state.m_61143_(OPEN);
        // The doors do not close on someone standing in the doorway.
        if (!nowOpen && doorwayTaken(server, anchor, facing)) {
            // The timestamp is not set on a blocked close, so the player can try again at once.
            player.m_5661_(Component.m_237115_("message.dmzsparking.transporter.door_blocked"), true);
            return InteractionResult.CONSUME;
        }
        anchorEntity.lastDoorMove = now;
        // Flag 3 notifies neighbours and sends the change to clients, where the block entity reads
        // OPEN to pick its door animation.
        server.m_7731_(anchor, state.m_61124_(OPEN, nowOpen), 3);
        if (nowOpen) {
            // Opening: the door cells open after DOOR_TICKS, once the animation has run.
            server.m_186460_(anchor, state.m_60734_(), DOOR_TICKS);
        } else {
            // Closing: the door cells are solid again at once.
            setDoorCells(server, anchor, facing, false);
        }
        // A null player plays the sound for everyone nearby, the presser included; opening and
        // closing use different sounds.
        server.m_5594_(null, anchor,
                nowOpen ? SoundEvents.f_12056_ : SoundEvents.f_12055_,
                SoundSource.BLOCKS, 0.8f, 0.8f);
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // This runs when the scheduled tick arrives; if the anchor is no longer open by then, the
        // cells are left closed.
        if (state.m_61143_(OPEN)) {
            setDoorCells(level, pos, state.m_61143_(f_54117_), true);
        }
    }

    static void setDoorCells(ServerLevel level, BlockPos anchor, Direction facing, boolean open) {
        for (TransporterShapes.Part part : TransporterShapes.parts()) {
            // Only cells that still belong to this anchor are changed: a TransporterPartBlock with
            // the same facing whose anchor resolves back here, and only when its flag differs, so
            // no needless update is sent.
            if (!part.door() || part.number() == 0) continue;
            BlockPos at = TransporterShapes.partAt(anchor, facing, part.number());
            // Unloaded cells are skipped rather than loaded; useDoor checks them beforehand, but
            // the scheduled tick does not.
            if (!level.m_46749_(at)) continue;
            BlockState cell = level.m_8055_(at);
            if (cell.m_60734_() instanceof TransporterPartBlock
                    && cell.m_61143_(f_54117_) == facing
                    && anchor.equals(TransporterPartBlock.anchorOf(cell, at))
                    && cell.m_61143_(TransporterPartBlock.OPEN) != open) {
                level.m_7731_(at, cell.m_61124_(TransporterPartBlock.OPEN, open), 3);
            }
        }
    }

    /** Whether a non-spectator entity stands inside the closed shape of any door part. */
    static boolean doorwayTaken(ServerLevel level, BlockPos anchor, Direction facing) {
        for (TransporterShapes.Part part : TransporterShapes.parts()) {
            if (!part.door()) continue;
            BlockPos at = TransporterShapes.partAt(anchor, facing, part.number());
            // Each door part is tested with its closed shape, moved to that part's cell, so a body
            // in the doorway is caught even while the doors stand open.
            for (AABB box : TransporterShapes.shape(part.number(), false, facing).m_83299_()) {
                // Spectators are left out; any other entity counts, not only players.
                if (!level.m_6249_((Entity) null, box.m_82338_(at), e -> !e.m_5833_()).isEmpty()) return true;
            }
        }
        return false;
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

    @Override
    public ItemStack m_7397_(BlockGetter level, BlockPos pos, BlockState state) {
        return ItemStack.f_41583_;
    }
}
