/*
 * Carries the form-look comparison between server and client over a Forge SimpleChannel: Look goes
 * from server to client, ShotDone goes from client to server. register adds both messages, hands
 * the same channel to FormBuilderNet, and only then stores it. Until that happens, send returns
 * false and done sends nothing. Every string is cut to TEXT_MOST characters before it is written
 * and is read back with the same limit, so the encoder and decoder always agree on the bound.
 */
package com.nornelio.dmzsparking.form.preview;

import com.nornelio.dmzsparking.client.FormLookOverlay;
import com.nornelio.dmzsparking.form.builder.FormBuilderNet;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class FormLookNet {

    /**
     * Message discriminators that tell Look and ShotDone apart on the shared channel.
     */
    static final int ID = 55;
    static final int DONE_ID = 56;

    /**
     * A 100-character form name is sent as its first 96 characters, so the write never goes past
     * the length the reader accepts.
     */
    private static final int TEXT_MOST = 96;

    /** Operations of the server → client {@link Look} message. */
    public static final byte OFF = 0;
    public static final byte OVERLAY = 1;
    public static final byte PARTICLES = 2;
    public static final byte SHELL = 3;
    public static final byte OUTLINE = 4;
    public static final byte SHOT = 5;
    public static final byte BUILDER = 6;

    private static volatile SimpleChannel channel;

    private FormLookNet() {}

    public static void register(SimpleChannel ch) {
        ch.messageBuilder(Look.class, ID, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Look::encode)
                .decoder(Look::new)
                .consumerMainThread(Look::handle)
                .add();
        ch.messageBuilder(ShotDone.class, DONE_ID, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ShotDone::encode)
                .decoder(ShotDone::new)
                .consumerMainThread(ShotDone::handle)
                .add();
        FormBuilderNet.register(ch);
        // Stored last, after every message is added, so send and done cannot use a channel that is
        // only partly built; volatile makes the value visible to other threads.
        channel = ch;
    }

    /** Server side: ask the player to compare. False means no channel, no effect. */
    public static boolean send(ServerPlayer player, Look look) {
        // Reads the field once, so the null check and the send use the same channel.
        SimpleChannel ch = channel;
        if (ch == null) return false;
        ch.send(PacketDistributor.PLAYER.with(() -> player), look);
        return true;
    }

    /** Client side: tell the server whether the shot worked. */
    public static void done(boolean ok, String note) {
        SimpleChannel ch = channel;
        if (ch != null) ch.sendToServer(new ShotDone(ok, note));
    }

    /**
     * op is one of the constants above. For PARTICLES, mode is the setting's ordinal and stardust
     * is its mix value. For SHELL, mode is 1 for on and 0 for off.
     */
    public record Look(byte op, String form, String cut, int mode, int stardust) {

        public Look(FriendlyByteBuf buf) {
            // The read order must match encode field for field.
            this(buf.readByte(), buf.m_130136_(TEXT_MOST), buf.m_130136_(TEXT_MOST),
                    buf.m_130242_(), buf.m_130242_());
        }

        public void encode(FriendlyByteBuf buf) {
            buf.writeByte(op);
            buf.m_130072_(form.length() > TEXT_MOST ? form.substring(0, TEXT_MOST) : form, TEXT_MOST);
            buf.m_130072_(cut.length() > TEXT_MOST ? cut.substring(0, TEXT_MOST) : cut, TEXT_MOST);
            buf.m_130130_(mode);
            buf.m_130130_(stardust);
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            // Runs receive only on the client side, so a dedicated server never calls the client
            // overlay.
            c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> FormLookOverlay.receive(this)));
            c.setPacketHandled(true);
        }
    }

    public record ShotDone(boolean ok, String note) {

        public ShotDone(FriendlyByteBuf buf) {
            this(buf.readBoolean(), buf.m_130136_(TEXT_MOST));
        }

        public void encode(FriendlyByteBuf buf) {
            buf.writeBoolean(ok);
            buf.m_130072_(note.length() > TEXT_MOST ? note.substring(0, TEXT_MOST) : note, TEXT_MOST);
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            ServerPlayer p = c.getSender();
            // With no sending player, nothing is queued, but the packet is still marked handled.
            if (p != null) c.enqueueWork(() -> FormShotCommand.done(p, ok, note));
            c.setPacketHandled(true);
        }
    }
}
