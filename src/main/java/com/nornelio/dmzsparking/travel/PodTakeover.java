package com.nornelio.dmzsparking.travel;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.dragonminez.common.spacepod.SpacePodDestinationRegistry;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.divine.PodLanding;
import com.nornelio.dmzsparking.galaxy.NamekFate;
import com.nornelio.dmzsparking.space.PodCourseS2CPacket;
import com.nornelio.dmzsparking.space.ShipVoyage;
import com.nornelio.dmzsparking.space.SpaceLayout;
import com.nornelio.dmzsparking.space.StarSystem;
import com.nornelio.dmzsparking.vegeta.VegetaArrival;
import com.nornelio.dmzsparking.vegeta.VegetaReadiness;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class PodTakeover {

    static final Set<String> ROUTE = Set.of("minecraft:overworld", "dragonminez:namek", "dmzsparking:vegeta");

    private static final TicketType<UUID> SEARCH = TicketType.m_9462_("dmzsparking_pod_site", UUID::compareTo);

    static final String POD_KIND = "dragonminez:spacepod";
    public static final String CAPSULE_KIND = "dragonminez:frieza_capsule";

    static final int ASCENT_TICKS = 80;
    static final int DESCENT_TICKS = 80;
    static final double ASCENT_HEIGHT = 60.0;
    static final double DESCENT_HEIGHT = 60.0;

    static final int TOP_WAIT_TICKS = 100;

    static final int ARRIVING_TICKS = 200;

    static final String RESERVED = "dmzsparking_reserved_for";

    static final int SEARCH_REACH = 96;
    static final int READY_MARGIN = 24;
    static final int SEARCH_TICKET = chunkReach(120);
    static final double MEET_AT = 30.0;
    static final long LOCKED_HOLD = 60L;
    static final double JUMP_SLACK = 10.0;

    /** Number of chunks needed to cover the given distance in blocks, rounded up. */
    static int chunkReach(int blocks) {
        return (blocks + 15) / 16;
    }

    /** Whether a ticket of SEARCH_TICKET chunks around the given spot covers every corner 120 blocks away. */
    public static boolean ticketCovers(BlockPos around) {
        int reach = 120;
        int cx = around.m_123341_() >> 4;
        int cz = around.m_123343_() >> 4;
        int[] xs = {around.m_123341_() - reach >> 4, around.m_123341_() + reach >> 4};
        int[] zs = {around.m_123343_() - reach >> 4, around.m_123343_() + reach >> 4};
        for (int x : xs) {
            for (int z : zs) {
                if (Math.max(Math.abs(x - cx), Math.abs(z - cz)) > SEARCH_TICKET) return false;
            }
        }
        return true;
    }

    private record RefusedPod(java.util.UUID traveller, net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> to, long tick) {}
    private static final List<RefusedPod> REFUSED_PODS = new java.util.concurrent.CopyOnWriteArrayList<>();

    private record Left(long tick, CompoundTag pod) {}
    private static final Map<UUID, Left> LEFT_POD = new ConcurrentHashMap<>();

    private static final Map<UUID, Long> VEGETA_WAIT = new ConcurrentHashMap<>();

    private record Coming(ResourceKey<Level> to, List<Vec3> at, long tick) {}
    private static final Map<UUID, Coming> COMING = new ConcurrentHashMap<>();
    private static final Map<UUID, TravelPod> FIGURES = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> PHASE_AT = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> TOLD = new ConcurrentHashMap<>();
    private static final long TELL_EVERY = 40L;

    public static final int CLIENT_LOST_TICKS = 20;
    static final long RESEAT_GAP = 40L;
    public static final double SEAT_TOLERANCE = 0.01;
    static final double SEAT_SLACK = 1.0;
    private static final Map<UUID, Long> RESEATED = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> SEAT_TOLD = new ConcurrentHashMap<>();
    private static final Set<UUID> OURS = ConcurrentHashMap.newKeySet();

    public enum HoldReason { SITE_WAIT, SITE_FAILED, FOREIGN, LOCKED, READY, NO_WORLD }

    private static final class Hold {
        HoldReason reason;
        StarSystem.Body body;
        long since;
    }
    private static final Map<UUID, Hold> HOLDS = new ConcurrentHashMap<>();

    private static final Set<UUID> RETURNING = ConcurrentHashMap.newKeySet();

    private static final Map<UUID, StarSystem.Body> REARM = new ConcurrentHashMap<>();

    private static final class Voyage {
        double progress;
        double thrust;
        boolean autopilot;
        long booked;

        Voyage(double progress, boolean autopilot, long now) {
            this.progress = progress;
            this.autopilot = autopilot;
            this.booked = now;
        }
    }
    private static final Map<UUID, Voyage> VOYAGES = new ConcurrentHashMap<>();
    static final long VOYAGE_BOOK_EVERY = 100L;
    static final long VOYAGE_HINT_EVERY = 100L;
    private static final Map<UUID, PodCourseS2CPacket> SENT = new ConcurrentHashMap<>();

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
    static final int NEAR_REACH = 8;
    private static final Map<UUID, Site> SITES = new ConcurrentHashMap<>();

    private PodTakeover() {}

    public interface Mission {
        StarSystem.Body course(ServerPlayer player);
        default Vec3 landingPoint(ServerPlayer traveller, StarSystem.Body body) { return null; }
        default void moment(ServerPlayer traveller, Moment moment) {}
        default boolean says(ServerPlayer traveller, String hint) { return false; }
        default boolean mayLand(ServerPlayer traveller) { return true; }
    }

    public enum Moment { SPACE, COURSE_HELD, STATION, LANDED, CUT }
    private static final List<Mission> MISSIONS = new java.util.concurrent.CopyOnWriteArrayList<>();

    public static void mission(Mission mission) {
        MISSIONS.add(mission);
    }

    private static Mission missionOf(ServerPlayer player) {
        for (Mission m : MISSIONS) if (m.course(player) != null) return m;
        return null;
    }

    public record SiteStep(Vec3 spot, boolean failed) {
        public static final SiteStep LOOKING = new SiteStep(null, false);
    }

    public enum Landing { READY, WAIT, LOST }

    private static final Set<UUID> TAKEN_AWAY = ConcurrentHashMap.newKeySet();

    public interface Hull {
        TravelPod body(ServerLevel level, ServerPlayer player);
        void boarded(ServerPlayer player, TravelPod pod);
        boolean mayCourse(ServerPlayer player, StarSystem.Body body);
        SiteStep siteStep(ServerPlayer player, ServerLevel level, BlockPos around);
        Landing landing(ServerPlayer player, ServerLevel level, Vec3 site);
        void landed(ServerPlayer player);
        void cut(ServerPlayer player, String to, boolean keep);
    }

    public static final String SHIP_KIND = "dmzsparking:ship";

    private static volatile Hull HULL;

    public static void hull(Hull hull) { HULL = hull; }

    public static boolean shipJourney(Journey journey) {
        return journey != null && journey.vehicle() != null
                && SHIP_KIND.equals(journey.vehicle().kind());
    }

    private static Hull hullOf(Journey journey) { return shipJourney(journey) ? HULL : null; }

    /** Starts a ship's take-off; returns null when it lifts off, otherwise the reason it was refused. */
    public static String departShip(ServerPlayer pilot, Vec3 at, StarSystem.Body target) {
        MinecraftServer server = pilot.m_20194_();
        if (server == null || HULL == null) return "no_space";
        UUID id = pilot.m_20148_();
        Journeys journeys = Journeys.of(server);
        SpaceLayout.Planet here = SpaceLayout.Planet.of(pilot.m_9236_().m_46472_().m_135782_());
        String refused = !pilot.m_6084_() ? "dead"
                : here == null ? "no_space_here"
                : journeys.of(id) != null ? "already"
                : server.m_129880_(ShipVoyage.SPACE) == null ? "no_space"
                : target != null && (target.kind != StarSystem.Kind.PLANET || !HULL.mayCourse(pilot, target)) ? "ship_no_site"
                : target != null && locked(pilot, target) ? "locked"
                : null;
        if (refused != null) {
            refuse(pilot, refused, "a ship's take-off");
            return refused;
        }
        // a course to the planet it starts from means no course at all
        if (target != null && target.planet == here) target = null;
        long now = server.m_129783_().m_46467_();
        Journey.Place start = new Journey.Place(pilot.m_9236_().m_46472_().m_135782_(), at);
        journeys.put(new Journey(id, start, start, Journey.Phase.ASCENT,
                new Journey.Vehicle(SHIP_KIND, null), now,
                new Journey.Plan(target == null ? "" : target.name(), null, false, null, null, null)));
        Journeys.saveNow(server);
        OURS.add(id);
        try {
            pilot.m_8127_();
        } finally {
            OURS.remove(id);
        }
        move(pilot, pilot.m_284548_(), at);
        board(pilot.m_284548_(), pilot, at, TravelPod.Flight.ASCENT, at.f_82480_, now);
        PHASE_AT.put(id, now);
        pilot.m_284548_().m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11932_, SoundSource.PLAYERS, 2.0F, 0.4F);
        if (target != null) startSite(server, pilot, journeys.of(id), target);
        DMZSparking.LOGGER.info("[Travel] {} lifts off with his ship from {} at {} - {}.",
                pilot.m_36316_().getName(), start.dimension(), BlockPos.m_274446_(at).m_123344_(),
                target == null ? "into space, no course" : "course " + target.name());
        sendCourse(pilot, journeys.of(id), true);
        return null;
    }

    public static void forgetShipJourney(MinecraftServer server, UUID pilot) {
        Journeys journeys = Journeys.of(server);
        if (shipJourney(journeys.of(pilot))) {
            finish(server, journeys, pilot);
            Journeys.saveNow(server);
        }
    }

    public static TravelPod shipBody(ServerPlayer pilot) {
        Journey j = pilot.m_20194_() == null ? null : journey(pilot.m_20194_(), pilot.m_20148_());
        TravelPod body = FIGURES.get(pilot.m_20148_());
        return shipJourney(j) && body != null && !body.m_213877_() ? body : null;
    }

    private static final Set<UUID> STORY_WAITS = ConcurrentHashMap.newKeySet();

    private static boolean missionLets(ServerPlayer player) {
        Mission m = missionOf(player);
        if (m != null && !m.mayLand(player)) {
            if (STORY_WAITS.add(player.m_20148_())) {
                tellNow(player, "message.dmzsparking.travel.hold.site_busy");
            }
            return false;
        }
        if (STORY_WAITS.remove(player.m_20148_())) {
            SITES.remove(player.m_20148_());
            return false;
        }
        return true;
    }

    private static void moment(ServerPlayer player, Moment moment) {
        Mission m = missionOf(player);
        if (m != null) m.moment(player, moment);
    }

    public static boolean reseatForClient(boolean inFlight, boolean serverRides, long phaseAge, long sinceLast) {
        return inFlight && serverRides && phaseAge >= RESEAT_GAP && sinceLast >= RESEAT_GAP;
    }

    public static boolean takesOver(String from, String to) {
        return ROUTE.contains(from) && ROUTE.contains(to) && !from.equals(to);
    }

    public static double ascentHeight(long ticks) {
        double p = Math.max(0.0, Math.min(1.0, ticks / (double) ASCENT_TICKS));
        return ASCENT_HEIGHT * p * p;
    }

    public static double descentHeight(long ticks) {
        double rest = 1.0 - Math.max(0.0, Math.min(1.0, ticks / (double) DESCENT_TICKS));
        return DESCENT_HEIGHT * rest * rest;
    }

    public enum Meeting { READY, WAIT, FOREIGN, LOCKED, OUT, NO_WORLD }

    public static Meeting meeting(StarSystem.Body touched, StarSystem.Body target, boolean siteChecked, boolean locked) {
        if (touched.kind != StarSystem.Kind.PLANET) return Meeting.OUT;
        if (locked) return Meeting.LOCKED;
        if (!touched.landable()) return Meeting.NO_WORLD;
        if (touched == target) return siteChecked ? Meeting.READY : Meeting.WAIT;
        return Meeting.FOREIGN;
    }

    public static Vec3 resumeAt(Vec3 saved, Vec3 start, double dayTime) {
        Vec3 at = saved != null ? saved : start;
        for (StarSystem.Body b : StarSystem.Body.values()) {
            Vec3 r = at.m_82546_(b.centre(dayTime));
            double d = StarSystem.boxDistance(r, b.half + 40.0);
            if (d < 20.0) at = at.m_82549_(StarSystem.boxNormal(r, b.half + 40.0).m_82490_(20.0 - d));
        }
        for (StarSystem.Sun s : StarSystem.Sun.values()) {
            Vec3 r = at.m_82546_(s.position(dayTime));
            double d = StarSystem.boxDistance(r, s.half + 1500.0);
            if (d < 20.0) at = at.m_82549_(StarSystem.boxNormal(r, s.half + 1500.0).m_82490_(20.0 - d));
        }
        double left = StarSystem.areaLeft(at);
        if (left < 50.0) {
            Vec3 middle = StarSystem.groupAt(at).zoneCentre();
            Vec3 in = new Vec3(middle.f_82479_ - at.f_82479_, 0.0, middle.f_82481_ - at.f_82481_).m_82541_();
            at = at.m_82549_(in.m_82490_(50.0 - left));
            if (at.f_82480_ > 1950.0) at = new Vec3(at.f_82479_, 1950.0, at.f_82481_);
            else if (at.f_82480_ < -1940.0) at = new Vec3(at.f_82479_, -1940.0, at.f_82481_);
        }
        return at;
    }

    @SubscribeEvent
    public static void onMount(EntityMountEvent event) {
        if (event.getLevel().m_5776_() || !(event.getEntityMounting() instanceof ServerPlayer player)) return;
        UUID id = player.m_20148_();
        Entity vehicle = event.getEntityBeingMounted();
        if (!event.isDismounting() && (vehicle instanceof SpacePodEntity || vehicle instanceof TravelPod)) {
            pushUnlocks(player);
        }
        if (event.isDismounting()) {
            if (vehicle instanceof SpacePodEntity) {
                LEFT_POD.put(id, new Left(player.m_284548_().m_46467_(), vehicle.m_20240_(new CompoundTag())));
            } else if (vehicle instanceof TravelPod
                    && !OURS.contains(id) && journey(player.m_20194_(), id) != null) {
                event.setCanceled(true);
                if (journey(player.m_20194_(), id).phase() == Journey.Phase.ARRIVING) {
                    STEP_OUT.add(id);
                } else if (!((TravelPod) vehicle).standUp(player)) {
                    tell(player, "message.dmzsparking.travel.stay_seated");
                }
            }
            return;
        }
        // a pod reserved for someone still travelling may not be boarded by others
        if (vehicle instanceof SpacePodEntity pod && !OURS.contains(id)) {
            UUID owner = reservedFor(pod);
            if (owner != null && journey(player.m_20194_(), owner) != null) event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onTravel(EntityTravelToDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (OURS.contains(player.m_20148_())) return;
        MinecraftServer server = player.m_20194_();
        UUID id = player.m_20148_();
        long now = player.m_284548_().m_46467_();
        Journeys journeys = Journeys.of(server);

        Journey running = journeys.of(id);
        if (running != null) {
            TAKEN_AWAY.add(id);
            try {
                end(server, player, running, "another change of world took him on the way");
            } finally {
                TAKEN_AWAY.remove(id);
            }
            return;
        }

        Left left = LEFT_POD.remove(id);
        if (left == null || left.tick() != now) return;

        String from = player.m_9236_().m_46472_().m_135782_().toString();
        String to = event.getDimension().m_135782_().toString();

        if (NamekFate.isNamek(event.getDimension().m_135782_()) && NamekFate.shut(player)) {
            event.setCanceled(true);
            REFUSED_PODS.add(new RefusedPod(player.m_20148_(), event.getDimension(), now));
            var back = restorePod(player, left);
            player.m_213846_(net.minecraft.network.chat.Component.m_237115_("message.dmzsparking.namek.pod_refused").m_130940_(net.minecraft.ChatFormatting.GOLD));
            DMZSparking.LOGGER.info("[Travel] {} asked DragonMineZ' pod from {} to Namek - refused before leaving: destroyed in his story; {}.",
                    player.m_36316_().getName(), from,
                    back != null ? "his pod set back with him in it" : "his pod handed to him as DragonMineZ' item");
            return;
        }

        if (!takesOver(from, to)) {
            if (VegetaArrival.isVegeta(event.getDimension()) && !from.equals(to)) {
                refuseOtherWay(server, player, event, left, from, now);
            }
            return;
        }
        ServerLevel target = server.m_129880_(event.getDimension());
        List<Vec3> points = SpacePodDestinationRegistry.getServerDestinations().stream()
                .filter(destination -> to.equals(destination.dimension()))
                .map(destination -> destination.resolvePosition(player.m_20182_())).toList();
        if (target == null || points.isEmpty()) return;

        Vec3 at = points.get(0);
        event.setCanceled(true);
        PodLanding.expect(player, player.m_9236_().m_46472_(), event.getDimension(), points);
        COMING.put(id, new Coming(event.getDimension(), points, now));

        Journey journey = new Journey(id, new Journey.Place(player.m_9236_().m_46472_().m_135782_(), player.m_20182_()),
                new Journey.Place(event.getDimension().m_135782_(), at),
                Journey.Phase.ASCENT,
                new Journey.Vehicle(POD_KIND, null), now);
        journeys.put(journey);

        if (VegetaArrival.isVegeta(event.getDimension())) {
            VegetaArrival.request(server, "departure of " + player.m_36316_().getName());
        }

        board(player.m_284548_(), player, player.m_20182_(), TravelPod.Flight.ASCENT, player.m_20182_().f_82480_, now);
        PHASE_AT.put(id, now);
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_11932_, SoundSource.PLAYERS, 1.2F, 0.6F);
        DMZSparking.LOGGER.info("[Travel] {} takes DragonMineZ' pod from {} at {} to {} - its move is held, the pod rises; DragonMineZ' point{} there {}.",
                player.m_36316_().getName(), from, BlockPos.m_274446_(player.m_20182_()).m_123344_(), to,
                points.size() == 1 ? "" : "s",
                points.stream().map(p -> BlockPos.m_274446_(p).m_123344_()).collect(Collectors.joining(" / ")));
    }


    private static void refuseOtherWay(MinecraftServer server, ServerPlayer player, EntityTravelToDimensionEvent event,
                                       Left left, String from, long now) {
        VegetaReadiness.Readiness r = VegetaArrival.request(server, "DragonMineZ' pod of " + player.m_36316_().getName() + " from " + from);
        if (!VegetaArrival.refuseOtherWay(false, true, false, r.state())) return;
        event.setCanceled(true);
        REFUSED_PODS.add(new RefusedPod(player.m_20148_(), event.getDimension(), now));
        var back = restorePod(player, left);
        boolean failed = r.state() == VegetaReadiness.State.FAILED || r.state() == VegetaReadiness.State.REFUSED;
        player.m_213846_(net.minecraft.network.chat.Component.m_237110_(
                failed ? "message.dmzsparking.travel.vegeta.refused_failed" : "message.dmzsparking.travel.vegeta.refused_preparing",
                r.percent()).m_130940_(net.minecraft.ChatFormatting.GOLD));
        DMZSparking.LOGGER.info("[Travel] {} asked DragonMineZ' pod from {} to Vegeta - refused before leaving: Vegeta is {} ({} of {} slices, {}%{}); {}.",
                player.m_36316_().getName(), from, r.state(), r.confirmed(), r.total(), r.percent(),
                r.reason().isEmpty() ? "" : ": " + r.reason(),
                back != null ? "his pod set back at " + BlockPos.m_274446_(back.m_20182_()).m_123344_() + " with him in it"
                        : "his pod could not be set back - handed to him as DragonMineZ' item");
    }
}
