/*
 * Registers the revive-screen packets on a caller-supplied channel: the offer goes to the client
 * and the choice comes back, and both are handled on the main thread. The class keeps the channel
 * afterwards. Every send helper drops its packet silently until register has run.
 */
package com.nornelio.dmzsparking.living;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Packets for the revive screen. */
public final class ReviveNet {

    static final int OFFER = 39;
    static final int CHOICE = 40;

    /**
     * Volatile because other threads may read what register wrote. Each helper copies it to a
     * local first, so the null check and the send use the same channel.
     */
    private static volatile SimpleChannel channel;

    private ReviveNet() {}

    public static void register(SimpleChannel on) {
        on.messageBuilder(ReviveOfferS2C.class, OFFER, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(ReviveOfferS2C::encode).decoder(ReviveOfferS2C::new)
            .consumerMainThread(ReviveOfferS2C::handle).add();
        on.messageBuilder(ReviveChoiceC2S.class, CHOICE, NetworkDirection.PLAY_TO_SERVER)
            .encoder(ReviveChoiceC2S::encode).decoder(ReviveChoiceC2S::new)
            .consumerMainThread(ReviveChoiceC2S::handle).add();
        // Set only after both messages are added, so ready() turns true once the channel can carry
        // either one.
        channel = on;
    }

    static boolean ready() {
        return channel != null;
    }

    static void send(ServerPlayer player, ReviveOfferS2C packet) {
        var on = channel;
        if (on != null) on.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    /** Does nothing while the channel is not registered. */
    public static void choose(long token, String key) {
        var on = channel;
        if (on != null) on.sendToServer(new ReviveChoiceC2S(token, ReviveChoiceC2S.CHOOSE, key));
    }

    public static void later(long token) {
        var on = channel;
        if (on != null) on.sendToServer(new ReviveChoiceC2S(token, ReviveChoiceC2S.LATER, ""));
    }
}
