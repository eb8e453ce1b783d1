// Stand-in for DragonMineZ's com.dragonminez.server.events.players.combat.SpeedDodgeHandler (DragonMineZ can't be had here).
package com.dragonminez.server.events.players.combat;

import com.dragonminez.common.config.CombatConfig;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class SpeedDodgeHandler {
    /** Highest dodge chance (0..1) meditation gives, halved against players. */
    public static double maxChance(int meditation, boolean againstPlayer, CombatConfig config) {
        if (meditation <= 0) return 0.0;
        double chance = Math.min(0.5, meditation * 0.05);
        return againstPlayer ? chance / 2.0 : chance;
    }

    /** Dodge chance of the defender against this attacker. */
    public static double dodgeChance(StatsData data, LivingEntity attacker, int meditation, CombatConfig config) {
        return maxChance(meditation, attacker instanceof Player, config);
    }
}
