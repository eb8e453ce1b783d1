// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.crafting.Recipe (Minecraft can't be had here).
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** A recipe known by id. */
public interface Recipe<C extends Container> {
    ResourceLocation m_6423_();

    default ItemStack m_8043_(net.minecraft.core.RegistryAccess access) {
        return ItemStack.f_41583_;
    }
}
