package com.nornelio.dmzsparking.arena.v2;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.arena.ArenaEvent;
import com.nornelio.dmzsparking.tournament.TournamentArena;
import com.nornelio.dmzsparking.tournament.TournamentState;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;

/**
 * <p>Finds a ring from the structure in the world.</p>
 *
 * <p>The ring's centre, its floor, the fight spots and the structure's footprint are all read
 * from what was built, not from config.</p>
 *
 * <p><b>V1 holds the world too.</b> A ring a v1 fight is standing on is one v2 must not take.</p>
 */
public final class RingLocator {

    /** How far on each axis the default spots sit from the floor, when no spots are marked. */
    private static final int APART = 9;

    private RingLocator() {}

    /**
     * Find the ring in the structure nearest {@code near}, now.
     *
     * @return the ring, or null when there is no ring centre or no structure footprint around it
     */
    public static Ring locate(ServerLevel level, BlockPos near) {
        if (level == null || near == null) return null;
        // Only TENKAICHI ring centres are looked for.
        BlockPos centre = TournamentArena.ringCentre(level, near, TournamentState.Kind.TENKAICHI);
        if (centre == null) return null;

        BlockPos floor = TournamentArena.standing(level, centre);

        // Marked spots are used when there are two; otherwise two standing spots on a diagonal.
        List<BlockPos> marked = TournamentArena.fightSpots(level, near, TournamentState.Kind.TENKAICHI);
        BlockPos spotA;
        BlockPos spotB;
        // With more than two marked spots, only the first two are used.
        if (marked.size() >= 2) {
            spotA = marked.get(0);
            spotB = marked.get(1);
        } else {
            // With a floor at (100, 64, 100), the searches start at (91, 64, 91) and (109, 64,
            // 109).
            spotA = TournamentArena.standing(level, floor.m_7918_(-APART, 0, -APART));
            spotB = TournamentArena.standing(level, floor.m_7918_(APART, 0, APART));
        }

        // The ring's box is the structure's footprint, stretched around the floor's height.
        BoundingBox footprint = TournamentArena.bounds(level, centre);
        if (footprint == null) {
            // A centre with no structure under it is not a ring to stage a fight in.
            DMZSparking.LOGGER.warn("[Arena v2] a ring centre at {} but no structure footprint around it; not staging a fight there.",
                    centre.m_123344_());
            return null;
        }
        // The footprint's maximum is the last block it covers, so +1 reaches that block's far
        // face. Height comes from the floor, not the footprint: a floor at 64 gives a box from 34
        // to 144.
        AABB bounds = new AABB(
                footprint.m_162395_(),
                floor.m_123342_() - Ring.BELOW,
                footprint.m_162398_(),
                footprint.m_162399_() + 1,
                floor.m_123342_() + Ring.ABOVE,
                footprint.m_162401_() + 1);
        return new Ring(level.m_46472_(), centre, floor, spotA, spotB, bounds);
    }

    /** Whether v1 holds the pitch at {@code ring} - the ring must not be taken. */
    public static boolean heldByV1(ServerLevel level, Ring ring) {
        // A null level or ring reads as not held.
        return level != null && ring != null && ArenaEvent.busy(level, ring.centre());
    }
}
