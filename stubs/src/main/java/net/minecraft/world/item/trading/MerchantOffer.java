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

    /** Whether the two payments pay for the trade: each the cost's item, at least as many (none where it costs none). */
    public boolean satisfiedBy(ItemStack a, ItemStack b) {
        return pays(a, baseCostA) && pays(b, costB);
    }

    private static boolean pays(ItemStack given, ItemStack cost) {
        return cost.m_41619_() ? given.m_41619_() : ItemStack.m_150942_(given, cost) && given.m_41613_() >= cost.m_41613_();
    }

    /** Takes the costs out of the two payments, when they pay for the trade. */
    public boolean take(ItemStack a, ItemStack b) {
        if (!satisfiedBy(a, b)) return false;
        a.m_41774_(baseCostA.m_41613_());
        if (!costB.m_41619_()) b.m_41774_(costB.m_41613_());
        return true;
    }

}
