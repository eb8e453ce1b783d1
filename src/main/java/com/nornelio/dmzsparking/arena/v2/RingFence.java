package com.nornelio.dmzsparking.arena.v2;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.tournament.TournamentArena;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * <p>Keeps players who are not in the fight off the ring.</p>
 *
 * <p>Nobody is hurt: a player standing on the ring during a fight he is not part of is moved
 * to the ground at the ring's edge and told why.</p>
 */
public final class RingFence {

    /** How many ticks apart the sweeps run. */
    public static final int SWEEP_EVERY = 5;

    /** The farthest from the centre an exit is searched for. */
    private static final double OFF_THE_RING = 96.0;

    private RingFence() {}

    /** Whether a position is on the ring. */
    public static boolean onRing(ServerLevel level, Ring ring, BlockPos at) {
        if (!ring.contains(Vec3.m_82512_(at))) return false;
        // Inside the box but under the floor counts as off the ring.
        if (at.m_123342_() < ring.floor().m_123342_()) return false;
        // Standing on lawn is outside the ring.
        return !Rules.isLawn(level.m_8055_(at.m_7495_()));
    }

    /** Walk everyone not in {@code active} who is on the ring out to the edge - a single pass. */
    public static void sweep(ServerLevel level, Ring ring, Match active) {
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_5833_()) continue;
            // Fighters of the running match are never moved.
            if (active.involves(p.m_20148_())) continue;
            if (!onRing(level, ring, p.m_20183_())) continue;

            BlockPos out = exit(level, ring, p.m_20182_());
            // With no exit within reach, the player stays put. The next sweep tries again.
            if (out == null) {
                DMZSparking.LOGGER.warn("[Arena v2] fence: no edge found for {} at {}",
                        p.m_36316_().getName(), p.m_20183_().m_123344_());
                continue;
            }
            DMZSparking.LOGGER.info("[Arena v2] fence: {} at {} (under {}, floor Y {}) put down at {}",
                    p.m_36316_().getName(), p.m_20183_().m_123344_(),
                    level.m_8055_(p.m_20183_().m_7495_()).m_60734_().m_49954_().getString(),
                    ring.floor().m_123342_(), out.m_123344_());
            p.m_8999_(level, out.m_123341_() + 0.5, out.m_123342_(), out.m_123343_() + 0.5,
                    p.m_146908_(), p.m_146909_());
            p.m_20256_(Vec3.f_82478_);
            p.f_19789_ = 0.0F;
            p.m_5661_(Component.m_237113_("Stay off the ring - there is a fight on.")
                    .m_130940_(ChatFormatting.GRAY), true);
        }
    }

    /** Out from the centre past the player, then stand him on something. */
    static BlockPos exit(ServerLevel level, Ring ring, Vec3 from) {
        BlockPos centre = ring.centre();
        double cx = centre.m_123341_() + 0.5;
        double cz = centre.m_123343_() + 0.5;

        double dx = from.f_82479_ - cx;
        double dz = from.f_82481_ - cz;
        double d = Math.sqrt(dx * dx + dz * dz);
        // Dead centre has no side to favour, so head towards +X.
        if (d < 0.01) { dx = 1; dz = 0; d = 1; }

        // Starts at the player's own distance, or 2 blocks if closer, so nobody is moved inward. A
        // player 5.3 blocks out is tried at 5.3, 6.3 and so on, up to 95.3.
        for (double out = Math.max(2.0, d); out <= OFF_THE_RING; out += 1.0) {
            // dx/d and dz/d form a unit direction pointing from the centre out through the player.
            double x = cx + dx / d * out;
            double z = cz + dz / d * out;
            // Each probe starts at the floor's height. The returned position is then checked
            // against the ring again.
            BlockPos stand = TournamentArena.standing(level,
                    new BlockPos((int) Math.floor(x), ring.floor().m_123342_(), (int) Math.floor(z)));
            // Only a standing spot that is off the ring will do.
            if (!onRing(level, ring, stand)) return stand;
        }
        return null;
    }

}
