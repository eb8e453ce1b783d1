// Stand-in for DragonMineZ's com.dragonminez.common.quest.objectives.StructureObjective (DragonMineZ can't be had here).
package com.dragonminez.common.quest.objectives;

import com.dragonminez.common.quest.QuestObjective;

/** Objective of type STRUCTURE, met at the given structureId. */
public class StructureObjective extends QuestObjective {
    private final String structureId;

    public StructureObjective(String structureId) {
        super(ObjectiveType.STRUCTURE);
        this.structureId = structureId;
    }

    public String getStructureId() { return structureId; }
}
