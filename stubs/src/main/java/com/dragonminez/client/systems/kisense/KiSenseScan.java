// Stand-in for DragonMineZ's com.dragonminez.client.systems.kisense.KiSenseScan (DragonMineZ can't be had here).
package com.dragonminez.client.systems.kisense;

import com.dragonminez.common.stats.StatsData;

import net.minecraft.world.entity.LivingEntity;

/** Ki sense: which entities can be sensed and targeted, and their battle power. */
public class KiSenseScan {
    /** A living, present entity can be targeted. */
    public static boolean canTarget(LivingEntity target, StatsData data) {
        return target != null && target.m_6084_() && !target.m_213877_();
    }

    /** Battle power read off the entity's health. */
    public static float getEntityBP(LivingEntity entity) {
        return entity == null ? 0f : entity.m_21233_() * 10f;
    }
}
