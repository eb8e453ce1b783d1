// Stand-in for DragonMineZ's com.dragonminez.common.quest.rewards.SkillReward (DragonMineZ can't be had here).
package com.dragonminez.common.quest.rewards;

import com.dragonminez.common.quest.QuestReward;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Raises a skill to a level (never lowers it). */
public class SkillReward extends QuestReward {
    private final String skill;
    private final int level;

    public SkillReward(String skill, int level) {
        super(RewardType.SKILL);
        this.skill = skill;
        this.level = level;
    }

    public String getSkill() { return skill; }
    public int getLevel() { return level; }

    @Override
    public void giveReward(ServerPlayer player, double factor) {
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(d -> d.grantSkillLevel(skill, level));
    }

    @Override
    public Component getDescription(double rewardMultiplier) {
        return Component.m_237110_("quest.dragonminez.reward.skill", new Object[]{skill, level});
    }
}
