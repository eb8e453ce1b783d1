// Stand-in for DragonMineZ's com.dragonminez.common.quest.rewards.TPSReward (DragonMineZ can't be had here).
package com.dragonminez.common.quest.rewards;

import com.dragonminez.common.quest.QuestReward;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Training points. */
public class TPSReward extends QuestReward {
    private final int amount;

    public TPSReward(int amount) {
        super(RewardType.TPS);
        this.amount = amount;
    }

    public int getAmount() { return amount; }

    public int scaledAmount(double rewardMultiplier) { return (int) Math.round(amount * rewardMultiplier); }

    /** Gives the scaled TP as a gain from play: DMZEvent.TPGainEvent is posted first and may change it. */
    @Override
    public void giveReward(ServerPlayer player, double factor) {
        int tp = scaledAmount(factor);
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(d -> d.getResources().addTrainingPoints(tp, true));
    }

    @Override
    public Component getDescription(double rewardMultiplier) {
        return Component.m_237110_("quest.dragonminez.reward.tps", new Object[]{scaledAmount(rewardMultiplier)});
    }
}
