// Stand-in for DragonMineZ's com.dragonminez.common.quest.Saga (DragonMineZ can't be had here).
package com.dragonminez.common.quest;

import java.util.ArrayList;
import java.util.List;

/** A saga: ordered saga quests, opened after a previous saga. */
public class Saga {
    /** What opens the saga. */
    public record SagaRequirements(String previousSagaId) {
    }

    private final String id;
    private String name;
    private String questFolder;
    private SagaRequirements requirements;
    private final List<Quest> quests = new ArrayList<>();

    public Saga(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public void setName(String v) { name = v; }
    public String getQuestFolder() { return questFolder; }
    public void setQuestFolder(String v) { questFolder = v; }
    public SagaRequirements getRequirements() { return requirements; }
    public void setRequirements(SagaRequirements v) { requirements = v; }
    public List<Quest> getQuests() { return quests; }

    public Quest getQuest(int questId) {
        for (Quest q : quests) if (q.getId() == questId) return q;
        return null;
    }
}
