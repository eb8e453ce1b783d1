// Stand-in for DragonMineZ's com.dragonminez.client.systems.kisense.KiSenseScan (DragonMineZ can't be had here).
package com.dragonminez.client.systems.kisense;

import com.dragonminez.common.racial.impl.GlindDivinity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.util.TransformationsHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Ki sense: which entities can be sensed and targeted, and their battle power. */
public class KiSenseScan {
    /**
     * A living, present entity can be targeted; a player holding God Ki only by one who perceives divine ki.
     */
    public static boolean canTarget(LivingEntity target, StatsData data) {
        if (target == null || !target.m_6084_() || target.m_213877_()) return false;
        StatsData sensed = target instanceof Player other ? StatsProvider.get(StatsCapability.INSTANCE, other).orElse(null) : null;
        return sensed == null || !TransformationsHelper.hasGodKi(sensed)
                || GlindDivinity.canPerceiveDivineKi(Minecraft.m_91087_().f_91074_, data);
    }

    /** Battle power read off the entity's health. */
    public static float getEntityBP(LivingEntity entity) {
        return entity == null ? 0f : entity.m_21233_() * 10f;
    }
}
