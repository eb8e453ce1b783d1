// Stand-in for DragonMineZ's com.dragonminez.common.racial.impl.NamekAssimilation (DragonMineZ can't be had here).
package com.dragonminez.common.racial.impl;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.racial.RacialData;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Stats;
import net.minecraft.server.level.ServerPlayer;

/** Namekian assimilation: each slot adds a share of the player's stats as a named bonus, up to the configured count. */
public final class NamekAssimilation {
    private NamekAssimilation() {
    }

    /** Assimilates a source that is not a live entity (e.g. a companion); adds no slot when full. */
    public static void applyVirtualAssimilation(ServerPlayer player, StatsData data, java.util.UUID sourceId, String sourceName, double boost) {
        if (data == null) return;
        Integer max = ConfigManager.getServerConfig().getRacialSkills().getNamekian().getAssimilationAmount();
        RacialData racial = data.getRacialData();
        if (max != null && racial.getAssimilations().size() >= max) return;
        String bonus = "Assimilation_" + sourceId;
        for (String stat : Stats.KEYS) {
            data.getBonusStats().addBonusSplit(stat, bonus, "+", data.getStats().getStat(stat) * boost, true);
        }
        racial.getAssimilations().add(new RacialData.AssimilationSlot(sourceId, sourceName, bonus, boost));
        racial.addOwnedBonusName(bonus);
    }
}
