package com.nornelio.dmzsparking.origin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Network transport for the start choice card: server form {@link StartChoiceS2C},
 * client answer {@link StartChoiceC2S}.
 */
public final class StartChoiceNet {

    /** Packet discriminators: the card (S2C) and the answer (C2S). */
    static final int SHOW = 45;
    /**
     * Discriminators must be unique on the shared channel and identical on client and server.
     */
    static final int CHOICE = 46;

    /**
     * Volatile because registration and sending may run on different threads.
     */
    private static volatile SimpleChannel channel;

    private StartChoiceNet() {
    }

    /** Registers both directions on the given channel. */
    public static void register(SimpleChannel on) {
        on.messageBuilder(StartChoiceS2C.class, SHOW, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(StartChoiceS2C::encode).decoder(StartChoiceS2C::new)
                .consumerMainThread(StartChoiceS2C::handle).add();
        on.messageBuilder(StartChoiceC2S.class, CHOICE, NetworkDirection.PLAY_TO_SERVER)
                .encoder(StartChoiceC2S::encode).decoder(StartChoiceC2S::new)
                .consumerMainThread(StartChoiceC2S::handle).add();
        // Published only after both directions are registered, so send never sees a
        // half-registered channel.
        channel = on;
    }

    /** Sends the card to the player. Without a registered channel nothing is sent. */
    static void send(ServerPlayer player, StartChoiceS2C packet) {
        SimpleChannel on = channel;
        // Before registration, cards are silently dropped.
        if (on != null) on.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    /** Client: sends the player's choice to the server. */
    public static void choose(String choice) {
        SimpleChannel on = channel;
        // The choice string goes unchecked here; the server gate in StartChoice.refusal decides.
        if (on != null) on.sendToServer(new StartChoiceC2S(choice));
    }
}
