package com.nornelio.dmzsparking.quest;

import com.nornelio.dmzsparking.client.FutureSky;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Tells a player in the future dimension whether the Black arc's first quest
 * is done, so the client sky can pick its mood.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class FutureMood {

    /** Message index of the packet on the shared channel. */
    static final int ID = 102;

    /** The quest whose completion changes the sky's mood. */
    static final String BLACK_BEGUN = "black_saga:1";

    /** The mood byte sent to the client: 1 once the Black arc has begun, otherwise 0. */
    static int moodFor(boolean blackBegun) {
        return blackBegun ? 1 : 0;
    }

    /** The server's one-byte answer: the mood of the sky this player sees. */
    public record Packet(int mood) {

        /**
         * Reads back the single byte written by encode; the moods 0 and 1 survive the trip
         * unchanged.
         */
        Packet(FriendlyByteBuf buffer) { this(buffer.readByte()); }

        /**
         * Only one byte is written, so encode and the decoding constructor must stay in step.
         */
        void encode(FriendlyByteBuf buffer) { buffer.writeByte(mood); }

        void handle(Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            // The nested supplier keeps the client-only FutureSky from loading on a server.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                    Dist.CLIENT, () -> () -> FutureSky.mood(mood)));
            // The packet is marked handled right away; the sky change itself runs later in the
            // queued work.
            context.setPacketHandled(true);
        }
    }

    private static SimpleChannel channel;

    private FutureMood() {}

    /** Registers the packet on the given channel and keeps the channel for sending. */
    public static void register(SimpleChannel simpleChannel) {
        // Index 102 must not collide with any other message on the shared channel; PLAY_TO_CLIENT
        // means the packet only goes server to client.
        simpleChannel.messageBuilder(Packet.class, ID, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Packet::encode).decoder(Packet::new).consumerMainThread(Packet::handle).add();
        // The channel is stored only after the message is added, so send() never uses it before
        // registration.
        channel = simpleChannel;
    }

    /**
     * Sends the sky mood to a player standing in the future dimension; does
     * nothing before the channel is registered or elsewhere.
     */
    static void send(ServerPlayer player) {
        // Read once into a local, so the null check and the send use the same channel.
        SimpleChannel current = channel;
        if (current != null && player != null
                && player.m_9236_().m_46472_() == TimeMachine.FUTURE) {
            current.send(PacketDistributor.PLAYER.with(() -> player),
                    new Packet(moodFor(SuperSagas.completed(player, BLACK_BEGUN))));
        }
    }

    // Resent on every dimension change, login and respawn; send() skips players
    // outside the future dimension.

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) send(player);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) send(player);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) send(player);
    }

    /**
     * Returns an empty list when the mood rule holds; otherwise it returns one message.
     */
    public static List<String> selfTest() {
        List<String> out = new ArrayList<>();
        if (moodFor(false) != 0 || moodFor(true) != 1 || !BLACK_BEGUN.equals("black_saga:1")) {
            out.add("future mood: the sky does not follow the Black arc's first quest");
        }
        return out;
    }
}
