package com.nornelio.dmzsparking.tournament;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Tenkaichi ring-out: a fighter standing on the ground counts as out when he is below the ring's
 * standing height or when the block under him is natural ground around the ring.
 */
public final class TenkaichiRingOutRule implements RingOutRule {

    @Override
    public boolean isOut(LivingEntity fighter, ServerLevel level, BlockPos ringCentre) {
        // Judgement only while the fighter stands on something; in the air he stays in play.
        if (!fighter.m_20096_()) {
            return false;
        }
        // Being lower than the ring's standing height is enough, whatever block is underneath.
        if (fighter.m_20186_() < TournamentArena.standing(level, ringCentre).m_123342_()) {
            return true;
        }
        // The judgement uses the block directly beneath the fighter's position.
        BlockPos under = fighter.m_20183_().m_7495_();
        BlockState state = level.m_8055_(under);
        return isLawn(state);
    }

    /**
     * Whether a position is on the ring's floor: not below the standing height and not above the
     * ground around the ring.
     */
    public static boolean onTheFloor(ServerLevel level, BlockPos where, BlockPos ringCentre) {
        // Uses the same height and ground tests as isOut, but without needing an entity on the
        // ground.
        if (where.m_123342_() < TournamentArena.standing(level, ringCentre).m_123342_()) {
            return false;
        }
        return !isLawn(level.m_8055_(where.m_7495_()));
    }

    /** The blocks that count as the ground outside the ring. */
    private static boolean isLawn(BlockState state) {
        // Only these block types count as outside. Any other block underneath, the ring's own
        // included, keeps the fighter in.
        return state.m_60713_(Blocks.f_50440_) || state.m_60713_(Blocks.f_50493_)
                || state.m_60713_(Blocks.f_50546_) || state.m_60713_(Blocks.f_152549_)
                || state.m_60713_(Blocks.f_50599_) || state.m_60713_(Blocks.f_50195_)
                || state.m_60713_(Blocks.f_220864_) || state.m_60713_(Blocks.f_49992_)
                || state.m_60713_(Blocks.f_49994_);
    }
}
