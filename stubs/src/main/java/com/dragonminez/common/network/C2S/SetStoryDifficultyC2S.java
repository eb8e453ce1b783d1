// Stand-in for DragonMineZ's com.dragonminez.common.network.C2S.SetStoryDifficultyC2S (DragonMineZ can't be had here).
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.ServerboundMessage;
import com.dragonminez.common.quest.Difficulty;
import net.minecraft.server.level.ServerPlayer;

/** Chooses the story difficulty. */
public class SetStoryDifficultyC2S implements ServerboundMessage {
    private final Difficulty difficulty;

    public SetStoryDifficultyC2S(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    public Difficulty difficulty() { return difficulty; }

    @Override
    public void handle(ServerPlayer sender) {
        var data = com.dragonminez.common.stats.StatsProvider.get(com.dragonminez.common.stats.StatsCapability.INSTANCE, sender).orElse(null);
        if (data == null) return;
        data.getPlayerQuestData().setDifficulty(difficulty);
        // The changed progression goes back to the player's client.
        com.dragonminez.common.network.NetworkHandler.sendToPlayer(new com.dragonminez.common.network.S2C.ProgressionSyncS2C(sender), sender);
    }
}
