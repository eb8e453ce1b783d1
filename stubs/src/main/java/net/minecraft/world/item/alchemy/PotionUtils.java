// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.alchemy.PotionUtils (Minecraft can't be had here).
package net.minecraft.world.item.alchemy;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/** Reads and writes the potion of a stack (tag "Potion"). */
public class PotionUtils {
    private PotionUtils() {
    }

    public static Potion m_43579_(ItemStack stack) {
        return m_43577_(stack.m_41783_());
    }

    public static Potion m_43577_(CompoundTag tag) {
        return tag == null ? Potions.f_43598_ : Potions.byId(tag.m_128461_("Potion"));
    }

}
