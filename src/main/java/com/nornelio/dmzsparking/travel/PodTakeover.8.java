package com.nornelio.dmzsparking.travel;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.divine.PodLanding;
import com.nornelio.dmzsparking.entity.SparkingEntities;
import com.nornelio.dmzsparking.space.PodCourseS2CPacket;
import com.nornelio.dmzsparking.space.ShipVoyage;
import com.nornelio.dmzsparking.space.StarSystem;
import java.util.BitSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

/**
 * The server side of flying: seats each voyager in his flying body, keeps him on it and takes it
 * away again when the voyage ends.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class PodTakeover {

    /**
     * Per-player state of the voyage; forget clears every one of these maps and sets in a single
     * place, so any new per-player entry belongs there too.
     */
    private static final Map<UUID, Long> VEGETA_WAIT = new ConcurrentHashMap<>();

    /** The travel-pod figure each voyager is riding, so leaving or finishing the voyage can remove it. */
    private static final Map<UUID, TravelPod> FIGURES = new ConcurrentHashMap<>();

    /** When each voyager began their current phase. */
    private static final Map<UUID, Long> PHASE_AT = new ConcurrentHashMap<>();

    private static final Map<UUID, Long> TOLD = new ConcurrentHashMap<>();

    /** When each voyager was last re-seated for his client (see {@link #clientView}). */
    private static final Map<UUID, Long> RESEATED = new ConcurrentHashMap<>();

    /** When a rider found too far off his seat was last logged (see {@link #keepSeated}). */
    private static final Map<UUID, Long> SEAT_TOLD = new ConcurrentHashMap<>();

    /** Players whose mount, dismount or teleport this class is carrying out right now. */
    private static final Set<UUID> OURS = ConcurrentHashMap.newKeySet();

    private static final Map<UUID, Hold> HOLDS = new ConcurrentHashMap<>();

    private static final Set<UUID> RETURNING = ConcurrentHashMap.newKeySet();

    private static final Map<UUID, StarSystem.Body> REARM = new ConcurrentHashMap<>();

    private static final Map<UUID, Voyage> VOYAGES = new ConcurrentHashMap<>();

    private static final Map<UUID, PodCourseS2CPacket> SENT = new ConcurrentHashMap<>();

    /** How far the search for somewhere to land has got for one voyager. */
    private static final class Site {
        StarSystem.Body body;
        ResourceKey<Level> world;
        BlockPos around;
        boolean checked;
        boolean failed;
        Vec3 spot;
        int ring;
        boolean ticketed;
        Vec3 exact;
        boolean nearDone;
        boolean story;
        boolean spawnTried;
    }

    private static final Map<UUID, Long> HAND_NOTED = new ConcurrentHashMap<>();

    private static final Set<UUID> WARP_CHOSEN = ConcurrentHashMap.newKeySet();

    private static final Set<UUID> STEP_OUT = ConcurrentHashMap.newKeySet();

    private static final Map<UUID, Site> SITES = new ConcurrentHashMap<>();

    /** What a vehicle kind may change about the flying body and its voyage. */
    public interface Hull {
        TravelPod body(ServerLevel level, ServerPlayer player);

        void boarded(ServerPlayer player, TravelPod pod);

        boolean mayCourse(ServerPlayer player, StarSystem.Body body);

        SiteStep siteStep(ServerPlayer player, ServerLevel level, BlockPos around);

        Landing landing(ServerPlayer player, ServerLevel level, Vec3 spot);

        void landed(ServerPlayer player);

        void cut(ServerPlayer player, String reason, boolean quietly);
    }

    private static final Map<UUID, BitSet> UNLOCKS = new ConcurrentHashMap<>();

    /**
     * The flying body for a voyager in space: the one he rides if it is still good, otherwise a new
     * one that takes over the old one's course.
     */
    private static TravelPod spaceFigure(ServerPlayer player, Journey journey, long now) {
        // A body is reused only if it is still in the world, in the player's own world and the
        // server still has him riding it; the same three checks, in the same order, decide the
        // cause that told logs.
        TravelPod pod = FIGURES.get(player.m_20148_());
        if (pod != null && !pod.m_213877_() && pod.m_9236_() == player.m_9236_() && player.m_20202_() == pod) {
            return pod;
        }
        // Only a voyager in space gets a new body here; anywhere else the caller gets null and
        // must cope with it.
        if (!player.m_9236_().m_46472_().equals(ShipVoyage.SPACE)) {
            return null;
        }
        told(player, journey, pod, "in space");
        // A body that is merely unridden but still present in this world is kept long enough to
        // hand over its position and course.
        boolean there = pod != null && !pod.m_213877_() && pod.m_9236_() == player.m_9236_();
        Vec3 at = there ? pod.m_20182_() : player.m_20182_();
        StarSystem.Body target = journey.plan() == null ? StarSystem.Body.of(planet(journey.destination()))
                : StarSystem.Body.named(journey.plan().course());
        TravelPod old = there ? pod : null;
        release(player, old);
        // A body that was removed or left in another world is discarded outright, since nothing
        // can be taken from it.
        if (pod != null && !there) {
            pod.m_146870_();
        }
        TravelPod fresh = boardSpace(player.m_284548_(), player, at, target);
        // The course is copied before the old body is removed, so the new body carries on from the
        // same point.
        if (old != null) {
            fresh.copyCourseFrom(old);
            old.m_146870_();
        }
        return fresh;
    }

    /** Logs why a player is being set into a new flying body. */
    private static void told(ServerPlayer player, Journey journey, TravelPod old, String reason) {
        String cause;
        if (old == null) {
            cause = "it had none";
        } else if (old.m_213877_()) {
            cause = "its body was removed";
        } else if (old.m_9236_() != player.m_9236_()) {
            cause = "its body is in another world";
        } else {
            cause = "the server no longer has him riding it";
        }
        DMZSparking.LOGGER.info("[Travel] {} is set into a new flying body ({}, {}): {}.", player.m_36316_().getName(),
                journey.phase(), reason, cause);
    }

    /**
     * Puts a rider who has drifted off his seat back on it; drifts of more than a block are
     * logged, at most once every 40 ticks.
     */
    private static void keepSeated(ServerPlayer player, TravelPod pod, long now) {
        // Only a rider of the very body passed in is corrected; a dismounted player or one on
        // another vehicle is left alone.
        if (pod == null || player.m_20202_() != pod) {
            return;
        }
        double off = player.m_20182_().m_82554_(seatOf(pod, player));
        if (off <= 0.01) {
            return;
        }
        // Re-seating alone only moves him on the server; the chunk source is then told he moved so
        // tracking follows the new spot.
        pod.m_7332_(player);
        player.m_284548_().m_7726_().m_8385_(player);
        if (com.nornelio.dmzsparking.dev.DevMode.on()) {
            probeSeat(player, off, false);
        }
        // Drifts between 0.01 and 1 block are corrected silently; only larger ones are logged.
        if (off <= 1.0) {
            return;
        }
        Long last = SEAT_TOLD.get(player.m_20148_());
        // At most one log line per player every 40 ticks, however often he drifts.
        if (last == null || now - last >= 40L) {
            SEAT_TOLD.put(player.m_20148_(), now);
            DMZSparking.LOGGER.info("[Travel] {} sat {} blocks off his seat on the server - set back on his flying body.",
                    player.m_36316_().getName(), String.format(java.util.Locale.ROOT, "%.1f", off));
        }
    }

    /** Whether the player is steering his pod by hand in space. */
    public static boolean flownByHandInSpace(ServerPlayer player) {
        return player != null
                && player.m_20202_() instanceof TravelPod pod
                && pod.flight() == TravelPod.Flight.SPACE
                && pod.mode() == TravelPod.Mode.HAND
                && pod.m_6688_() == player;
    }

    /** Sets a rider who flies by hand in space back on his seat after a move. */
    public static void seatAfterMove(ServerPlayer player) {
        if (!flownByHandInSpace(player)) {
            return;
        }
        if (!(player.m_20202_() instanceof TravelPod pod)) {
            return;
        }
        // The same 0.01-block tolerance as keepSeated, so tiny rounding drift does not trigger a
        // re-seat after every move.
        if (player.m_20182_().m_82554_(seatOf(pod, player)) <= 0.01) {
            return;
        }
        if (com.nornelio.dmzsparking.dev.DevMode.on()) {
            probeSeat(player, player.m_20182_().m_82554_(seatOf(pod, player)), true);
        }
        pod.m_7332_(player);
        player.m_284548_().m_7726_().m_8385_(player);
    }

    private static Vec3 seatOf(TravelPod pod, ServerPlayer player) {
        return pod.seatFor(player);
    }

    /**
     * The client reports whether it sees its flying body. When it has lost it in flight, the
     * player is set into a new one.
     */
    public static void clientView(ServerPlayer player, boolean sees) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        UUID id = player.m_20148_();
        Journey journey = journey(server, id);
        TravelPod own = FIGURES.get(id);
        boolean seated = own != null && !own.m_213877_() && player.m_20202_() == own;
        long now = server.m_129783_().m_46467_();
        DMZSparking.LOGGER.info("[Travel] {}'s client {} his flying body (server: journey {}, {}).",
                player.m_36316_().getName(),
                sees ? "sees" : "has lost",
                journey == null ? "none" : journey.phase(),
                seated
                        ? "rides it, " + String.format(Locale.ROOT, "%.1f",
                                        player.m_20182_().m_82554_(seatOf(own, player))) + " blocks off the seat"
                        : "does not ride it");
        // A client that still sees its body, or a player with no journey, needs nothing; the
        // report is only logged.
        if (sees || journey == null) {
            return;
        }
        Journey.Phase phase = journey.phase();
        boolean inFlight = phase == Journey.Phase.ASCENT || phase == Journey.Phase.CRUISE
                || phase == Journey.Phase.DESCENT;
        // A phase start that was never recorded counts as age 0, that is, just begun.
        long phaseAge = now - PHASE_AT.getOrDefault(id, now);
        // A player never re-seated counts as last re-seated 40 ticks ago; at game time 1000 the
        // default is 960, so since is 40.
        long since = now - RESEATED.getOrDefault(id, now - 40L);
        if (!reseatForClient(inFlight, seated, phaseAge, since)) {
            return;
        }
        // Recorded before rebuilding, so repeated reports from the client are measured against
        // this re-seat.
        RESEATED.put(id, now);
        DMZSparking.LOGGER.info("[Travel] {} is set into a new flying body ({}): his client had lost sight of it while the server still had him riding.", player.m_36316_().getName(), phase);

        // In cruise the new body takes the old one's position, target and course and the course is
        // sent again; in the other phases the body is rebuilt from the phase's start time.
        if (phase == Journey.Phase.CRUISE) {
            Vec3 at = own.m_20182_();
            release(player, own);
            TravelPod fresh = boardSpace(player.m_284548_(), player, at, own.target());
            fresh.copyCourseFrom(own);
            own.m_146870_();
            sendCourse(player, journey, true);
        } else {
            release(player);
            figure(player, journey, PHASE_AT.getOrDefault(id, now), now);
        }
    }

    private static TravelPod boardSpace(ServerLevel level, ServerPlayer player, Vec3 at, StarSystem.Body target) {
        TravelPod pod = newBody(level, player);
        // The body faces the player's yaw with zero pitch.
        pod.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, player.m_146908_(), 0.0F);
        pod.flySpace(target);
        return seat(level, player, pod);
    }

    private static TravelPod board(ServerLevel level, ServerPlayer player, Vec3 at, TravelPod.Flight flight,
            double baseY, long start) {
        TravelPod pod = newBody(level, player);
        pod.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, player.m_146908_(), 0.0F);
        pod.fly(flight, baseY, start);
        return seat(level, player, pod);
    }

    /** The journey's hull may supply its own body; otherwise a plain travel pod is made. */
    private static TravelPod newBody(ServerLevel level, ServerPlayer player) {
        // Looks up the journey again from the server's journeys, so a player without a journey or
        // hull gets a plain pod.
        Hull hull = hullOf(Journeys.of(level.m_7654_()).of(player.m_20148_()));
        TravelPod over = hull == null ? null : hull.body(level, player);
        return over != null ? over : SparkingEntities.TRAVEL_POD.get().m_20615_(level);
    }

    /** Adds the body to the world and seats the player in it. */
    private static TravelPod seat(ServerLevel level, ServerPlayer player, TravelPod pod) {
        Journey sailing = Journeys.of(level.m_7654_()).of(player.m_20148_());
        // Only the capsule vehicle kind, matched by its exact id string, shows the capsule look.
        if (sailing != null && sailing.vehicle() != null && "dragonminez:frieza_capsule".equals(sailing.vehicle().kind())) {
            pod.showCapsule();
        }
        // The body must be in the world before the player can be mounted on it.
        level.m_7967_(pod);
        // OURS marks this mount as one this class makes, and the finally drops the mark even if
        // mounting throws.
        OURS.add(player.m_20148_());
        try {
            player.m_7998_(pod, true);
        } finally {
            OURS.remove(player.m_20148_());
        }
        // Recorded only after mounting, so FIGURES never points at a body the player has not been
        // put on.
        FIGURES.put(player.m_20148_(), pod);
        Hull boarded = hullOf(sailing);
        if (boarded != null) {
            boarded.boarded(player, pod);
        }
        // Hand the pod over when he is the one steering it.
        if (pod.m_6688_() == player) {
            PodGuard.handOver(player, pod);
        }
        return pod;
    }

    /** Takes the player out of his flying body and removes the body. */
    private static void release(ServerPlayer player) {
        TravelPod pod = FIGURES.get(player.m_20148_());
        release(player, pod);
        if (pod != null) {
            pod.m_146870_();
        }
    }

    private static void release(ServerPlayer player, TravelPod keep) {
        UUID id = player.m_20148_();
        // The record is dropped even when he is not riding a pod, so a stale body is never reused.
        FIGURES.remove(id);
        // Dismounts only from a travel pod; any other vehicle is left alone.
        if (player.m_20202_() instanceof TravelPod) {
            OURS.add(id);
            try {
                player.m_8127_();
            } finally {
                OURS.remove(id);
            }
        }
    }

    private static void move(ServerPlayer player, ServerLevel to, Vec3 at) {
        OURS.add(player.m_20148_());
        try {
            player.m_8999_(to, at.f_82479_, at.f_82480_, at.f_82481_, player.m_146908_(), player.m_146909_());
        } finally {
            OURS.remove(player.m_20148_());
        }
    }

    /**
     * Drops every per-player entry; a pending landing-site search is released only while the
     * server is still there, and his body, if any, is removed from the world.
     */
    private static void forget(MinecraftServer server, UUID player) {
        PHASE_AT.remove(player);
        VOYAGES.remove(player);
        TOLD.remove(player);

        RESEATED.remove(player);
        SEAT_TOLD.remove(player);

        HOLDS.remove(player);
        REARM.remove(player);
        SENT.remove(player);
        UNLOCKS.remove(player);

        RETURNING.remove(player);
        VEGETA_WAIT.remove(player);
        WARP_CHOSEN.remove(player);
        STEP_OUT.remove(player);
        HAND_NOTED.remove(player);

        Site site = SITES.remove(player);
        if (site != null && server != null) {
            releaseSearch(server, player, site);
        }
        TravelPod pod = FIGURES.remove(player);
        if (pod != null) {
            pod.m_146870_();
        }
    }

    private static ServerLevel level(MinecraftServer server, Journey.Place place) {
        // A null place gives a null level; callers must check.
        return place == null ? null : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, place.dimension()));
    }

    /**
     * Per player: when the window began, corrections at the tick's end, corrections after a move,
     * and the largest offset seen.
     */
    private static final Map<UUID, double[]> SEAT_PROBE = new ConcurrentHashMap<>();

    private static String look(Entity e) {
        return String.format(java.util.Locale.ROOT, "%.1f/%.1f", e.m_146908_(), e.m_146909_());
    }

    /** Logs how a pod enters a body's box: which side, how far off and where the player looks. */
    private static void probeEnter(ServerPlayer player, TravelPod pod, StarSystem.Body body, long day) {
        // The face the pod enters is the one on the axis where it is farthest from the centre;
        // inward points back along that axis.
        Vec3 r = pod.m_20182_().m_82546_(body.centre(day));
        double ax = Math.abs(r.f_82479_), ay = Math.abs(r.f_82480_), az = Math.abs(r.f_82481_);
        Vec3 inward = ay >= ax && ay >= az ? new Vec3(0, -Math.signum(r.f_82480_), 0)
                : ax >= az ? new Vec3(-Math.signum(r.f_82479_), 0, 0) : new Vec3(0, 0, -Math.signum(r.f_82481_));
        // Rounding can push the dot product of two unit vectors just past ±1, where acos gives
        // NaN, so it is clamped first.
        double angle = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1,
                player.m_20154_().m_82541_().m_82526_(inward)))));
        // Beyond the half-size on two axes means the pod is off a face, at a corner or edge.
        double[] sorted = {ax, ay, az};
        java.util.Arrays.sort(sorted);
        // After sorting, the middle value being beyond the half-size means at least two axes are
        // outside the box.
        boolean corner = sorted[1] > body.half;

        DMZSparking.LOGGER.info("[X1probe] enter {} {} side={} pos={} faceDist={} look={} lookToFace={} motion={} mode={} corner={}",
                player.m_36316_().getName(), body.name(), sideName(r),
                net.minecraft.core.BlockPos.m_274446_(pod.m_20182_()).m_123344_(),
                String.format(java.util.Locale.ROOT, "%.1f", StarSystem.boxDistance(r, body.half)),
                look(player), String.format(java.util.Locale.ROOT, "%.1f", angle),
                String.format(java.util.Locale.ROOT, "%.2f", pod.m_20184_().m_82553_()),
                pod.mode(), corner);
    }

    private static void probeCrossFrom(ServerPlayer player) {
        Site site = SITES.get(player.m_20148_());
        Entity at = player.m_20202_() != null ? player.m_20202_() : player;
        long day = player.m_284548_().m_46468_();
        String side = "-";
        String faceDist = "-";
        if (site != null && site.body != null) {
            Vec3 r = at.m_20182_().m_82546_(site.body.centre(day));
            side = sideName(r);
            faceDist = String.format(java.util.Locale.ROOT, "%.1f", StarSystem.boxDistance(r, site.body.half));
        }
        DMZSparking.LOGGER.info("[X1probe] cross {} from {} pos={} side={} faceDist={} look={} gameTime={}",
                player.m_36316_().getName(), player.m_284548_().m_46472_().m_135782_(),
                net.minecraft.core.BlockPos.m_274446_(at.m_20182_()).m_123344_(),
                side, faceDist, look(player), player.m_284548_().m_46467_());
    }

    private static void probeCrossInto(ServerPlayer player, ServerLevel target, Vec3 dest, boolean ready) {
        net.minecraft.core.BlockPos at = net.minecraft.core.BlockPos.m_274446_(dest);
        String name = player.m_36316_().getName();
        // Block coordinates shifted right by 4 give chunk coordinates; an unloaded chunk is only
        // reported, its blocks are not read.
        if (target.m_7726_().m_7131_(at.m_123341_() >> 4, at.m_123343_() >> 4) == null) {
            DMZSparking.LOGGER.info("[X1probe] cross {} into {} marker={} - its chunk is not there yet, blocks not read | targetY={} start={} ready={} look={}",
                    name, target.m_46472_().m_135782_(), at.m_123344_(),
                    String.format(java.util.Locale.ROOT, "%.2f", dest.f_82480_),
                    String.format(java.util.Locale.ROOT, "%.2f", dest.f_82480_ + 60.0), ready, look(player));
            return;
        }
        // Walks the column from the marker up 60 blocks, counting free blocks and noting the first taken one.
        int top = at.m_123342_() + (int) Math.ceil(60.0);
        int free = 0;
        int firstTaken = Integer.MIN_VALUE;
        String takenBy = "-";
        for (int y = at.m_123342_(); y <= top; y++) {
            net.minecraft.core.BlockPos p = new net.minecraft.core.BlockPos(at.m_123341_(), y, at.m_123343_());
            // Positions outside the build height count as free.
            if (target.m_151570_(p)) {
                free++;
            } else if (target.m_8055_(p).m_60795_()) {
                free++;
            } else if (firstTaken == Integer.MIN_VALUE) {
                firstTaken = y;
                takenBy = name(target, p);
            }
        }

        DMZSparking.LOGGER.info("[X1probe] cross {} into {} marker={} below={} feet={} head={} targetY={} start={} column={}/{} free, first taken {} | ready={} look={} onGround={} rule={}",
                name, target.m_46472_().m_135782_(), at.m_123344_(), name(target, at.m_7495_()), name(target, at),
                name(target, at.m_6630_(2)), String.format(java.util.Locale.ROOT, "%.2f", dest.f_82480_),
                String.format(java.util.Locale.ROOT, "%.2f", dest.f_82480_ + 60.0), free,
                top - at.m_123342_() + 1,
                firstTaken == Integer.MIN_VALUE ? "none" : firstTaken + " (" + takenBy + ")", ready, look(player),
                player.m_20096_(),
                PodLanding.standableFor(target, dest) ? "standable" : "not standable");
    }

    private static void probeSeat(ServerPlayer player, double off, boolean afterMove) {
        long now = player.m_284548_().m_46467_();
        // The window holds its start tick, corrections at the tick's end, corrections after a move
        // and the largest offset, all as doubles.
        double[] w = SEAT_PROBE.computeIfAbsent(player.m_20148_(), k -> new double[] {now, 0, 0, 0});
        w[afterMove ? 2 : 1]++;
        w[3] = Math.max(w[3], off);
        // Counts pile up for 40 ticks; then one summary line is written and the window is dropped
        // so the next one starts fresh.
        if (now - (long) w[0] < 40) {
            return;
        }
        SEAT_PROBE.remove(player.m_20148_());
        DMZSparking.LOGGER.info("[X2probe] seat {} in {} ticks: corrected at the tick's end {}, after a move {}, largest off {}",
                player.m_36316_().getName(), now - (long) w[0], (int) w[1], (int) w[2], String.format(java.util.Locale.ROOT, "%.3f", w[3]));
    }

    private static String name(ServerLevel level, net.minecraft.core.BlockPos pos) {
        return net.minecraft.core.registries.BuiltInRegistries.f_256975_
                .m_7981_(level.m_8055_(pos).m_60734_()).toString();
    }

}
