// Helper of the DragonMineZ stand-ins: hands reward items to a player (DragonMineZ can't be had here).
package com.dragonminez.common.quest.rewards;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** Puts the item into the player's inventory (dropped when full); unknown ids are told on the console. */
final class RewardItems {
    private RewardItems() {
    }

    static void give(ServerPlayer player, String itemId, int count) {
        if (player == null || itemId == null) return;
        var item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(itemId));
        if (item == null) {
            System.out.println("[DragonMineZ] unknown reward item " + itemId + " for " + player.m_6302_());
            return;
        }
        ItemStack stack = new ItemStack(item, Math.max(1, count));
        if (!player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
    }
}
