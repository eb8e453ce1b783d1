// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal (Minecraft can't be had here).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;

/** Walks back toward the mob's restriction centre when outside its area. */
public class MoveTowardsRestrictionGoal extends Goal {
    private final PathfinderMob mob;
    private final double speedModifier;

    public MoveTowardsRestrictionGoal(PathfinderMob mob, double speedModifier) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        return mob.m_21536_() && !mob.m_21444_(mob.m_20183_());
    }

    @Override
    public boolean m_8045_() {
        return !mob.m_21573_().m_26571_();
    }

    @Override
    public void m_8056_() {
        BlockPos center = mob.m_21534_();
        mob.m_21573_().m_26519_(center.m_123341_() + 0.5, center.m_123342_(), center.m_123343_() + 0.5, speedModifier);
    }
}
