// Stand-in for DragonMineZ's com.dragonminez.common.quest.rewards.GenericItemReward (DragonMineZ can't be had here).
package com.dragonminez.common.quest.rewards;

import com.dragonminez.common.quest.QuestReward;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** An item reward written in the generic form of a quest file; it wraps an ItemReward. */
public class GenericItemReward extends QuestReward {
    private final ItemReward itemReward;

    public GenericItemReward(String itemId, int count) {
        super(RewardType.GENERIC_ITEM);
        this.itemReward = new ItemReward(itemId, count);
    }

    public ItemReward getItemReward() { return itemReward; }

    @Override
    public void giveReward(ServerPlayer player, double factor) {
        itemReward.giveReward(player, 1.0);
    }

    @Override
    public Component getDescription(double rewardMultiplier) {
        return itemReward.getDescription(1.0);
    }
}
