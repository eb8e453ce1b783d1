package com.nornelio.dmzsparking.hud;

import com.nornelio.dmzsparking.client.StatusBoardState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * A status board shown to one player, sent in its own small packet.
 *
 * <p>A board is one of a few shapes - a two-liner round a duel, a step line with a code, a
 * countdown, a percentage - so the packet says which and the client draws it.</p>
 *
 * <p><b>Boards outlive their packet.</b> Every board says how long it holds and the client lets
 * it go after that, so a board whose sender goes quiet goes away on its own.</p>
 *
 * <p>{@link #show} reaches only the one player it names. An urgent board has its own place,
 * apart from the normal one.</p>
 */
public final class StatusBoard {

    /**
     * The message id on the channel; it must differ from every other message registered on the
     * same channel.
     */
    static final int ID = 97;
    /** A board which is still wanted goes out again after this - once a second. */
    static final int REPEAT_TICKS = 20;
    /**
     * How long a board stays. {@link #show} re-sends one that is still wanted well inside this,
     * so a board only lapses once the sender has gone quiet.
     */
    public static final int HOLD_TICKS = 60;
    /**
     * Longest key sent. The encoder cuts a key to this length and the decoder reads with the same
     * limit, so both sides share this one constant.
     */
    private static final int KEY_MOST = 64;

    public enum Kind {
        /**
         * Both sides of a duel: the title names the fight, {@code line} is what happens this beat,
         * the other side's strip and yours below it.
         */
        DUEL,
        /** Step lines with a code. */
        STEPS,
        /** A big count, for a job on a clock. */
        COUNTDOWN,
        /** Just a share of something (a charge, a sniff). */
        PERCENT
    }

    /**
     * Volatile because register sets it and show reads it from the server side. Until register has
     * run, show sends nothing.
     */
    private static volatile SimpleChannel channel;

    public static void register(SimpleChannel ch) {
        ch.messageBuilder(Board.class, ID, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Board::encode).decoder(Board::new)
                .consumerMainThread(Board::handle).add();
        // Set only after the Board message is added, so show never sends on a channel that cannot
        // carry it.
        channel = ch;
    }

    /**
     * Everything a board shows. The numbers the Kind does not use are zero.
     *
     * @param urgent   put it in the urgent place, just above the player's hotbar
     * @param hold     how long, in ticks, before the board goes away on its own
     */
    public record Board(Kind kind, boolean urgent, int hold,
                        Component title, Component line, String key,
                        float value, float mark, Component other,
                        float otherValue, float otherMark,
                        int done, int total, int seconds) {

        /**
         * Reads the fields in exactly the order encode writes them. Adding or moving a field means
         * changing both.
         */
        public Board(FriendlyByteBuf buf) {
            this(buf.m_130066_(Kind.class),
                    buf.readBoolean(),
                    buf.m_130242_(),
                    buf.m_130238_(),
                    buf.m_130238_(),
                    buf.m_130136_(KEY_MOST),
                    buf.readFloat(), buf.readFloat(), buf.m_130238_(),
                    buf.readFloat(), buf.readFloat(),
                    buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_130068_(kind);
            buf.writeBoolean(urgent);
            // A board gone stale must fade, never hang; a minute is a long wait either way.
            buf.m_130130_(Math.max(0, Math.min(HOLD_TICKS * 20, hold)));
            // A null text goes out as an empty component, so the client never receives null for
            // title, line or other.
            buf.m_130083_(title == null ? Component.m_237119_() : title);
            buf.m_130083_(line == null ? Component.m_237119_() : line);
            // A null key is sent as empty, and a longer key is cut to KEY_MOST so the write stays
            // within the limit.
            buf.m_130072_(key == null ? "" : key.length() > KEY_MOST ? key.substring(0, KEY_MOST) : key, KEY_MOST);
            buf.writeFloat(value);
            buf.writeFloat(mark);
            buf.m_130083_(other == null ? Component.m_237119_() : other);
            buf.writeFloat(otherValue);
            buf.writeFloat(otherMark);
            // Done and total are kept within 0..16 on the wire, so 20 steps show as 16. Seconds
            // only lose negative values.
            buf.m_130130_(Math.max(0, Math.min(16, done)));
            buf.m_130130_(Math.max(0, Math.min(16, total)));
            buf.m_130130_(Math.max(0, seconds));
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            // The work runs on the main thread, and the client-only StatusBoardState is reached
            // only on the client side.
            c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> StatusBoardState.apply(this)));
            c.setPacketHandled(true);
        }

        /** The same board, put up in the urgent place above the hotbar. */
        public Board atHotbar() {
            return new Board(kind, true, hold, title, line, key, value, mark, other, otherValue, otherMark, done, total, seconds);
        }

        /** The same board with a different hold. */
        public Board hold(int ticks) {
            return new Board(kind, urgent, ticks, title, line, key, value, mark, other, otherValue, otherMark, done, total, seconds);
        }

        /** Sending this one empties the place - it is what "take the board down" means. */
        public boolean cleared() {
            // Any hold of zero or below counts as cleared, not just the one made by Board.clear.
            return hold <= 0;
        }

        /** A board which says nothing, in the place it is taken down into. */
        static Board clear(boolean urgent) {
            // Only urgent and the hold of 0 matter here. The kind and the zeros just fill the
            // record.
            return new Board(Kind.PERCENT, urgent, 0, Component.m_237119_(), Component.m_237119_(),
                    "", 0f, 0f, Component.m_237119_(), 0f, 0f, 0, 0, 0);
        }
    }

    // ── The four shapes ──────────────────────────────────────────────────────────────────

    public static Board duel(Component title, Component move,
                             Component theirName, float theirHealth, float theirMark,
                             float yourHealth, float yourMark) {
        // The parameter order differs from the record order: your numbers go into value and mark,
        // theirs into otherValue and otherMark.
        return new Board(Kind.DUEL, false, HOLD_TICKS, title, move, "", yourHealth, yourMark,
                theirName, theirHealth, theirMark, 0, 0, 0);
    }

    public static Board steps(Component title, Component step, String code, int done, int total) {
        return new Board(Kind.STEPS, false, HOLD_TICKS, title, step, code, 0, 0,
                Component.m_237119_(), 0, 0, done, total, 0);
    }

    public static Board countdown(Component title, Component line, long seconds) {
        return new Board(Kind.COUNTDOWN, false, HOLD_TICKS, title, line, "", 0, 0,
                Component.m_237119_(), 0, 0, 0, 0, (int) Math.max(0, Math.min(Integer.MAX_VALUE, seconds)));
    }

    public static Board percent(Component title, Component line, float value) {
        return new Board(Kind.PERCENT, false, HOLD_TICKS, title, line, "", value, 0,
                Component.m_237119_(), 0, 0, 0, 0, 0);
    }

    /** A translated board title under "status.dmzsparking.board.". */
    public static Component title(String key, Object... args) {
        return Component.m_237110_("status.dmzsparking.board." + key, args);
    }

    // ── Server side ─────────────────────────────────────────────────────────────────────────

    private StatusBoard() {
    }

    /** What each board place last carried, so an unchanged board is not sent again too soon. */
    private static final Map<ServerPlayer, Sent[]> SENT = new WeakHashMap<>();

    private record Sent(Board board, long tick) {
    }

    /** Put a board up for one player. */
    public static void show(ServerPlayer player, Board board) {
        SimpleChannel ch = channel;
        if (ch == null || player == null || board == null) return;
        // If the field is null, now stays 0, so an unchanged board is never re-sent there.
        long now = player.f_8924_ == null ? 0L : player.f_8924_.m_129921_();
        Sent[] last = SENT.computeIfAbsent(player, p -> new Sent[2]);
        int slot = board.urgent() ? 1 : 0;
        Sent previous = last[slot];
        if (!repeat(previous == null ? null : previous.board(),
                previous == null ? 0 : previous.tick(), board, now)) return;
        // Each place is remembered separately, so a normal board never holds back an urgent one.
        last[slot] = new Sent(board, now);
        ch.send(PacketDistributor.PLAYER.with(() -> player), board);
    }

    /** Take this player's boards down, in both places. */
    public static void clear(ServerPlayer player) {
        clear(player, false);
        clear(player, true);
    }

    /** Take this player's board down, in the one place it was put. */
    public static void clear(ServerPlayer player, boolean urgent) {
        Sent[] last = player == null ? null : SENT.get(player);
        Sent previous = last == null ? null : last[urgent ? 1 : 0];
        // Only a place that last carried a live board is cleared. A player never shown a board, or
        // cleared already, gets nothing.
        if (previous != null && !previous.board().cleared()) {
            show(player, Board.clear(urgent));
        }
    }

    /** Is this board worth sending now? Pure, so it is tested without a server. */
    static boolean repeat(Board last, long lastTick, Board now, long tick) {
        // Record equality compares every field. For example, with a last send at tick 100, the
        // same board is held back at 119 and goes out at 120, while a changed board goes out at
        // once.
        return last == null || !last.equals(now) || tick - lastTick >= REPEAT_TICKS;
    }

    /** Checks the pure parts; returns what is wrong. */
    public static List<String> selfTest() {
        List<String> wrong = new ArrayList<>();

        Board a = percent(title("charge"), Component.m_237113_("x"), 0.5f);
        Board b = percent(title("charge"), Component.m_237113_("x"), 0.6f);
        if (!repeat(null, 0, a, 0) || repeat(a, 100, a, 100 + REPEAT_TICKS - 1)
                || !repeat(a, 100, a, 100 + REPEAT_TICKS) || !repeat(a, 100, b, 100 + 1)) {
            wrong.add("an unchanged board goes out more than once a second, or a changed one waits");
        }

        if (!Board.clear(true).cleared() || !Board.clear(true).urgent() || a.cleared() || !a.atHotbar().urgent()
                || a.hold(100).hold() != 100) {
            wrong.add("clearing, the urgent place or the hold are not what they say");
        }
        return wrong;
    }
}
