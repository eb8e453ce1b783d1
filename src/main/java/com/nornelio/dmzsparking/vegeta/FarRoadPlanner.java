package com.nornelio.dmzsparking.vegeta;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Works out the far-way routes of the Vegeta level ahead of the players.
 *
 * <p>A background worker is fed the chunks in rings just beyond each player's
 * view distance and a strip ahead in their direction of travel. The valley exits
 * and the fixed placements of the duty kinds are queued first, when the worker
 * starts. Nothing here places a block.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class FarRoadPlanner {

    private FarRoadPlanner() {}

    /** Rings beyond the view distance that are worked out, and how far beyond the
     *  view distance the strip along the direction of travel reaches. */
    static final int RING_FROM = 1, RING_TO = 3, AHEAD = 10;
    /** How often, in ticks, it looks at where everyone is. Routing never happens here. */
    static final int EVERY = 20;
    static final int QUEUE_MAX = 4096, DONE_MAX = 32_768;
    /** Chunks around an exit or a fixed placement that are worked out first: a 7x7. */
    static final int DUTY_RADIUS = 3;

    /** The worker for the current Vegeta level; replaced when the level changes. */
    private static volatile Worker worker;
    private static int tick;
    /** The chunk each player was last worked out for. */
    private static final Map<UUID, long[]> LAST = new ConcurrentHashMap<>();

    /** Works out the far-way routes around one chunk, if that chunk asks the
     *  network at all. */
    static void ask(ServerLevel level, ChunkGenerator generator, int cx, int cz) {
        if (!FarRoadFeature.asksNetwork(cx, cz)) return;
        // The area is the chunk plus 15 blocks on each side. For cx = 2 that is x 17..62.
        int pad = 15;
        int x0 = cx << 4, z0 = cz << 4;
        FarRoadNetwork.of(level, generator).routes(
                x0 - pad, z0 - pad, x0 + 15 + pad, z0 + 15 + pad);
    }

    /** The chunks worth working out this time: the rings just beyond the view
     *  distance, nearest first, then a strip three wide ahead in the direction
     *  of travel. */
    static List<long[]> around(int cx, int cz, int dx, int dz, int view) {
        List<long[]> out = new ArrayList<>();
        // The rings, first.
        for (int r = view + 1; r <= view + RING_TO; r++)
            for (int i = -r; i <= r; i++) {
                out.add(new long[]{cx + i, cz - r});
                out.add(new long[]{cx + i, cz + r});
                // The corners come only from the two lines above, so each ring chunk is added
                // once. Ring r holds 8r chunks.
                if (i != -r && i != r) { out.add(new long[]{cx - r, cz + i}); out.add(new long[]{cx + r, cz + i}); }
            }
        double len = Math.hypot(dx, dz);
        if (len > 0)
            for (int k = view + RING_TO + 1; k <= view + AHEAD; k++) {
                // The direction is normalised, so only its heading counts. Moving east (1, 0) with
                // view 10 gives k = 14..20, with ax running 14..20 and az at -1, 0 and 1: 21
                // chunks.
                int ax = cx + (int) Math.round(dx / len * k), az = cz + (int) Math.round(dz / len * k);
                // Three wide, across the direction of travel.
                for (int side = -1; side <= 1; side++)
                    out.add(new long[]{ax + (int) Math.round(-dz / len * side), az + (int) Math.round(dx / len * side)});
            }
        return out;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // This runs only at the end phase and on every 20th tick, about once a second at 20 ticks
        // a second. tick is touched only on the server thread.
        if (event.phase != TickEvent.Phase.END || ++tick % EVERY != 0) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerLevel vegeta = server == null ? null : server.m_129880_(VegetaWorldgen.VEGETA);
        if (vegeta == null || VegetaGround.get() == null) return;

        Worker w = worker;
        // The level is compared by identity. A new level object halts the old worker and starts a
        // fresh one with an empty queue.
        if (w == null || w.owner != vegeta) {
            if (w != null) w.halt();
            ChunkGenerator generator = vegeta.m_7726_().m_8481_();
            w = new Worker(vegeta, (cx, cz) -> ask(vegeta, generator, cx, cz));
            worker = w;
            // The exits and fixed placements are queued before any player's rings.
            dutyFirst(w, vegeta);
            w.start();
        }
        int view = server.m_6846_().m_11312_();
        for (ServerPlayer p : vegeta.m_6907_()) {
            int cx = p.m_146902_().f_45578_, cz = p.m_146902_().f_45579_;
            long[] last = LAST.get(p.m_20148_());
            if (last != null && last[0] == cx && last[1] == cz) continue;
            LAST.put(p.m_20148_(), new long[]{cx, cz});
            // Movement is measured from the chunk last worked out, not from the last tick. A
            // player seen for the first time gets rings but no strip.
            int dx = last == null ? 0 : (int) (cx - last[0]);
            int dz = last == null ? 0 : (int) (cz - last[1]);
            // Pushed to the front in reverse, so the queue takes the nearest ring first.
            List<long[]> want = around(cx, cz, dx, dz, view);
            // Each offerFirst lands ahead of the last one, so walking the list backwards leaves
            // the first ring at the front. With view 10, the rings 11 to 13 hold 88 + 96 + 104 =
            // 288 chunks.
            for (int i = want.size() - 1; i >= 0; i--)
                w.request((int) want.get(i)[0], (int) want.get(i)[1], true);
        }
    }

    /** Queues the chunks around the valley exits and around the fixed placements
     *  of the duty kinds, behind anything asked for soon. */
    private static void dutyFirst(Worker w, ServerLevel level) {
        // Each exit, and a point out along the middle foot of its descent.
        List<ChunkPos> centres = new ArrayList<>();
        for (ValleyExits.Exit e : ValleyExits.EXITS) {
            ValleyDescent.Exit d = ValleyDescent.of(e.name());
            if (d != null && !d.feet.isEmpty()) {
                var f = d.feet.get(d.feet.size() / 2);
                // The point is 32 blocks along the foot's direction. Flooring before the cast
                // keeps negatives in the right chunk: -0.5 floors to -1 and lands in chunk -1,
                // where a plain cast would give 0.
                centres.add(new ChunkPos((int) Math.floor(f.ox() + f.ux() * 32.0) >> 4,
                        (int) Math.floor(f.oz() + f.uz() * 32.0) >> 4));
            }
            centres.add(new ChunkPos(e.x() >> 4, e.z() >> 4));
        }
        // The fixed placements of the duty kinds.
        for (String kind : FarRoadNetwork.DUTY_KINDS)
            centres.addAll(FixedPlacement.candidates(level.m_9598_(), "dmzsparking:vegeta_" + kind));
        // Each centre queues a 7x7, or 49 chunks, at the back. Overlapping squares are asked for
        // once, since waiting turns repeats away.
        for (ChunkPos c : centres)
            for (int dx = -DUTY_RADIUS; dx <= DUTY_RADIUS; dx++)
                for (int dz = -DUTY_RADIUS; dz <= DUTY_RADIUS; dz++)
                    w.request(c.f_45578_ + dx, c.f_45579_ + dz, false);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        Worker w = worker;
        worker = null;
        // Clearing LAST makes every player's rings be asked for again when the server starts next.
        LAST.clear();
        // Not awaited: the worker is a daemon and stops on its own.
        if (w != null) {
            w.halt();
            if (w.asked > 0) DMZSparking.LOGGER.info(
                    "[Vegeta] far-way planner stopped: {} chunks worked out ahead in {} s.",
                    w.asked, w.nanos / 1_000_000_000L);
        }
    }

    /**
     * The worker: takes chunks from the front of its queue and works each out
     * once.
     */
    static final class Worker extends Thread {

        private final Object owner;
        private final BiConsumer<Integer, Integer> ask;
        private final LinkedBlockingDeque<Long> queue = new LinkedBlockingDeque<>();
        private final Set<Long> waiting = ConcurrentHashMap.newKeySet();
        /** Chunks worked out already; past DONE_MAX the oldest is forgotten. */
        private final LinkedHashSet<Long> done = new LinkedHashSet<>();
        private volatile boolean stop;
        private volatile boolean reported;
        /** Chunks worked out, and the time spent on them. */
        volatile long asked, nanos;

        Worker(Object owner, BiConsumer<Integer, Integer> ask) {
            super("DMZSparking far-way planner");
            this.owner = owner;
            this.ask = ask;
            setDaemon(true);
            setPriority(Thread.MIN_PRIORITY);
        }

        void request(int cx, int cz, boolean soon) {
            long c = ChunkPos.m_45589_(cx, cz);
            // A chunk already waiting keeps its place in the queue, even when it is asked for
            // again as soon.
            if (!waiting.add(c)) return;
            if (soon) queue.offerFirst(c); else queue.offerLast(c);
            // Trimming takes from the back, where duty chunks and the oldest soon chunks sit.
            // Removing each trimmed chunk from waiting lets it be asked for again later.
            while (queue.size() > QUEUE_MAX) {
                Long old = queue.pollLast();
                if (old != null) waiting.remove(old);
            }
        }

        void halt() {
            stop = true;
            interrupt();
        }

        @Override
        public void run() {
            while (!stop) {
                Long c;
                try {
                    c = queue.pollFirst(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // The interrupt from halt ends the thread while it waits.
                    return;
                }
                // A null means the one-second wait ran out; looping round rechecks stop.
                if (c == null) continue;
                waiting.remove(c);
                // done is touched only by this thread, so a plain set does. Its insertion order
                // makes the first element the oldest, which is the one dropped past DONE_MAX. A
                // chunk is marked done before it is worked out, so one that throws is not tried
                // again.
                if (!done.add(c)) continue;
                if (done.size() > DONE_MAX) {
                    Iterator<Long> it = done.iterator();
                    it.next();
                    it.remove();
                }
                // Timed whether or not anything came of it.
                long t0 = System.nanoTime();
                try {
                    ask.accept(ChunkPos.m_45592_(c), ChunkPos.m_45602_(c));
                } catch (RuntimeException e) {
                    // Logged once only.
                    if (!reported) {
                        reported = true;
                        DMZSparking.LOGGER.warn("[Vegeta] far-way planner: chunk {} {} could not be worked out ahead - left to the chunk.",
                                ChunkPos.m_45592_(c), ChunkPos.m_45602_(c), e);
                    }
                }
                // Only this thread writes asked and nanos, so the non-atomic updates lose nothing.
                // volatile lets the stopping thread read them.
                nanos += System.nanoTime() - t0;
                asked++;
            }
        }
    }

    // -- self-check --------------------------------------------------------

    /** Checks that the rings hold only distinct chunks within the rings, and that
     *  travelling east asks for a strip ahead and nothing behind. */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        int view = 10;
        List<long[]> still = around(0, 0, 0, 0, view);
        List<long[]> moving = around(0, 0, 1, 0, view);
        Set<Long> ring = new HashSet<>();
        for (long[] c : still) {
            long d = Math.max(Math.abs(c[0]), Math.abs(c[1]));
            if (d < view + RING_FROM || d > view + RING_TO) {
                wrong.add("a chunk " + c[0] + " " + c[1] + " outside the rings");
                break;
            }
            ring.add(ChunkPos.m_45589_((int) c[0], (int) c[1]));
        }
        // No chunk asked twice, and at least the whole first ring.
        int r = view + RING_FROM;
        // With view 10 the first ring alone is 8 * 11 = 88 chunks.
        if (ring.size() != still.size() || ring.size() < 8 * r)
            wrong.add("the rings ask " + still.size() + " chunks, " + ring.size()
                    + " different (first ring alone has " + 8 * r + ")");
        // The strip ahead is three wide beyond the rings.
        long ahead = moving.stream().filter(c -> c[0] > view + RING_TO).count();
        // Moving east, the strip holds 3 * (10 - 3) = 21 chunks beyond the rings.
        if (ahead < 3 * (AHEAD - RING_TO) || moving.stream().anyMatch(c -> c[0] < -(view + RING_TO)))
            wrong.add("travelling east, " + ahead + " chunks ahead and none behind the rings expected");
        return wrong;
    }
}
