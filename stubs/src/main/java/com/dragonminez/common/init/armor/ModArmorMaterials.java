// Stand-in for DragonMineZ's com.dragonminez.common.init.armor.ModArmorMaterials (DragonMineZ can't be had here).
package com.dragonminez.common.init.armor;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;

/** DragonMineZ's armour materials. */
public enum ModArmorMaterials implements ArmorMaterial {
    KIKONO("kikono", 15, new int[]{2, 5, 6, 2}, 10, 0.0F, 0.0F);

    private final String name;
    private final int durabilityMultiplier;
    private final int[] protection;
    private final int enchantmentValue;
    private final float toughness;
    private final float knockbackResistance;

    ModArmorMaterials(String name, int durabilityMultiplier, int[] protection, int enchantmentValue, float toughness, float knockbackResistance) {
        this.name = name;
        this.durabilityMultiplier = durabilityMultiplier;
        this.protection = protection;
        this.enchantmentValue = enchantmentValue;
        this.toughness = toughness;
        this.knockbackResistance = knockbackResistance;
    }

    @Override
    public int m_266425_(ArmorItem.Type type) { return 13 * durabilityMultiplier; }

    @Override
    public int m_7366_(ArmorItem.Type type) { return protection[Math.min(protection.length - 1, type.ordinal())]; }

    @Override
    public int m_6646_() { return enchantmentValue; }

    @Override
    public String m_6082_() { return "dragonminez:" + name; }

    @Override
    public float m_6651_() { return toughness; }

    @Override
    public float m_6649_() { return knockbackResistance; }
}
