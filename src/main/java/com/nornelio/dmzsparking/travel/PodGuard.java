package com.nornelio.dmzsparking.travel;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.space.PodHandoverS2CPacket;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Guards the moves a client reports while it rides a pod or travels.
 *
 *  <li>{@link #refuseVehicleMove} - vehicle moves: held while a handover is unanswered,
 *      refused past {@link #MOVE_LIMIT} blocks.</li>
 *  <li>{@link #playerMove} - the player's own moves during a journey or an unanswered
 *      handover.</li>
 *  <li>{@link #handOver} - tells the client which vehicle it now steers
 *      ({@link PodHandoverS2CPacket}), under a new generation number.</li>
 *  <li>{@link #confirmed} - the client's answer to a handover, with the position it holds
 *      the vehicle at; {@link TravelPod#settle} takes it when it is close enough.</li>
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class PodGuard {

    public enum Verdict { PASS, HOLD, REFUSE }

    /** Farthest accepted move in blocks; squared distances are compared against its square. */
    public static final double MOVE_LIMIT = 64.0D;
    public static final double HANDOVER_REACH = 64.0D;
    /** An unanswered handover is sent again after this many world ticks. */
    static final long RESEND_TICKS = 40L;
    /** A player's held or refused moves are logged no oftener than this many ticks; the moves
     *  in between are only counted. */
    static final long TELL_EVERY = 40L;

    private PodGuard() {}

    /**
     * A pending handover or flight holds every move; otherwise a move farther than
     * {@link #MOVE_LIMIT} is refused. {@code movedSqr} is a squared distance.
     */
    public static Verdict judge(boolean inFlight, double movedSqr) {
        // An unanswered handover or a flight phase holds the move whatever its length, so a hold
        // is never turned into a refuse.
        if (inFlight) return Verdict.HOLD;
        // Compared squared: 64 blocks is 4096, so a move of 64.0 passes and one of 64.01 is
        // refused.
        if (movedSqr > MOVE_LIMIT * MOVE_LIMIT) return Verdict.REFUSE;
        return Verdict.PASS;
    }

    /**
     * Whether a position the client confirms is close enough to the server's to be taken.
     * {@code offSqr} is a squared distance.
     */
    public static boolean keepsOwn(double offSqr) {
        // The same 4096 bound as judge, but inclusive: a confirmed position exactly 64 blocks off
        // is still taken.
        return offSqr <= MOVE_LIMIT * MOVE_LIMIT;
    }

    /**
     * Starts a new handover of the vehicle to the player and sends it to the client.
     */
    public static void handOver(ServerPlayer player, Entity vehicle) {
        // nextGen is shared by all players and only grows, so each new handover has its own number
        // and confirmed ignores answers to an older one.
        Handover h = new Handover(++nextGen, vehicle.m_19879_(), vehicle.m_20182_(),
                now(player), false);
        // A new handover replaces any open one for the player, so only the latest generation can
        // be answered.
        HANDOVERS.put(player.m_20148_(), h);
        send(player, h);
    }

    /**
     * Whether a vehicle move from the player is dropped. Pods are always judged; other vehicles
     * only while their handover is unanswered.
     */
    public static boolean refuseVehicleMove(ServerPlayer player, double x, double y, double z) {
        Entity v = player.m_20201_();
        if (v == player || v.m_6688_() != player) return false; // not ours

        Handover h = HANDOVERS.get(player.m_20148_());
        boolean fresh = h != null && h.vehicle() == v.m_19879_();

        // Vehicles other than pods are let through unless they have an unanswered handover of
        // their own.
        if (!(v instanceof TravelPod) && (!fresh || h.confirmed())) return false;

        // A pod without a handover for it gets one now and is judged at once.
        if (!fresh) { handOver(player, v); h = HANDOVERS.get(player.m_20148_()); }

        // Every move of the vehicle is held until the client answers; after that only the distance
        // decides.
        Verdict verdict = judge(!h.confirmed(), v.m_20182_().m_82531_(x, y, z));
        if (verdict == Verdict.PASS) return false;

        if (verdict == Verdict.REFUSE)
            player.f_8906_.m_9829_(new ClientboundMoveVehiclePacket(v)); // "put it back"

        tell(player, verdict, x, y, z, v, h);
        return true; // held or refused: the packet is not read
    }

    /**
     * Judges a move of the player's own body while he is on a journey or has an unanswered
     * handover. During ascent, cruise and descent every move is held.
     */
    public static Verdict playerMove(ServerPlayer player, double x, double y, double z) {
        MinecraftServer server = player.m_20194_();
        Journey journey = server == null ? null : Journeys.of(server).of(player.m_20148_());
        Handover h = HANDOVERS.get(player.m_20148_());

        // With no journey and no open handover nothing is judged.
        if (journey == null && (h == null || h.confirmed())) return Verdict.PASS;

        Journey.Phase p = journey == null ? null : journey.phase();
        boolean inFlight = p == Journey.Phase.ASCENT
                || p == Journey.Phase.CRUISE || p == Journey.Phase.DESCENT;

        // An unanswered handover alone does not hold the player's own moves; only ascent, cruise
        // and descent do, otherwise the distance decides.
        Verdict verdict = judge(inFlight, player.m_20182_().m_82531_(x, y, z));
        if (verdict != Verdict.PASS) tell(player, verdict, x, y, z, player, h);
        return verdict;
    }

    /**
     * The client's answer to handover {@code gen}, with the position it holds the vehicle at.
     * Only the answer to the player's own open handover, for the vehicle he still rides, is taken.
     *
     * @param gen the generation of the handover answered
     */
    public static void confirmed(ServerPlayer player, int gen, double x, double y, double z) {
        UUID id = player.m_20148_();
        Handover h = HANDOVERS.get(id);
        // Stale generations, duplicate answers and answers with no open handover are dropped
        // without effect.
        if (h == null || h.gen() != gen || h.confirmed()) return;
        Entity v = player.m_20201_();
        // The answer counts only while the player still rides the handed-over vehicle.
        if (v == player || v.m_19879_() != h.vehicle()) return;

        Vec3 at = new Vec3(x, y, z);
        boolean sane = Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
        // Non-finite coordinates get the largest distance, so they fail keepsOwn and lead to a
        // correction.
        double off = sane ? v.m_20182_().m_82557_(at) : Double.MAX_VALUE;

        if (v instanceof TravelPod pod && pod.mode() == TravelPod.Mode.HAND
                && pod.m_6688_() == player && keepsOwn(off)) {
            // A hand-steered pod close enough is moved to the client's position, and every
            // riding player's chunk tracking follows it.
            pod.settle(at);
            for (Entity rider : pod.m_20197_())
                if (rider instanceof ServerPlayer p) p.m_284548_().m_7726_().m_8385_(p);
        } else if (off > 0.0001) {
            // Otherwise the client is put back to the server's position.
            player.f_8906_.m_9829_(new ClientboundMoveVehiclePacket(v));
        }

        // A pod keeps its confirmed handover; any other vehicle is released.
        if (v instanceof TravelPod) {
            // The record cannot be changed, so a confirmed copy replaces it; refuseVehicleMove
            // then judges the pod by distance and issues no new handover.
            HANDOVERS.put(id, new Handover(h.gen(), h.vehicle(), h.origin(), h.since(), true));
        } else {
            HANDOVERS.remove(id);
        }
    }

    /** Drops handovers of players who are gone or ride something else; unanswered ones are sent again. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, at the end phase, and not at all while no handover is open.
        if (event.phase != TickEvent.Phase.END || HANDOVERS.isEmpty()) return;
        MinecraftServer server = event.getServer();
        long now = server.m_129783_().m_46467_();

        var it = HANDOVERS.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            ServerPlayer player = server.m_6846_().m_11259_(e.getKey());
            Handover h = e.getValue();
            // Removal goes through the iterator so the map can shrink while it is walked.
            if (player == null || player.m_20201_().m_19879_() != h.vehicle()) { it.remove(); continue; }
            if (h.confirmed() || now - h.since() < RESEND_TICKS) continue;
            // A resend keeps the generation, so an answer to either copy matches, but takes the
            // vehicle's current position and restarts the 40-tick wait.
            Handover again = new Handover(h.gen(), h.vehicle(), player.m_20201_().m_20182_(), now, false);
            e.setValue(again);
            send(player, again);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Both maps are keyed per player and are cleared here so they do not keep players who
        // left.
        HANDOVERS.remove(event.getEntity().m_20148_());
        TOLD.remove(event.getEntity().m_20148_());
    }

    private static void send(ServerPlayer player, Handover h) {
        SparkingNetwork.sendPodHandover(player, new PodHandoverS2CPacket(
                h.gen(), h.vehicle(), h.origin().f_82479_, h.origin().f_82480_, h.origin().f_82481_));
    }

    private static long now(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        // Without a server the clock reads 0, so throttling in tell still works, only against tick
        // 0.
        return server == null ? 0 : server.m_129783_().m_46467_();
    }

    /** Logs a held or refused move with what the server knows of the body, the journey and the
     *  handover, and how many moves went unlogged since the last line. */
    private static void tell(ServerPlayer player, Verdict verdict, double x, double y, double z,
                             Entity body, Handover h) {
        long now = now(player);
        long[] told = TOLD.computeIfAbsent(player.m_20148_(),
                k -> new long[] { Long.MIN_VALUE / 2, 0 });
        if (now - told[0] < TELL_EVERY) { told[1]++; return; } // counted, not written
        long quiet = told[1];
        // The clock and count reset only when a line is written; e.g. five held moves at ticks 1
        // to 39 after a line at tick 0 show as "5 more" at tick 40.
        told[0] = now;
        told[1] = 0;

        MinecraftServer server = player.m_20194_();
        Journey journey = server == null ? null : Journeys.of(server).of(player.m_20148_());
        Entity ctrl = body.m_6688_();
        DMZSparking.LOGGER.warn("[Travel] guard {} a move of {}: packet {} {} {}, last good {}, "
                        + "{} blocks, {} {} #{}, riders {}, steered by {}, journey {}, mode {}, " +
                        "handover {}{}{}.",
                verdict == Verdict.HOLD ? "held" : "refused", player.m_36316_().getName(),
                fmt(x), fmt(y), fmt(z), body.m_20182_(),
                fmt(Math.sqrt(body.m_20182_().m_82531_(x, y, z))),
                body.m_9236_().m_46472_().m_135782_(), EntityType.m_20613_(body.m_6095_()),
                body.m_19879_(), body.m_20197_().size(),
                ctrl == null ? "nobody" : ctrl.m_7755_().getString(),
                journey == null ? "none" : journey.phase(),
                body instanceof TravelPod pod ? pod.mode() : "-",
                h == null ? "none" : h.gen(),
                h != null && !h.confirmed() ? " (unanswered)" : "",
                quiet > 0 ? ", " + quiet + " more since the last line" : "");
    }

    private static String fmt(double d) { return String.format(Locale.ROOT, "%.2f", d); }

    private static final Map<UUID, Handover> HANDOVERS = new HashMap<>();
    /** [game tick of the last line, moves since] */
    private static final Map<UUID, long[]> TOLD = new HashMap<>();
    /**
     * Starts at 0, so the first handover is generation 1.
     */
    private static int nextGen;

    private record Handover(int gen, int vehicle, Vec3 origin, long since, boolean confirmed) {}
}
