package com.nornelio.dmzsparking.story;

import com.nornelio.dmzsparking.client.SceneMoonSky;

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
 * <h2>The scene moon on the client</h2>
 * <p>One packet that turns {@link SceneMoonSky} on or off for a single player. It rides on a
 * channel handed in from outside through {@link #register}; until then nothing is sent.</p>
 */
public final class SceneMoonNet {
    private SceneMoonNet() {}

    /**
     * This id has to differ from every other message registered on the same channel.
     */
    static final int ID = 41;

    private static volatile SimpleChannel channel;

    public static void register(SimpleChannel on) {
        on.messageBuilder(SceneMoonS2C.class, ID, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SceneMoonS2C::encode).decoder(SceneMoonS2C::new).consumerMainThread(SceneMoonS2C::handle).add();
        // The channel is published only after the message is added, so send() never uses a channel
        // that lacks it.
        channel = on;
    }

    /** Whether a channel has been registered yet. */
    static boolean ready() { return channel != null; }

    static void send(ServerPlayer player, boolean on) {
        SimpleChannel to = channel;
        // The volatile field is read once into a local. Until register() runs, the packet is
        // dropped without error.
        if (to != null) to.send(PacketDistributor.PLAYER.with(() -> player), new SceneMoonS2C(on));
    }

    public record SceneMoonS2C(boolean on) {
        public SceneMoonS2C(FriendlyByteBuf buffer) { this(buffer.readBoolean()); }
        public void encode(FriendlyByteBuf buffer) { buffer.writeBoolean(on); }

        public void handle(Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // The work runs on the client's main thread. DistExecutor keeps the client-only
            // SceneMoonSky call from running on a dedicated server.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> SceneMoonSky.apply(on)));
            context.setPacketHandled(true);
        }
    }
}
