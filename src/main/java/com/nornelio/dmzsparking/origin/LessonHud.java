package com.nornelio.dmzsparking.origin;

import com.nornelio.dmzsparking.client.LessonHudState;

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
 * Lesson HUD - the lesson state is sent to the client as a packet ({@link State}).
 *
 * In single player server and client share one JVM, so static state is shared; the
 * {@code clientLesson} flag is a separate switch kept in this class.
 */
public final class LessonHud {

    private LessonHud() {}

    /**
     * This id must not be shared by any other message on the same channel.
     */
    static final int ID = 47;
    private static final int TEXT_MOST = 128;

    private static volatile SimpleChannel channel;
    /**
     * Not changed by the packet. Only the two accessors set it.
     */
    private static volatile boolean clientLesson;

    public static boolean clientLesson() { return clientLesson; }
    public static void clientLesson(boolean on) { clientLesson = on; }

    /**
     * Registers the HUD packet on the given channel and keeps the channel for sending.
     */
    public static void register(SimpleChannel ch) {
        ch.messageBuilder(State.class, ID, NetworkDirection.PLAY_TO_CLIENT)
          .encoder(State::encode).decoder(State::new).consumerMainThread(State::handle).add();
        // Until registration, show does nothing.
        channel = ch;
    }

    /**
     * HUD state sent to the client. Texts are clipped to 128 characters, the counts to 0..16,
     * {@code hold} to 0..1200.
     */
    public record State(boolean active, String title, String action, String key,
                        int done, int total, boolean success, int hold) {
        public static final State NONE = new State(false, "", "", "", 0, 0, false);

        /**
         * Constructor without hold: {@code hold = 0}.
         */
        public State(boolean active, String title, String action, String key,
                     int done, int total, boolean success) {
            this(active, title, action, key, done, total, success, 0);
        }

        public State(FriendlyByteBuf buf) {
            // The read order must match encode exactly, field for field.
            this(buf.readBoolean(), buf.m_130136_(TEXT_MOST), buf.m_130136_(TEXT_MOST),
                buf.m_130136_(TEXT_MOST), buf.m_130242_(), buf.m_130242_(), buf.readBoolean(),
                buf.m_130242_());
        }

        public void encode(FriendlyByteBuf buf) {
            buf.writeBoolean(active);
            // Clipping first keeps each text within the 128 limit written with it. Null becomes
            // "".
            buf.m_130072_(clip(title), TEXT_MOST);
            buf.m_130072_(clip(action), TEXT_MOST);
            buf.m_130072_(clip(key), TEXT_MOST);
            // The client never gets values outside these ranges. For example, done -3 becomes 0
            // and hold 5000 becomes 1200.
            buf.m_130130_(Math.max(0, Math.min(16, done)));
            buf.m_130130_(Math.max(0, Math.min(16, total)));
            buf.writeBoolean(success);
            buf.m_130130_(Math.max(0, Math.min(1200, hold)));
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            // The work runs on the main thread and only on the client, so a dedicated server never
            // touches LessonHudState.
            c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> LessonHudState.apply(this)));
            c.setPacketHandled(true);
        }

        private static String clip(String s) {
            return s == null ? "" : (s.length() > TEXT_MOST ? s.substring(0, TEXT_MOST) : s);
        }
    }

    public static void show(ServerPlayer player, State state) {
        SimpleChannel ch = channel;
        if (ch == null || player == null) return;
        ch.send(PacketDistributor.PLAYER.with(() -> player), state);
    }

    public static void clear(ServerPlayer player) { show(player, State.NONE); }

    /**
     * A note in the lesson HUD; {@code holdTicks} = how long it stands, at least 1.
     */
    public static void hint(ServerPlayer player, String title, String action, String key, int holdTicks) {
        // holdTicks of 0 or less becomes 1. The counts stay 0 of 0, and success stays false.
        show(player, new State(true, title, action, key, 0, 0, false, Math.max(1, holdTicks)));
    }
}
