// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.CraftingContainer (Minecraft can't be had here).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;

/** The grid of a crafting menu. */
public interface CraftingContainer extends Container {
    int m_39347_();

    int m_39346_();
}
