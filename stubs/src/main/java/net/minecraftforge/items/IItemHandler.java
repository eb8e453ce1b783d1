// Stand-in for Forge's net.minecraftforge.items.IItemHandler (Forge can't be had here).
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

/** Slots of items that can be read, filled and emptied. */
public interface IItemHandler {
    int getSlots();

    ItemStack getStackInSlot(int slot);

    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    ItemStack extractItem(int slot, int amount, boolean simulate);

    int getSlotLimit(int slot);

    default boolean isItemValid(int slot, ItemStack stack) {
        return true;
    }
}
