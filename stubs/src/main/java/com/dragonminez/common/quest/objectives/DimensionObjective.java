// Stand-in for DragonMineZ's com.dragonminez.common.quest.objectives.DimensionObjective (DragonMineZ can't be had here).
package com.dragonminez.common.quest.objectives;

import com.dragonminez.common.quest.QuestObjective;

/** Objective of type DIMENSION, met at the given dimensionId. */
public class DimensionObjective extends QuestObjective {
    private final String dimensionId;

    public DimensionObjective(String dimensionId) {
        super(ObjectiveType.DIMENSION);
        this.dimensionId = dimensionId;
    }

    public String getDimensionId() { return dimensionId; }
}
