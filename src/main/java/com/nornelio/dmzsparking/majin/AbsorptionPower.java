package com.nornelio.dmzsparking.majin;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.server.level.ServerPlayer;

/**
 * Applies the summed gains of every absorption as DragonMineZ bonus stats under one bonus name, then
 * syncs the player's stats to them.
 */
public final class AbsorptionPower {

    private static final String BONUS = "SparkingAbsorption";

    private AbsorptionPower() {}

    public static void apply(ServerPlayer player) {
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).resolve().orElse(null);
        if (stats == null || stats.getBonusStats() == null) return;

        int[] total = new int[AbsorptionState.STATS.length];
        // Every stored absorption counts, not just the worn one, so changing the selection does
        // not change the bonus.
        for (AbsorptionState.Entry entry : AbsorptionState.of(player).entries()) {
            int[] gain = entry.gain();
            for (int i = 0; i < total.length && i < gain.length; i++) total[i] += gain[i];
        }

        for (int i = 0; i < AbsorptionState.STATS.length; i++) {
            String stat = AbsorptionState.STATS[i];
            // A positive total sets the bonus; otherwise the bonus is removed.
            if (total[i] > 0) {
                stats.getBonusStats().addBonusSplit(stat, BONUS, "+", total[i], true);
            } else {
                stats.getBonusStats().removeBonusSplit(stat, BONUS);
            }
        }
        // Sent once, after all six stats are updated. Never sent when the player has no stats,
        // because of the early return.
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
    }
}
