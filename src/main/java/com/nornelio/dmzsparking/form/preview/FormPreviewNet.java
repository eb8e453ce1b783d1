package com.nornelio.dmzsparking.form.preview;

import com.nornelio.dmzsparking.client.FormPreviewScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The message that tells a client to open the form preview.
 */
public final class FormPreviewNet {

    /** Message id on the channel the preview is registered on. */
    static final int ID = 51;

    /** Longest form key sent and read; longer ones are cut when encoded. */
    private static final int KEY_MOST = 96;

    /**
     * Volatile, so a send on another thread sees the channel once register has run.
     */
    private static volatile SimpleChannel channel;

    private FormPreviewNet() {}

    /** Registers the open message on the given channel and sends on it from then on. */
    public static void register(SimpleChannel on) {
        // ID 51 must not clash with another message on the same channel.
        on.messageBuilder(Open.class, ID, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(Open::encode).decoder(Open::new)
            .consumerMainThread(Open::handle).add();
        // The channel is stored after the message is added, so send never uses a channel without
        // it.
        channel = on;
    }

    /** Sends one open command; false when no channel is registered. {@code form} empty means: from the start. */
    static boolean send(ServerPlayer player, String form) {
        SimpleChannel to = channel;
        if (to == null) return false;
        // The message goes only to this player.
        to.send(PacketDistributor.PLAYER.with(() -> player), new Open(form));
        return true;
    }

    /** Opens the preview on the client at the given form. */
    public record Open(String form) {

        public Open(FriendlyByteBuf buffer) {
            // The read limit equals the write limit of 96.
            this(buffer.m_130136_(KEY_MOST));
        }

        public void encode(FriendlyByteBuf buffer) {
            // an over-wide name is cut here so it stays within the client's read limit
            buffer.m_130072_(form.length() > KEY_MOST ? form.substring(0, KEY_MOST) : form, KEY_MOST);
        }

        public void handle(Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // The nested supplier keeps FormPreviewScreen from being loaded anywhere but a client,
            // and the work runs on the main thread.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> FormPreviewScreen.open(form)));
            // Marked handled whatever side this runs on.
            context.setPacketHandled(true);
        }
    }
}
