// Stand-in for DragonMineZ's com.dragonminez.common.network.C2S.SetTrackedQuestC2S (DragonMineZ can't be had here).
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.ServerboundMessage;
import net.minecraft.server.level.ServerPlayer;

/** Tracks a quest on the HUD. */
public class SetTrackedQuestC2S implements ServerboundMessage {
    private final String questKey;

    public SetTrackedQuestC2S(String questKey) {
        this.questKey = questKey;
    }

    public String questKey() { return questKey; }

    @Override
    public void handle(ServerPlayer sender) {
        var data = com.dragonminez.common.stats.StatsProvider.get(com.dragonminez.common.stats.StatsCapability.INSTANCE, sender).orElse(null);
        if (data == null) return;
        data.getPlayerQuestData().setTrackedQuestId(questKey);
        com.dragonminez.common.network.S2C.StatsSyncS2C.sendRequested(sender);
    }
}
