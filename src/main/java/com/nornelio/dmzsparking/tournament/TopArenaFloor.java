package com.nornelio.dmzsparking.tournament;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.block.SparkingBlocks;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;

/**
 * Finds the Tournament of Power stage's floor: the floor block nearest a given point, the
 * contiguous floor around it, and the centre of that floor.
 */
public final class TopArenaFloor {

    /** The flood's hard stop. */
    private static final int CAP = 20_000;

    /** The smallest floor, in blocks, that counts as the ring. */
    private static final int LEAST = 64;

    /** How far from the given point the floor is looked for, on each axis. */
    private static final int REACH = 40;

    private TopArenaFloor() {
    }

    /**
     * The ring centre of the arena near {@code near}: x and z averaged over the contiguous floor, y of
     * the floor block found first; {@code null} when no floor is near or the floor is too small.
     */
    public static BlockPos centre(ServerLevel level, BlockPos near) {
        // The stage floor is recognised by this one block type only.
        Block floor = SparkingBlocks.STONE_0.get();
        BlockPos start = nearest(level, near, floor);
        if (start == null) {
            DMZSparking.LOGGER.warn("[Tournament] no arena floor within {} blocks of {}.", REACH, near);
            return null;
        }
        Set<BlockPos> disc = fill(level, start, floor);
        if (disc.size() < LEAST) {
            DMZSparking.LOGGER.warn("[Tournament] the floor at {} is {} blocks - too small to be the ring.",
                    start, disc.size());
            return null;
        }
        // Sums are kept in long so large coordinates times many blocks cannot overflow int.
        long x = 0;
        long z = 0;
        for (BlockPos one : disc) {
            x += one.m_123341_();
            z += one.m_123343_();
        }
        // Integer division truncates toward zero: x values -3 and -2 give -5 / 2 = -2. The y
        // coordinate is the start block's, not an average.
        return new BlockPos((int) (x / disc.size()), start.m_123342_(), (int) (z / disc.size()));
    }

    /** The floor block nearest the given point within {@link #REACH} on each axis, or {@code null}. */
    private static BlockPos nearest(ServerLevel level, BlockPos near, Block floor) {
        BlockPos found = null;
        int best = Integer.MAX_VALUE;
        // Scans an 81 x 81 x 81 cube, about 531,000 block lookups, on every call.
        for (int dx = -REACH; dx <= REACH; dx++) {
            for (int dz = -REACH; dz <= REACH; dz++) {
                for (int dy = -REACH; dy <= REACH; dy++) {
                    BlockPos at = near.m_7918_(dx, dy, dz);
                    if (!level.m_8055_(at).m_60713_(floor)) {
                        continue;
                    }
                    // Squared distance keeps the search in integers. The largest value is 3 * 40 *
                    // 40 = 4800.
                    int away = dx * dx + dy * dy + dz * dz;
                    // A strict comparison keeps the first block found among equally near ones, in
                    // dx, dz, dy order.
                    if (away < best) {
                        best = away;
                        found = at;
                    }
                }
            }
        }
        return found;
    }

    /** The horizontally contiguous floor from the start block, up to {@link #CAP} blocks. */
    private static Set<BlockPos> fill(ServerLevel level, BlockPos start, Block floor) {
        Set<BlockPos> seen = new HashSet<>();
        Deque<BlockPos> todo = new ArrayDeque<>();
        seen.add(start);
        todo.add(start);
        // The cap is checked once per dequeued block, so the set can end up to three blocks past
        // CAP.
        while (!todo.isEmpty() && seen.size() < CAP) {
            BlockPos at = todo.removeFirst();
            for (BlockPos next : new BlockPos[] {
                    at.m_122012_(), at.m_122019_(), at.m_122029_(), at.m_122024_() }) {
                // The seen set stops a block from being queued twice.
                if (!seen.contains(next) && level.m_8055_(next).m_60713_(floor)) {
                    seen.add(next);
                    todo.add(next);
                }
            }
        }
        // The flood hit its hard stop, so the floor may be larger than what was collected.
        if (seen.size() >= CAP) {
            DMZSparking.LOGGER.warn("[Tournament] the floor at {} did not end within {} blocks; "
                    + "the centre from it is not to be trusted.", start, CAP);
        }
        return seen;
    }
}
