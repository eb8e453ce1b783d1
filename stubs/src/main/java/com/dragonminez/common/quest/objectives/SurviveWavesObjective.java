// Stand-in for DragonMineZ's com.dragonminez.common.quest.objectives.SurviveWavesObjective (DragonMineZ can't be had here).
package com.dragonminez.common.quest.objectives;

import com.dragonminez.common.quest.QuestObjective;

/** Survive a number of enemy waves: the quest sends its enemy (count a wave) again until each wave is down. */
public class SurviveWavesObjective extends QuestObjective {
    private final int waves;
    private final String entityId;
    private final int perWave;

    public SurviveWavesObjective(int waves) {
        this(waves, "", 1);
    }

    public SurviveWavesObjective(int waves, String entityId, int perWave) {
        super(ObjectiveType.SURVIVE_WAVES);
        this.waves = waves;
        this.entityId = entityId == null ? "" : entityId;
        this.perWave = Math.max(1, perWave);
        setRequired(waves);
    }

    public int getWaves() { return waves; }
    public String getEntityId() { return entityId; }
    public int getPerWave() { return perWave; }
}
