// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.trading.MerchantOffers (Minecraft can't be had here).
package net.minecraft.world.item.trading;

import java.util.ArrayList;

/** The list of a merchant's offers. */
public class MerchantOffers extends ArrayList<MerchantOffer> {
    public MerchantOffers() {
    }
}
