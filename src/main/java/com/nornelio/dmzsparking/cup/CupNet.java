/*
 * Registers the tournament screen's two messages on a channel supplied by the caller and keeps
 * that channel. Server code uses it to send an offer to one player, and client code uses it to
 * send an action to the server. register must run first, because send and ask silently drop
 * packets while no channel is stored.
 */
package com.nornelio.dmzsparking.cup;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Der eine Channel unserer Turnier-Bühne.
 */
public final class CupNet {

    static final int OFFER = 53;
    static final int ACTION = 54;

    /**
     * Written by register and read by send and ask, which may run on other threads; volatile makes
     * the stored channel visible to them.
     */
    private static volatile SimpleChannel channel;

    private CupNet() {}

    public static void register(SimpleChannel on) {
        on.messageBuilder(CupOfferS2C.class, OFFER, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(CupOfferS2C::encode).decoder(CupOfferS2C::new)
                .consumerMainThread(CupOfferS2C::handle).add();
        on.messageBuilder(CupActionC2S.class, ACTION, NetworkDirection.PLAY_TO_SERVER)
                .encoder(CupActionC2S::encode).decoder(CupActionC2S::new)
                .consumerMainThread(CupActionC2S::handle).add();
        channel = on;
    }

    /** Serverseite: das Angebot an genau einen Spieler. */
    static void send(ServerPlayer player, CupOfferS2C packet) {
        // Copied to a local so that the null check and the send use the same value.
        SimpleChannel on = channel;
        if (on != null) on.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    /** Clientseite: eine Bitte an den Server. */
    public static void ask(CupActionC2S packet) {
        SimpleChannel on = channel;
        if (on != null) on.sendToServer(packet);
    }
}
