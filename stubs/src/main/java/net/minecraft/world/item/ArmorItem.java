// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.ArmorItem (Minecraft can't be had here).
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;

/** A piece of armour of a material, worn in one slot. */
public class ArmorItem extends Item {
    public enum Type {
        HELMET(EquipmentSlot.HEAD, "helmet"),
        CHESTPLATE(EquipmentSlot.CHEST, "chestplate"),
        LEGGINGS(EquipmentSlot.LEGS, "leggings"),
        BOOTS(EquipmentSlot.FEET, "boots");

        private final EquipmentSlot slot;
        private final String name;

        Type(EquipmentSlot slot, String name) {
            this.slot = slot;
            this.name = name;
        }

        public String m_266355_() {
            return getName();
        }

        public String getName() {
            return name;
        }
    }

    protected final Type f_265916_;
    protected final ArmorMaterial f_40350_;
    private final int defense;
    private final float toughness;

    /**
     * Unlike the game's, this constructor builds no armour, toughness or knockback attribute
     * modifiers, so defense and toughness only sit in these fields.
     */
    public ArmorItem(ArmorMaterial material, Type type, Properties properties) {
        super(properties.m_41499_(material.m_266425_(type)));
        this.f_40350_ = material;
        this.f_265916_ = type;
        this.defense = material.m_7366_(type);
        this.toughness = material.m_6651_();
    }

    public Type m_266204_() {
        return f_265916_;
    }

    public Type getType() {
        return m_266204_();
    }

    public int m_40404_() {
        return defense;
    }

    public int getDefense() {
        return m_40404_();
    }

}
