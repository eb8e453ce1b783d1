package com.nornelio.dmzsparking.tournament;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * The top stand - where every fighter who has lost waits for the fight to end.
 */
public final class TournamentSeats {

    /** Offset of the top stand from the ring centre. */
    private static final BlockPos TOP_STAND = new BlockPos(-42, 12, -12);

    /** How far, in blocks, a losing fighter may spread out to find a free place. */
    private static final int SPREAD = 8;

    /** How far a watcher may walk from their seat before they watch freely. */
    public static final double LEASH = 12.0;

    private TournamentSeats() {
    }

    /** Where the losing fighters wait for the rest. */
    public static List<BlockPos> anchors(TournamentState state) {
        // Only the Tournament of Power has a stand. Every other kind gets no anchors, so free
        // returns null for it.
        if (state.kind() != TournamentState.Kind.TOURNAMENT_OF_POWER) return List.of();
        return List.of(state.ringCentre().m_121955_(TOP_STAND));
    }

    /**
     * A standable spot on the stand free of any waiting fighter.
     *
     * @return the seat, or null if this kind of tournament has no stand
     */
    public static BlockPos free(TournamentState state, ServerLevel level) {
        List<BlockPos> anchors = anchors(state);
        if (anchors.isEmpty()) return null;

        // Seats already handed out, so two losers are not put on one block. A released fighter has
        // a null seat and so frees their block.
        Set<BlockPos> taken = new HashSet<>();
        for (TournamentParticipant one : state.participants()) {
            if (one.seat() != null) taken.add(one.seat());
        }

        for (BlockPos anchor : anchors) {
            BlockPos found = around(anchor, level, taken);
            if (found != null) return found;
        }
        // Every stand full - reuse the first.
        return anchors.get(0);
    }

    private static BlockPos around(BlockPos anchor, ServerLevel level, Set<BlockPos> taken) {
        // Searches outward in square rings on the anchor's own height. Ring 0 is the anchor
        // itself, and ring r visits only the 8r border cells of its square: ring 1 has 8, ring 8
        // has 64, and all rings together make 17 × 17 = 289 spots.
        for (int ring = 0; ring <= SPREAD; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    // Interior cells were already tried in a smaller ring.
                    if (ring > 0 && Math.abs(dx) != ring && Math.abs(dz) != ring) continue;
                    BlockPos spot = anchor.m_7918_(dx, 0, dz);
                    if (taken.contains(spot)) continue;
                    if (standable(level, spot)) return spot;
                }
            }
        }
        return null;
    }

    private static boolean standable(ServerLevel level, BlockPos spot) {
        return !level.m_8055_(spot.m_7495_()).m_60795_()
                && level.m_8055_(spot).m_60795_()
                && level.m_8055_(spot.m_7494_()).m_60795_();
    }

    /** A yaw that faces from one block towards another. */
    public static float facing(BlockPos from, BlockPos towards) {
        // Example: towards lies only at +X (dx 1, dz 0), so atan2 gives 0° and the yaw is -90.
        // Only at +Z, it gives 90°, so the yaw is 0.
        double dx = towards.m_123341_() - from.m_123341_();
        double dz = towards.m_123343_() - from.m_123343_();
        // Minecraft yaw: 0 faces +Z, -90 faces +X.
        return (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
    }
}
