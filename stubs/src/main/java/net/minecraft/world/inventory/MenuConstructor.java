// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.MenuConstructor (Minecraft can't be had here).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

/** Makes a menu for a container id, inventory and player. */
@FunctionalInterface
public interface MenuConstructor {
    AbstractContainerMenu m_39953_(int containerId, Inventory inventory, Player player);
}
