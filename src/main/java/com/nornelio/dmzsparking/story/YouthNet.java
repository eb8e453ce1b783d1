/*
 * Registers a server-to-client message carrying a player's UUID and young flag, then sends it
 * either to everyone tracking that player plus the player, or to one chosen viewer. register must
 * run first; until it does, channel stays null and both send methods silently drop their messages.
 * On arrival the client queues StoryYouthClient.apply on its main thread.
 */
package com.nornelio.dmzsparking.story;

import com.nornelio.dmzsparking.client.StoryYouthClient;

import java.util.UUID;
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
 * Syncs a player's young/adult size state to clients.
 */
public final class YouthNet {
    private static SimpleChannel channel;

    private YouthNet() {
    }

    public static void register(SimpleChannel on) {
        // Discriminator 57 must not clash with other messages registered on the same channel.
        on.messageBuilder(Size.class, 57, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Size::encode)
                .decoder(Size::new)
                .consumerMainThread(Size::handle)
                .add();
        // Assigned after add so the channel is only published once the message type exists.
        channel = on;
    }

    /**
     * Sends the player's state to everyone tracking the player and to the player.
     */
    static void broadcast(ServerPlayer player, boolean young) {
        if (channel != null) {
            channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                    new Size(player.m_20148_(), young));
        }
    }

    /** Sends one subject's state to a single viewer. */
    static void send(ServerPlayer viewer, UUID subject, boolean young) {
        if (channel != null) {
            channel.send(PacketDistributor.PLAYER.with(() -> viewer), new Size(subject, young));
        }
    }

    public record Size(UUID player, boolean young) {
        public Size(FriendlyByteBuf buffer) {
            // Reads in the order encode writes: UUID first, then the boolean.
            this(buffer.m_130259_(), buffer.readBoolean());
        }

        public void encode(FriendlyByteBuf buffer) {
            buffer.m_130077_(player);
            buffer.writeBoolean(young);
        }

        public void handle(Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // Running through DistExecutor keeps the client-only class from loading on a dedicated
            // server.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> StoryYouthClient.apply(player, young)));
            context.setPacketHandled(true);
        }
    }
}
