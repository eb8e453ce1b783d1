// Stand-in for DragonMineZ's com.dragonminez.server.util.RacialSkillLogic (DragonMineZ can't be had here).
package com.dragonminez.server.util;

import com.dragonminez.common.stats.StatsData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public class RacialSkillLogic {
    /** A Majin absorbs the target: the kill is finalized with full absorption. */
    public static void handleMajinAbsorption(ServerPlayer player, StatsData data, LivingEntity target) {
        if (player == null || target == null) return;
        finalizeKill(player, data, target, 1.0);
    }

    /** Removes the absorbed target. */
    public static void finalizeKill(ServerPlayer player, StatsData data, LivingEntity target, double share) {
        target.m_146870_();
    }
}
