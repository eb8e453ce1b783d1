package com.nornelio.dmzsparking.quest;

import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.Saga;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;

import net.minecraft.world.entity.player.Player;

/**
 * Whether the player has cleared a DragonMineZ saga, read from DragonMineZ's
 * own quest progress.
 */
public final class QuestProgress {

    private QuestProgress() {}

    /** True once every quest in the named DragonMineZ saga has ended in SUCCESS. */
    public static boolean sagaCompleted(Player player, String sagaId) {
        // Missing stats count as not completed.
        PlayerQuestData data = data(player);
        if (data == null) {
            return false;
        }
        Saga saga = QuestRegistry.getSaga(sagaId);
        if (saga == null || saga.getQuests() == null || saga.getQuests().isEmpty()) {
            // Nothing to measure against yet - never treat unloaded data as progress.
            return false;
        }
        for (Quest quest : saga.getQuests()) {
            // Progress is keyed "<sagaId>:<quest id>"; any status other than SUCCESS fails the
            // saga.
            if (data.getQuestStatus(sagaId + ":" + quest.getId()) != PlayerQuestData.QuestStatus.SUCCESS) {
                return false;
            }
        }
        return true;
    }

    private static PlayerQuestData data(Player player) {
        // Any exception while reading the capability is logged and treated as no data, so the saga
        // counts as not completed.
        try {
            StatsData d = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            return d == null ? null : d.getPlayerQuestData();
        } catch (Exception e) {
            DMZSparking.LOGGER.error("[Quest] Progress of {} is not readable.", player.m_36316_().getName(), e);
            return null;
        }
    }
}
