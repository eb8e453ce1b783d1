// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.trading.Merchant (Minecraft can't be had here).
package net.minecraft.world.item.trading;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Something a player trades with. */
public interface Merchant {
    void m_7189_(Player player);

    Player m_7962_();

    MerchantOffers m_6616_();

    void m_6255_(MerchantOffers offers);

    void m_6996_(MerchantOffer offer);

    void m_7713_(ItemStack stack);

    int m_7809_();

    void m_6621_(int xp);

    boolean m_7826_();

    SoundEvent m_7596_();

    boolean m_183595_();

    default boolean m_7862_() {
        return false;
    }

    /**
     * Opens the trading menu for the player with the title; the level is shown with the offers.
     * The player's client is sent the offers for the menu it opens.
     */
    default void m_45301_(Player player, net.minecraft.network.chat.Component title, int level) {
        java.util.OptionalInt id = player.m_5893_(new net.minecraft.world.SimpleMenuProvider(
                (containerId, inventory, who) -> new net.minecraft.world.inventory.MerchantMenu(containerId, inventory, this),
                title));
        if (id.isPresent()) {
            m_7189_(player);
            MerchantOffers offers = m_6616_();
            if (!offers.isEmpty()) {
                player.sendMerchantOffers(id.getAsInt(), offers);
            }
        }
    }

    default void openTradingScreen(Player player, net.minecraft.network.chat.Component title, int level) {
        m_45301_(player, title, level);
    }
}
