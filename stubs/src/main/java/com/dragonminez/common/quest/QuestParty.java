// Stand-in for DragonMineZ's com.dragonminez.common.quest.QuestParty (DragonMineZ can't be had here).
package com.dragonminez.common.quest;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.server.level.ServerPlayer;

/** Party helpers of the quest system. */
public final class QuestParty {
    /** Blocks within which party members share quest progress. */
    public static final double SHARE_RANGE = 64.0;

    private QuestParty() {
    }

    public static PlayerQuestData questData(ServerPlayer player) {
        StatsData d = player == null ? null : StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return d == null ? null : d.getPlayerQuestData();
    }
}
