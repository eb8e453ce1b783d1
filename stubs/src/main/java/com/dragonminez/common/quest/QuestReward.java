// Stand-in for DragonMineZ's com.dragonminez.common.quest.QuestReward (DragonMineZ can't be had here).
package com.dragonminez.common.quest;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Something a quest gives; may be limited to some difficulties. */
public abstract class QuestReward {
    public enum RewardType { TPS, SKILL, ITEM, GENERIC_ITEM, TRANSFORMATION, KI_TECHNIQUE, ATTRIBUTES, ATTRIBUTE_POINTS, COMMAND, CUSTOM, PLACEHOLDER }

    private final RewardType type;
    private Set<Difficulty> difficulties = EnumSet.allOf(Difficulty.class);

    protected QuestReward(RewardType type) {
        this.type = type;
    }

    public RewardType getType() { return type; }

    public boolean isUnlockedFor(Difficulty difficulty) { return difficulty == null || difficulties.contains(difficulty); }

    public void setDifficulties(Set<Difficulty> difficulties) {
        this.difficulties = difficulties == null || difficulties.isEmpty() ? EnumSet.allOf(Difficulty.class) : EnumSet.copyOf(difficulties);
    }

    /** Gives the reward, amounts scaled by the factor. */
    public abstract void giveReward(ServerPlayer player, double factor);

    public void giveReward(ServerPlayer player) {
        giveReward(player, 1.0);
    }

    public Component getDescription() {
        return getDescription(1.0);
    }

    public abstract Component getDescription(double rewardMultiplier);
}
