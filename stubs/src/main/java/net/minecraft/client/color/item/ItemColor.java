// Stand-in for Minecraft 1.20.1's net.minecraft.client.color.item.ItemColor (Minecraft can't be had here).
package net.minecraft.client.color.item;

import net.minecraft.world.item.ItemStack;

/** Gives the tint colour of an item's tinted layers. */
@FunctionalInterface
public interface ItemColor {
    int m_92671_(ItemStack stack, int tintIndex);
}
