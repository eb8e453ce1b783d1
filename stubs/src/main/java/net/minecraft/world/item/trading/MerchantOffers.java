// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.trading.MerchantOffers (Minecraft can't be had here).
package net.minecraft.world.item.trading;

import java.util.ArrayList;

/** The list of a merchant's offers. */
public class MerchantOffers extends ArrayList<MerchantOffer> {
    public MerchantOffers() {
    }

    /** The offer the two payments pay for: the one picked (its index) when they do, else the first they do. */
    public MerchantOffer getRecipeFor(net.minecraft.world.item.ItemStack a, net.minecraft.world.item.ItemStack b, int picked) {
        if (picked >= 0 && picked < size() && get(picked).satisfiedBy(a, b)) return get(picked);
        for (MerchantOffer offer : this) if (offer.satisfiedBy(a, b)) return offer;
        return null;
    }
}
