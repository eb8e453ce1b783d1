package com.nornelio.dmzsparking.living;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The messages of a resident's menu on a given channel. Two messages - MENU goes server to client,
 * CHOICE goes client to server - both in the PLAY phase.
 */
public final class InteractNet {

    /** Message ids on the channel. */
    static final int MENU = 42;
    /**
     * Ids must be unique on the channel and the same on both sides.
     */
    static final int CHOICE = 43;

    private static volatile SimpleChannel channel;

    private InteractNet() {
    }

    public static void register(SimpleChannel on) {
        on.messageBuilder(InteractMenuS2C.class, MENU, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(InteractMenuS2C::encode)
                .decoder(InteractMenuS2C::new)
                .consumerMainThread(InteractMenuS2C::handle)
                .add();
        on.messageBuilder(InteractChoiceC2S.class, CHOICE, NetworkDirection.PLAY_TO_SERVER)
                .encoder(InteractChoiceC2S::encode)
                .decoder(InteractChoiceC2S::new)
                .consumerMainThread(InteractChoiceC2S::handle)
                .add();
        // Published only after both messages are registered. volatile lets other threads see it.
        channel = on;
    }

    static boolean ready() {
        return channel != null;
    }

    /** To the one player - a menu is never broadcast. */
    static void send(ServerPlayer player, InteractMenuS2C packet) {
        SimpleChannel on = channel;
        // Before register has run, the menu is silently not sent.
        if (on != null) on.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    /** From the client to the server. */
    public static void choose(long token, int entity, String action) {
        SimpleChannel on = channel;
        // Before register has run, the choice is silently dropped.
        if (on != null) on.sendToServer(new InteractChoiceC2S(token, entity, action));
    }
}
