// Stand-in for DragonMineZ's com.dragonminez.common.quest.QuestObjective (DragonMineZ can't be had here).
package com.dragonminez.common.quest;

/** One goal of a quest; {@link #getRequired()} is how often it must be met. */
public class QuestObjective {
    public enum ObjectiveType { KILL, TALK_TO, BIOME, STRUCTURE, DIMENSION, SURVIVE_WAVES, ITEM, CUSTOM }

    private final ObjectiveType type;
    private int required = 1;

    public QuestObjective(ObjectiveType type) {
        this.type = type;
    }

    public ObjectiveType getType() { return type; }
    public int getRequired() { return required; }
    public void setRequired(int required) { this.required = Math.max(1, required); }
}
