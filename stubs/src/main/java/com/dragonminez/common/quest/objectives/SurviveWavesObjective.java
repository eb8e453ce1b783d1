// Stand-in for DragonMineZ's com.dragonminez.common.quest.objectives.SurviveWavesObjective (DragonMineZ can't be had here).
package com.dragonminez.common.quest.objectives;

import com.dragonminez.common.quest.QuestObjective;

/** Survive a number of enemy waves. */
public class SurviveWavesObjective extends QuestObjective {
    private final int waves;

    public SurviveWavesObjective(int waves) {
        super(ObjectiveType.SURVIVE_WAVES);
        this.waves = waves;
        setRequired(waves);
    }

    public int getWaves() { return waves; }
}
