package com.nornelio.dmzsparking.vehicle;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Opening and shutting a ship's access groups through its anchor block.
 *
 * Two things are done here: throwing a group's state, and finishing an opening that
 * is still running. A check of the door state invariants sits alongside.
 */
public final class VehicleAccess {

    private VehicleAccess() {}

    /**
     * Throw group {@code group} of the ship anchored at {@code anchor} - open it if it
     * is shut, shut it if it is open. Returns the lang key of the reason a throw was
     * refused, or null if it went through.
     *
     * {@code player} may be null; the log then names the actor "test".
     */
    static String toggle(ServerLevel level, BlockPos anchor, int group, Player player) {
        BlockState state = level.m_8055_(anchor);
        // The anchor block and its block entity must both still be present; otherwise the ship is
        // reported gone.
        if (!(state.m_60734_() instanceof VehicleAnchorBlock)
                || !(level.m_7702_(anchor) instanceof VehicleAnchorBlockEntity be)) {
            return "message.dmzsparking.vehicle.gone";
        }
        VehicleKind kind = state.m_61143_(VehicleAnchorBlock.KIND);
        VehicleSpec spec = VehicleSpec.of(kind);
        // Only the first two groups are thrown from here.
        if (spec == null || group < 0 || group >= Math.min(2, spec.groups().size())) {
            return "message.dmzsparking.vehicle.no_access";
        }
        Direction facing = state.m_61143_(VehicleAnchorBlock.f_54117_);
        VehicleSpec.Group g = spec.groups().get(group);
        long now = level.m_46467_();

        // The pause is the longer of the two motions, so a group cannot be thrown again until
        // either motion would have ended; open 10 and close 20 gives 20 ticks.
        long pause = Math.max(g.openTicks(), g.closeTicks());
        // A recorded time later than now, as when game time has gone back, does not lock the
        // group.
        if (now - be.lastMove[group] < pause && now >= be.lastMove[group]) {
            return "message.dmzsparking.vehicle.moving";
        }

        // Every cell the throw depends on, and every cell of the doorway, must be loaded.
        for (BlockPos o : VehicleCells.of(kind).dependent(group)) {
            if (!level.m_46749_(VehicleCells.cellAt(anchor, facing, o))) return "message.dmzsparking.vehicle.not_loaded";
        }
        for (BlockPos o : g.sweepCells()) {
            if (!level.m_46749_(VehicleCells.cellAt(anchor, facing, o))) return "message.dmzsparking.vehicle.not_loaded";
        }

        AccessState was = state.m_61143_(VehicleAnchorBlock.access(group));
        // OPENING counts as visibly open, so throwing a door that is still opening shuts it.
        boolean open = !was.visiblyOpen();

        // Closing into a body strands the body in what the block says is a wall, where
        // a player cannot get back out once the opening is gone.
        if (!open && sweepTaken(level, anchor, facing, g, player)) {
            return "message.dmzsparking.vehicle.doorway_blocked";
        }

        // Recorded only after every refusal, so a refused throw does not start the pause.
        be.lastMove[group] = now;
        if (open) {
            be.openingEnds[group] = now + g.openTicks();
            be.m_6596_();
            level.m_7731_(anchor, state.m_61124_(VehicleAnchorBlock.access(group), AccessState.OPENING), 3);
            // The anchor's scheduled tick settles the opening; it runs on the next tick and keeps
            // running each tick until every opening is due.
            level.m_186460_(anchor, state.m_60734_(), 1);
        } else {
            // Long.MIN_VALUE marks a group with no opening end recorded.
            be.openingEnds[group] = Long.MIN_VALUE;
            be.m_6596_();
            level.m_7731_(anchor, state.m_61124_(VehicleAnchorBlock.access(group), AccessState.CLOSED), 3);
        }

        level.m_5594_(null, anchor, open ? SoundEvents.f_12056_ : SoundEvents.f_12055_,
                SoundSource.BLOCKS, 1.0F, 0.7F);
        DMZSparking.LOGGER.info("[Vehicle] {} {} group '{}' of {} at {} ({} ticks).",
                player == null ? "test" : player.m_36316_().getName(),
                open ? "opens" : "shuts", g.name(), kind.id(), anchor.m_123344_(),
                open ? g.openTicks() : g.closeTicks());
        return null;
    }

    /**
     * Settle every group of this ship whose opening is due, and schedule another tick
     * for whatever is still opening.
     */
    static void finishOpenings(ServerLevel level, BlockPos anchor, BlockState state) {
        // Without the block entity, nothing is settled and no further tick is scheduled.
        if (!(level.m_7702_(anchor) instanceof VehicleAnchorBlockEntity be)) return;
        long now = level.m_46467_();

        BlockState next = state;
        // Long.MAX_VALUE means that no group is still opening.
        long soonest = Long.MAX_VALUE;
        for (int g = 0; g < 2; g++) {
            if (state.m_61143_(VehicleAnchorBlock.access(g)) != AccessState.OPENING) continue;
            // A door with no recorded end, or one past due, is opened now.
            if (be.openingEnds[g] == Long.MIN_VALUE || be.openingEnds[g] <= now) {
                next = next.m_61124_(VehicleAnchorBlock.access(g), AccessState.OPEN);
                be.openingEnds[g] = Long.MIN_VALUE;
            } else {
                soonest = Math.min(soonest, be.openingEnds[g]);
            }
        }

        // The block is written only when some group actually changed.
        if (next != state) {
            be.m_6596_();
            level.m_7731_(anchor, next, 3);
        }
        if (soonest != Long.MAX_VALUE) {
            // Checked again on the next tick, so no pending tick ever lies later than an opening
            // started in the meantime.
            level.m_186460_(anchor, state.m_60734_(), 1);
        }
    }

    /**
     * Whether any entity other than a spectator or a seat is standing in the doorway a
     * group would close.
     */
    static boolean sweepTaken(ServerLevel level, BlockPos anchor, Direction facing,
                              VehicleSpec.Group g, Player clicking) {
        List<AABB> boxes = new ArrayList<>();
        AABB all = null;
        for (BlockPos o : g.sweepCells()) {
            AABB b = new AABB(VehicleCells.cellAt(anchor, facing, o));
            boxes.add(b);
            all = all == null ? b : all.m_82367_(b);
        }
        // A group with no sweep cells can never be blocked.
        if (all == null) return false;
        // One query over the union box, then an exact test against each cell, because the union
        // can cover space outside the doorway.
        for (Entity e : level.m_6249_(null, all, candidate ->
                !candidate.m_5833_() && !(candidate instanceof VehicleSeat))) {
            for (AABB b : boxes) {
                if (e.m_20191_().m_82381_(b)) return true;
            }
        }
        return false;
    }

    /** The door state invariants. Empty means they hold. */
    static List<String> check() {
        // An opening door must look open without being walkable; a shut door must be neither.
        List<String> wrong = new ArrayList<>();
        if (AccessState.OPENING.walkable()) wrong.add("an opening door counts as walkable");
        if (!AccessState.OPENING.visiblyOpen()) wrong.add("an opening door is not shown opening");
        if (AccessState.CLOSED.walkable() || AccessState.CLOSED.visiblyOpen()) wrong.add("a shut door counts as open");
        return wrong;
    }

    static Component line(String key) {
        return Component.m_237115_(key);
    }
}
