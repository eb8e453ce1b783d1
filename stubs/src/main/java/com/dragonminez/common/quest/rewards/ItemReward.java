// Stand-in for DragonMineZ's com.dragonminez.common.quest.rewards.ItemReward (DragonMineZ can't be had here).
package com.dragonminez.common.quest.rewards;

import com.dragonminez.common.quest.QuestReward;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** A stack of an item, by id. */
public class ItemReward extends QuestReward {
    private final String itemId;
    private final int count;

    public ItemReward(String itemId, int count) {
        super(RewardType.ITEM);
        this.itemId = itemId;
        this.count = count;
    }

    public String getItemId() { return itemId; }
    public int getCount() { return count; }

    /** The stack this reward gives (empty when the item is unknown). */
    public net.minecraft.world.item.ItemStack getItemStack() {
        var item = net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(new net.minecraft.resources.ResourceLocation(itemId));
        return item == null ? net.minecraft.world.item.ItemStack.f_41583_ : new net.minecraft.world.item.ItemStack(item, Math.max(1, count));
    }

    @Override
    public void giveReward(ServerPlayer player, double factor) {
        RewardItems.give(player, itemId, Math.max(1, (int) Math.round(count * factor)));
    }

    @Override
    public Component getDescription(double rewardMultiplier) {
        return Component.m_237110_("quest.dragonminez.reward.item", new Object[]{count, itemId});
    }
}
