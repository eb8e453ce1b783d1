// Stand-in for DragonMineZ's com.dragonminez.common.quest.rewards.AttributesReward (DragonMineZ can't be had here).
package com.dragonminez.common.quest.rewards;

import com.dragonminez.common.quest.QuestReward;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Attribute points to assign. */
public class AttributesReward extends QuestReward {
    private final int points;

    public AttributesReward(int points) {
        super(RewardType.ATTRIBUTES);
        this.points = points;
    }

    public int getPoints() { return points; }
    public int getAmount() { return points; }

    @Override
    public void giveReward(ServerPlayer player, double factor) {
        int given = (int) Math.round(points * factor);
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(d ->
                d.getResources().setPendingAttributePoints(d.getResources().getPendingAttributePoints() + given));
    }

    @Override
    public Component getDescription(double rewardMultiplier) {
        return Component.m_237110_("quest.dragonminez.reward.attributes", new Object[]{(int) Math.round(points * rewardMultiplier)});
    }
}
