// Stand-in for DragonMineZ's com.dragonminez.common.quest.objectives.BiomeObjective (DragonMineZ can't be had here).
package com.dragonminez.common.quest.objectives;

import com.dragonminez.common.quest.QuestObjective;

/** Objective of type BIOME, met at the given biomeId. */
public class BiomeObjective extends QuestObjective {
    private final String biomeId;

    public BiomeObjective(String biomeId) {
        super(ObjectiveType.BIOME);
        this.biomeId = biomeId;
    }

    public String getBiomeId() { return biomeId; }
}
