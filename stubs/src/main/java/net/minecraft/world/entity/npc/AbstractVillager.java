// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.npc.AbstractVillager (Minecraft can't be had here).
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

/** A mob that trades with players. */
public abstract class AbstractVillager extends net.minecraft.world.entity.PathfinderMob
        implements net.minecraft.world.item.trading.Merchant {
    private Player tradingPlayer;
    protected MerchantOffers f_35261_;

    protected AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_7189_(Player player) {
        this.tradingPlayer = player;
    }

    @Override
    public Player m_7962_() {
        return tradingPlayer;
    }

    @Override
    public MerchantOffers m_6616_() {
        // Left empty here; the game's fills new offers through updateTrades.
        if (f_35261_ == null) {
            f_35261_ = new MerchantOffers();
        }
        return f_35261_;
    }

    @Override
    public void m_6255_(MerchantOffers offers) {
        this.f_35261_ = offers;
    }

    /**
     * Only counts a use; the game's also rewards trade experience.
     */
    @Override
    public void m_6996_(MerchantOffer offer) {
        offer.m_45374_();
    }
}
