// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.ArmorMaterials (Minecraft can't be had here).
package net.minecraft.world.item;

/** The built-in armour materials. */
public enum ArmorMaterials implements ArmorMaterial {
    LEATHER("leather", 5, new int[] {1, 2, 3, 1}, 15, 0.0f, 0.0f),
    CHAIN("chainmail", 15, new int[] {1, 4, 5, 2}, 12, 0.0f, 0.0f),
    IRON("iron", 15, new int[] {2, 5, 6, 2}, 9, 0.0f, 0.0f),
    GOLD("gold", 7, new int[] {1, 3, 5, 2}, 25, 0.0f, 0.0f),
    DIAMOND("diamond", 33, new int[] {3, 6, 8, 3}, 10, 2.0f, 0.0f),
    TURTLE("turtle", 25, new int[] {2, 5, 6, 2}, 9, 0.0f, 0.0f),
    NETHERITE("netherite", 37, new int[] {3, 6, 8, 3}, 15, 3.0f, 0.1f);

    /**
     * Read through index, this table gives boots 11, leggings 16, chestplate 15 and helmet 13, so
     * an iron helmet gets 195. The game's gives boots 13, leggings 15, chestplate 16 and helmet
     * 11, so 165.
     */
    private static final int[] HEALTH_PER_SLOT = {11, 16, 15, 13};

    private final String name;
    private final int durabilityMultiplier;
    private final int[] protection;
    private final int enchantmentValue;
    private final float toughness;
    private final float knockbackResistance;

    ArmorMaterials(String name, int durabilityMultiplier, int[] protection, int enchantmentValue, float toughness,
                   float knockbackResistance) {
        this.name = name;
        this.durabilityMultiplier = durabilityMultiplier;
        this.protection = protection;
        this.enchantmentValue = enchantmentValue;
        this.toughness = toughness;
        this.knockbackResistance = knockbackResistance;
    }

    /** Index of a type counted from the boots (boots 0 ... helmet 3). */
    private static int index(ArmorItem.Type type) {
        return 3 - type.ordinal();
    }

    @Override
    public int m_266425_(ArmorItem.Type type) {
        return HEALTH_PER_SLOT[index(type)] * durabilityMultiplier;
    }

    @Override
    public int m_7366_(ArmorItem.Type type) {
        return protection[index(type)];
    }

    @Override
    public int m_6646_() {
        return enchantmentValue;
    }

    @Override
    public String m_6082_() {
        return name;
    }

    @Override
    public float m_6651_() {
        return toughness;
    }

    @Override
    public float m_6649_() {
        return knockbackResistance;
    }
}
