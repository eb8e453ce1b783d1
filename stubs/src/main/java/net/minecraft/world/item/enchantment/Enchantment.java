// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.enchantment.Enchantment (Minecraft can't be had here).
package net.minecraft.world.item.enchantment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.EquipmentSlot;

/** A kind of enchantment: rarity, category, slots and levels. */
public abstract class Enchantment {
    public enum Rarity {
        COMMON(10),
        UNCOMMON(5),
        RARE(2),
        VERY_RARE(1);

        private final int weight;

        Rarity(int weight) {
            this.weight = weight;
        }

    }

    /** Ids of enchantments whose id is known (built-in ones, and ones named by registration). */
    private static final Map<Enchantment, String> IDS = new ConcurrentHashMap<>();

    private final Rarity rarity;
    public final EnchantmentCategory f_44672_;
    private final EquipmentSlot[] slots;

    protected Enchantment(Rarity rarity, EnchantmentCategory category, EquipmentSlot[] slots) {
        this.rarity = rarity;
        this.f_44672_ = category;
        this.slots = slots;
    }

    /** Records the id an enchantment is stored under in item tags. */
    public static void name(Enchantment enchantment, String id) {
        IDS.put(enchantment, id);
    }

    /** The id this enchantment is stored under in item tags. */
    public String storageId() {
        String id = IDS.get(this);
        return id != null ? id : getClass().getName();
    }

    public int m_6586_() {
        return 1;
    }

    public int getMaxLevel() {
        return m_6586_();
    }

    public EquipmentSlot[] slots() {
        return slots;
    }

    @Override
    public String toString() {
        return storageId();
    }
}
