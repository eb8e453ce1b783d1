// Stand-in for DragonMineZ's com.dragonminez.client.gui.quest.QuestTreeLayoutHelper (DragonMineZ can't be had here).
package com.dragonminez.client.gui.quest;

import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.Saga;

/** Layout helpers of the quest tree. */
public class QuestTreeLayoutHelper {
    /** True when the saga (as the client knows it) lists the quest. */
    public static boolean belongsToSaga(Quest quest, String sagaId) {
        if (quest == null || sagaId == null) return false;
        Saga saga = QuestRegistry.getClientSaga(sagaId);
        if (saga == null || saga.getQuests() == null) return false;
        for (Quest q : saga.getQuests()) if (q != null && q.getId() == quest.getId()) return true;
        return false;
    }
}
