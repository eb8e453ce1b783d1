// Stand-in for DragonMineZ's com.dragonminez.common.quest.objectives.TalkToObjective (DragonMineZ can't be had here).
package com.dragonminez.common.quest.objectives;

import com.dragonminez.common.quest.QuestObjective;

/** Objective of type TALK_TO, met at the given npcId. */
public class TalkToObjective extends QuestObjective {
    private final String npcId;

    public TalkToObjective(String npcId) {
        super(ObjectiveType.TALK_TO);
        this.npcId = npcId;
    }

    public String getNpcId() { return npcId; }
}
