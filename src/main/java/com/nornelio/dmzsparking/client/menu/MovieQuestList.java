/*
 * Lists the film quests numbered 1 to 50 in number order. Each number is looked up by quest id in
 * movies_saga, and numbers above 40 fall back to the saga and local id that Films gives. Numbers
 * found in neither place are skipped.
 */
package com.nornelio.dmzsparking.client.menu;

import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.Saga;
import com.nornelio.dmzsparking.menu.Films;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class MovieQuestList {

    public record Entry(int number, Saga saga, Quest quest, int index, String key) {}

    private MovieQuestList() {}

    public static List<Entry> entries(Map<String, Saga> sagas) {
        List<Entry> out = new ArrayList<>();
        for (int number = 1; number <= 50; number++) {
            Entry found = find(sagas.get("movies_saga"), number, number);
            // films past 40 may live in their own saga instead
            if (found == null && number > 40)
                found = find(sagas.get(Films.sagaId(number)), Films.localId(number), number);
            if (found != null) out.add(found);
        }
        return out;
    }

    /**
     * Returns the first quest whose id matches, with its position in the saga's list and its
     * saga-quest key; null when the saga or its quest list is missing.
     */
    private static Entry find(Saga saga, int id, int number) {
        if (saga == null || saga.getQuests() == null) return null;
        List<Quest> quests = saga.getQuests();
        for (int i = 0; i < quests.size(); i++) {
            Quest quest = quests.get(i);
            if (quest != null && quest.getId() == id)
                return new Entry(number, saga, quest, i,
                        PlayerQuestData.sagaQuestKey(saga.getId(), id));
        }
        return null;
    }
}
