// Stand-in for DragonMineZ's com.dragonminez.common.network.C2S.ClaimAllQuestRewardsC2S (DragonMineZ can't be had here).
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.ServerboundMessage;
import net.minecraft.server.level.ServerPlayer;

/** Claims every open reward. */
public class ClaimAllQuestRewardsC2S implements ServerboundMessage {
    public ClaimAllQuestRewardsC2S() {
    }


    @Override
    public void handle(ServerPlayer sender) {
        var data = com.dragonminez.common.stats.StatsProvider.get(com.dragonminez.common.stats.StatsCapability.INSTANCE, sender).orElse(null);
        if (data == null) return;
        for (String key : data.getPlayerQuestData().getCompletedQuestIds()) com.dragonminez.common.quest.QuestService.claimRewards(sender, key);
    }
}
