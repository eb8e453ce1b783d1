// Stand-in for DragonMineZ's com.dragonminez.common.util.CuriosUtil (DragonMineZ can't be had here).
package com.dragonminez.common.util;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Curios slots (head_tech and the like). Curios is not present, so worn accessories are looked for in
 * the player's armour and inventory; the slot name is kept for the caller's intent.
 */
public final class CuriosUtil {
    private CuriosUtil() {
    }

    /** The first stack whose item id path contains the given name, or the empty stack. */
    public static ItemStack getFirstStackForItem(Player player, String slot, String itemName) {
        if (player == null || itemName == null) return ItemStack.f_41583_;
        List<ItemStack> all = new ArrayList<>(player.m_150109_().f_35975_);
        all.addAll(player.m_150109_().f_35974_);
        for (ItemStack stack : all) {
            if (stack == null || stack.m_41619_()) continue;
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            if (id != null && id.m_135815_().contains(itemName)) return stack;
        }
        return ItemStack.f_41583_;
    }
}
