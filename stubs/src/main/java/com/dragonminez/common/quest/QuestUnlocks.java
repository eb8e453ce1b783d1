// Stand-in for DragonMineZ's com.dragonminez.common.quest.QuestUnlocks (DragonMineZ can't be had here).
package com.dragonminez.common.quest;

import net.minecraft.world.entity.player.Player;

/** Checks on quests a player finished. */
public final class QuestUnlocks {
    private QuestUnlocks() {
    }

    public static boolean isCompleted(Player player, String questKey) {
        var d = com.dragonminez.common.stats.StatsProvider.get(com.dragonminez.common.stats.StatsCapability.INSTANCE, player).orElse(null);
        return d != null && d.getPlayerQuestData().isQuestCompleted(questKey);
    }
}
