// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundMerchantOffersPacket (Minecraft can't be had here).
package net.minecraft.network.protocol.game;

import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/** Tells the client the offers of the merchant menu it has open, copied as they were when sent. */
public class ClientboundMerchantOffersPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final int containerId;
    private final MerchantOffers offers = new MerchantOffers();

    public ClientboundMerchantOffersPacket(int containerId, MerchantOffers offers) {
        this.containerId = containerId;
        for (MerchantOffer offer : offers) this.offers.add(offer.copy());
    }

    public int getContainerId() {
        return containerId;
    }

    public MerchantOffers getOffers() {
        return offers;
    }
}
