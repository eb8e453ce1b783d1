package com.nornelio.dmzsparking.tournament;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * The Tournament of Power ring-out: a fighter more than {@link #FALL} blocks below the ring centre
 * has left the ring.
 */
public final class TopRingOutRule implements RingOutRule {

    /** How far below the ring centre a contender must fall to have left the ring. */
    public static final int FALL = 8;

    @Override
    public boolean isOut(LivingEntity fighter, ServerLevel level, BlockPos ringCentre) {
        // With the centre at y 64, a fighter is out below y 56. Exactly 56 is still in.
        return fighter.m_20186_() < ringCentre.m_123342_() - FALL;
    }
}
