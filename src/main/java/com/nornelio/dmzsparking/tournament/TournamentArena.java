package com.nornelio.dmzsparking.tournament;

import com.nornelio.dmzsparking.block.SparkingBlocks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Where a tournament is fought: the ring's centre near a point, its footprint, the two fight
 * spots and the standing height. Both rings are recognised by their floor - the stage stone
 * ({@link SparkingBlocks#STONE_0}) that the arena builder lays and the Tournament-of-Power
 * stage is made of.
 */
public final class TournamentArena {

    /** The most floor blocks one ring is followed over. */
    private static final int CAP = 20_000;

    /** Room around the floor that still belongs to the ring's footprint. */
    private static final int MARGIN = 6;

    /** How far up and down a column is searched for ground to stand on. */
    private static final int COLUMN = 24;

    /** The footprints found, by centre, until the server stops. */
    private static final Map<Long, BoundingBox> FOOTPRINTS = new ConcurrentHashMap<>();

    private TournamentArena() {
    }

    /** The ring's centre near {@code near}, on its floor block; null when there is no ring. */
    public static BlockPos ringCentre(ServerLevel level, BlockPos near, TournamentState.Kind kind) {
        if (level == null || near == null) return null;
        // Both kinds stand on the same stage stone; the floor finder takes the nearest contiguous floor.
        return TopArenaFloor.centre(level, near);
    }

    /**
     * The two fight spots of a ring, left then right: on the floor's own line through the
     * centre along x, two thirds out to its edge. Empty when the floor is not found.
     */
    public static List<BlockPos> fightSpots(ServerLevel level, BlockPos centre, TournamentState.Kind kind) {
        List<BlockPos> spots = new ArrayList<>();
        if (level == null || centre == null) return spots;
        BlockPos floor = floorAt(level, centre);
        if (floor == null) return spots;
        Block stone = SparkingBlocks.STONE_0.get();
        int west = 0;
        while (west < 64 && level.m_8055_(floor.m_7918_(-(west + 1), 0, 0)).m_60713_(stone)) west++;
        int east = 0;
        while (east < 64 && level.m_8055_(floor.m_7918_(east + 1, 0, 0)).m_60713_(stone)) east++;
        // A floor narrower than five blocks has no room for two fighters.
        if (west < 2 || east < 2) return spots;
        spots.add(floor.m_7918_(-(west * 2 / 3), 1, 0));
        spots.add(floor.m_7918_(east * 2 / 3, 1, 0));
        return spots;
    }

    /** Where one stands in a column: the first free two blocks above solid ground, searched around the column's height. */
    public static BlockPos standing(ServerLevel level, BlockPos column) {
        for (int dy = COLUMN; dy >= -COLUMN; dy--) {
            BlockPos feet = column.m_7918_(0, dy, 0);
            if (!level.m_8055_(feet.m_7495_()).m_60795_()
                    && level.m_8055_(feet).m_60795_() && level.m_8055_(feet.m_7494_()).m_60795_()) {
                return feet;
            }
        }
        // No free ground found: the column itself, one above the point given.
        return column.m_7494_();
    }

    /** The ring's footprint: its floor with room around it, from below the floor to high above; null without a floor. */
    public static BoundingBox bounds(ServerLevel level, BlockPos centre) {
        if (level == null || centre == null) return null;
        BoundingBox known = FOOTPRINTS.get(centre.m_121878_());
        if (known != null) return known;
        BlockPos floor = floorAt(level, centre);
        if (floor == null) return null;
        Block stone = SparkingBlocks.STONE_0.get();
        Set<BlockPos> seen = new HashSet<>();
        Deque<BlockPos> todo = new ArrayDeque<>();
        seen.add(floor);
        todo.add(floor);
        int minX = floor.m_123341_();
        int maxX = minX;
        int minZ = floor.m_123343_();
        int maxZ = minZ;
        while (!todo.isEmpty() && seen.size() < CAP) {
            BlockPos at = todo.removeFirst();
            minX = Math.min(minX, at.m_123341_());
            maxX = Math.max(maxX, at.m_123341_());
            minZ = Math.min(minZ, at.m_123343_());
            maxZ = Math.max(maxZ, at.m_123343_());
            for (BlockPos next : new BlockPos[]{at.m_122012_(), at.m_122019_(), at.m_122029_(), at.m_122024_()}) {
                if (seen.add(next) && level.m_8055_(next).m_60713_(stone)) todo.add(next);
            }
        }
        BoundingBox box = new BoundingBox(minX - MARGIN, floor.m_123342_() - MARGIN, minZ - MARGIN,
                maxX + MARGIN, floor.m_123342_() + 48, maxZ + MARGIN);
        FOOTPRINTS.put(centre.m_121878_(), box);
        return box;
    }

    /** Forgets the footprints found; at server stop. */
    public static void forgetFootprints() {
        FOOTPRINTS.clear();
    }

    /** The floor block at or just below the centre, or null. */
    private static BlockPos floorAt(ServerLevel level, BlockPos centre) {
        Block stone = SparkingBlocks.STONE_0.get();
        for (int dy = 1; dy >= -3; dy--) {
            BlockPos at = centre.m_7918_(0, dy, 0);
            if (level.m_8055_(at).m_60713_(stone)) return at;
        }
        return null;
    }
}
