/*
 * Sends the angel warp's visuals from the server to nearby clients. register adds the Picture
 * message to a SimpleChannel under ID and keeps the channel. show builds one Picture from a phase
 * kind, position, yaw, tick count, an int called whis, the group ids and the config's camera
 * switch. It then sends the picture to each player in the level within SEEN_FROM blocks. On the
 * client, handle passes the decoded picture to AngelWarpView.show on the main thread.
 */
package com.nornelio.dmzsparking.warp;

import com.nornelio.dmzsparking.client.AngelWarpView;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The picture of the angel warp, sent to the players near it.
 */
public final class AngelWarpFx {
    /**
     * The discriminator for the Picture message. It must differ from every other message id on the
     * same channel.
     */
    static final int ID = 80;

    /**
     * The five phase codes travel as the single kind byte of a Picture.
     */
    public static final byte TAP = 0;
    public static final byte RISE = 1;
    public static final byte BEAM = 2;
    public static final byte LAND = 3;
    public static final byte GO = 4;

    /** Players farther away than this are not sent the picture. */
    private static final double SEEN_FROM = 256.0;

    /**
     * Volatile so the channel set in register is seen by the thread that calls show. show reads it
     * once into a local, so the null check and the sends use the same value.
     */
    private static volatile SimpleChannel channel;

    private AngelWarpFx() {
    }

    public static void register(SimpleChannel on) {
        on.messageBuilder(Picture.class, ID, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Picture::encode).decoder(Picture::new).consumerMainThread(Picture::handle).add();
        // Stored only after the message is added, so show never sends on a channel that lacks the
        // Picture registration.
        channel = on;
    }

    /**
     * Sends one picture of the warp to every player in the level within {@link #SEEN_FROM} blocks of it.
     * Does nothing before the channel is registered.
     */
    static void show(ServerLevel level, Vec3 at, byte kind, float yaw, int ticks, int whis, List<Integer> group) {
        SimpleChannel to = channel;
        if (to == null || level == null) {
            return;
        }
        // The camera switch is read again on every show, and it falls back to true while the
        // config is not yet loaded.
        Picture picture = new Picture(kind, at.f_82479_, at.f_82480_, at.f_82481_, yaw, ticks, whis,
                group.stream().mapToInt(Integer::intValue).toArray(),
                AngelWarpConfig.read(AngelWarpConfig.CAMERA, true));
        for (ServerPlayer p : level.m_6907_()) {
            // Compares squared distances, with 256 squared being 65536, so no square root is
            // needed. A player exactly 256 blocks away is still included.
            if (p.m_20182_().m_82557_(at) <= SEEN_FROM * SEEN_FROM) {
                to.send(PacketDistributor.PLAYER.with(() -> p), picture);
            }
        }
    }

    public record Picture(byte kind, double x, double y, double z, float yaw,
            int ticks, int whis, int[] group, boolean camera) {

        public Picture(FriendlyByteBuf buf) {
            // The read order must mirror encode exactly: byte, three doubles, float, the two
            // values written with m_130130_, the int array, then the boolean. Changing one side
            // without the other corrupts every field that follows.
            this(buf.readByte(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(),
                    buf.m_130242_(), buf.m_130242_(), buf.m_130116_(8), buf.readBoolean());
        }

        public void encode(FriendlyByteBuf buf) {
            buf.writeByte(kind);
            buf.writeDouble(x);
            buf.writeDouble(y);
            buf.writeDouble(z);
            buf.writeFloat(yaw);
            buf.m_130130_(ticks);
            buf.m_130130_(whis);
            buf.m_130089_(group);
            buf.writeBoolean(camera);
        }

        public void handle(Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // enqueueWork moves the call onto the main thread. DistExecutor runs the nested
            // supplier only on a client, so a dedicated server never loads AngelWarpView.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                    () -> AngelWarpView.show(this)));
            // The packet is marked handled straight away, before the queued work has run.
            context.setPacketHandled(true);
        }
    }
}
