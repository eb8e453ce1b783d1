// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.PlayerEnderChestContainer (Minecraft can't be had here).
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;

/** A player's ender chest: 27 slots. */
public class PlayerEnderChestContainer extends SimpleContainer {
    public PlayerEnderChestContainer() {
        super(27);
    }
}
