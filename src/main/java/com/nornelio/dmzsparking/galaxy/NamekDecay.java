package com.nornelio.dmzsparking.galaxy;

import com.dragonminez.common.init.entities.SpacePodEntity;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.client.NamekDecayView;
import com.nornelio.dmzsparking.story.Wreck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Namek decays.
 *
 * <p>Since the finale a server-side clock counts the seconds the player spent on Namek. The
 * stage of decay is read out of that count: E1 from 0:20, E2 from 1:30, E3 from 3:00 and E4
 * from 4:30. The clock is kept in the galaxy's data, so logging off does not reset it.
 *
 * <p>The picture itself is drawn on the client; the server's part is the clock, the stage and
 * the position of the nearest free pod, sent whenever they change.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class NamekDecay {

    private NamekDecay() {}

    /** NBT key of the seconds spent on Namek since the finale. */
    static final String SECONDS = "zerfallSekunden";
    /** Seconds on Namek at which each stage begins: E1 0:20, E2 1:30, E3 3:00, E4 4:30. */
    static final int[] BEGINS = {20, 90, 180, 270};
    /** How far a pod is searched for around the player. */
    static final double POD_REACH = 256.0;
    static final int SAVE_EVERY = 20;
    /** Packet id of the decay signal. */
    static final int ID = 64;

    private static volatile SimpleChannel channel;

    /** Seconds on Namek since the finale, one count per player on the server. */
    private static final Map<UUID, Integer> CLOCK = new HashMap<>();
    /** What was last told to the client - a signal only goes when it changes. */
    private static final Map<UUID, Signal> TOLD = new HashMap<>();
    /** The position of the nearest pod per player, refreshed every two seconds. */
    private static final Map<UUID, Vec3> PODS = new HashMap<>();

    /** Downward pull on falling rock per tick. */
    public static final double ROCK_PULL = 0.08;

    public static void register(SimpleChannel on) {
        on.messageBuilder(Signal.class, ID, NetworkDirection.PLAY_TO_CLIENT).encoder(Signal::encode)
                .decoder(Signal::new).consumerMainThread(Signal::handle).add();
        channel = on;
    }

    /** Sent to the client whenever the stage, the finale or the pod changes. */
    public record Signal(int stage, boolean finale, boolean pod, double x, double y, double z) {

        public Signal(FriendlyByteBuf buf) {
            this(buf.readByte(), buf.readBoolean(), buf.readBoolean(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble());
        }

        /**
         * The field order must match the reading constructor. The stage goes as a byte, and every
         * value from -1 (clock not running) to 4 fits.
         */
        public void encode(FriendlyByteBuf buf) {
            buf.writeByte(stage);
            buf.writeBoolean(finale);
            buf.writeBoolean(pod);
            buf.writeDouble(x);
            buf.writeDouble(y);
            buf.writeDouble(z);
        }

        /**
         * Positions that differ by less than one block on every axis count as the same, so a
         * slightly drifting pod does not resend the signal. Without a pod the coordinates are
         * ignored.
         */
        @Override public boolean equals(Object other) {
            return other instanceof Signal s && s.stage == stage && s.finale == finale
                    && s.pod == pod && (!pod || (Math.abs(s.x - x) < 1.0
                            && Math.abs(s.y - y) < 1.0 && Math.abs(s.z - z) < 1.0));
        }

        /**
         * Only the exactly compared fields go into the hash, since two signals equal within the
         * one-block tolerance must hash alike.
         */
        @Override public int hashCode() { return Objects.hash(stage, finale, pod); }

        public void handle(java.util.function.Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get();
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> NamekDecayView.apply(this)));
            context.setPacketHandled(true);
        }
    }

    /** The stage of decay at {@code seconds} on Namek - 0 below 0:20, up to 4 from 4:30. */
    static int stage(int seconds) {
        int s = 0;
        // BEGINS must stay ascending. Example: 100 seconds passes 20 and 90 but not 180, giving
        // stage 2. Negative seconds give 0.
        while (s < BEGINS.length && seconds >= BEGINS[s]) {
            s++;
        }
        return s;
    }

    /**
     * The clock of the decay runs only after the finale, on Namek, with a living player.
     */
    static boolean running(boolean finale, boolean onNamek, boolean alive) {
        return finale && onNamek && alive;
    }

    /** The distance of the point (cx, cz) from the segment between (ox, oz) and (px, pz). */
    public static double offLine(double ox, double oz, double px, double pz, double cx, double cz) {
        double dx = px - ox;
        double dz = pz - oz;
        double squared = dx * dx + dz * dz;
        // along is the projection of c onto the segment, clamped so that below 0 the start is
        // nearest and above 1 the end. A zero-length segment uses its start, so (0,0)-(0,0) to
        // (3,4) gives 5.
        double along = squared <= 0 ? 0
                : Math.max(0, Math.min(1, ((cx - ox) * dx + (cz - oz) * dz) / squared));
        return Math.hypot(cx - (ox + along * dx), cz - (oz + along * dz));
    }

    /**
     * The ticks a stone takes to fall {@code height} blocks, gaining 0.08 speed per tick.
     */
    public static int fallTicks(double height) {
        // After n ticks a stone has fallen 0.08 * n(n+1)/2, and this is the smallest n reaching
        // height. Example: height 1 gives 8/0.08 = 100, sqrt(101) ≈ 10.05, (10.05 - 1)/2 ≈ 4.52,
        // so 5 ticks (4 ticks reach 0.8, 5 reach 1.2). Heights of zero or below still give 1. The
        // 0.08 matches ROCK_PULL and the self-test's simulation.
        int n = (int) Math.ceil((Math.sqrt(1 + 8 * Math.max(0, height) / ROCK_PULL) - 1) / 2);
        return Math.max(1, n);
    }

    /**
     * One fragment of Namek's bursting moves from its corner of the ball out into space and
     * shrinks towards the end of the burst.
     *
     * @param t       the progress of the burst, from 0 (begins) to 1 (ends)
     * @param extentX direction of the fragment's corner in x
     * @return {{x, y, z, scale}} relative to the middle of the ball
     */
    public static double[] shard(int i, double t, int extentX, int extentY, int extentZ) {
        // Seeded from the index alone, so each fragment draws the same numbers every frame. The
        // order of the draws below fixes which number goes where.
        Random r = new Random(i * 7919L + 0x402L);
        // fixed direction and distance per fragment - so it never flies back into the planet
        double dx = extentX * (0.55 + 0.45 * r.nextDouble());
        double dy = extentY * (0.55 + 0.45 * r.nextDouble());
        double dz = extentZ * (0.55 + 0.45 * r.nextDouble());
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // how far it has driven: no distance yet at the begin, a few ball sizes out into space
        // at the end - and 90 per cent of its size is taken from it on the way
        double reach = (1.4 + 1.4 * r.nextDouble()) * t / length;
        // At t = 0 the scale is 0.05 to 0.11, and at t = 1 it is one tenth of that.
        double scale = (0.05 + 0.06 * r.nextDouble()) * (1 - 0.9 * t * t);
        return new double[]{extentX * 0.85 + dx * reach, extentY * 0.85 + dy * reach,
                extentZ * 0.85 + dz * reach, scale};
    }

    /**
     * The crack-lines of one Namek face as segments {x1, y1, x2, y2} in face coordinates from
     * -1 to 1 - branching walks, the same for the same seed.
     */
    public static List<double[]> faceCracks(long seed) {
        Random r = new Random(seed);
        List<double[]> out = new ArrayList<>();
        // Seven walks of 6 to 10 steps give at least 42 segments, and the self-test asks for 40.
        for (int c = 0; c < 7; c++) {
            double u = r.nextDouble() * 1.6 - 0.8, v = r.nextDouble() * 1.6 - 0.8;
            double heading = r.nextDouble() * Math.PI * 2;
            int steps = 6 + r.nextInt(5);
            for (int s = 0; s < steps; s++) {
                heading += (r.nextDouble() - 0.5) * 1.3;
                // Clamping to ±0.97 keeps every endpoint inside the face. Starts lie within ±0.8.
                double nu = Math.max(-0.97, Math.min(0.97, u + Math.cos(heading) * 0.17));
                double nv = Math.max(-0.97, Math.min(0.97, v + Math.sin(heading) * 0.17));
                out.add(new double[]{u, v, nu, nv});
                // About one step in four sprouts a short side branch turned 0.8 to 1.4 radians off
                // the heading.
                if (r.nextInt(4) == 0) {
                    double b = heading + (r.nextBoolean() ? 1 : -1) * (0.8 + r.nextDouble() * 0.6);
                    out.add(new double[]{nu, nv,
                            Math.max(-0.97, Math.min(0.97, nu + Math.cos(b) * 0.12)),
                            Math.max(-0.97, Math.min(0.97, nv + Math.sin(b) * 0.12))});
                }
                u = nu;
                v = nv;
            }
        }
        return out;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Work runs once in 20 counts, at remainder 11. The save check (11 of 400) and the pod
        // search in pod() (11 of 40) use the same 11 so they land on a running pass. Changing the
        // 11 in one place alone would make them never fire.
        if (event.phase != TickEvent.Phase.END || event.getServer() == null
                || event.getServer().m_129921_() % 20 != 11) {
            return;
        }
        MinecraftServer server = event.getServer();
        boolean save = server.m_129921_() % 400 == 11;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            try {
                look(server, player, save);
            } catch (RuntimeException failure) {
                // a failure for one player must never drag the tick with it
                DMZSparking.LOGGER.error("[Namek] the decay picture of {} failed - nothing"
                        + " changed: {}", player.m_36316_().getName(), failure.toString());
            }
        }
    }

    private static void look(MinecraftServer server, ServerPlayer player, boolean save) {
        UUID id = player.m_20148_();
        boolean finale = NamekFate.state(server, id) == NamekFate.State.FINALE;
        boolean onNamek = NamekFate.isNamek(player.m_9236_().m_46472_().m_135782_());
        // Leaving the finale drops the in-memory count without writing it back.
        if (!finale) {
            CLOCK.remove(id);
        }

        int stage = -1;
        Vec3 pod = null;
        if (running(finale, onNamek, player.m_6084_())) {
            // The first pass after login or a restart loads the stored count, and each later pass
            // adds one.
            int seconds = CLOCK.computeIfAbsent(id, k -> stored(server, k)) + 1;
            CLOCK.put(id, seconds);
            stage = stage(seconds);
            if (stage != stage(seconds - 1)) {
                DMZSparking.LOGGER.info("[Namek] {}: Namek's decay in his story reaches E{}"
                        + " ({} s on Namek since the finale).",
                        player.m_36316_().getName(), stage, seconds);
            }
            // Between saves the newest count lives only in CLOCK. Logout writes it as well.
            if (save) {
                keep(server, id, seconds);
            }
            // No pod is looked for at stage 0.
            pod = stage >= 1 ? pod(player) : null;
        }

        Signal now = new Signal(stage, finale, pod != null,
                pod == null ? 0 : pod.f_82479_, pod == null ? 0 : pod.f_82480_,
                pod == null ? 0 : pod.f_82481_);
        // Signals go only on a change, so TOLD must be cleared whenever the client needs the state
        // again.
        if (!now.equals(TOLD.get(id))) {
            send(player, now);
            TOLD.put(id, now);
        }
    }

    /**
     * The nearest living, empty pod within {@link #POD_REACH} that is not a wreck, looked up
     * again every two seconds; null while riding a pod or when there is none.
     */
    private static Vec3 pod(ServerPlayer player) {
        if (player.m_20202_() instanceof SpacePodEntity) {
            return null; // the pod under him is right next to him already
        }
        // A missing entry forces a search at once. Otherwise the last result is reused until the
        // next search.
        if (player.m_20194_().m_129921_() % 40 == 11 || !PODS.containsKey(player.m_20148_())) {
            Entity best = null;
            for (Entity e : player.m_284548_().m_6443_(SpacePodEntity.class,
                    player.m_20191_().m_82400_(POD_REACH),
                    e -> e.m_6084_() && !Wreck.is(e) && e.m_20197_().isEmpty())) {
                best = best == null || e.m_20280_(player) < best.m_20280_(player) ? e : best;
            }
            // When no pod is found this marker is stored rather than leaving the key absent, so an
            // empty area is not searched on every pass. The check below recognises it by identity.
            PODS.put(player.m_20148_(), best == null ? Vec3.f_82478_ : best.m_20182_());
        }
        Vec3 at = PODS.get(player.m_20148_());
        return at == null || at == Vec3.f_82478_ ? null : at;
    }

    /** Seconds on Namek stored for a player in the galaxy's data. */
    static int stored(MinecraftServer server, UUID player) {
        CompoundTag entry = GalaxyState.of(server).data()
                .m_128469_("namekSchicksal")
                .m_128469_(player.toString());
        // Negative stored values read as 0.
        return Math.max(0, entry.m_128451_(SECONDS));
    }

    private static void keep(MinecraftServer server, UUID player, int seconds) {
        GalaxyEvents.write(server, "namek decay clock of " + player, data -> {
            // The lambda returns whether it changed anything. Skipping outside the finale keeps a
            // cleared fate from gaining a clock entry again.
            if (NamekFate.read(data, player) != NamekFate.State.FINALE) {
                return false; // no longer in the finale - nothing to keep
            }
            CompoundTag all = data.m_128469_("namekSchicksal");
            CompoundTag entry = all.m_128469_(player.toString());
            if (entry.m_128451_(SECONDS) == seconds) {
                return false;
            }
            entry.m_128405_(SECONDS, seconds);
            all.m_128365_(player.toString(), entry);
            data.m_128365_("namekSchicksal", all);
            return true;
        });
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && player.m_20194_() != null) {
            // The remaining count may be newer than the last save, so it is written here.
            Integer seconds = CLOCK.remove(player.m_20148_());
            if (seconds != null) {
                keep(player.m_20194_(), player.m_20148_(), seconds);
            }
            TOLD.remove(player.m_20148_());
            PODS.remove(player.m_20148_());
        }
    }

    /** After respawning the client has to be told the decay again. */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        TOLD.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // The maps are static, so a server started again in the same process would otherwise
        // inherit them.
        CLOCK.clear();
        TOLD.clear();
        PODS.clear();
    }

    private static void send(ServerPlayer player, Signal signal) {
        SimpleChannel to = channel;
        // Before register() there is no channel and nothing is sent.
        if (to != null) {
            to.send(PacketDistributor.PLAYER.with(() -> player), signal);
        }
    }

    /** The self-test; returns a description of everything that is wrong, empty if nothing. */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();

        if (stage(0) != 0 || stage(19) != 0 || stage(20) != 1 || stage(89) != 1 || stage(90) != 2
                || stage(179) != 2 || stage(180) != 3 || stage(269) != 3 || stage(270) != 4
                || stage(100000) != 4) {
            wrong.add("namek's decay does not run through its five stages at 0:20, 1:30, 3:00 and 4:30,"
                    + " or E4 does not stay");
        }
        if (!running(true, true, true) || running(false, true, true) || running(true, false, true)
                || running(true, true, false)) {
            wrong.add("namek's decay clock runs outside the finale, off Namek or while he is dead");
        }

        Signal a = new Signal(2, true, true, 10, 64, 10);
        // 10 against 10.4 lies within the one-block tolerance and must count as equal.
        if (!a.equals(new Signal(2, true, true, 10.4, 64, 10))
                || a.equals(new Signal(3, true, true, 10, 64, 10))
                || a.equals(new Signal(2, true, false, 0, 0, 0))
                || a.equals(new Signal(-1, true, false, 0, 0, 0))) {
            wrong.add("namek's decay signal is sent for nothing, or not on a change of stage or pod");
        }

        // beside the segment, behind its start, and a segment of zero length
        if (Math.abs(offLine(0, 0, 10, 0, 5, 3) - 3) > 1e-9
                || Math.abs(offLine(0, 0, 10, 0, -4, 3) - 5) > 1e-9
                || Math.abs(offLine(0, 0, 0, 0, 3, 4) - 5) > 1e-9) {
            wrong.add("namek's decay may lay cracks or rock on the way to the pod");
        }

        // the falling rock lands on the tick fallTicks gives: the fall simulated tick by tick
        for (double h : new double[]{1, 40, 55.5, 70}) {
            int n = fallTicks(h);
            int k = 0;
            double y = h;
            double speed = 0;
            while (y > 0 && k < 10000) {
                speed += 0.08;
                y -= speed;
                k++;
            }
            if (k != n) {
                wrong.add("namek's falling rock does not land on the tick it is drifted for ("
                        + h + ": " + k + " vs " + n + ")");
                break;
            }
        }

        // bursting: fragments grow out of the ball into space, never back into the planet
        l2:
        for (int i = 0; i < 16; i++) {
            double last = -1;
            for (double t = 0; t <= 1.0001; t += 0.05) {
                double[] s = shard(i, t, 1, -1, 1);
                double d = Math.sqrt(s[0] * s[0] + s[1] * s[1] + s[2] * s[2]);
                // Distance from the centre must grow strictly with t. Each coordinate must keep
                // the sign of the extents (1, -1, 1), and the scale must stay positive.
                if (d <= last || s[0] <= 0 || s[1] >= 0 || s[2] <= 0 || s[3] <= 0) {
                    wrong.add("a shard of the bursting namek flies back into the planet or out of"
                            + " the wrong corner (" + i + ")");
                    break l2;
                }
                last = d;
            }
        }

        // the cracks stay on their face, are enough, and are the same for the same seed
        List<double[]> cracks = faceCracks(3);
        if (cracks.size() < 40 || cracks.stream().anyMatch(c -> Math.abs(c[0]) > 1 || Math.abs(c[1]) > 1
                || Math.abs(c[2]) > 1 || Math.abs(c[3]) > 1)
                || !java.util.Arrays.equals(faceCracks(3).get(5), cracks.get(5))) {
            wrong.add("the bursting namek's cracks leave their face, are too few, or change from frame to frame");
        }

        // a fresh finale begins the decay at zero
        CompoundTag data = new CompoundTag();
        UUID p = new UUID(12, 3);
        NamekFate.put(data, p, NamekFate.State.FINALE, 1, "probe");
        if (data.m_128469_("namekSchicksal").m_128469_(p.toString()).m_128451_(SECONDS) != 0) {
            wrong.add("a fresh finale does not begin namek's decay at E0");
        }
        return wrong;
    }
}
