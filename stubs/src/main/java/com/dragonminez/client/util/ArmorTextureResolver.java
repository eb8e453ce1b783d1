// Stand-in for DragonMineZ's com.dragonminez.client.util.ArmorTextureResolver (DragonMineZ can't be had here).
package com.dragonminez.client.util;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/** The armour texture of an item: textures/armor/&lt;item&gt;_layer_1 (or _layer_2 for the legs). */
public class ArmorTextureResolver {
    public static ResourceLocation resolve(String modId, String itemId, EquipmentSlot slot, ItemStack stack) {
        boolean legs = slot != null && "LEGS".equals(slot.name());
        return new ResourceLocation(modId, "textures/armor/" + itemId + (legs ? "_layer_2" : "_layer_1") + ".png");
    }
}
