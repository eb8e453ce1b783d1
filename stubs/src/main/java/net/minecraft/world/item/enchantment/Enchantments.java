// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.enchantment.Enchantments (Minecraft can't be had here).
package net.minecraft.world.item.enchantment;

import net.minecraft.world.entity.EquipmentSlot;

/** The built-in enchantments the mod names. */
public class Enchantments {
    private static final EquipmentSlot[] ARMOR_SLOTS = {
        EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    /** Protection. */
    public static final Enchantment f_44965_ = named("minecraft:protection",
            new Enchantment(Enchantment.Rarity.COMMON, EnchantmentCategory.ARMOR, ARMOR_SLOTS) {
                // Only the level cap is set; the game's protection also defines costs and damage
                // reduction.
                @Override
                public int m_6586_() {
                    return 4;
                }
            });

    private Enchantments() {
    }

    private static Enchantment named(String id, Enchantment enchantment) {
        Enchantment.name(enchantment, id);
        return enchantment;
    }
}
