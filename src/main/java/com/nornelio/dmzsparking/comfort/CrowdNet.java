package com.nornelio.dmzsparking.comfort;

import com.nornelio.dmzsparking.client.CrowdView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The painted spectators around an arena's ring, as a packet.
 *
 * <p>The server sends the ring's centre, its half width and a seed; the
 * figures' places follow from {@link #place} and {@link #jitter}, so a seed
 * is enough on the wire.
 */
public final class CrowdNet {

    /**
     * Message id on the channel passed to register(); no other message on that channel may use
     * 134.
     */
    public static final int ID = 134;

    /** Farthest distance a crowd is sent, in blocks. */
    static final double REACH = 160.0;

    private static SimpleChannel channel;

    private CrowdNet() {}

    /** A crowd to raise or to lower around one arena. */
    public record Crowd(boolean on, BlockPos centre, int half, long seed) {

        public Crowd(FriendlyByteBuf buf) {
            // Fields are read in the order encode writes them: flag, centre, half, seed.
            this(buf.readBoolean(), buf.m_130135_(), buf.m_130242_(), buf.readLong());
        }

        public void encode(FriendlyByteBuf buf) {
            buf.writeBoolean(on);
            buf.m_130064_(centre);
            // Half is clamped to 0..64 on the wire, so a receiver never places a crowd around a
            // larger ring; the sender's record keeps the unclamped value.
            buf.m_130130_(Math.max(0, Math.min(64, half)));
            buf.writeLong(seed);
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            // DistExecutor runs the lambda only on the client, so CrowdView is not loaded on a
            // dedicated server.
            c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> CrowdView.receive(this)));
            c.setPacketHandled(true);
        }
    }

    public static void register(SimpleChannel ch) {
        ch.messageBuilder(Crowd.class, ID, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Crowd::encode)
                .decoder(Crowd::new)
                .consumerMainThread(Crowd::handle)
                .add();
        channel = ch;
    }

    /** Raises a crowd that reaches every beholder inside {@link #REACH}. */
    public static void show(ServerLevel level, BlockPos centre, int half) {
        // Every beholder gets the same seed and therefore paints the same figures.
        send(level, new Crowd(true, centre, half, centre.m_121878_() ^ level.m_46467_()));
    }

    /** Raises a crowd for one beholder, if he is within {@link #REACH}. */
    public static void showTo(ServerPlayer player, BlockPos centre, int half, long seed) {
        SimpleChannel ch = channel;
        if (ch == null) return;
        // Compared against REACH squared, 25600 for 160 blocks; x and z aim at the block's middle.
        if (player.m_20275_(centre.m_123341_() + 0.5, centre.m_123342_(),
                centre.m_123343_() + 0.5) > REACH * REACH) return;
        // Passing the seed a crowd was shown with paints the same figures, since places follow
        // from the seed alone.
        ch.send(PacketDistributor.PLAYER.with(() -> player), new Crowd(true, centre, half, seed));
    }

    /** How far a crowd is sent, in blocks. */
    public static double reach() {
        return REACH;
    }

    /** Lowers the crowd around an arena. */
    public static void hide(ServerLevel level, BlockPos centre) {
        send(level, new Crowd(false, centre, 0, 0L));
    }

    private static void send(ServerLevel level, Crowd msg) {
        SimpleChannel ch = channel;
        // Before register() has run there is no channel, and the crowd is dropped without error.
        if (ch == null || level == null) return;
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_20275_(msg.centre().m_123341_() + 0.5,
                    msg.centre().m_123342_(),
                    msg.centre().m_123343_() + 0.5) > REACH * REACH) continue;
            ch.send(PacketDistributor.PLAYER.with(() -> p), msg);
        }
    }

    /**
     * Where the {@code i}-th of {@code n} figures stands relative to the
     * centre, written into {@code out}: the x offset ({@code out[0]}), the z
     * offset ({@code out[1]}) and the row ({@code out[2]}, 0 = innermost).
     * The figures are split into {@link #ROWS} rows around the square at
     * {@code half + 6}, {@code half + 7.6} and {@code half + 9.2} blocks from
     * the centre; each row runs around all four sides, shifted by the seed.
     */
    public static void place(int i, int n, int half, long seed, double[] out) {
        int rows = ROWS;
        // Ceiling division: 7 figures make 3 per row, so the rows hold 3, 3 and 1; 200 figures
        // make 67 per row.
        int perRow = Math.max(1, (n + rows - 1) / rows);
        // Keeps the row index below ROWS whatever n is.
        int row = Math.min(rows - 1, i / perRow);
        int slot = i - row * perRow;
        double r = half + FIRST_ROW + row * ROW_STEP;
        // Row 1 starts half a slot later than row 0, so the rows stand staggered; the jitter moves
        // a figure by up to 0.35 of a slot.
        double t = slot + row * 0.5 + 0.35 * jitter(seed, i);
        // t becomes the fraction of the way around the square; subtracting the floor wraps values
        // of 1 or more back into [0, 1).
        t = t / perRow;
        t -= Math.floor(t);
        // Each quarter of t is one side: t = 0.3 gives side 1, u = 0.2 and u2 = -0.6, so x = r and
        // z = -0.6 r.
        int side = (int) Math.floor(t * 4) & 3;
        double u = (t * 4) - Math.floor(t * 4);
        double u2 = u * 2 - 1;
        double x;
        double z;
        switch (side) {
            // Every case puts one coordinate at plus or minus r, so the figure stands exactly r
            // out along the larger axis: 14 blocks for half 8 in row 0, 17.2 in row 2.
            case 0 -> { x = u2 * r;  z = -r;      }
            case 1 -> { x = r;       z = u2 * r;  }
            case 2 -> { x = -u2 * r; z = r;       }
            default -> { x = -r;     z = -u2 * r; }
        }
        out[0] = x;
        out[1] = z;
        out[2] = row;
    }

    /**
     * Rows of spectators around the square, the first row's distance beyond
     * the ring's half width and the step between rows, in blocks.
     */
    public static final int ROWS = 3;
    public static final double FIRST_ROW = 6.0;
    public static final double ROW_STEP = 1.6;

    /**
     * A value in {@code [0, 1)} from the seed and the figure's index: the
     * finalizer of a splitmix64. Integer arithmetic only, so the same seed
     * gives the same value everywhere.
     */
    public static double jitter(long seed, int i) {
        // Using i + 1 means index 0 still mixes in the step once; 1L keeps the product in 64 bits.
        long z = seed + 0x9E3779B97F4A7C15L * (i + 1L);
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        z = z ^ (z >>> 31);
        // The top 53 bits times 2^-53 give a double strictly below 1.
        return (z >>> 11) * (1.0 / (1L << 53));
    }

    /**
     * Self-test: a crowd stands only within its three rows and only where the
     * figure's index and the seed point, and a different seed paints a
     * different crowd.
     */
    public static List<String> check() {
        List<String> out = new ArrayList<>();
        double[] p = new double[3];
        double[] again = new double[3];
        int half = 8;
        for (int n : new int[]{1, 7, 64, 200}) {
            for (int i = 0; i < n; i++) {
                place(i, n, half, 42, p);
                double d = Math.max(Math.abs(p[0]), Math.abs(p[1]));
                // Between the first and the last row, never inside the ring.
                if (d < half + 6.0 - 1e-6 || d > half + 9.2 + 1e-6 || p[2] < 0.0 || p[2] >= 3.0) {
                    out.add("crowd: figure " + i + " of " + n
                            + " stands " + d + " from the centre, row " + p[2]);
                    // Stops at the first misplaced figure of each n, so one fault adds one line
                    // per crowd size.
                    break;
                }
                place(i, n, half, 42, again);
                if (p[0] != again[0] || p[1] != again[1]) {
                    out.add("crowd: the same seed placed figure " + i + " elsewhere");
                    break;
                }
            }
        }
        for (int i = 0; i < 100; i++) {
            double j = jitter(7, i);
            if (j < 0 || j >= 1) {
                out.add("crowd: jitter out of [0, 1)");
                break;
            }
        }
        if (jitter(7, 3) == jitter(8, 3)) {
            out.add("crowd: two seeds gave the same figure");
        }
        return out;
    }
}
