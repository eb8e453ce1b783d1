// Stand-in for DragonMineZ's com.dragonminez.client.render.layer.DMZCustomArmorLayer (DragonMineZ can't be had here).
package com.dragonminez.client.render.layer;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/** DragonMineZ's own armour models; works out the chest piece to show. Draws nothing. */
public class DMZCustomArmorLayer {
    /** The chest armour to draw, or null when the chest slot is empty. */
    private ItemStack resolveChestArmorStack(AbstractClientPlayer animatable) {
        ItemStack chest = animatable.m_6844_(EquipmentSlot.CHEST);
        return chest == null || chest.m_41619_() ? null : chest;
    }
}
