// Stand-in for DragonMineZ's com.dragonminez.common.network.C2S.ClaimQuestRewardC2S (DragonMineZ can't be had here).
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.ServerboundMessage;
import net.minecraft.server.level.ServerPlayer;

/** Claims the rewards of a finished quest. */
public class ClaimQuestRewardC2S implements ServerboundMessage {
    private final String questKey;

    public ClaimQuestRewardC2S(String questKey) {
        this.questKey = questKey;
    }

    public String questKey() { return questKey; }

    @Override
    public void handle(ServerPlayer sender) {
        com.dragonminez.common.quest.QuestService.claimRewards(sender, questKey);
    }
}
