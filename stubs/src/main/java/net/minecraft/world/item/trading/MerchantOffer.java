// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.trading.MerchantOffer (Minecraft can't be had here).
package net.minecraft.world.item.trading;

import net.minecraft.world.item.ItemStack;

/** One trade: up to two costs, a result and how often it may be used. */
public class MerchantOffer {
    private final ItemStack baseCostA;
    private final ItemStack costB;
    private final ItemStack result;
    private int uses;
    private final int maxUses;
    private final int xp;
    private final float priceMultiplier;

    public MerchantOffer(ItemStack costA, ItemStack costB, ItemStack result, int uses, int maxUses, int xp,
                         float priceMultiplier) {
        this.baseCostA = costA;
        this.costB = costB;
        this.result = result;
        this.uses = uses;
        this.maxUses = maxUses;
        this.xp = xp;
        this.priceMultiplier = priceMultiplier;
    }

    public MerchantOffer(ItemStack costA, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this(costA, ItemStack.f_41583_, result, 0, maxUses, xp, priceMultiplier);
    }

    /** A copy of the trade, as a packet carries it. */
    public MerchantOffer copy() {
        return new MerchantOffer(baseCostA.m_41777_(), costB.m_41777_(), result.m_41777_(), uses, maxUses, xp, priceMultiplier);
    }

    public ItemStack m_45358_() {
        return baseCostA;
    }

    public ItemStack m_45364_() {
        return costB;
    }

    public ItemStack m_45368_() {
        return result;
    }

    public int m_45371_() {
        return uses;
    }

    public int m_45373_() {
        return maxUses;
    }

    /** Counts one use of the trade. */
    public void m_45374_() {
        uses++;
    }

    public boolean m_45380_() {
        return uses >= maxUses;
    }

}
