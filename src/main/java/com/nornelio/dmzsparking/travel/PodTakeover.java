/*
 * Replaces DragonMineZ' one-step pod trip between the route's worlds with a staged journey kept in
 * the Journeys book, and does the same for the mod's own launches, ship take-offs and story
 * departures. A travel pod rises, the player cruises in the space world, then the pod comes down
 * over a checked landing site and he is seated in his booked pod when it is there. Forge events
 * start, guard and end journeys, and onServerTick steps each journey listed in PHASE_AT by its
 * phase through step and cruise. Per-player state sits in static maps keyed by UUID, and forget
 * clears it when a journey finishes. The OURS set wraps the mounts, dismounts and moves the class
 * makes itself, so its own handlers let them pass; registered Missions and a Hull may steer
 * courses, landings and ship flights.
 */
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
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.MainItems;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import com.dragonminez.common.util.ITTeleportHelper;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.space.Course;
import com.nornelio.dmzsparking.space.free.SpaceBreath;
import java.util.BitSet;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import com.nornelio.dmzsparking.dev.DevMode;
import com.nornelio.dmzsparking.hud.StatusBoard;
import net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket;
import com.nornelio.dmzsparking.origin.LessonHud;
import java.util.ArrayList;
import java.util.Random;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import com.dragonminez.common.spacepod.SpacePodDestinationDefinition;
import com.nornelio.dmzsparking.divine.DestroyerPlanetBuilder;
import com.nornelio.dmzsparking.galaxy.PlanetFate;
import com.nornelio.dmzsparking.origin.OriginBuilder;
import com.nornelio.dmzsparking.origin.OriginWorld;
import com.nornelio.dmzsparking.origin.ShipGuests;
import io.netty.buffer.Unpooled;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import com.nornelio.dmzsparking.entity.SparkingEntities;

/**
 * Registered on the Forge event bus; every member is static, so all journeys on the server share
 * these maps and sets, and the handlers below are the only entry points besides the public calls
 * from other classes.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class PodTakeover {

    /**
     * The worlds whose DragonMineZ pod moves are taken over. takesOver needs both the leaving and
     * the entered world in this set and the two to differ.
     */
    static final Set<String> ROUTE = Set.of("minecraft:overworld", "dragonminez:namek", "dmzsparking:vegeta");

    /**
     * The chunk-ticket kind under which searchStep keeps the chunks around a landing site loaded
     * and releaseSearch lets them go. Each ticket carries the traveller's UUID, so the tickets of
     * two players searching the same spot stay apart.
     */
    private static final TicketType<UUID> SEARCH = TicketType.m_9462_("dmzsparking_pod_site", UUID::compareTo);

    /**
     * Vehicle kinds written into Journey.Vehicle and compared by kind. seat compares the same
     * capsule string literally to show the capsule look on the flying body.
     */
    static final String POD_KIND = "dragonminez:spacepod";
    public static final String CAPSULE_KIND = "dragonminez:frieza_capsule";

    /**
     * Lengths of the rise and the descent in ticks, and the heights in blocks that ascentHeight
     * and descentHeight reach over them; step moves ASCENT on once ASCENT_TICKS have passed and
     * DESCENT once DESCENT_TICKS have.
     */
    static final int ASCENT_TICKS = 80;
    static final int DESCENT_TICKS = 80;
    static final double ASCENT_HEIGHT = 60.0;
    static final double DESCENT_HEIGHT = 60.0;

    static final int TOP_WAIT_TICKS = 100;

    /**
     * In ARRIVING, a journey whose booked pod has not turned up after this many ticks lands the
     * player at the pod's place without it.
     */
    static final int ARRIVING_TICKS = 200;

    /**
     * Persistent-data key on a DragonMineZ pod naming the traveller it is reserved for;
     * reservedFor reads it, and restorePod and land remove it under the same literal string.
     */
    static final String RESERVED = "dmzsparking_reserved_for";

    /**
     * SEARCH_REACH is the last ring searched around a point (96 rings). READY_MARGIN is added to
     * the ring when asking whether the world is built far enough around it. SEARCH_TICKET is the
     * ticket radius in chunks, chunkReach(120) = 8.
     */
    static final int SEARCH_REACH = 96;
    static final int READY_MARGIN = 24;
    static final int SEARCH_TICKET = chunkReach(120);
    /**
     * Distance at which the autopilot counts a body as touched; passed to StarSystem.touching only
     * while the pod flies on autopilot.
     */
    static final double MEET_AT = 30.0;
    /**
     * Ticks a hold for a locked body lasts before cruise flies the pod out past it.
     */
    static final long LOCKED_HOLD = 60L;
    /**
     * Slack handed to StarSystem.departureBlocker when checking that the way ahead of a jump is
     * clear.
     */
    static final double JUMP_SLACK = 10.0;

    /** Number of chunks needed to cover the given distance in blocks, rounded up. */
    static int chunkReach(int blocks) {
        // Rounds up to whole chunks: 120 gives (120 + 15) / 16 = 8, 16 gives 1, 17 gives 2.
        return (blocks + 15) / 16;
    }

    /** Whether a ticket of SEARCH_TICKET chunks around the given spot covers every corner 120 blocks away. */
    public static boolean ticketCovers(BlockPos around) {
        // Compares the chunk of each corner of a 120-block square around the spot with the spot's
        // own chunk. Example: a spot at x = z = 0 lies in chunk 0; its corners fall in chunks -8
        // and 7, the largest step is 8, which is not beyond SEARCH_TICKET = 8, so the ticket
        // covers them.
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

    /**
     * A pod move refused before leaving, with the target world and the tick. onRefusedPodJoin uses
     * it to drop a pod spawning in that world on that same tick; a copy-on-write list lets that
     * handler remove entries while looping over them.
     */
    private record RefusedPod(java.util.UUID traveller, net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> to, long tick) {}
    private static final List<RefusedPod> REFUSED_PODS = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * Tick and saved data of a DragonMineZ pod the player just dismounted. onTravel acts only when
     * a world change follows on that same tick, which marks the change as the pod's own move, and
     * restorePod rebuilds the pod from the saved data.
     */
    private record Left(long tick, CompoundTag pod) {}
    private static final Map<UUID, Left> LEFT_POD = new ConcurrentHashMap<>();

    /**
     * Tick at which each player's wait over Vegeta began, as VegetaArrival.waitStart keeps it;
     * vegetaWait times the wait against VegetaArrival.limitTicks.
     */
    private static final Map<UUID, Long> VEGETA_WAIT = new ConcurrentHashMap<>();

    /**
     * A pod move taken over and its DragonMineZ points; onPodJoin pairs it with a new pod that
     * joins the target world on the same tick, and stale entries are dropped.
     */
    private record Coming(ResourceKey<Level> to, List<Vec3> at, long tick) {}
    private static final Map<UUID, Coming> COMING = new ConcurrentHashMap<>();
    /**
     * FIGURES holds the flying body each traveller rides. PHASE_AT holds the tick his current
     * phase began and is also the list of journeys onServerTick steps. TOLD holds the tick of his
     * last status line, for tell's 40-tick gap.
     */
    private static final Map<UUID, TravelPod> FIGURES = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> PHASE_AT = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> TOLD = new ConcurrentHashMap<>();
    private static final long TELL_EVERY = 40L;

    /**
     * SEAT_TOLERANCE is how far a rider may sit off his seat before keepSeated and seatAfterMove
     * put him back; beyond SEAT_SLACK the correction is also logged. RESEAT_GAP is the least phase
     * age and the least time since the last reseat before clientView builds a new body.
     */
    public static final int CLIENT_LOST_TICKS = 20;
    static final long RESEAT_GAP = 40L;
    public static final double SEAT_TOLERANCE = 0.01;
    static final double SEAT_SLACK = 1.0;
    private static final Map<UUID, Long> RESEATED = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> SEAT_TOLD = new ConcurrentHashMap<>();
    /**
     * Players whose mount, dismount or world change is being made by this class right now. Each
     * such call is wrapped in add and finally remove, so onMount, onTravel and onArriveInSpace
     * ignore it.
     */
    private static final Set<UUID> OURS = ConcurrentHashMap.newKeySet();

    /**
     * Why a pod holds at a body. hold lowercases the name into a message key, and sendCourse sends
     * the name to the client.
     */
    public enum HoldReason { SITE_WAIT, SITE_FAILED, FOREIGN, LOCKED, READY, NO_WORLD }

    /**
     * A running hold: why, over which body, and since which tick (LOCKED holds are timed from it).
     */
    private static final class Hold {
        HoldReason reason;
        StarSystem.Body body;
        long since;
    }
    private static final Map<UUID, Hold> HOLDS = new ConcurrentHashMap<>();

    /**
     * Players whose pod flies them home after Vegeta was not ready; while set, cruise hands over
     * to homeward, searchStep looks on Vegeta regardless of its state, and course changes are
     * refused.
     */
    private static final Set<UUID> RETURNING = ConcurrentHashMap.newKeySet();

    /**
     * The body a pod just left or was turned away from. cruise does not meet it again until the
     * pod is more than 100 blocks outside its shell, which stops an immediate re-hold.
     */
    private static final Map<UUID, StarSystem.Body> REARM = new ConcurrentHashMap<>();

    /**
     * A course flight in progress, kept in memory. progress runs from 0 to 1 and finishVoyage ends
     * the flight at 1; thrust is the current thrust for CourseFlight; booked is the tick the
     * progress was last written to the journey.
     */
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
    /**
     * VOYAGE_BOOK_EVERY is the gap in ticks between writes of voyage progress to the book,
     * VOYAGE_HINT_EVERY the gap between off-course hints. SENT is the last course packet per
     * player, so unchanged packets are not sent again.
     */
    private static final Map<UUID, Voyage> VOYAGES = new ConcurrentHashMap<>();
    static final long VOYAGE_BOOK_EVERY = 100L;
    static final long VOYAGE_HINT_EVERY = 100L;
    private static final Map<UUID, PodCourseS2CPacket> SENT = new ConcurrentHashMap<>();

    /**
     * A landing-site search for one traveller. around is the centre of the rings and ring the ring
     * to search next. exact is a planet's own point, searched first for up to eight rings while
     * nearDone is false. checked and spot hold a found site, failed a search given up. ticketed
     * tells whether chunks are held. story marks a mission's point and spawnTried the one-time
     * fallback to the world spawn; both bar that fallback.
     */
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

    /**
     * HAND_NOTED is the tick of the last off-course hint. WARP_CHOSEN holds players who chose the
     * warp ahead of a jump. STEP_OUT marks a dismount asked during ARRIVING, which lands the
     * player on the next step.
     */
    private static final Map<UUID, Long> HAND_NOTED = new ConcurrentHashMap<>();
    private static final Set<UUID> WARP_CHOSEN = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> STEP_OUT = ConcurrentHashMap.newKeySet();
    /**
     * Public constant; the landing search here uses SEARCH_REACH and the rings, not this value.
     */
    static final int NEAR_REACH = 8;
    private static final Map<UUID, Site> SITES = new ConcurrentHashMap<>();

    private PodTakeover() {}

    /**
     * A story hooked into travel. course names the body the story holds the player to, and null
     * means the mission does not apply to him. The default methods let a mission supply a landing
     * point, react to moments, speak a status line in its own way, or forbid landing for now.
     */
    public interface Mission {
        StarSystem.Body course(ServerPlayer player);
        default Vec3 landingPoint(ServerPlayer traveller, StarSystem.Body body) { return null; }
        default void moment(ServerPlayer traveller, Moment moment) {}
        default boolean says(ServerPlayer traveller, String hint) { return false; }
        default boolean mayLand(ServerPlayer traveller) { return true; }
    }

    /**
     * Points of a journey reported to the player's mission: in space, a course change held, at a
     * station, landed, cut short.
     */
    public enum Moment { SPACE, COURSE_HELD, STATION, LANDED, CUT }
    private static final List<Mission> MISSIONS = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * Missions are asked in the order they were added; missionOf takes the first that holds a
     * course for the player.
     */
    public static void mission(Mission mission) {
        MISSIONS.add(mission);
    }

    /**
     * The first registered mission whose course for the player is not null, or null when none
     * applies.
     */
    private static Mission missionOf(ServerPlayer player) {
        for (Mission m : MISSIONS) if (m.course(player) != null) return m;
        return null;
    }

    /**
     * A hull's answer to one step of its own site search: a spot when found, failed when given up,
     * LOOKING while still searching.
     */
    public record SiteStep(Vec3 spot, boolean failed) {
        public static final SiteStep LOOKING = new SiteStep(null, false);
    }

    /**
     * A hull's answer for its landing: go down now, wait, or the site was lost and is searched
     * again.
     */
    public enum Landing { READY, WAIT, LOST }

    /**
     * Set only while onTravel ends a journey because another world change took the player away;
     * end passes it to Hull.cut as keep.
     */
    private static final Set<UUID> TAKEN_AWAY = ConcurrentHashMap.newKeySet();

    /**
     * The ship's side of a journey, supplied from outside through hull. hullOf returns it only for
     * journeys whose vehicle kind is SHIP_KIND; the calls let the ship provide its body, forbid
     * courses, search and judge its own landing site, and learn when it landed or was cut short.
     */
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

    /**
     * volatile so a hull set from another thread is seen by the server thread.
     */
    private static volatile Hull HULL;

    public static void hull(Hull hull) { HULL = hull; }

    /**
     * A journey counts as a ship's only when it names a vehicle of SHIP_KIND; a null journey or
     * vehicle gives false.
     */
    public static boolean shipJourney(Journey journey) {
        return journey != null && journey.vehicle() != null
                && SHIP_KIND.equals(journey.vehicle().kind());
    }

    /**
     * null for any journey that is not a ship's, and also while no hull has been registered.
     */
    private static Hull hullOf(Journey journey) { return shipJourney(journey) ? HULL : null; }

    /** Starts a ship's take-off; returns null when it lifts off, otherwise the reason it was refused. */
    public static String departShip(ServerPlayer pilot, Vec3 at, StarSystem.Body target) {
        // Without a server or a registered hull no ship can fly, so the answer is the no_space
        // refusal.
        MinecraftServer server = pilot.m_20194_();
        if (server == null || HULL == null) return "no_space";
        UUID id = pilot.m_20148_();
        Journeys journeys = Journeys.of(server);
        SpaceLayout.Planet here = SpaceLayout.Planet.of(pilot.m_9236_().m_46472_().m_135782_());
        // The checks run in this order, and the first that fails names the refusal: dead, a world
        // with no space layout, a journey already running, no space world, a target that is not a
        // planet or that the hull forbids, a locked target.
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
        // A ship books no DragonMineZ pod: the vehicle's waiting pod is null and both origin and
        // destination start as the take-off point.
        long now = server.m_129783_().m_46467_();
        Journey.Place start = new Journey.Place(pilot.m_9236_().m_46472_().m_135782_(), at);
        journeys.put(new Journey(id, start, start, Journey.Phase.ASCENT,
                new Journey.Vehicle(SHIP_KIND, null), now,
                new Journey.Plan(target == null ? "" : target.name(), null, false, null, null, null)));
        // The journey is saved before the dismount and the flying body, so a crash after this
        // point finds it in the book.
        Journeys.saveNow(server);
        // The dismount is the class's own; onMount would otherwise try to hold the player in a
        // travel pod.
        OURS.add(id);
        try {
            pilot.m_8127_();
        } finally {
            OURS.remove(id);
        }
        // The pilot is first moved onto the take-off point, then a body is boarded there rising
        // from its height.
        move(pilot, pilot.m_284548_(), at);
        board(pilot.m_284548_(), pilot, at, TravelPod.Flight.ASCENT, at.f_82480_, now);
        // Starts the phase clock; from now on onServerTick steps this journey.
        PHASE_AT.put(id, now);
        pilot.m_284548_().m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11932_, SoundSource.PLAYERS, 2.0F, 0.4F);
        // A site search starts at once, so it may already be checked when the ship reaches the
        // target.
        if (target != null) startSite(server, pilot, journeys.of(id), target);
        DMZSparking.LOGGER.info("[Travel] {} lifts off with his ship from {} at {} - {}.",
                pilot.m_36316_().getName(), start.dimension(), BlockPos.m_274446_(at).m_123344_(),
                target == null ? "into space, no course" : "course " + target.name());
        // Forced, so the client's HUD gets the new journey even if an identical packet was sent
        // before.
        sendCourse(pilot, journeys.of(id), true);
        return null;
    }

    /**
     * Ends and saves only a ship's journey; a pod journey under the same player is left as it is.
     */
    public static void forgetShipJourney(MinecraftServer server, UUID pilot) {
        Journeys journeys = Journeys.of(server);
        if (shipJourney(journeys.of(pilot))) {
            finish(server, journeys, pilot);
            Journeys.saveNow(server);
        }
    }

    public static TravelPod shipBody(ServerPlayer pilot) {
        // The body is handed out only when the book still holds a ship's journey and the body has
        // not been removed.
        Journey j = pilot.m_20194_() == null ? null : journey(pilot.m_20194_(), pilot.m_20148_());
        TravelPod body = FIGURES.get(pilot.m_20148_());
        return shipJourney(j) && body != null && !body.m_213877_() ? body : null;
    }

    /**
     * Players told that their mission keeps the site busy; the set lets missionLets tell once and
     * notice when the ban lifts.
     */
    private static final Set<UUID> STORY_WAITS = ConcurrentHashMap.newKeySet();

    /**
     * While the mission forbids landing, answers false and tells the player once. On the first
     * call after the ban lifts it still answers false and drops the site, so cruise starts a fresh
     * search for the mission's current landing point on the next tick.
     */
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

    /**
     * Reports the moment to the player's mission, if any.
     */
    private static void moment(ServerPlayer player, Moment moment) {
        Mission m = missionOf(player);
        if (m != null) m.moment(player, moment);
    }

    /**
     * All four must hold. Example: in flight and still riding, a phase 50 ticks old and a last
     * reseat 30 ticks ago gives false; once the last reseat is 40 ticks back it gives true.
     */
    public static boolean reseatForClient(boolean inFlight, boolean serverRides, long phaseAge, long sinceLast) {
        return inFlight && serverRides && phaseAge >= RESEAT_GAP && sinceLast >= RESEAT_GAP;
    }

    /**
     * Example: overworld to Namek is taken over; Namek to Namek, or any move with an end outside
     * ROUTE, is left to DragonMineZ.
     */
    public static boolean takesOver(String from, String to) {
        return ROUTE.contains(from) && ROUTE.contains(to) && !from.equals(to);
    }

    public static double ascentHeight(long ticks) {
        // Eases in: the height grows with the square of the elapsed share. At 40 of 80 ticks the
        // share is 0.5 and the height 60 × 0.25 = 15; at 80 ticks and later it stays at 60.
        double p = Math.max(0.0, Math.min(1.0, ticks / (double) ASCENT_TICKS));
        return ASCENT_HEIGHT * p * p;
    }

    public static double descentHeight(long ticks) {
        // Mirrors the rise: at 0 ticks 60 blocks are left, at 40 ticks (0.5 remaining) 15, at 80
        // ticks and later 0.
        double rest = 1.0 - Math.max(0.0, Math.min(1.0, ticks / (double) DESCENT_TICKS));
        return DESCENT_HEIGHT * rest * rest;
    }

    /**
     * How meet judges a touched body; cruise turns each answer into a hold reason or a pass.
     */
    public enum Meeting { READY, WAIT, FOREIGN, LOCKED, OUT, NO_WORLD }

    public static Meeting meeting(StarSystem.Body touched, StarSystem.Body target, boolean siteChecked, boolean locked) {
        // Checked in this order: a body that is not a planet is passed, a locked planet held as
        // locked, a planet with no world to land on held as such, the course target held until its
        // site is checked, and any other planet held as foreign.
        if (touched.kind != StarSystem.Kind.PLANET) return Meeting.OUT;
        if (locked) return Meeting.LOCKED;
        if (!touched.landable()) return Meeting.NO_WORLD;
        if (touched == target) return siteChecked ? Meeting.READY : Meeting.WAIT;
        return Meeting.FOREIGN;
    }

    public static Vec3 resumeAt(Vec3 saved, Vec3 start, double dayTime) {
        // Starts from the saved spot, or the start point when none was saved, and pushes it out of
        // anything it sits in.
        Vec3 at = saved != null ? saved : start;
        // Each body's box is grown by 40; a point less than 20 inside that margin is pushed along
        // the box normal by 20 - d, so it ends 20 outside. Example: d = 5 moves it 15 blocks out.
        for (StarSystem.Body b : StarSystem.Body.values()) {
            Vec3 r = at.m_82546_(b.centre(dayTime));
            double d = StarSystem.boxDistance(r, b.half + 40.0);
            if (d < 20.0) at = at.m_82549_(StarSystem.boxNormal(r, b.half + 40.0).m_82490_(20.0 - d));
        }
        // Suns get a margin of 1500 around their half-size and the same 20-block clearance.
        for (StarSystem.Sun s : StarSystem.Sun.values()) {
            Vec3 r = at.m_82546_(s.position(dayTime));
            double d = StarSystem.boxDistance(r, s.half + 1500.0);
            if (d < 20.0) at = at.m_82549_(StarSystem.boxNormal(r, s.half + 1500.0).m_82490_(20.0 - d));
        }
        double left = StarSystem.areaLeft(at);
        // Under 50 blocks from the area's edge, the point moves horizontally toward the group's
        // zone centre by 50 - left; then its height is kept between -1940 and 1950.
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
        // Only the server side acts, and only for players.
        if (event.getLevel().m_5776_() || !(event.getEntityMounting() instanceof ServerPlayer player)) return;
        UUID id = player.m_20148_();
        Entity vehicle = event.getEntityBeingMounted();
        // Boarding either kind of pod sends the client a fresh unlock mask, so the menu matches
        // what may be flown to.
        if (!event.isDismounting() && (vehicle instanceof SpacePodEntity || vehicle instanceof TravelPod)) {
            pushUnlocks(player);
        }
        if (event.isDismounting()) {
            // The pod's data and the tick are kept, so a world change on this same tick is read as
            // the pod's own move and the pod can be rebuilt from them.
            if (vehicle instanceof SpacePodEntity) {
                LEFT_POD.put(id, new Left(player.m_284548_().m_46467_(), vehicle.m_20240_(new CompoundTag())));
            } else if (vehicle instanceof TravelPod
                    && !OURS.contains(id) && journey(player.m_20194_(), id) != null) {
                event.setCanceled(true);
                // In ARRIVING the wish to step out is noted for step, which lands him at once.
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
        // World changes made by this class are not judged here.
        if (OURS.contains(player.m_20148_())) return;
        MinecraftServer server = player.m_20194_();
        UUID id = player.m_20148_();
        long now = player.m_284548_().m_46467_();
        Journeys journeys = Journeys.of(server);

        Journey running = journeys.of(id);
        // Any other world change during a journey ends it. TAKEN_AWAY tells a ship's hull that the
        // player was taken away rather than stopped.
        if (running != null) {
            TAKEN_AWAY.add(id);
            try {
                end(server, player, running, "another change of world took him on the way");
            } finally {
                TAKEN_AWAY.remove(id);
            }
            return;
        }

        // The entry is removed in any case, so an old dismount never counts later. Only a dismount
        // on this very tick marks the move as the pod's.
        Left left = LEFT_POD.remove(id);
        if (left == null || left.tick() != now) return;

        String from = player.m_9236_().m_46472_().m_135782_().toString();
        String to = event.getDimension().m_135782_().toString();

        // A Namek the player's story has destroyed refuses the move; the refusal is noted so the
        // new pod DragonMineZ spawns there on this tick is dropped, and his pod is set back under
        // him.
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

        // Moves the route does not cover go ahead; only a pod move into Vegeta from another world
        // is checked for Vegeta's readiness.
        if (!takesOver(from, to)) {
            if (VegetaArrival.isVegeta(event.getDimension()) && !from.equals(to)) {
                refuseOtherWay(server, player, event, left, from, now);
            }
            return;
        }
        ServerLevel target = server.m_129880_(event.getDimension());
        // DragonMineZ' destinations for the target world, each resolved relative to where the
        // player stands.
        List<Vec3> points = SpacePodDestinationRegistry.getServerDestinations().stream()
                .filter(destination -> to.equals(destination.dimension()))
                .map(destination -> destination.resolvePosition(player.m_20182_())).toList();
        // With no loaded target world or no point there, the move is left to DragonMineZ.
        if (target == null || points.isEmpty()) return;

        // The first point stands as the journey's destination until onPodJoin learns where the pod
        // was placed.
        Vec3 at = points.get(0);
        event.setCanceled(true);
        // The DragonMineZ move is held and its expected points are handed to PodLanding and to
        // COMING, both keyed to this tick.
        PodLanding.expect(player, player.m_9236_().m_46472_(), event.getDimension(), points);
        COMING.put(id, new Coming(event.getDimension(), points, now));

        Journey journey = new Journey(id, new Journey.Place(player.m_9236_().m_46472_().m_135782_(), player.m_20182_()),
                new Journey.Place(event.getDimension().m_135782_(), at),
                Journey.Phase.ASCENT,
                new Journey.Vehicle(POD_KIND, null), now);
        journeys.put(journey);

        // Asking for Vegeta now starts its preparation while the player is on the way.
        if (VegetaArrival.isVegeta(event.getDimension())) {
            VegetaArrival.request(server, "departure of " + player.m_36316_().getName());
        }

        // The flying body starts at the player's feet; ASCENT then lifts it by ascentHeight.
        board(player.m_284548_(), player, player.m_20182_(), TravelPod.Flight.ASCENT, player.m_20182_().f_82480_, now);
        PHASE_AT.put(id, now);
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_11932_, SoundSource.PLAYERS, 1.2F, 0.6F);
        DMZSparking.LOGGER.info("[Travel] {} takes DragonMineZ' pod from {} at {} to {} - its move is held, the pod rises; DragonMineZ' point{} there {}.",
                player.m_36316_().getName(), from, BlockPos.m_274446_(player.m_20182_()).m_123344_(), to,
                points.size() == 1 ? "" : "s",
                points.stream().map(p -> BlockPos.m_274446_(p).m_123344_()).collect(Collectors.joining(" / ")));
    }


    /**
     * Lets the pod move into Vegeta go unless VegetaArrival judges that Vegeta's state refuses it;
     * a refused move is undone like the Namek case, with a message telling failed and preparing
     * apart.
     */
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


    /**
     * Rebuilds the pod the player just left next to him and seats him in it. When the pod cannot
     * be added to the world he gets the pod item instead, and null is returned.
     */
    private static SpacePodEntity restorePod(ServerPlayer player, Left left) {
        ServerLevel level = player.m_284548_();
        SpacePodEntity pod = MainEntities.SPACE_POD.get().m_20615_(level);
        if (pod != null) {
            // A copy of the left pod gets a fresh id and no reservation.
            if (left.pod() != null) {
                // The saved data would bring back the old id and reservation, so the copy gets a
                // new random id and the reservation key is removed.
                pod.m_20258_(left.pod());
                pod.m_20084_(UUID.randomUUID());
                pod.getPersistentData().m_128473_("dmzsparking_reserved_for");
            } else {
                // Without saved data the pod is placed at the player with his yaw.
                pod.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    player.m_146908_(), 0f);
            }
            if (level.m_7967_(pod)) {
                // The mount is marked as the class's own so onMount does not judge it.
                OURS.add(player.m_20148_());
                try {
                    player.m_7998_(pod, true);
                } finally {
                    OURS.remove(player.m_20148_());
                }
                return pod;
            }
        }
        // No pod could be placed: the player gets the pod item instead.
        ItemStack item = new ItemStack(MainItems.NAVE_SAIYAN_ITEM.get());
        // When the item does not fit in the inventory it is dropped at the player.
        if (!player.m_150109_().m_36054_(item)) {
            player.m_36176_(item, false);
        }
        return null;
    }

    /** A new pod spawning in a world on the tick a move into it was refused
     *  is DragonMineZ' and is not placed. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRefusedPodJoin(EntityJoinLevelEvent event) {
        // Runs at the highest priority, ahead of onPodJoin, and only for freshly spawned pods,
        // never for ones loaded from disk.
        if (REFUSED_PODS.isEmpty() || event.loadedFromDisk()
                || !(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof SpacePodEntity pod)) {
            return;
        }
        long now = level.m_46467_();
        // Refusals from earlier ticks no longer match anything and are cleared first.
        REFUSED_PODS.removeIf(r -> r.tick() != now);
        // The first refusal into this world takes the pod: it is removed from the list and the
        // spawn is cancelled, so one refusal cancels one pod.
        for (RefusedPod r : REFUSED_PODS) {
            if (r.to().equals(level.m_46472_())) {
                REFUSED_PODS.remove(r);
                event.setCanceled(true);
                DMZSparking.LOGGER.info("[Travel] DragonMineZ' new pod for the refused move of {} into {} at {} is not placed - nothing left there.",
                    r.traveller(), level.m_46472_().m_135782_(), pod.m_20183_().m_123344_());
                return;
            }
        }
    }


    /** The new pod for an expected traveller becomes his journey's pod:
     *  reserved, held, and - outside Vegeta - its spot the landing site. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onPodJoin(EntityJoinLevelEvent event) {
        // Only a freshly spawned DragonMineZ pod in a server world is paired with an expected
        // arrival.
        if (COMING.isEmpty() || event.loadedFromDisk()
                || !(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof SpacePodEntity pod)) {
            return;
        }
        long now = level.m_46467_();
        Iterator<Map.Entry<UUID, Coming>> it = COMING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Coming> e = it.next();
            Coming coming = e.getValue();
            // Entries from another tick are stale and are dropped while walking the map.
            if (coming.tick() != now) {
                it.remove();
                continue;
            }
            if (!coming.to().equals(level.m_46472_())) {
                continue;
            }
            // The matched entry is used up whether or not the journey is still there.
            it.remove();
            UUID traveller = e.getKey();
            Journeys journeys = Journeys.of(level.m_7654_());
            Journey journey = journeys.of(traveller);
            // A journey ended in the meantime leaves the pod as an ordinary pod.
            if (journey == null) {
                return;
            }
            // The DragonMineZ point nearest to where the pod landed; it appears only in the log
            // line.
            Vec3 point = coming.at().stream()
                .min(Comparator.comparingDouble(p -> p.m_82557_(pod.m_20182_())))
                .orElse(pod.m_20182_());
            PodBook.reserve(pod, traveller);
            Journey.Place at = new Journey.Place(level.m_46472_().m_135782_(), pod.m_20182_());
            boolean vegeta = VegetaArrival.isVegeta(level.m_46472_());
            // On Vegeta the site is looked for later; elsewhere the pod's own
            // spot is judged now.
            boolean safe = !vegeta
                && PodLanding.standableAt(level, pod, pod.m_20182_());
            StarSystem.Body body = StarSystem.Body.of(SpaceLayout.Planet.of(
                level.m_46472_().m_135782_()));
            // The journey now names this pod as its waiting vehicle and its spot as the
            // destination; the plan's site is checked only when the spot was standable.
            journeys.put(journey
                .withVehicle(new Journey.Vehicle("dragonminez:spacepod",
                    pod.m_20148_()))
                .withDestination(at)
                .withPlan(new Journey.Plan(body == null ? "" : body.name(),
                    at, safe, at, null, null)));
            // The pod is held at its place, and the book is saved before the site record is kept.
            PodBook.hold(level.m_7654_(), at, traveller);
            Journeys.saveNow(level.m_7654_());
            // The landing site starts from the pod's spot.
            Site site = new Site();
            site.body = body;
            site.world = level.m_46472_();
            site.around = pod.m_20183_();
            site.checked = safe;
            site.spot = safe ? pod.m_20182_() : null;
            // A spot that was not standable is searched for later from ring 9 around the pod, not
            // from ring 0.
            site.ring = 9;
            // Vegeta gets no site here; startSite makes it once the player sets course in space.
            if (!vegeta) {
                SITES.put(traveller, site);
            }
            DMZSparking.LOGGER.info("[Travel] DragonMineZ' pod for the way back waits at {} in {} (its point was {}) - the journey's pod, reserved; landing site {}.",
                BlockPos.m_274446_(pod.m_20182_()).m_123344_(),
                level.m_46472_().m_135782_(),
                BlockPos.m_274446_(point).m_123344_(),
                safe ? "checked"
                    : vegeta ? "looked for once Vegeta stands ready"
                    : "not safe - a wider search runs while he crosses");
            return;
        }
    }

    /** A pod reserved for a running journey cannot be struck. */
    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        // Only on the server; a pod reserved for a traveller whose journey is still in the book
        // takes no hits.
        if (event.getTarget() instanceof SpacePodEntity pod && !pod.m_9236_().f_46443_) {
            UUID owner = reservedFor(pod);
            if (owner != null && journey(pod.m_20194_(), owner) != null) {
                event.setCanceled(true);
            }
        }
    }


    public static void launch(ServerPlayer player, String targetName) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        UUID id = player.m_20148_();
        Journeys journeys = Journeys.of(server);
        // Every check comes first: a refusal leaves the player as he was.
        SpaceLayout.Planet here = SpaceLayout.Planet.of(player.m_9236_().m_46472_().m_135782_());
        StarSystem.Body requested = targetName == null || targetName.isEmpty()
            ? null : StarSystem.Body.named(targetName);
        String why = null;
        // The checks run in this order and the first failure names the refusal: not in a
        // DragonMineZ pod, a pod reserved for someone else, dead, a world with no space layout, a
        // journey already running, no space world, an unknown name, a target that is not a planet,
        // a locked target.
        if (!(player.m_20202_() instanceof SpacePodEntity p)) {
            why = "not_in_pod";
        } else if (reservedFor(p) != null && !id.equals(reservedFor(p))) {
            why = "pod_taken";
        } else if (!player.m_6084_()) {
            why = "dead";
        } else if (here == null) {
            why = "no_space_here";
        } else if (journeys.of(id) != null) {
            why = "already";
        } else if (server.m_129880_(ShipVoyage.SPACE) == null) {
            why = "no_space";
        } else if (targetName != null && !targetName.isEmpty() && requested == null) {
            why = "unknown";
        } else if (requested != null && requested.kind != StarSystem.Kind.PLANET) {
            why = "no_site_body";
        } else if (requested != null && locked(player, requested)) {
            why = "locked";
        }
        if (why != null) {
            refuse(player, why, "launch to " + (targetName == null || targetName.isEmpty() ? "space" : targetName));
            return;
        }
        // The cast holds because the first check refused any other vehicle.
        SpacePodEntity boarded = (SpacePodEntity) player.m_20202_();
        StarSystem.Body target = requested;
        // A course for the planet he leaves is no course.
        if (target != null && target.planet == here) {
            target = null;
        }
        long now = server.m_129783_().m_46467_();
        Journey.Place start = new Journey.Place(player.m_9236_().m_46472_().m_135782_(),
            boarded.m_20182_());
        // The pod he sat in becomes the journey's waiting vehicle; origin, destination and the
        // plan's pod place all start at its position.
        Journey journey = new Journey(id, start, start, Journey.Phase.ASCENT,
            new Journey.Vehicle("dragonminez:spacepod", boarded.m_20148_()), now,
            new Journey.Plan(target == null ? "" : target.name(), null, false, start, null, null));
        // The pod is reserved and held before the journey is saved.
        PodBook.reserve(boarded, id);
        PodBook.hold(server, start, id);
        journeys.put(journey);
        Journeys.saveNow(server);
        // The dismount is marked as our own while it runs.
        OURS.add(id);
        try {
            player.m_8127_();
        } finally {
            OURS.remove(id);
        }
        // The rising body starts at the pod's position and from its height, not the player's.
        board(player.m_284548_(), player, boarded.m_20182_(),
            TravelPod.Flight.ASCENT, boarded.m_20182_().f_82480_, now);
        PHASE_AT.put(id, now);
        ServerLevel from = player.m_284548_();
        from.m_5594_(null, boarded.m_20183_(), SoundEvents.f_11932_, SoundSource.PLAYERS, 1.2F, 0.6F);
        // Only a landable target gets a site search now; other targets are judged when the pod
        // meets them.
        if (target != null && target.landable()) {
            startSite(server, player, journeys.of(id), target);
        }
        DMZSparking.LOGGER.info("[Travel] {} lifts off from {} at {} in his pod - {}; the pod waits there unseen, the journey's one pod.",
            player.m_36316_().getName(), start.dimension(),
            BlockPos.m_274446_(start.pos()).m_123344_(),
            target == null ? "into space, no course" : "course " + target.name());
        sendCourse(player, journeys.of(id), true);
    }


    /** A story's departure: the player is put straight into space at the
     *  given point, on course for the target, riding the story's vehicle
     *  rather than a DragonMineZ pod. */
    public static boolean departFromSpace(ServerPlayer player, Vec3 at,
                                          StarSystem.Body target, String vehicleKind) {
        // Returns false with the player left as he was, except when the move into space itself
        // fails; then the journey just booked is ended again.
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return false;
        }
        UUID id = player.m_20148_();
        Journeys journeys = Journeys.of(server);
        ServerLevel space = server.m_129880_(ShipVoyage.SPACE);
        String why = null;
        if (!player.m_6084_()) {
            why = "dead";
        } else if (journeys.of(id) != null) {
            why = "already";
        } else if (space == null) {
            why = "no_space";
        } else if (target == null || target.kind != StarSystem.Kind.PLANET
            || !target.landable()) {
            why = "no_site_body";
        } else if (locked(player, target)) {
            why = "locked";
        } else if ("dragonminez:spacepod".equals(vehicleKind)) {
            // This way books no DragonMineZ pod.
            why = "not_in_pod";
        }
        if (why != null) {
            refuse(player, why, "a story's departure in space to "
                + (target == null ? "?" : target.name()));
            return false;
        }
        long now = server.m_129783_().m_46467_();
        Journey.Place start = new Journey.Place(player.m_9236_().m_46472_().m_135782_(),
            player.m_20182_());
        // The journey starts in CRUISE, skipping the rise, and its plan keeps the given point as
        // the spot in space.
        Journey journey = new Journey(id, start, start, Journey.Phase.CRUISE,
            new Journey.Vehicle(vehicleKind, null), now,
            new Journey.Plan(target.name(), null, false, null, null, at));
        journeys.put(journey);
        Journeys.saveNow(server);
        // The dismount is marked as our own while it runs.
        OURS.add(id);
        try {
            player.m_8127_();
        } finally {
            OURS.remove(id);
        }
        move(player, space, at);
        // The move into space may be refused: the journey ends then.
        if (!player.m_9236_().m_46472_().equals(ShipVoyage.SPACE)) {
            journeys.end(id);
            Journeys.saveNow(server);
            refuse(player, "no_space", "a story's departure in space - the move into space was refused");
            return false;
        }
        // The flying body is set in space aiming at the target, and the site search starts at
        // once.
        boardSpace(space, player, at, target);
        PHASE_AT.put(id, now);
        startSite(server, player, journeys.of(id), target);
        DMZSparking.LOGGER.info("[Travel] {} leaves {} at {} in the story's {} - in space at {}, course {}, no DragonMineZ pod booked.",
            player.m_36316_().getName(), start.dimension(),
            BlockPos.m_274446_(start.pos()).m_123344_(), vehicleKind,
            BlockPos.m_274446_(at).m_123344_(), target.name());
        sendCourse(player, journeys.of(id), true);
        moment(player, Moment.SPACE);
        return true;
    }

    /** Whether the journey rides a DragonMineZ pod, or names no vehicle. */
    public static boolean bookedPod(Journey journey) {
        // A journey with no vehicle is treated as one with a booked pod.
        return journey.vehicle() == null
            || "dragonminez:spacepod".equals(journey.vehicle().kind());
    }

    public static void setCourse(ServerPlayer player, String targetName) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        UUID id = player.m_20148_();
        Journeys journeys = Journeys.of(server);
        Journey journey = journeys.of(id);
        TravelPod pod = FIGURES.get(id);
        StarSystem.Body target = StarSystem.Body.named(targetName);
        String why = null;
        // A course may be set only while cruising in space, seated in the flying body the class
        // keeps for him.
        if (journey == null || journey.phase() != Journey.Phase.CRUISE || journey.plan() == null
            || pod == null || player.m_20202_() != pod || pod.flight() != TravelPod.Flight.SPACE) {
            why = "not_in_flight";
        } else if (target == null) {
            why = "unknown";
        } else if (target.kind != StarSystem.Kind.PLANET) {
            why = "no_site_body";
        } else if (hullOf(journey) != null && !hullOf(journey).mayCourse(player, target)) {
            why = "ship_no_site";
        } else if (locked(player, target)) {
            why = "locked";
        } else if (RETURNING.contains(id)) {
            why = "returning";
        } else if (pod.mode() == TravelPod.Mode.ENTRY || pod.mode() == TravelPod.Mode.TRANSIT) {
            // No course change while entering or in transit.
            why = pod.mode() == TravelPod.Mode.ENTRY ? "entering" : "in_transit";
        }
        if (why != null) {
            refuse(player, why, "course " + targetName);
            return;
        }
        Mission mission = missionOf(player);
        // A mission that holds a different course keeps it: the mission is told the course was
        // held, and nothing of the journey changes.
        if (mission != null && mission.course(player) != target) {
            // The story holds the course: it gets the moment, the course stays.
            mission.moment(player, Moment.COURSE_HELD);
            DMZSparking.LOGGER.info("[Travel] {} asked for course {} - refused: his story holds the course for {}.",
                player.m_36316_().getName(), target.name(), mission.course(player).name());
            return;
        }
        // The old site's chunk tickets and world building are let go before the new course is
        // written.
        Site old = SITES.remove(id);
        if (old != null) {
            releaseSearch(server, id, old);
        }
        // The new course drops the old landing point.
        journeys.put(journey.withPlan(
            journey.plan().withCourse(target.name(), null, false)));
        // The warp is to be chosen anew for the new course.
        WARP_CHOSEN.remove(id);
        // The pod's own target follows the plan; a charging jump is stood down because it aimed at
        // the old target.
        pod.setTarget(target);
        if (pod.mode() == TravelPod.Mode.CHARGE) {
            pod.takeHelm(); // a charging jump stands down
        }
        // Only landable targets start a site search; others keep no site.
        if (target.landable()) {
            startSite(server, player, journeys.of(id), target);
        }
        // A hold at this very body waits on its site again.
        Hold hold = HOLDS.get(id);
        // A hold over the new target itself is re-labelled: waiting for its site, or no world to
        // land on.
        if (hold != null && hold.body == target) {
            hold.reason = target.landable()
                ? HoldReason.SITE_WAIT : HoldReason.NO_WORLD;
        }
        player.m_5661_(Component.m_237110_("message.dmzsparking.travel.course_set",
            Component.m_237115_("gui.dmzsparking.space.body." + target.name().toLowerCase(Locale.ROOT)))
            .m_130940_(ChatFormatting.GOLD), true);
        DMZSparking.LOGGER.info("[Travel] {} sets his course for {} in space at {}.",
            player.m_36316_().getName(), target.name(),
            BlockPos.m_274446_(pod.m_20182_()).m_123344_());
        sendCourse(player, journeys.of(id), true);
    }

    /** 0 takes the helm, 1 enters the target or flies the course, 2 leaves a
     *  hold or stops a charging jump, 3 jumps along a far course (by hand and
     *  aimed only), 4 chooses the warp. */
    public static void control(ServerPlayer player, int action) {
        MinecraftServer server = player.m_20194_();
        // Controls are ignored unless the player is cruising, seated in his flying body, and that
        // body flies in space.
        Journey journey = journey(server, player.m_20148_());
        TravelPod pod = FIGURES.get(player.m_20148_());
        if (server == null || journey == null || journey.phase() != Journey.Phase.CRUISE || pod == null
            || player.m_20202_() != pod || pod.flight() != TravelPod.Flight.SPACE) {
            return;
        }
        UUID id = player.m_20148_();
        // A homebound pod takes no controls; the player is only told.
        if (RETURNING.contains(id)) {
            tell(player, "message.dmzsparking.travel.vegeta.returning");
            return;
        }
        long now = server.m_129783_().m_46467_();
        // During a course flight in transit the buttons mean something else and go to
        // voyageControl.
        if (journey.plan() != null && journey.plan().voyaging()
            && pod.mode() == TravelPod.Mode.TRANSIT) {
            voyageControl(server, player, journey, pod, action, now);
            Journey refreshed = journey(server, id);
            if (refreshed != null) {
                sendCourse(player, refreshed, true);
            }
            return;
        }
        Hold hold = HOLDS.get(id);
        long day = server.m_129783_().m_46468_();
        switch (action) {
            case 0 -> {
                // Taking the helm stops the autopilot or a charging jump; in other modes the press
                // does nothing.
                if (pod.autopilot() || pod.mode() == TravelPod.Mode.CHARGE) {
                    pod.takeHelm();
                }
            }
            case 1 -> {
                StarSystem.Body target = pod.target();
                Site site = SITES.get(id);
                if (target == null) {
                    tell(player, "message.dmzsparking.travel.no_course");
                } else if ((pod.mode() == TravelPod.Mode.HOLD && hold != null && hold.body == target)
                    || (pod.mode() == TravelPod.Mode.HAND
                    && StarSystem.nearForEntry(target, pod.m_20182_(), day))) {
                    // Holding at the target or near it by hand: go down once
                    // the site is checked.
                    if (locked(player, target)) {
                        refuse(player, "locked", "the way into " + target.name());
                    } else if (target.landable()
                        && site != null && site.body == target && site.checked) {
                        enter(player, pod, target, now, day);
                    } else if (!target.landable()) {
                        tell(player, "message.dmzsparking.travel.no_world");
                    } else {
                        tell(player, "message.dmzsparking.travel.waiting_for_site");
                    }
                } else if (pod.mode() == TravelPod.Mode.HAND
                    || pod.mode() == TravelPod.Mode.HOLD) {
                    // Leaving a hold remembers its body.
                    if (hold != null) {
                        REARM.put(id, hold.body);
                        HOLDS.remove(id);
                    }
                    engageAutopilot(pod, target, now, day);
                }
            }
            case 2 -> {
                // In a hold, its body is remembered in REARM and the player takes the helm; a
                // charge is stopped with a message.
                if (pod.mode() == TravelPod.Mode.HOLD) {
                    if (hold != null) {
                        REARM.put(id, hold.body);
                    }
                    HOLDS.remove(id);
                    pod.takeHelm();
                } else if (pod.mode() == TravelPod.Mode.CHARGE) {
                    pod.takeHelm();
                    tell(player, "message.dmzsparking.travel.jump_stopped");
                }
            }
            case 3 -> {
                StarSystem.Body target = pod.target();
                Vec3 leaving = pod.m_20182_();
                String why = null;
                // A jump by hand needs a far course, the hand mode, an unlocked target, a clear
                // way ahead, and the player's look within 12 degrees of the jump direction (a dot
                // product of at least cos 12° ≈ 0.978).
                if (target == null || !StarSystem.farCourse(target, leaving)) {
                    why = "no_far_course";
                } else if (pod.mode() != TravelPod.Mode.HAND) {
                    why = "not_by_hand";
                } else if (locked(player, target)) {
                    why = "locked";
                } else if (StarSystem.departureBlocker(leaving,
                    StarSystem.jumpDirection(target, leaving), 0, day,
                    JUMP_SLACK) != null) {
                    why = "jump_not_clear";
                } else if (player.m_20154_().m_82541_().m_82526_(
                    StarSystem.jumpDirection(target, leaving))
                    < Math.cos(Math.toRadians(12))) {
                    // The player must look within 12 degrees of the jump direction.
                    why = "jump_not_aimed";
                }
                if (why != null) {
                    refuse(player, why,
                        "a jump to " + (target == null ? "nothing" : target.name()));
                } else {
                    startVoyage(server, player, journey, pod, target, now, day, false);
                }
            }
            case 4 -> chooseWarp(player, pod, hold, now, day);
            default -> { }
        }
        // After any action the course packet is sent, forced, so the HUD follows at once.
        Journey refreshed = journey(server, id);
        if (refreshed != null) {
            sendCourse(player, refreshed, true);
        }
    }

    /**
     * Toggles the warp choice: a second press takes it back. Choosing needs a far course, an open
     * warp to the target, an unlocked target, and a mode warpChoosable allows.
     */
    private static void chooseWarp(ServerPlayer player, TravelPod pod, Hold hold,
                                   long now, long day) {
        UUID id = player.m_20148_();
        StarSystem.Body target = pod.target();
        // A second choice takes the warp back.
        if (WARP_CHOSEN.remove(id)) {
            tellNow(player, "message.dmzsparking.travel.warp_unchosen");
            DMZSparking.LOGGER.info(
                    "[Travel] {} takes back the warp toward {} - the run-up leads into the course flight.",
                    player.m_36316_().getName(),
                    target == null ? "?" : target.name());
            return;
        }
        String refused = null;
        if (target != null && StarSystem.farCourse(target, pod.m_20182_())) {
            if (!CourseFlight.warpOpen(player, target)) {
                refused = "warp_not_open";
            } else if (locked(player, target)) {
                refused = "locked";
            } else if (!warpChoosable(pod.mode())) {
                refused = "in_transit";
            }
        } else {
            refused = "no_far_course";
        }
        if (refused != null) {
            refuse(player, refused,
                    "the warp to " + (target == null ? "nothing" : target.name()));
            return;
        }
        WARP_CHOSEN.add(id);
        tellNow(player, "message.dmzsparking.travel.warp_chosen");
        DMZSparking.LOGGER.info(
                "[Travel] {} chooses the warp toward {} in {} - the run-up ends in the jump.",
                player.m_36316_().getName(), target.name(), pod.mode());
        // Outside a running charge the choice starts the autopilot toward the jump.
        if (pod.mode() != TravelPod.Mode.CHARGE) {
            if (hold != null) {
                REARM.put(id, hold.body);
                HOLDS.remove(id);
            }
            engageAutopilot(pod, target, now, day);
        }
    }

    /** Whether the warp may be chosen in the pod's current mode. */
    static boolean warpChoosable(TravelPod.Mode mode) {
        // The warp may be chosen by hand, in a hold, on autopilot or while charging, and in no
        // other mode.
        return mode == TravelPod.Mode.HAND
                || mode == TravelPod.Mode.HOLD
                || mode == TravelPod.Mode.AUTOPILOT
                || mode == TravelPod.Mode.CHARGE;
    }

    /** Sets the pod on autopilot: a departure run-up for far courses, else a bent path to the station. */
    private static void engageAutopilot(TravelPod pod, StarSystem.Body target, long now, long day) {
        Vec3 from = pod.m_20182_();
        if (StarSystem.farCourse(target, from)) {
            // Far courses need a clear start for the run-up, found by StarSystem.departureStart
            // with 3000 as its last argument; with none, the rider is refused and the pod keeps
            // its mode.
            Vec3 start = StarSystem.departureStart(from, target, day, 3000.0);
            if (start == null) {
                if (pod.m_146895_() instanceof ServerPlayer rider) {
                    refuse(rider, "jump_not_clear",
                            "the autopilot's way to a jump to " + target.name());
                }
                return;
            }
            // The run-up is flown in CHARGE mode; cruise jumps when the course is done and the way
            // is clear.
            pod.follow(StarSystem.departureCourse(from, start, target, day),
                    TravelPod.Mode.CHARGE, now);
            return;
        }
        Vec3 to = StarSystem.stationToward(target, from, day);
        // A station less than 2 blocks away counts as reached at once.
        if (to.m_82554_(from) < 2.0) {
            if (pod.m_146895_() instanceof ServerPlayer rider) {
                station(rider, pod, target, now); // already at the station
            }
            return;
        }
        // Near courses fly a curve through a bend point that StarSystem.planBend chooses.
        Vec3 bend = StarSystem.planBend(from, to, target, day);
        // Approximate the curve's length from 16 samples.
        double length = 0.0;
        Vec3 last = from;
        for (int i = 1; i <= 16; i++) {
            Vec3 p = StarSystem.bezier(from, bend, to, i / 16.0);
            length += p.m_82554_(last);
            last = p;
        }
        // The flight time comes from the curve's length at 8.5 blocks per tick, stretched by 1.25,
        // and never under 40 ticks. Example: 850 blocks gives 850 / 8.5 × 1.25 = 125 ticks; 200
        // blocks gives 29.4, so 40.
        int ticks = (int) Math.max(40L, Math.round(length / 8.5 * 1.25));
        pod.follow(Course.line(from, bend, to, ticks), TravelPod.Mode.AUTOPILOT, now);
    }

    /** Last unlock mask sent to each pod rider. */
    private static final Map<UUID, BitSet> UNLOCKS = new ConcurrentHashMap<>();
    /** Players found in space without a journey, set down on the next tick. */
    private static final Set<UUID> STRANDED = ConcurrentHashMap.newKeySet();
    /**
     * Tag on a handed-back pod item that carries the pod's UUID; holdsReturnedPod looks for it so
     * the same pod is never handed out twice.
     */
    static final String RETURNED_POD = "dmzsparking_returned_pod";

    @SubscribeEvent
    public static void onArriveInSpace(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Arriving in the space world by any way other than the class's own moves marks the player
        // for setDownStranded on the next server tick.
        if (event.getEntity() instanceof ServerPlayer player
                && event.getTo().equals(ShipVoyage.SPACE)
                && !OURS.contains(player.m_20148_())) {
            STRANDED.add(player.m_20148_());
        }
    }

    /**
     * Lets other classes mark a player for the same check.
     */
    public static void strand(UUID id) {
        STRANDED.add(id);
    }

    private static void setDownStranded(MinecraftServer server, UUID id) {
        ServerPlayer player = server.m_6846_().m_11259_(id);
        // Only a player still in space, without a journey or pod, who cannot float there.
        if (player == null || !player.m_9236_().m_46472_().equals(ShipVoyage.SPACE)
                || Journeys.of(server).of(id) != null
                || player.m_20202_() instanceof TravelPod
                || player.m_7500_() || player.m_5833_()
                || SpaceBreath.mayFloat(player)) {
            return;
        }
        release(player);
        Vec3 respawn = SafeReturn.respawn(player);
        // There is no pod place here, so the choice is between his respawn point and the world
        // spawn.
        SafeReturn.At at = SafeReturn.choose(false, respawn != null);
        setDown(player, at, null, respawn, "stood in space without a journey");
        player.m_213846_(Component.m_237115_("message.dmzsparking.travel.set_down")
                .m_130940_(ChatFormatting.GRAY));
    }

    /** Moves the player to the chosen place and logs what he stands on there. */
    private static Journey.Place setDown(ServerPlayer player, SafeReturn.At at,
                                         Journey.Place podPlace, Vec3 respawn, String why) {
        MinecraftServer server = player.m_20194_();
        ServerLevel level;
        Vec3 to;
        // POD needs a pod place; RESPAWN moves him into his respawn world at the respawn point;
        // any other choice goes to the world spawn of the overworld level the server hands out.
        switch (at) {
            case POD -> {
                level = level(server, podPlace);
                to = podPlace.pos();
            }
            case RESPAWN -> {
                level = server.m_129880_(player.m_8963_());
                to = respawn;
            }
            default -> {
                level = server.m_129783_();
                to = SafeReturn.worldSpawn(level);
            }
        }
        move(player, level, to);
        BlockPos feet = BlockPos.m_274446_(to);
        DMZSparking.LOGGER.info(
                "[Travel] {} {} - set down at {} ({}) {} in {} | below={} feet={} head={} | safe={}",
                player.m_36316_().getName(), why, at,
                at == SafeReturn.At.POD ? "his pod's place"
                        : at == SafeReturn.At.RESPAWN ? "respawn point" : "world spawn",
                feet.m_123344_(), level.m_46472_().m_135782_(),
                name(level, feet.m_7495_()), name(level, feet),
                name(level, feet.m_7494_()), ITTeleportHelper.isSafe(level, feet));
        // The place he ended at, so callers can book a pod there.
        return new Journey.Place(level.m_46472_().m_135782_(), to);
    }

    /** Players owed a pod item who had no free slot; retried every 40 ticks. */
    private static final Set<UUID> OWED_WAITING = ConcurrentHashMap.newKeySet();
    /**
     * Dot-product threshold between the look and the direction to a planet, used by pressedInto
     * when no course is set: above 0.7 means within about 45.6 degrees.
     */
    static final double HAND_LOOK = 0.7;
    /**
     * Reach in blocks, volume, spark count and ring size of a pod's trail; trailShape and
     * trailCheck count on these numbers.
     */
    public static final double TRAIL_REACH = 512.0;
    public static final float TRAIL_VOLUME = 32.0F;
    public static final int TRAIL_SPARKS = 160;
    public static final int TRAIL_RING = 36;
    private static final long PROBE_WINDOW = 40L;

    /**
     * Hands an owed pod back as an item. True when nothing is left owed;
     * false while it waits for a free slot.
     */
    static boolean deliverPod(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return false;
        }
        Journeys journeys = Journeys.of(server);
        UUID id = player.m_20148_();
        UUID pod = journeys.owed(id);
        // SafeReturn picks the step from three facts: a pod is owed, the item for that pod is
        // already held, and the inventory has a free slot.
        SafeReturn.Delivery step = SafeReturn.delivery(pod != null,
                pod != null && holdsReturnedPod(player, pod),
                player.m_150109_().m_36062_() >= 0);
        switch (step) {
            case NONE -> {
                OWED_WAITING.remove(id);
                return true;
            }
            case WAIT -> {
                // While waiting the player is told once; onServerTick retries every 40 ticks.
                if (OWED_WAITING.add(id)) {
                    player.m_213846_(Component.m_237115_("message.dmzsparking.travel.pod_item_waiting")
                            .m_130940_(ChatFormatting.GRAY));
                    DMZSparking.LOGGER.info(
                            "[Travel] {} is owed his pod as an item - no free slot, it waits.",
                            player.m_36316_().getName());
                }
                return false;
            }
            case GIVE -> {
                ItemStack item = new ItemStack(MainItems.NAVE_SAIYAN_ITEM.get());
                // The item carries the pod's id, which is what holdsReturnedPod matches later.
                item.m_41784_().m_128362_(RETURNED_POD, pod);
                player.m_150109_().m_36054_(item);
                server.m_6846_().m_11302_();
            }
            default -> { }
        }
        // Both GIVE and the case where the item is already held strike the debt out and save.
        journeys.paid(id);
        Journeys.saveNow(server);
        OWED_WAITING.remove(id);
        DMZSparking.LOGGER.info("[Travel] {}'s pod {} as an item; the debt is struck out.",
                player.m_36316_().getName(),
                step == SafeReturn.Delivery.GIVE
                        ? "given back" : "was in his inventory already");
        if (step == SafeReturn.Delivery.GIVE) {
            player.m_213846_(Component.m_237115_("message.dmzsparking.travel.pod_item_given")
                    .m_130940_(ChatFormatting.GRAY));
        }
        return true;
    }

    /** Whether the inventory already holds the pod item tagged with this pod's id. */
    private static boolean holdsReturnedPod(ServerPlayer player, UUID pod) {
        // Looks through every slot for the DragonMineZ pod item whose tag names this pod's UUID.
        Inventory inventory = player.m_150109_();
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (!stack.m_41619_()
                    && stack.m_150930_(MainItems.NAVE_SAIYAN_ITEM.get())
                    && stack.m_41782_()
                    && stack.m_41783_().m_128403_(RETURNED_POD)
                    && pod.equals(stack.m_41783_().m_128342_(RETURNED_POD))) {
                return true;
            }
        }
        return false;
    }

    /** Test command: ends the issuer's journey as if space flight were off. */
    public static int endTest(CommandSourceStack source) throws CommandSyntaxException {
        // Returns 0 with an error when the issuer has no journey, 1 after ending it the way a
        // disabled space flight would.
        ServerPlayer player = source.m_81375_();
        Journey journey = Journeys.of(source.m_81377_()).of(player.m_20148_());
        if (journey == null) {
            source.m_81352_(Component.m_237113_("No journey in the book - start one first."));
            return 0;
        }
        DMZSparking.LOGGER.warn("[Travel] TEST by {}: the journey ({}) is ended as with our space flight off.",
                player.m_36316_().getName(), journey.phase());
        endWithoutSpace(player, journey);
        source.m_288197_(() -> Component.m_237113_(
                "Journey ended as with space flight off - see the chat line and the log."), true);
        return 1;
    }

    /**
     * Ends a journey while space flight is off: sets the player down and
     * settles his pod by where the book holds it.
     */
    private static void endWithoutSpace(ServerPlayer player, Journey journey) {
        MinecraftServer server = player.m_20194_();
        Journeys journeys = Journeys.of(server);
        // A pod move in progress counts by its destination.
        Journey.Move cut = journey.plan() == null ? null : journey.plan().podMove();
        // A pod move cut short counts at its destination; otherwise the place comes from the book.
        Journey.Place place = cut != null ? cut.to() : PodBook.place(journey);
        ServerLevel podWorld = level(server, place);
        boolean placeInSpace = place != null && !SafeReturn.groundWorld(place.dimension());
        // Only an unsafe pod place needs the respawn point, and SafeReturn.choose picks between
        // pod place, respawn and world spawn.
        boolean podPlaceSafe = place != null && SafeReturn.safe(podWorld, place.pos());
        Vec3 respawn = podPlaceSafe ? null : SafeReturn.respawn(player);
        SafeReturn.At at = SafeReturn.choose(podPlaceSafe, respawn != null);
        release(player);
        Journey.Place landed = setDown(player, at, place, respawn,
                "had a journey (" + journey.phase()
                        + ") while our space flight is off");
        boolean hasPod = place != null && journey.vehicle() != null && journey.vehicle().waiting() != null;
        // SafeReturn.pod decides from whether a pod is booked, where the player was set down,
        // whether its place is in space, whether its world is loaded and whether a move was cut.
        SafeReturn.Pod pod = SafeReturn.pod(hasPod, at, placeInSpace,
                podWorld != null, cut != null);
        String key;
        switch (pod) {
            case WITH_HIM -> {
                PodBook.free(server, journeys, journey);
                key = "message.dmzsparking.travel.ended_space_off";
            }
            case WAITS_FREE -> {
                PodBook.free(server, journeys, journey);
                key = "message.dmzsparking.travel.ended_space_off_pod_waits";
            }
            case AS_ITEM -> {
                // The pod is owed as an item before delivery is tried.
                PodBook.endAway(server, journeys, journey, landed);
                journeys.owe(player.m_20148_(), journey.vehicle().waiting());
                finish(server, journeys, player.m_20148_());
                Journeys.saveNow(server);
                key = deliverPod(player)
                        ? "message.dmzsparking.travel.ended_space_off_pod_item"
                        : "message.dmzsparking.travel.ended_space_off_no_pod";
            }
            default -> {
                key = "message.dmzsparking.travel.ended_space_off_no_pod";
            }
        }
        PodCourseS2CPacket clear = PodCourseS2CPacket.CLEAR;
        SparkingNetwork.sendPodCourse(player, clear);
        // A second finish after AS_ITEM only ends an already ended entry and forgets again.
        finish(server, journeys, player.m_20148_());
        DMZSparking.LOGGER.info(
                "[Travel] the journey of {} ended with our space flight off: pod {} (book had it at {} in {}{}), book empty.",
                player.m_36316_().getName(), pod,
                place == null ? "?" : BlockPos.m_274446_(place.pos()).m_123344_(),
                place == null ? "?" : place.dimension(),
                cut == null ? "" : ", a move cut short");
        String where = place == null ? "?"
                : BlockPos.m_274446_(place.pos()).m_123344_() + " (" + place.dimension() + ")";
        player.m_213846_(Component.m_237110_(key, where).m_130940_(ChatFormatting.GRAY));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Acts once per tick, at its end.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (!STRANDED.isEmpty()) {
            // Each marked player is taken off the set before being judged, so one mark gives one
            // attempt.
            for (UUID id : List.copyOf(STRANDED)) {
                STRANDED.remove(id);
                setDownStranded(server, id);
            }
        }
        // Owed pods are retried every 40 ticks; players who logged out are dropped from the wait.
        if (!OWED_WAITING.isEmpty() && server.m_129921_() % 40 == 0) {
            for (UUID id : List.copyOf(OWED_WAITING)) {
                ServerPlayer owedTo = server.m_6846_().m_11259_(id);
                if (owedTo == null) {
                    OWED_WAITING.remove(id);
                    continue;
                }
                deliverPod(owedTo);
            }
        }

        // Every 40 ticks, send pod riders their unlock mask when it changed.
        if (server.m_129921_() % 40 == 0) {
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                if (!(p.m_20202_() instanceof SpacePodEntity) && !(p.m_20202_() instanceof TravelPod)) {
                    continue;
                }
                BitSet mask = unlockMask(p);
                BitSet was = UNLOCKS.put(p.m_20148_(), mask);
                if (!mask.equals(was)) {
                    SparkingNetwork.sendSpaceUnlocks(p, mask);
                }
            }
        }
        // With no journey being stepped the rest of the tick is skipped.
        if (PHASE_AT.isEmpty()) return;

        Journeys journeys = Journeys.of(server);
        long now = server.m_129783_().m_46467_();
        // Expected arrivals older than this tick can no longer be paired with a pod.
        COMING.values().removeIf(coming -> coming.tick() < now);

        // A copy of the keys, because a step may finish journeys and remove them from PHASE_AT.
        for (UUID id : List.copyOf(PHASE_AT.keySet())) {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            Journey journey = journeys.of(id);
            // A player offline or a journey gone from the book means nothing is left to step; its
            // state is forgotten.
            if (player == null || journey == null) { forget(server, id); continue; }
            try {
            // The phase age is the time since PHASE_AT recorded the phase start.
            step(server, journeys, player, journey, now - PHASE_AT.getOrDefault(id, now), now);
            } catch (RuntimeException broken) {
            DMZSparking.LOGGER.error("[Travel] the journey of {} broke in {}: {} - it ends in his pod.",
                    player.m_36316_().getName(), journey.phase(), broken.toString());
            Journey.Place at = PodBook.place(journey);
            // When his pod's place is on a Vegeta that is not ready, the journey is ended and he
            // is set down at his respawn point or the world spawn instead.
            if (vegetaUnready(server, at)) {
                // Vegeta is not ready: end the journey and set him down instead of landing there.
                end(server, player, journey, "a broken step on the way to Vegeta");
                Vec3 respawn = SafeReturn.respawn(player);
                setDown(player, SafeReturn.choose(false, respawn != null), null,
                        respawn, "had a broken step on the way to a Vegeta not ready");
                continue;
            }
            land(server, journeys, player, journey, null, "after a broken step");
            }
        }
    }

    /** Advances one journey by its phase; {@code ticks} counts since the phase began. */
    private static void step(MinecraftServer server, Journeys journeys, ServerPlayer player,
                             Journey journey, long ticks, long now) {
        // The booked pod at its place is kept hidden for as long as the journey runs.
        hideWaiting(server, journey);
        switch (journey.phase()) {
            case ASCENT -> {
                // The body is rebuilt from the phase start when he is not riding it, then he is
                // kept on its seat.
                keepSeated(player, figure(player, journey, now - ticks, now), now);
                if (ticks < ASCENT_TICKS) return;
                ServerLevel space = server.m_129880_(ShipVoyage.SPACE);
                SpaceLayout.Planet from = planet(journey.origin());
                // Without a space world, a space layout for the origin or a plan, the journey goes
                // straight to the destination.
                if (space == null || from == null || journey.plan() == null) {
                    // No space flight possible: cross straight to the destination.
                    ServerLevel target = level(server, journey.destination());
                    if (target == null) {
                        end(server, player, journey, "its destination world is gone");
                        return;
                    }
                    // The window is the time past the rise: cross waits while the destination's
                    // chunk is not there and fewer than 100 ticks have passed, so at the latest it
                    // goes on 180 ticks after lift-off.
                    cross(journeys, player, journey, target, ticks - ASCENT_TICKS, now);
                } else {
                    release(player);
                    // He appears at the origin planet's pod start in space; the origin is noted in
                    // REARM so the pod does not meet it again at once.
                    Vec3 at = SpaceLayout.podStart(from);
                    move(player, space, at);
                    StarSystem.Body target = StarSystem.Body
                            .named(journey.plan().course());
                    boardSpace(space, player, at, target);
                    leaving(player, from);
                    // The start point is kept in the plan before the phase turns to CRUISE.
                    journeys.put(journey.withPlan(journey.plan().withSpacePos(at)));
                    next(journeys, journeys.of(player.m_20148_()), Journey.Phase.CRUISE, now);
                    sendCourse(player, journeys.of(player.m_20148_()), true);
                    DMZSparking.LOGGER.info(
                            "[Travel] {} left the sky of {} - in space at {}, {}.",
                            player.m_36316_().getName(), from.name(),
                            BlockPos.m_274446_(at).m_123344_(),
                            target == null ? "no course"
                                    : "course " + target.name());
                    moment(player, Moment.SPACE);
                }
            }
            case CRUISE -> cruise(server, journeys, player, journey, now);
            case DESCENT -> {
                keepSeated(player, figure(player, journey, now - ticks, now), now);
                // Kept seated for the descent, then handed to ARRIVING.
                if (ticks >= DESCENT_TICKS) next(journeys, journey, Journey.Phase.ARRIVING, now);
            }
            case ARRIVING -> {
                ServerLevel target = level(server, journey.destination());
                // The booked pod is looked up by its id in the destination world.
                Entity waiting = target == null || journey.vehicle() == null
                        || journey.vehicle().waiting() == null ? null
                        : target.m_8791_(journey.vehicle().waiting());
                // In order: the pod is there, alive and in his world, so he lands in it; a journey
                // without a booked pod lands without one; after 200 ticks he lands without the
                // pod; a wish to step out lands him now; otherwise he is told the pod is awaited.
                if (waiting instanceof SpacePodEntity pod && pod.m_6084_()
                        && player.m_9236_() == target) {
                    land(server, journeys, player, journey, pod, "");
                } else if (!bookedPod(journey)) {
                    land(server, journeys, player, journey, null,
                            "the story's own vehicle - no DragonMineZ pod booked");
                } else if (ticks > ARRIVING_TICKS) {
                    land(server, journeys, player, journey, null,
                            "DragonMineZ' pod was not there in time");
                } else if (STEP_OUT.remove(player.m_20148_())) {
                    land(server, journeys, player, journey, null,
                            "he stepped out before DragonMineZ' pod was there");
                } else {
                    tell(player, "message.dmzsparking.travel.pod_awaited");
                }
            }
            default -> { }
        }
    }
    /**
     * Flies the travel pods in space: cruising, holds at the bodies they meet, the search for a
     * landing site, and the way back home when Vegeta is not ready.
     */

    /**
     * Flies one travel pod for one tick: keeps the player seated, keeps the plan and the site
     * search going, and acts on the pod's mode.
     */
    private static void cruise(MinecraftServer server, Journeys journeys, ServerPlayer player, Journey journey,
                               long now) {
        // spaceFigure answers null only when he is not in the space world.
        TravelPod pod = spaceFigure(player, journey, now);
        if (pod == null) return; // no figure yet — tried again next tick
        keepSeated(player, pod, now);

        UUID id = player.m_20148_();
        // During a course flight the pod is held in TRANSIT at its lane spot, with no end.
        if (journey.plan() != null && journey.plan().voyaging() && !(pod.mode() == TravelPod.Mode.TRANSIT)) {
            pod.follow(Course.stay(pod.m_20182_(), Integer.MAX_VALUE), TravelPod.Mode.TRANSIT, now);
        }
        // A journey with no plan gets one aimed at its destination's body, with the destination as
        // an already checked site.
        if (journey.plan() == null) {
            Journey.Place at = journey.destination();
            StarSystem.Body body = StarSystem.Body.of(planet(at));
            journeys.put(journey.withPlan(new Journey.Plan(body == null ? "" : body.name(),
                    at, true, at, null, null)));
            journey = journeys.of(id);
        }
        StarSystem.Body target = StarSystem.Body.named(journey.plan().course());

        // The plan is the authority: the pod's target is re-aimed to the plan's course when they
        // differ.
        if (pod.target() != target) {
            pod.setTarget(target); // a re-aimed order over a live pod
        }

        Site site = SITES.get(id);
        // A landable target with no site for it gets one, except in transit, when no search
        // starts.
        if (target != null && target.landable() && (site == null || site.body != target)) {
            if (pod.mode() == TravelPod.Mode.TRANSIT) {
                // under way: no site search is started during the transit
            } else {
                site = startSite(server, player, journey, target);
            }
        }
        // A pending site search goes on by one step.
        if (site != null && !site.checked && !site.failed) {
            searchStep(server, journeys, player, site);
            journey = journeys.of(id);
            if (journey == null) return;
        }

        // A homebound pod ignores all other flying.
        if (RETURNING.contains(id)) {
            homeward(server, journeys, player, journey, pod, SITES.get(id), now);
            return;
        }

        // Over Vegeta the landing waits while Vegeta is being prepared.
        if (target == StarSystem.Body.VEGETA && site != null && site.body == target
                && !site.checked && !(pod.mode() == TravelPod.Mode.TRANSIT)
                && !(pod.mode() == TravelPod.Mode.ENTRY)
                && vegetaWait(server, journeys, player, journey, pod, now)) {
            return;
        }

        long day = server.m_129783_().m_46468_();
        Vec3 at = pod.m_20182_();
        // The spot in space is written once every 20 ticks, outside transit and when no transit
        // end is booked.
        if (now % 20 == 0 && pod.mode() != TravelPod.Mode.TRANSIT
                && journey.plan().transitEnd() == 0L) {
            // Remember the pod's spot in space once a second.
            journeys.put(journey.withPlan(journey.plan().withSpacePos(at)));
            journey = journeys.of(id);
        }
        StarSystem.Body pressed = pod.mode() == TravelPod.Mode.HAND ? pressedInto(at, day, target, player.m_20154_()) : null;
        // Flown by hand, the pod is kept out of bodies and suns and inside the flight area;
        // a moved pod is sent to the client.
        if (pod.mode() == TravelPod.Mode.HAND) {
            // A pod flown by hand is pushed out of bodies, suns and the outer edge; a moved pod is
            // sent to the client at once so its view does not drift.
            Vec3 fixed = checked(at, day);
            if (fixed.m_82557_(at) > 1.0e-6) {
                pod.m_6034_(fixed.f_82479_, fixed.f_82480_, fixed.f_82481_);
                player.f_8906_.m_9829_(new ClientboundMoveVehiclePacket(pod));
                at = fixed;
            }
        }
        StarSystem.Body away = REARM.get(id);
        // More than 100 blocks out of the remembered body's shell the memory is let go, so meeting
        // it again counts.
        if (away != null && StarSystem.outsideShell(away, at, day) > 100.0) {
            REARM.remove(id);
            away = null; // let go — the next entry is a decision again
        }
        switch (pod.mode()) {
            case HAND, AUTOPILOT -> {
                // The autopilot meets bodies by touch; a hand flight meets planets only when
                // pressed into them.
                StarSystem.Body touched = pod.autopilot()
                        ? StarSystem.touching(at, day, MEET_AT) : null;
                if (pressed != null && pressed != away && handEntry(server, player, pod, pressed, now, day)) {
                    break;
                }
                if (touched != null && touched != away) {
                    meet(server, journeys, player, journey, pod, touched, site, now, day);
                    break;
                }
                // With the autopilot's course flown: a far course sets the next leg, a near one
                // means the station is reached.
                if (pod.autopilot() && target != null && pod.courseDone()) {
                    if (StarSystem.farCourse(target, at)) {
                        engageAutopilot(pod, target, now, day); // the leg is done: set the next one
                    } else {
                        station(player, pod, target, now); // arrived
                    }
                    break;
                }
                // Re-plan the autopilot once a second when the course ahead runs into the target.
                if (pod.autopilot() && now % 20 == 0 && target != null
                        && !StarSystem.farCourse(target, at)) {
                    Course c = pod.course();
                    long flown = pod.ticksFlown();
                    int along = (int) pod.courseTime();
                    if (c != null && StarSystem.clearance(c, target, day - flown, along,
                            Math.min(c.duration(), along + 100)) < 0.0) {
                        engageAutopilot(pod, target, now, day);
                    }
                }
            }
            case HOLD -> {
                Hold hold = HOLDS.get(id);
                // A hold with no record hands the helm back.
                if (hold == null) {
                    pod.takeHelm();
                    break;
                }
                // The checks run in this order. A locked hold ends after LOCKED_HOLD ticks with a
                // flight out. At the course target a mission may forbid landing, a checked site
                // with no lock means entry, and a failed site search relabels the hold.
                if (hold.reason == HoldReason.LOCKED && now - hold.since >= LOCKED_HOLD) {
                    // a locked body is held only for a moment, then passed
                    out(player, pod, hold.body, now, day, null);
                } else if (hold.body == target && target.landable() && !missionLets(player)) {
                    // the mission does not let him land yet: keep holding
                } else if (hold.body == target && target.landable() && site != null && site.checked
                        && !locked(player, target)) {
                    // site known and not locked: the way in
                    enter(player, pod, target, now, day);
                } else if (hold.body == target && site != null && site.failed) {
                    hold.reason = HoldReason.SITE_FAILED;
                }
            }
            case CHARGE -> {
                // A charge with no far course left stands down.
                if (target == null || !StarSystem.farCourse(target, at)) {
                    pod.takeHelm();
                    break;
                }
                if (pod.courseDone()) {
                    // Charged: jump unless a body blocks the way.
                    if (StarSystem.departureBlocker(at, StarSystem.jumpDirection(target, at),
                            0.0, day, JUMP_SLACK) != null) {
                        pod.takeHelm();
                        refuse(player, "jump_not_clear",
                                "the autopilot's jump to " + target.name());
                        break;
                    }
                    startVoyage(server, player, journey, pod, target, now, day, true);
                }
            }
            case TRANSIT -> {
                // A course flight is flown tick by tick; a warp or booked transit arrives once the
                // tick reaches its booked end.
                if (journey.plan().voyaging()) {
                    voyageTick(server, journeys, player, journey, pod, target, now);
                } else if (now >= journey.plan().transitEnd()) {
                    arrive(server, journeys, player, journey, now);
                }
            }
            case ENTRY -> {
                if (pod.courseDone()) {
                    // Entering is done when the entry path is flown; the journey is read fresh for
                    // comeDown.
                    comeDown(server, journeys, player, journeys.of(id), pod, now);
                }
            }
            case OUT -> {
                if (pod.courseDone()) {
                    // past the body: the flyer takes the helm again
                    pod.takeHelm();
                }
            }
            default -> {
            }
        }

        // Show the course while cruising.
        Journey after = journeys.of(id);
        // An unforced send, so the packet goes out only when something changed.
        if (after != null && after.phase() == Journey.Phase.CRUISE) {
            sendCourse(player, after, false);
        }
    }

    /** Remembers the body a player leaves, so it is not met again at once. */
    private static void leaving(ServerPlayer player, SpaceLayout.Planet from) {
        // The body of the planet he left, kept so the pod does not meet it straight away.
        StarSystem.Body body = StarSystem.Body.of(from);
        if (body != null) REARM.put(player.m_20148_(), body);
    }

    /**
     * Pushes a point out of every body and sun it is inside, and back into the flight area when
     * it has left it.
     */
    private static Vec3 checked(Vec3 at, double day) {
        // Pushes less than resumeAt: a point up to 2 blocks into a body's grown box is left alone,
        // deeper it is set back onto the box's surface (d = 0); at a sun it is pushed back to 20
        // inside the margin.
        Vec3 fixed = at;
        for (StarSystem.Body b : StarSystem.Body.values()) {
            Vec3 r = fixed.m_82546_(b.centre(day));
            double d = StarSystem.boxDistance(r, b.half + 40.0);
            if (d < -2.0) fixed = fixed.m_82549_(StarSystem.boxNormal(r, b.half + 40.0).m_82490_(-d));
        }
        for (StarSystem.Sun s : StarSystem.Sun.values()) {
            Vec3 r = fixed.m_82546_(s.position(day));
            double d = StarSystem.boxDistance(r, s.half + 1500.0);
            if (d < -20.0) fixed = fixed.m_82549_(StarSystem.boxNormal(r, s.half + 1500.0).m_82490_(-20.0 - d));
        }
        double left = StarSystem.areaLeft(fixed);
        // More than 30 blocks beyond the edge the point is set back to 30 beyond it: example, 50
        // beyond moves 20 inward. Above y = 2030 or below -2020 the push is straight down or up.
        if (left < -30.0) {
            // outside the area: back toward the zone centre, or up/down when above or below it
            Vec3 middle = StarSystem.groupAt(fixed).zoneCentre();
            Vec3 in = new Vec3(middle.f_82479_ - fixed.f_82479_, 0.0, middle.f_82481_ - fixed.f_82481_).m_82541_();
            if (fixed.f_82480_ > 2030.0) in = new Vec3(0.0, -1.0, 0.0);
            else if (fixed.f_82480_ < -2020.0) in = new Vec3(0.0, 1.0, 0.0);
            fixed = fixed.m_82549_(in.m_82490_(-30.0 - left));
        }
        return fixed;
    }

    /**
     * The pod touched a body's shell: hold over it, or pass it.
     */
    private static void meet(MinecraftServer server, Journeys journeys, ServerPlayer player, Journey journey,
                             TravelPod pod, StarSystem.Body touched, Site site, long now, long day) {
        StarSystem.Body target = StarSystem.Body.named(journey.plan().course());
        // The site counts as checked only when it belongs to the touched body; the lock is asked
        // only for planets.
        Meeting m = meeting(touched, target, site != null && site.body == touched && site.checked,
                touched.kind == StarSystem.Kind.PLANET && locked(player, touched));
        switch (m) {
            case READY -> hold(player, pod, touched, HoldReason.READY, now, day);
            case WAIT -> hold(player, pod, touched,
                    site != null && site.failed ? HoldReason.SITE_FAILED : HoldReason.SITE_WAIT, now, day);
            case FOREIGN -> hold(player, pod, touched, HoldReason.FOREIGN, now, day);
            case LOCKED -> hold(player, pod, touched, HoldReason.LOCKED, now, day);
            case NO_WORLD -> hold(player, pod, touched, HoldReason.NO_WORLD, now, day);
            // Moons and other non-planets are passed by flying 300 blocks out with a message.
            case OUT -> out(player, pod, touched, now, day, "message.dmzsparking.travel.moon_no_site");
        }
        DMZSparking.LOGGER.info("[Travel] {} meets the shell of {} at {}: {} (course {}, site {}).",
                player.m_36316_().getName(), touched.name(), BlockPos.m_274446_(pod.m_20182_()).m_123344_(),
                m, target == null ? "none" : target.name(), site == null ? "none" : site.checked ? "checked" : site.failed ? "none found" : "searching");
    }

    /**
     * Decides what Vegeta's preparation means for the flyer right now: waiting shows its
     * progress, a failure or time-out sends him home or drops his course.
     *
     * @return whether the course was ended or turned home this pass (the caller stops the pass)
     */
    private static boolean vegetaWait(MinecraftServer server, Journeys journeys, ServerPlayer player,
                                      Journey journey, TravelPod pod, long now) {
        // A locked Vegeta is answered by the lock, not by a wait.
        if (locked(player, StarSystem.Body.VEGETA)) return false;
        VegetaReadiness.Readiness r = VegetaArrival.readiness(server);

        // The wait is timed while the pod holds over Vegeta for its site.
        UUID id = player.m_20148_();
        Hold hold = HOLDS.get(id);
        boolean waiting = pod.mode() == TravelPod.Mode.HOLD && hold != null
                && hold.body == StarSystem.Body.VEGETA
                && (hold.reason == HoldReason.SITE_WAIT || hold.reason == HoldReason.SITE_FAILED);
        // VegetaArrival.waitStart keeps, starts or clears the start tick depending on whether the
        // pod now waits; a cleared start also clears the map entry.
        Long since = VegetaArrival.waitStart(VEGETA_WAIT.get(id), waiting, now);
        if (since == null) VEGETA_WAIT.remove(id); else VEGETA_WAIT.put(id, since);

        long limit = VegetaArrival.limitTicks();
        long waited = since == null ? 0L : now - since;
        // Outside a timed wait the limit is Long.MAX_VALUE, so only a failed state can send him
        // back.
        VegetaArrival.Verdict verdict = VegetaArrival.decide(r.state(), waited,
                waiting ? limit : Long.MAX_VALUE);
        switch (verdict) {
            case RETURN_FAILED, RETURN_TIMEOUT -> {
                // Whether a failure sends the pod home or only drops the course is for
                // VegetaArrival to decide from whether he was waiting.
                if (VegetaArrival.onFailure(waiting) == VegetaArrival.Failure.BACK_HOME) {
                    goHome(server, journeys, player, journey, pod, now, verdict, r, waited);
                } else {
                    // Only the course ends; he flies on by hand.
                    dropVegetaCourse(server, journeys, player, journey, pod, r);
                }
                return true;
            }
            case WAIT -> {
                // VegetaArrival.showNow decides when the preparing bar is shown again; it shows
                // the wait's progress and Vegeta's percentage.
                if (waiting && VegetaArrival.showNow(waited)) {
                    StatusBoard.show(player, StatusBoard.percent(StatusBoard.title("preparing"),
                            VegetaArrival.progress(r, waited, limit), r.percent() / 100f));
                }
            }
            default -> {
            }
        }
        return false;
    }

    /**
     * Vegeta cannot be prepared: the course to it, its site search and the autopilot end, the
     * flyer keeps the helm and is told.
     */
    private static void dropVegetaCourse(MinecraftServer server, Journeys journeys, ServerPlayer player,
                                         Journey journey, TravelPod pod, VegetaReadiness.Readiness r) {
        UUID id = player.m_20148_();
        VEGETA_WAIT.remove(id);
        Site old = SITES.remove(id);
        if (old != null) releaseSearch(server, id, old);

        if (pod.autopilot() || pod.mode() == TravelPod.Mode.CHARGE) {
            pod.takeHelm();
        }
        // The course becomes empty, and the pod's target follows, so cruise does not start a new
        // Vegeta search.
        journeys.put(journey.withPlan(journey.plan().withCourse("", null, false)));
        pod.setTarget(null); // the pod's target follows the drop

        player.m_213846_(Component.m_237110_("message.dmzsparking.travel.vegeta.course_dropped",
                        r.percent())
                .m_130940_(ChatFormatting.GOLD));
        DMZSparking.LOGGER.info("[Travel] {}: Vegeta cannot be prepared ({}{}) - his course for it and the"
                        + " autopilot end; he flies on by hand at {}.",
                player.m_36316_().getName(), r.state(), r.reason().isEmpty() ? "" : ": " + r.reason(),
                BlockPos.m_274446_(pod.m_20182_()).m_123344_());
        sendCourse(player, journeys.of(id), true);
    }

    /**
     * A journey to Vegeta that ends before its landing: its pod, when found, goes back to
     * where the journey set off.
     *
     * @return the journey as it stands after that
     */
    private static Journey podHomeFromVegeta(MinecraftServer server, Journeys journeys, Journey journey) {
        Journey.Place place = PodBook.place(journey);
        Journey.Place origin = journey.origin();
        boolean hasPod = journey.vehicle() != null && journey.vehicle().waiting() != null
                && journey.plan() != null;
        // Nothing is moved when the pod's place or the origin is unknown or unloaded, or when
        // VegetaArrival.podHome judges the move unneeded.
        if (place == null || origin == null || level(server, place) == null
                || level(server, origin) == null
                || !VegetaArrival.podHome(VegetaArrival.isVegeta(place.dimension()),
                VegetaArrival.isVegeta(origin.dimension()), hasPod)) {
            return journey;
        }
        // The pod is looked up through PodBook.settle; only a found pod is moved back to the
        // origin.
        PodBook.Found found = PodBook.settle(server, journeys, journey);
        Journey now = journeys.of(journey.traveller());
        if (now == null) now = journey;
        String who = journey.traveller().toString();
        ServerPlayer traveller = server.m_6846_().m_11259_(journey.traveller());
        if (traveller != null) who = traveller.m_36316_().getName();
        if (found.look() != PodBook.Look.FOUND || now.plan() == null) {
            // The pod is not found: it stays where the book has it.
            DMZSparking.LOGGER.info("[Travel] the journey of {} to Vegeta ends before its landing; its pod is not"
                    + " to be found now - it stays where the book has it.", who);
            return now;
        }
        SpacePodEntity moved =
                PodBook.move(server, journeys, now, found.pod(), origin);
        DMZSparking.LOGGER.info("[Travel] the journey of {} to Vegeta ends before its landing - its pod {}"
                        + " where he set off, {} in {}.",
                who, moved != null ? "goes back" : "could not go back (that world not loaded) and stays on Vegeta,",
                BlockPos.m_274446_(origin.pos()).m_123344_(), origin.dimension());
        Journey after = journeys.of(journey.traveller());
        return after != null ? after : now;
    }

    /** Whether the place is on Vegeta and Vegeta is not ready yet. */
    private static boolean vegetaUnready(MinecraftServer server, Journey.Place place) {
        // False for places off Vegeta and for a null place.
        return place != null && VegetaArrival.isVegeta(place.dimension())
                && !VegetaArrival.readiness(server).ready();
    }

    /**
     * Vegeta was not ready in time: his pod takes him back to where he set off, through a
     * homebound site in that world. With no such world left, the journey ends.
     */
    private static void goHome(MinecraftServer server, Journeys journeys, ServerPlayer player, Journey journey,
                               TravelPod pod, long now, VegetaArrival.Verdict verdict,
                               VegetaReadiness.Readiness r, long waited) {
        UUID id = player.m_20148_();
        Journey.Place origin = journey.origin();
        ServerLevel home = level(server, origin);
        boolean timeout = verdict == VegetaArrival.Verdict.RETURN_TIMEOUT;
        player.m_213846_(Component.m_237110_(
                        timeout ? "message.dmzsparking.travel.vegeta.back_timeout"
                                : "message.dmzsparking.travel.vegeta.back_failed",
                        r.percent())
                .m_130940_(ChatFormatting.GOLD));
        DMZSparking.LOGGER.info("[Travel] {}: Vegeta is not ready ({}, {} of {} slices, {}%{}) after {} s of"
                        + " waiting - {}; his pod takes him back to {} in {}.",
                player.m_36316_().getName(), r.state(), r.confirmed(), r.total(), r.percent(),
                r.reason().isEmpty() ? "" : ": " + r.reason(), waited / 20, timeout ? "his time limit" : "the preparation failed",
                origin == null ? "?" : BlockPos.m_274446_(origin.pos()).m_123344_(), origin == null ? "?" : origin.dimension());

        // With no origin world or no plan there is nothing to fly back to; the journey ends and
        // the player is marked stranded.
        if (home == null || journey.plan() == null) {
            // The world he came from is gone: nothing to fly him back to.
            end(server, player, journey, "Vegeta was not ready and the place he set off from is gone");
            STRANDED.add(id);
            return;
        }
        // Land on the spot he set off from when it is standable; otherwise search round it.
        home.m_46865_(BlockPos.m_274446_(origin.pos()));
        // A standable origin becomes the checked site at once; otherwise the search starts at ring
        // 0 round the origin, looking near the exact spot first.
        boolean free = PodLanding.standableFor(home, origin.pos());
        StarSystem.Body body = StarSystem.Body.of(planet(origin));
        Site site = new Site();
        site.body = body;
        site.world = home.m_46472_();
        site.around = BlockPos.m_274446_(origin.pos());
        if (free) {
            site.spot = origin.pos();
            site.checked = true;
        } else {
            site.exact = origin.pos();
            site.ring = 0;
        }
        // The Vegeta site is replaced and its chunk hold let go.
        Site old = SITES.put(id, site);
        if (old != null) releaseSearch(server, id, old);

        journeys.put(journey.withPlan(journey.plan().withCourse(body == null ? "" : body.name(),
                free ? origin : null, free)));
        RETURNING.add(id);
        VEGETA_WAIT.remove(id);
        // The pod holds over Vegeta with SITE_FAILED while its new site is searched, and RETURNING
        // hands each later tick to homeward.
        Hold hold = new Hold();
        hold.reason = HoldReason.SITE_FAILED;
        hold.body = StarSystem.Body.VEGETA; // where he is: in orbit at Vegeta
        hold.since = now;
        HOLDS.put(id, hold);
        pod.follow(Course.stay(pod.m_20182_(), Integer.MAX_VALUE), TravelPod.Mode.HOLD, now);

        homeward(server, journeys, player, journeys.of(id), pod, site, now);
    }

    /**
     * A homebound pod: it comes down once its site is checked, and the journey ends when no
     * site was found.
     */
    private static void homeward(MinecraftServer server, Journeys journeys, ServerPlayer player, Journey journey,
                                 TravelPod pod, Site site, long now) {
        UUID id = player.m_20148_();
        // With the journey or site gone there is nothing to fly home to; the homebound mark is
        // cleared.
        if (journey == null || site == null) {
            RETURNING.remove(id);
            return;
        }
        if (site.failed) {
            // No safe place round where he set off: the journey ends.
            RETURNING.remove(id);
            end(server, player, journey, "no safe place round where he set off");
            STRANDED.add(id);
            return;
        }
        // The descent starts once the site is checked; comeDown may still wait on a hull or the
        // pod.
        if (site.checked) comeDown(server, journeys, player, journey, pod, now);
        Journey after = journeys.of(id);
        if (after != null && after.phase() == Journey.Phase.CRUISE) {
            sendCourse(player, after, false);
        }
    }

    /** Starts the way into a body: the pod follows the entry path and the player is told. */
    private static void enter(ServerPlayer player, TravelPod pod, StarSystem.Body body, long now, long day) {
        // Entering ends the hold and forgets the remembered body.
        HOLDS.remove(player.m_20148_());
        REARM.remove(player.m_20148_());
        // The pod follows StarSystem's entry path for the body and cruise hands it to comeDown
        // once the path is flown.
        pod.follow(Course.path(StarSystem.entryPath(body, pod.m_20182_(), day), 7.0), TravelPod.Mode.ENTRY, now);
        DMZSparking.LOGGER.info("[Travel] {} starts the way into {} from {} (side {}).",
                player.m_36316_().getName(), body.name(), BlockPos.m_274446_(pod.m_20182_()).m_123344_(),
                sideName(pod.m_20182_().m_82546_(body.centre(day))));
        if (DevMode.on()) probeEnter(player, pod, body, day);
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_11874_, SoundSource.PLAYERS, 1.0F, 0.5F);
        tellNow(player, "message.dmzsparking.travel.entering");
    }

    /**
     * Holds the pod where it is and tells the player why, once.
     */
    private static void hold(ServerPlayer player, TravelPod pod, StarSystem.Body body, HoldReason reason, long now, long day) {
        // Replaces any earlier hold, stops the pod where it is with no end, and tells the reason
        // at once.
        Hold hold = new Hold();
        hold.reason = reason;
        hold.body = body;
        hold.since = now;
        HOLDS.put(player.m_20148_(), hold);
        pod.follow(Course.stay(pod.m_20182_(), Integer.MAX_VALUE), TravelPod.Mode.HOLD, now);
        tellNow(player, "message.dmzsparking.travel.hold." + reason.name().toLowerCase(Locale.ROOT));
    }
    /**
     * Takes over a player's travel pod: the station off a planet, the course flight toward it, the
     * warp, the arrival in space, and the trail a pod leaves behind.
     */

    /**
     * A pod reaches the station off a body: it goes in when the site is ready, and holds there
     * with the reason otherwise.
     */
    private static void station(ServerPlayer player, TravelPod pod, StarSystem.Body body, long now) {
        Site site = SITES.get(player.m_20148_());
        HoldReason reason;
        // Reasons in order: not a planet, locked, no world, a checked site for this body, a failed
        // search, or still searching.
        if (body.kind != StarSystem.Kind.PLANET) {
            reason = HoldReason.FOREIGN;
        } else if (locked(player, body)) {
            reason = HoldReason.LOCKED;
        } else if (!body.landable()) {
            reason = HoldReason.NO_WORLD;
        } else if (site != null && site.body == body && site.checked) {
            reason = HoldReason.READY;
        } else {
            reason = site != null && site.failed ? HoldReason.SITE_FAILED : HoldReason.SITE_WAIT;
        }
        DMZSparking.LOGGER.info("[Travel] {} reaches the station off {} at {}: {}.",
                new Object[]{player.m_36316_().getName(), body.name(),
                BlockPos.m_274446_(pod.m_20182_()).m_123344_(), reason});
        if (reason == HoldReason.READY) {
            enter(player, pod, body, now, player.m_284548_().m_46468_());
            return;
        }
        hold(player, pod, body, reason, now, player.m_284548_().m_46468_());
        // The body is remembered so the autopilot does not meet its shell again while holding
        // there.
        REARM.put(player.m_20148_(), body);
    }

    /**
     * A pod pressed into a landable planet by hand: with no course set the planet becomes the
     * course, and a planned journey meets its site there. False when the planet is not entered
     * this way or another course is set.
     */
    private static boolean handEntry(MinecraftServer server, ServerPlayer player, TravelPod pod, StarSystem.Body body,
                                     long now, long day) {
        // Only a landable planet entered by hand counts, and not on the way home.
        if (body.kind == StarSystem.Kind.PLANET && body.landable() && !RETURNING.contains(player.m_20148_())) {
            StarSystem.Body target = pod.target();
            if (target != null && target != body) {
                return false;
            }
            UUID id = player.m_20148_();
            if (target == null) {
                // With no course, pressing into a planet sets it as the course; a refused course
                // still uses the press up so cruise does nothing more this tick.
                setCourse(player, body.name());
                // The course was not taken; the press is still used up.
                if (pod.target() != body) {
                    return true;
                }
            }
            Journeys journeys = Journeys.of(server);
            Journey journey = journeys.of(id);
            if (journey != null && journey.plan() != null) {
                // With the course set, the planet is met as if touched, which holds or enters by
                // the site's state.
                meet(server, journeys, player, journey, pod, body, SITES.get(id), now, day);
            }
            return true;
        }
        return false;
    }

    /**
     * The planet a pod at {@code spot} is pressed into: within 30 blocks of its shell, and either
     * the course or, with no course, one the player looks toward.
     */
    static StarSystem.Body pressedInto(Vec3 spot, double day, StarSystem.Body heading, Vec3 look) {
        // Only planets within 30 blocks of their shell count. With a course, only the course
        // planet; with none, the first planet in enum order whose direction from the spot is
        // within about 45.6 degrees of the look (HAND_LOOK).
        for (StarSystem.Body body : StarSystem.Body.values()) {
            if (body.kind != StarSystem.Kind.PLANET) continue;
            if (StarSystem.outsideShell(body, spot, day) > 30.0) continue;
            if (body == heading
                    || (heading == null
                    && look.m_82526_(body.centre(day).m_82546_(spot).m_82541_()) > HAND_LOOK)) {
                return body;
            }
        }
        return null;
    }

    /**
     * Starts a course flight toward {@code course}: the arrival is booked, the pod leaves a trail
     * and is moved onto the player's transit lane, where the flight is flown.
     */
    private static void startVoyage(MinecraftServer server, ServerPlayer player, Journey journey,
                                    TravelPod pod, StarSystem.Body course, long now, long day, boolean preOrder) {
        ServerLevel space = player.m_284548_();
        UUID id = player.m_20148_();
        Vec3 from = pod.m_20182_();
        // The arrival point is picked clear of the other pilots.
        Vec3 arrivePoint = StarSystem.arrivalPoint(course, from, day, taken(server, id));
        Journeys booked = Journeys.of(server);
        // Transit end 0 with a voyage at 0 marks the plan as a course flight from this spot; it is
        // saved before the player is moved.
        booked.put(journey.withPlan(journey.plan()
                .withTransit(arrivePoint, 0L)
                .withVoyage(0.0, from, now)));
        Journeys.saveNow(server);
        trail(space, from, StarSystem.jumpDirection(course, from), true);
        HOLDS.remove(id);
        REARM.remove(id);
        release(player);
        // Each player's lane comes from his UUID's upper 64 bits, so pilots in flight sit apart.
        Vec3 out = StarSystem.transitLane(id.getMostSignificantBits());
        move(player, space, out);
        TravelPod figure = boardSpace(space, player, out, course);
        // The pod stays put on the lane for as long as the flight lasts.
        figure.follow(Course.stay(out, Integer.MAX_VALUE), TravelPod.Mode.TRANSIT, now);
        // The flight meter starts at zero progress; the autopilot flag tells whether the flight
        // runs by itself from the start.
        figure.voyage(0.0, 0.0);
        VOYAGES.put(id, new Voyage(0.0, preOrder, now));
        tellNow(player, preOrder ? "message.dmzsparking.travel.voyage.start_autopilot"
                : "message.dmzsparking.travel.voyage.start");
        DMZSparking.LOGGER.info("[Travel] {} starts a course flight from {} ({}) toward {}{} - out at {} once flown.",
                new Object[]{player.m_36316_().getName(), BlockPos.m_274446_(from).m_123344_(),
                        StarSystem.groupAt(from).name(), course.name(),
                        preOrder ? " on the autopilot" : "",
                        BlockPos.m_274446_(arrivePoint).m_123344_()});
        // A warp chosen beforehand is made now, unless the target is locked.
        if (WARP_CHOSEN.remove(id) && !locked(player, course)) {
            warp(server, player, booked.of(id), figure, course, 0.0, now);
        }
    }

    /** The voyage in progress, rebuilt from the journey's plan when none is kept. */
    private static Voyage voyageOf(UUID id, Journey journey, long now) {
        // After a restart or a login the flight is rebuilt from the saved progress, off autopilot.
        return VOYAGES.computeIfAbsent(id, missing ->
                new Voyage(journey.plan().voyage(), false, now));
    }

    private static void voyageTick(MinecraftServer server, Journeys journeys, ServerPlayer player,
                                   Journey journey, TravelPod pod, StarSystem.Body course, long now) {
        UUID id = player.m_20148_();
        Journey.Plan plan = journey.plan();
        // A flight without a course is broken off and the pod is put back.
        if (course == null) {
            abortVoyage(server, journeys, player, journey, now, "it has no course");
            return;
        }
        Voyage v = voyageOf(id, journey, now);
        // Forward input at the helm takes over from the autopilot.
        double through = pod.atHelm(player) ? player.f_20902_ : 0;
        if (v.autopilot && Math.abs(through) >= 0.1) {
            v.autopilot = false;
            tellNow(player, "message.dmzsparking.travel.voyage.autopilot_off");
        }
        // The course direction is taken from where the flight started.
        Vec3 from = plan.voyageFrom() != null ? plan.voyageFrom() : plan.spacePos();
        // The facing is measured against the jump direction from where the flight started, so it
        // does not change as the player looks round on his lane.
        double facing = player.m_20154_().m_82526_(StarSystem.jumpDirection(course,
                from == null ? pod.m_20182_() : from));
        // On autopilot no thrust builds; CourseFlight.rate gives the step from thrust, facing and
        // the paced durations.
        v.thrust = v.autopilot ? 0.0 : CourseFlight.thrust(v.thrust, through);
        double step = CourseFlight.rate(v.thrust, facing, v.autopilot,
                CourseFlight.paced(CourseFlight.thrustTicks(), pod.pace()),
                CourseFlight.paced(CourseFlight.autopilotTicks(), pod.pace()));
        v.progress = CourseFlight.step(v.progress, step);
        pod.voyage(v.progress, step);
        // Reaching 1 ends the flight at once.
        if (v.progress >= 1.0) {
            finishVoyage(server, journeys, player, journey, course, now);
            return;
        }
        // Thrusting while not facing the course gets a hint, at most every 100 ticks.
        if (!v.autopilot && v.thrust > 0.2 && facing < CourseFlight.OFF_COURSE) {
            Long noted = HAND_NOTED.get(id);
            if (noted == null || now - noted >= VOYAGE_HINT_EVERY) {
                HAND_NOTED.put(id, now);
                LessonHud.hint(player, "gui.dmzsparking.lesson.course",
                        "message.dmzsparking.travel.voyage.hold_course", "", 120);
            }
        }
        // The progress is written to the journey every 100 ticks.
        if (now - v.booked >= VOYAGE_BOOK_EVERY) {
            v.booked = now;
            journeys.put(journey.withPlan(plan.withVoyage(v.progress, plan.voyageFrom(), now)));
        }
    }

    /**
     * The course is flown to the end: the target is marked reached, opening its warp the first
     * time, and the pod arrives off it.
     */
    private static void finishVoyage(MinecraftServer server, Journeys journeys, ServerPlayer player,
                                     Journey journey, StarSystem.Body course, long now) {
        UUID id = player.m_20148_();
        Journey.Plan plan = journey.plan();
        Vec3 from = plan.voyageFrom() != null ? plan.voyageFrom() : plan.spacePos();
        // The arrival point is picked again from the flight's start, clear of other pilots.
        Vec3 arrive = from == null ? plan.spacePos()
                : StarSystem.arrivalPoint(course, from, server.m_129783_().m_46468_(), taken(server, id));
        // Read before CourseFlight.reached marks it, so the first flight to this target is told
        // the warp is now open.
        boolean firstRun = !CourseFlight.warpOpen(player, course);
        CourseFlight.reached(player, course);
        VOYAGES.remove(id);
        // The booked transit end is this tick, so arrive brings him out now.
        journeys.put(journey.withPlan(plan.withTransit(arrive, now)));
        DMZSparking.LOGGER.info("[Travel] {} has flown the course to {}{}.",
                new Object[]{player.m_36316_().getName(), course.name(),
                firstRun ? " - the warp there is his from now on" : ""});
        arrive(server, journeys, player, journeys.of(id), now);
        if (firstRun) {
            player.m_213846_(Component.m_237110_("message.dmzsparking.travel.voyage.warp_open",
                    new Object[]{Component.m_237115_("gui.dmzsparking.space.body."
                            + course.name().toLowerCase(Locale.ROOT))}).m_130940_(ChatFormatting.GOLD));
            pushUnlocks(player);
        }
    }

    /**
     * Breaks off the course flight: the pod is put back where the flight started, or at the
     * origin's pod start, and the course is kept.
     */
    private static void abortVoyage(MinecraftServer server, Journeys journeys, ServerPlayer player,
                                    Journey journey, long now, String why) {
        UUID id = player.m_20148_();
        Journey.Plan plan = journey.plan();
        // The pod goes back to where the flight began, or to the origin's pod start, Earth's when
        // the origin is unknown.
        Vec3 back = plan.voyageFrom();
        if (back == null) {
            SpaceLayout.Planet from = planet(journey.origin());
            back = SpaceLayout.podStart(from != null ? from : SpaceLayout.Planet.EARTH);
        }
        ServerLevel space = server.m_129880_(ShipVoyage.SPACE);
        VOYAGES.remove(id);
        // Transit end 0 with this spot ends the course flight in the plan; the course itself is
        // kept.
        journeys.put(journey.withPlan(plan.withTransit(back, 0L)));
        Journeys.saveNow(server); // saved before the pod is moved
        if (space == null) {
            return;
        }
        release(player);
        move(player, space, back);
        StarSystem.Body course = StarSystem.Body.named(plan.course());
        boardSpace(space, player, back, course);
        tellNow(player, "message.dmzsparking.travel.voyage.broken_off");
        DMZSparking.LOGGER.info("[Travel] {} broke off his course flight toward {} at {}% ({}) - back at {}, course kept.",
                new Object[]{player.m_36316_().getName(), plan.course(), Math.round(plan.voyage() * 100.0),
                why, BlockPos.m_274446_(back).m_123344_()});
    }

    /**
     * A control during a course flight: 0 leaves the autopilot, 1 toggles it, 2 breaks the flight
     * off and 4 warps to the target, if its warp is open and it is not locked.
     */
    private static void voyageControl(MinecraftServer server, ServerPlayer player, Journey journey, TravelPod pod,
                                      int action, long now) {
        UUID id = player.m_20148_();
        Voyage v = voyageOf(id, journey, now);
        StarSystem.Body course = StarSystem.Body.named(journey.plan().course());
        switch (action) {
            // 0 only leaves the autopilot; 1 toggles it and resets thrust.
            case 0 -> v.autopilot = false;
            case 1 -> {
                v.autopilot = !v.autopilot;
                v.thrust = 0.0;
                tellNow(player, v.autopilot
                        ? "message.dmzsparking.travel.voyage.autopilot_on"
                        : "message.dmzsparking.travel.voyage.autopilot_off");
            }
            case 2 -> {
                // The flown progress is settled first, so it is kept with the journey.
                Journey live = journey.withPlan(journey.plan()
                        .withVoyage(v.progress, journey.plan().voyageFrom(), now));
                abortVoyage(server, Journeys.of(server), player, live, now, "he broke it off");
            }
            case 4 -> {
                // The warp is refused when no course is set or its warp is not yet open, and also
                // when the target is locked.
                if (course == null || !CourseFlight.warpOpen(player, course)) {
                    refuse(player, "warp_not_open", "the warp to " + (course == null ? "nothing" : course.name()));
                } else if (locked(player, course)) {
                    refuse(player, "locked", "the warp to " + course.name());
                } else {
                    warp(server, player, journey, pod, course, v.progress, now);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Warps out of the course flight: the arrival is booked for when the warp ends, and the pod
     * waits in transit until then.
     */
    private static void warp(MinecraftServer server, ServerPlayer player, Journey journey,
                             TravelPod pod, StarSystem.Body course, double progress, long now) {
        UUID id = player.m_20148_();
        Journey.Plan plan = journey.plan();
        Vec3 from = plan.voyageFrom() != null ? plan.voyageFrom() : pod.m_20182_();
        // The warp's length comes from the progress already flown, through CourseFlight.warpTicks.
        int ticks = CourseFlight.warpTicks(progress);
        Vec3 arrivePoint = StarSystem.arrivalPoint(course, from, server.m_129783_().m_46468_(), taken(server, id));
        Journeys booked = Journeys.of(server);
        // A transit end in the future tells cruise to wait in TRANSIT until that tick and then
        // arrive; the save keeps it across a restart.
        booked.put(journey.withPlan(plan.withTransit(arrivePoint, now + ticks)));
        Journeys.saveNow(server);
        VOYAGES.remove(id);
        // The flight meter stops.
        pod.voyage(-1.0, 0.0);
        pod.follow(Course.stay(pod.m_20182_(), ticks), TravelPod.Mode.TRANSIT, now);
        player.m_284548_().m_5594_(null, player.m_20183_(), net.minecraft.sounds.SoundEvents.f_11739_,
                net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.4f);
        tellNow(player, "message.dmzsparking.travel.voyage.warp");
        DMZSparking.LOGGER.info("[Travel] {} warps from his course flight toward {} at {}% - out at {} in {} s.",
                new Object[]{player.m_36316_().getName(), course.name(), Math.round(progress * 100.0),
                BlockPos.m_274446_(arrivePoint).m_123344_(), ticks / 20});
    }

    /** Where the other pilots are or will come out, so a new arrival is put clear of them. */
    private static List<Vec3> taken(MinecraftServer server, UUID mine) {
        List<Vec3> taken = new ArrayList<>();
        for (Journey j : Journeys.of(server).all()) {
            // Booked arrivals of other pilots count by their spot in space; live pods in space off
            // the transit lanes count where they are.
            if (!j.traveller().equals(mine) && j.plan() != null && j.plan().transitEnd() != 0
                    && j.plan().spacePos() != null) {
                taken.add(j.plan().spacePos());
            }
        }
        for (java.util.Map.Entry<UUID, TravelPod> entry : FIGURES.entrySet()) {
            TravelPod pod = entry.getValue();
            if (!entry.getKey().equals(mine) && pod.m_6084_()
                    && pod.flight() == TravelPod.Flight.SPACE && !StarSystem.onLane(pod.m_20182_())) {
                taken.add(pod.m_20182_());
            }
        }
        return taken;
    }

    /**
     * A transit ends: the player is brought to the booked point in space, the transit is cleared
     * from the journey, and he is put back into a pod there.
     */
    private static void arrive(MinecraftServer server, Journeys journeys, ServerPlayer player,
                               Journey journey, long now) {
        ServerLevel space = server.m_129880_(ShipVoyage.SPACE);
        if (space == null) {
            return;
        }
        // With no booked point he comes out 3000 blocks beyond the target's half-size on the
        // negative z side of its centre, or at the origin without a target.
        StarSystem.Body body = StarSystem.Body.named(journey.plan().course());
        Vec3 at = journey.plan().spacePos();
        if (at == null) {
            // No point booked: off the target's centre, or at the origin without a target.
            at = body != null ? body.centre(space.m_46468_()).m_82520_(
                    0.0, 0.0, -(body.half + 3_000.0)) : Vec3.f_82478_;
        }
        // Transit end 0 clears the transit; the point is kept as his spot in space.
        journeys.put(journey.withPlan(journey.plan().withTransit(at, 0)));
        release(player);
        float yRot = player.m_146908_(), xRot = player.m_146909_();
        OURS.add(player.m_20148_());
        try {
            // A direct move in the space world, marked as the class's own and keeping his look.
            player.m_8999_(space, at.f_82479_, at.f_82480_, at.f_82481_, yRot, xRot);
        } finally {
            OURS.remove(player.m_20148_());
        }
        boardSpace(space, player, at, body);
        if (body != null) {
            // The arrival trail points away from the target's centre.
            trail(space, at, body.centre(space.m_46468_()).m_82546_(at).m_82541_().m_82490_(-1.0), false);
        }
        tellNow(player, "message.dmzsparking.travel.arrived");
        DMZSparking.LOGGER.info("[Travel] {} comes out in the system of {} at {}.",
                new Object[]{player.m_36316_().getName(), body == null ? "?" : body.name(),
                BlockPos.m_274446_(at).m_123344_()});
    }

    /** One particle of a pod's trail: where it starts from the trail's point, how it moves, and whether it is a spark or a ring puff. */
    public record TrailBit(Vec3 offset, Vec3 velocity, boolean spark) {
    }

    /** The trail along {@code dir} (the world's up when it has no length): 160 sparks and a ring of 36 puffs. */
    public static List<TrailBit> trailShape(Vec3 dir, Random random) {
        // A direction of zero length falls back to up.
        Vec3 d = dir.m_82556_() < 1e-12 ? SpaceLayout.UP : dir.m_82541_();
        List<TrailBit> shape = new ArrayList<>();
        // Sparks start up to 6 blocks along the way and fly back against it, with some scatter.
        for (int i = 0; i < TRAIL_SPARKS; i++) {
            // Each spark starts up to 6 blocks along the direction and moves back at 0.2 to 0.7,
            // mean 0.45, plus gaussian scatter of 0.08 per axis.
            Vec3 at = d.m_82490_(random.nextDouble() * 6.0);
            Vec3 push = d.m_82490_(-(0.2 + random.nextDouble() * 0.5));
            shape.add(new TrailBit(at, push.m_82520_(
                    random.nextGaussian() * 0.08, random.nextGaussian() * 0.08,
                    random.nextGaussian() * 0.08), true));
        }
        // 36 puffs moving out across the way at 0.35.
        Vec3 t1 = (Math.abs(d.f_82480_) < 0.95 ? d.m_82537_(SpaceLayout.UP) : new Vec3(1, 0, 0)).m_82541_();
        Vec3 t2 = d.m_82537_(t1).m_82541_();
        for (int i = 0; i < TRAIL_RING; i++) {
            // 36 evenly spaced angles, each a puff leaving the centre across the way at 0.35.
            double a = i * 2.0 * Math.PI / TRAIL_RING;
            shape.add(new TrailBit(Vec3.f_82478_,
                    t1.m_82490_(Math.cos(a)).m_82549_(t2.m_82490_(Math.sin(a))).m_82490_(0.35), false));
        }
        return shape;
    }

    /** The trail's sound, leaving or arriving. */
    public static SoundEvent trailSound(boolean away) {
        // One sound for leaving, another for arriving.
        return away ? SoundEvents.f_11930_ : SoundEvents.f_11934_;
    }

    private static void trail(ServerLevel level, Vec3 at, Vec3 towards, boolean away) {
        // The sound plays at volume 32 for everyone in range.
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, trailSound(away),
                net.minecraft.sounds.SoundSource.PLAYERS, TRAIL_VOLUME, 1.0f);
        // Players within 512 blocks see the trail.
        double view = TRAIL_REACH * TRAIL_REACH;
        // Every watcher sees the same shape, since one random seeded from the level's random
        // builds it.
        List<TrailBit> bits = trailShape(towards, new Random(level.f_46441_.m_188505_()));
        for (ServerPlayer watching : level.m_6907_()) {
            // Particles go only to players within 512 blocks, compared by squared distance.
            if (watching.m_20238_(at) <= view) {
                for (TrailBit b : bits) {
                    Vec3 p = at.m_82549_(b.offset());
                    level.m_8624_(watching, b.spark() ? ParticleTypes.f_123815_ : ParticleTypes.f_123759_,
                            true, p.f_82479_, p.f_82480_, p.f_82481_, 0,
                            b.velocity().f_82479_, b.velocity().f_82480_, b.velocity().f_82481_, 1.0);
                }
            }
        }
    }

    /** Checks the trail's shape and sounds; returns what is wrong, or an empty string. */
    public static String trailCheck() {
        List<String> wrong = new ArrayList<>();
        // Four directions, one of them zero, each built with seed 5 so the check repeats exactly.
        Vec3[] towards = {new Vec3(1, 0.25, -0.6), new Vec3(0, 1, 0), new Vec3(0, -3, 0), Vec3.f_82478_};
        for (Vec3 dir : towards) {
            List<TrailBit> bits = trailShape(dir, new Random(5));
            Vec3 d = dir.m_82556_() < 1e-12 ? SpaceLayout.UP : dir.m_82541_();
            int forward = 0, around = 0;
            double alongTheWay = 0;
            for (TrailBit b : bits) {
                if (b.spark()) {
                    forward++;
                    alongTheWay += b.velocity().m_82526_(d);
                    double along = b.offset().m_82526_(d);
                    // A spark off the line, behind the start or more than 6 blocks along counts as
                    // wrong.
                    if (along < 0 || along > 6 || b.offset().m_82546_(d.m_82490_(along)).m_82553_() > 1e-9) {
                        wrong.add("a spark starts off the way: " + b.offset());
                    }
                } else {
                    around++;
                    // A puff with any part along the way, a speed other than 0.35 or a start off
                    // the centre counts as wrong.
                    if (Math.abs(b.velocity().m_82526_(d)) > 1e-9
                            || Math.abs(b.velocity().m_82553_() - 0.35) > 1e-9
                            || b.offset().m_82556_() != 0) {
                        wrong.add("a puff of the ring is not across the way at 0.35: " + b.velocity());
                    }
                }
            }
            // The sparks' mean speed along the way must be between -0.55 and -0.35.
            if (forward != 160 || around != 36 || alongTheWay / forward > -0.35
                    || alongTheWay / forward < -0.55) {
                wrong.add(String.format(Locale.ROOT,
                        "toward %s: %d sparks, %d puffs, sparks %.2f along the way on average",
                        dir, forward, around, alongTheWay / Math.max(1, forward)));
            }
        }
        if (trailSound(true) != SoundEvents.f_11930_ || trailSound(false) != SoundEvents.f_11934_) {
            wrong.add("the trail's sounds or its reach (512 blocks for particles and sound) are not C's");
        }
        // Empty when everything holds.
        return String.join("; ", wrong);
    }

    private static String sideName(Vec3 mirror) {
        // The face of the layout the offset points to, by name.
        return SpaceLayout.faceName(SpaceLayout.faceOf(mirror));
    }

    /** Flies the pod 300 blocks straight away from the body, and re-arms the station for it. */
    private static void out(ServerPlayer player, TravelPod pod, StarSystem.Body body, long now, long day, String say) {
        UUID id = player.m_20148_();
        HOLDS.remove(id);
        REARM.put(id, body);
        Vec3 from = pod.m_20182_();
        // Straight away from the body's centre, or up when the pod sits at the centre.
        Vec3 away = from.m_82546_(body.centre(day));
        Vec3 dir = away.m_82556_() < 1.0e-6 ? new Vec3(0, 1, 0) : away.m_82541_();
        Vec3 to = from.m_82549_(dir.m_82490_(300.0));
        // The bend is the midpoint of start and end, so the path is a straight 300-block line
        // flown in 94 ticks, about 3.2 blocks a tick.
        pod.follow(Course.line(from, from.m_82549_(to).m_82490_(0.5), to,
                (int) Math.round(93.75)), TravelPod.Mode.OUT, now);
        if (say != null) {
            tellNow(player, say);
        }
    }

    private static void comeDown(MinecraftServer server, Journeys journeys,
                                 ServerPlayer player, Journey journey, TravelPod pod, long tick) {
        Site site = SITES.get(player.m_20148_());
        // Nothing happens until the site is checked and has a spot.
        if (journey == null || site == null || !site.checked || site.spot == null) return;

        ServerLevel level = server.m_129880_(site.world);
        if (level == null) { end(server, player, journey, "its destination world is gone"); return; }

        Hull hull = hullOf(journey);
        if (hull != null) {
            // The hull decides its own landing.
            Landing state = hull.landing(player, level, site.spot);
            if (state == Landing.WAIT) {
                tell(player, "message.dmzsparking.vehicle.flight.preparing");
                return;
            }
            if (state == Landing.LOST) {
                // A lost site is searched for afresh.
                site.checked = false;
                site.spot = null;
                site.ring = 0;
                journeys.put(journey.withPlan(journey.plan().withSite(null, false)));
                tellNow(player, "message.dmzsparking.vehicle.flight.site_lost");
                return;
            }
            journey = journey.withDestination(new Journey.Place(level.m_46472_().m_135782_(), site.spot));
            journeys.put(journey);
            // A window of 100 lets cross move him at once, whether or not the destination's chunk
            // is there yet.
            cross(journeys, player, journey, level, 100L, tick);
            return;
        }
        // Without a booked pod the rider comes down alone.
        if (!bookedPod(journey)) {
            journey = journey.withDestination(new Journey.Place(level.m_46472_().m_135782_(), site.spot));
            journeys.put(journey);
            cross(journeys, player, journey, level, 100L, tick);
            return;
        }
        // The booked pod has to be found first.
        PodBook.Found found = PodBook.settle(server, journeys, journey);
        if (found.look() != PodBook.Look.FOUND) { tell(player, "message.dmzsparking.travel.site_wait_pod"); return; }

        // The booked pod is moved to the site and hidden.
        journey = journeys.of(player.m_20148_());
        Journey.Place to = new Journey.Place(level.m_46472_().m_135782_(), site.spot);
        SpacePodEntity parked = PodBook.move(server, journeys, journey, found.pod(), to);
        if (parked == null) { tell(player, "message.dmzsparking.travel.site_wait_pod"); return; }
        // The moved pod stays hidden until land shows it.
        parked.m_6842_(true);

        journey = journeys.of(player.m_20148_()).withDestination(to);
        journeys.put(journey);
        cross(journeys, player, journey, level, 100L, tick);
    }

    /**
     * Starts the search for a landing site on the target body: a site already checked on the plan,
     * the booked pod where it stands, or else the story's point or DragonMineZ' point.
     */
    private static Site startSite(MinecraftServer server, ServerPlayer player,
                                  Journey journey, StarSystem.Body target) {
        UUID us = player.m_20148_();
        Site site = new Site();
        site.body = target;
        // The site's world is the target planet's dimension.
        site.world = ResourceKey.m_135785_(Registries.f_256858_, target.planet.dimension);

        Journey.Plan plan = journey.plan();
        Journey.Place found = PodBook.place(journey);
        boolean vegetaWaits = false;

        // A course for Vegeta asks VegetaArrival for the arrival; while it is not ready no site is
        // kept from the plan or the pod, and the search waits in searchStep.
        if (target == StarSystem.Body.VEGETA && !RETURNING.contains(us)) {
            // Vegeta's landing waits until the arrival there is ready, unless the player is returning.
            vegetaWaits = !VegetaArrival.request(server, "course of " + player.m_36316_().getName()).ready();
        }

        // A site already checked on the plan for this planet is kept as it is.
        if (!vegetaWaits && plan != null && plan.site() != null && plan.siteChecked()
                && plan.site().dimension().equals(target.planet.dimension)) {
            // A landing site already checked on the plan is kept.
            site.around = BlockPos.m_274446_(plan.site().pos());
            site.spot = plan.site().pos();
            site.checked = true;
        } else if (!vegetaWaits && hullOf(journey) == null && found != null
                && found.dimension().equals(target.planet.dimension)
                && journey.origin() != null && found.dimension().equals(journey.origin().dimension())
                && found.pos().m_82554_(journey.origin().pos()) < 1.0D) {
            // The booked pod stands at the origin on the target world: that is the site.
            site.around = BlockPos.m_274446_(found.pos());
            site.spot = found.pos();
            site.checked = true;
            Journeys journeys = Journeys.of(server);
            journeys.put(journey.withPlan(plan.withSite(found, true)));
        } else {
            // The story's landing point if it has one; otherwise DragonMineZ' point, with the
            // planet's own point searched first.
            Mission mission = missionOf(player);
            // A mission's landing point wins and marks the site as a story's; otherwise
            // DragonMineZ' point is the centre and the planet's own point, if defined, is searched
            // first.
            Vec3 own = mission == null ? null : mission.landingPoint(player, target);
            site.around = BlockPos.m_274446_(own != null ? own : dmzPoint(target, journey));
            site.exact = own != null ? null : ownPoint(target);
            site.story = own != null;
            site.ring = 0;
        }
        SITES.put(us, site);
        return site;
    }

    /** The exact point a destination definition gives for the planet, if any. */
    private static Vec3 ownPoint(StarSystem.Body target) {
        // The first destination for the planet that gives all three coordinates; null when none
        // does.
        String dimension = target.planet.dimension.toString();
        for (SpacePodDestinationDefinition definition : SpacePodDestinationRegistry.getServerDestinations()) {
            if (dimension.equals(definition.dimension()) && definition.x() != null && definition.y() != null
                    && definition.z() != null) {
                return new Vec3(definition.x().doubleValue(), definition.y().doubleValue(),
                        definition.z().doubleValue());
            }
        }
        return null;
    }

    /** DragonMineZ' landing point for the planet, resolved from the origin; the origin itself where none is defined. */
    private static Vec3 dmzPoint(StarSystem.Body body, Journey journey) {
        String dimension = body.planet.dimension.toString();
        for (SpacePodDestinationDefinition definition : SpacePodDestinationRegistry.getServerDestinations()) {
            // The first destination for the planet, resolved from where the journey began; with
            // none, the origin itself.
            if (dimension.equals(definition.dimension())) return definition.resolvePosition(journey.origin().pos());
        }
        return journey.origin().pos();
    }

    /** Whether the body is locked for the player. */
    public static boolean locked(ServerPlayer player, StarSystem.Body body) {
        if (body.planet != null) {
            // PlanetFate may settle the lock outright; null leaves it to the rules below.
            Boolean settled = PlanetFate.travelLock(player, body.planet.dimension);
            if (settled != null) return settled;
        }
        // A planet whose unlock tag the player does not bear stays locked.
        if (body.planet != null && body.unlockTag != null && !player.m_19880_().contains(body.unlockTag)) return true;
        if (body.planet != null) {
            String dimension = body.planet.dimension.toString();
            // The first destination for the planet decides through its unlock rules; a failed test
            // locks it.
            for (SpacePodDestinationDefinition definition : SpacePodDestinationRegistry.getServerDestinations()) {
                if (!dimension.equals(definition.dimension())) continue;
                return !definition.unlockRules().test(player);
            }
            // No destination defined for the planet: open.
            return false;
        }
        // A body without a planet is locked only by its tag.
        return body.unlockTag != null && !player.m_19880_().contains(body.unlockTag);
    }

    /** Sends the player's unlock mask and remembers it. */
    public static void pushUnlocks(ServerPlayer player) {
        // Sent at once and remembered, so the 40-tick check in onServerTick does not send it
        // again.
        BitSet mask = unlockMask(player);
        UNLOCKS.put(player.m_20148_(), mask);
        SparkingNetwork.sendSpaceUnlocks(player, mask);
    }

    public static BitSet unlockMask(ServerPlayer player) {
        BitSet mask = new BitSet();
        // One bit per body at its ordinal when it is not locked, one for the ship, and one per
        // body whose warp is open.
        for (StarSystem.Body body : StarSystem.Body.values()) {
            if (!locked(player, body)) mask.set(body.ordinal());
        }
        // The ship and the warps have bits of their own.
        if (ShipGuests.open(player)) mask.set(CourseFlight.shipBit());
        for (StarSystem.Body body : StarSystem.Body.values()) if (CourseFlight.warpOpen(player, body)) mask.set(CourseFlight.warpBit(body));
        return mask;
    }

    /**
     * One step of the landing-site search: keeps the chunks around the point loaded, waits for the
     * built worlds there, then searches one ring further out.
     */
    private static void searchStep(MinecraftServer server, Journeys journeys,
                                   ServerPlayer player, Site site) {
        ServerLevel level = server.m_129880_(site.world);
        if (level == null) return;

        // Vegeta is searched only while its state allows it, unless the player is homebound.
        if (VegetaArrival.isVegeta(level.m_46472_()) && !RETURNING.contains(player.m_20148_())
                && !VegetaArrival.siteMayBeLooked(VegetaArrival.readiness(server).state())) return;

        // The chunks around the centre are held once, by a ticket kept until releaseSearch.
        if (!site.ticketed) {
            level.m_7726_().m_8387_(SEARCH, new ChunkPos(site.around), SEARCH_TICKET, player.m_20148_());
            site.ticketed = true;
        }
        // An origin world is built around the point before it is searched.
        OriginWorld map = OriginBuilder.mapOf(level.m_46472_());
        if (map != null) {
            // Asks the origin builder to build 48 blocks past the current ring, and waits while
            // less than ring + 24 is ready.
            OriginBuilder.wantFor(player.m_20148_(), map, site.around, site.ring + 48);
            if (!OriginBuilder.ready(level, map, site.around, site.ring + READY_MARGIN)) return;
        }

        // Beerus' planet needs its map templates and its ground built around the point.
        if (DestroyerPlanetBuilder.isPlanet(level) && DestroyerPlanetBuilder.mapMissing(level)) {
            site.failed = true;
            releaseSearch(server, player.m_20148_(), site);
            tellNow(player, "message.dmzsparking.travel.no_map");
            DMZSparking.LOGGER.warn("[Travel] {}: Beerus' planet has no map templates in this jar - no landing site.", player.m_36316_().getName());
            return;
        }
        // Beerus' planet waits, like the origin world, until its ground is built ring + 24 around
        // the centre.
        if (DestroyerPlanetBuilder.isPlanet(level)
                && !DestroyerPlanetBuilder.readyAround(level, site.around, site.ring + READY_MARGIN)) return;

        Hull hull = hullOf(journeys.of(player.m_20148_()));
        if (hull != null) {
            // The hull searches for its own site.
            SiteStep step = hull.siteStep(player, level, site.around);
            if (step.spot() != null) {
                site.spot = step.spot();
                site.checked = true;
                releaseSearch(server, player.m_20148_(), site);
                Journey mine = journeys.of(player.m_20148_());
                if (mine != null && mine.plan() != null) {
                    journeys.put(mine.withPlan(mine.plan().withSite(
                            new Journey.Place(level.m_46472_().m_135782_(), step.spot()), true)));
                }
            } else if (step.failed()) {
                site.failed = true;
                releaseSearch(server, player.m_20148_(), site);
                tellNow(player, "message.dmzsparking.travel.no_site");
            }
            return;
        }

        // A one-element array that the search calls set when the chunks are not ready; then the
        // ring is tried again next tick instead of counted.
        boolean[] pending = new boolean[]{false};
        // The planet's own point is searched first, in up to eight rings.
        if (site.exact != null && !site.nearDone) {
            // The planet's own point first: rings 0 to 8 near it, one a tick; after ring 8 the
            // search switches to DragonMineZ' point from ring 0.
            Vec3 nearby = PodLanding.searchRingNear(level, site.exact, site.ring, pending);
            if (nearby == null) {
                if (pending[0]) return;
                if (++site.ring > 8) { site.nearDone = true; site.ring = 0; }
                return;
            }
            site.spot = nearby;
            site.checked = true;
            releaseSearch(server, player.m_20148_(), site);
            Journey mine = journeys.of(player.m_20148_());
            if (mine != null && mine.plan() != null) {
                journeys.put(mine.withPlan(mine.plan().withSite(
                        new Journey.Place(level.m_46472_().m_135782_(), nearby), true)));
            }
            DMZSparking.LOGGER.info("[Travel] {}'s landing site in {}: {} (ring {} at the height of its own point {}), checked.",
                    player.m_36316_().getName(), level.m_46472_().m_135782_(),
                    BlockPos.m_274446_(nearby).m_123344_(), site.ring, BlockPos.m_274446_(site.exact).m_123344_());
            return;
        }

        // Then one ring around the centre per tick.
        Vec3 spot = PodLanding.searchRingFor(level, site.around, site.ring, pending);
        if (spot != null) {
            site.spot = spot;
            site.checked = true;
            releaseSearch(server, player.m_20148_(), site);
            Journey mine = journeys.of(player.m_20148_());
            if (mine != null && mine.plan() != null) {
                journeys.put(mine.withPlan(mine.plan().withSite(
                        new Journey.Place(level.m_46472_().m_135782_(), spot), true)));
            }
            DMZSparking.LOGGER.info("[Travel] {}'s landing site in {}: {} (ring {} around DragonMineZ' point {}), checked.",
                    player.m_36316_().getName(), level.m_46472_().m_135782_(),
                    BlockPos.m_274446_(spot).m_123344_(), site.ring, site.around.m_123344_());
            return;
        }
        if (pending[0]) return;
        site.ring++;
        // Past ring 96 the search either moves once to the world spawn or fails.
        if (site.ring > SEARCH_REACH) {
            BlockPos spawn = level.m_220360_();
            // The spawn offset is measured from the current centre.
            if (spawnNext(site.spawnTried, site.exact != null, site.story,
                    spawn.m_123341_() - site.around.m_123341_(), spawn.m_123343_() - site.around.m_123343_())) {
                // Once, the search moves to the world spawn.
                BlockPos lastAround = site.around;
                releaseSearch(server, player.m_20148_(), site);
                // The spawn is searched from ring 0; spawnTried keeps this from happening twice.
                site.spawnTried = true;
                site.around = spawn;
                site.ring = 0;
                tellNow(player, "message.dmzsparking.travel.site_spawn");
                DMZSparking.LOGGER.info("[Travel] {}: no safe landing site within {} of DragonMineZ' point {} in {} "
                        + "- searching round the world spawn {}.",
                        player.m_36316_().getName(), 96, lastAround.m_123344_(),
                        level.m_46472_().m_135782_(), spawn.m_123344_());
                return;
            }
            // No site: the search ends, the course stays.
            site.failed = true;
            releaseSearch(server, player.m_20148_(), site);
            tellNow(player, "message.dmzsparking.travel.no_site");
            DMZSparking.LOGGER.warn("[Travel] {}: no safe landing site within {} of DragonMineZ' point {} in {} - the HUD offers the chart; the course stays.",
                    player.m_36316_().getName(), 96, site.around.m_123344_(),
                    level.m_46472_().m_135782_());
        }
    }

    /**
     * Whether the search falls back to the world spawn: once only, never for a planet's own point or
     * a story's point, and only when the spawn lies farther away than the search reached.
     */
    static boolean spawnNext(boolean tried, boolean ours, boolean theirs,
                             int offsetX, int offsetZ) {
        // Example: a spawn 500 blocks off on x moves the search there the first time; (96, -96)
        // stays within the reach of 96 and does not.
        return !tried && !ours && !theirs
                && Math.max(Math.abs(offsetX), Math.abs(offsetZ)) > SEARCH_REACH;
    }

    /** Checks the spawn fallback on fixed cases: null when they all hold. */
    public static String landingCheck() {
        // Five fixed cases: the first must move, the three with a flag set must not, and the one
        // 96 away must not.
        if (!spawnNext(false, false, false, 500, 0) || spawnNext(true, false, false, 500, 0)
                || spawnNext(false, true, false, 500, 0) || spawnNext(false, false, true, 500, 0)
                || spawnNext(false, false, false, 96, -96)) {
            return "the world spawn fallback is taken in the wrong cases";
        }
        return null;
    }

    /**
     * Checks without a loaded world that a hand flight at each landable planet meets its shell on and
     * off its course, that flying past it on another course or looking away does not, that the warp
     * can be chosen in the right modes, and that the course packet carries the warp choice.
     * Null when all of it holds.
     */
    public static String travelFixCheck() {
        List<String> problems = new ArrayList<>();
        // Every landable planet is checked at the same time value, 6000.
        double tick = 6000.0;
        Vec3[] sides = {new Vec3(1.0, 0.0, 0.0), new Vec3(-1.0, 0.0, 0.0),
                new Vec3(0.0, 0.0, 1.0), new Vec3(0.0, 0.0, -1.0)};
        for (StarSystem.Body body : StarSystem.Body.values()) {
            if (body.kind != StarSystem.Kind.PLANET || !body.landable()) continue;
            Vec3 home = body.centre(tick);
            for (Vec3 side : sides) {
                for (boolean captured : new boolean[]{true, false}) {
                    // From each of four sides, starting 300 blocks past the shell margin,
                    // PodHand.steer flies at the planet for up to 400 ticks; the flight must
                    // become pressedInto the planet both with it as the course and with no course.
                    Vec3 pos = home.m_82549_(side.m_82490_(body.half + 40.0 + 300.0));
                    Vec3 velocity = Vec3.f_82478_;
                    boolean seen = false;
                    for (int t = 0; !seen && t < 400; t++) {
                        Vec3 aim = home.m_82546_(pos).m_82541_();
                        Vec3[] next = PodHand.steer(pos, velocity, aim, 1.0, 0.0, 0.0, tick);
                        velocity = next[0];
                        pos = next[1];
                        seen = pressedInto(pos, tick, captured ? body : null, aim) == body;
                    }
                    if (!seen) problems.add("a hand flight at " + body.name() + " from " + side
                            + (captured ? " on its course" : " without a course")
                            + " never meets its shell (" + Math.round(StarSystem.outsideShell(body, pos, tick)) + " outside)");
                }
            }
            // Flying past on another planet's course, or looking away, the shell is not met.
            Vec3 past = home.m_82549_(sides[0].m_82490_(body.half + 40.0 + 30.0 - 5.0));
            Vec3 ahead = home.m_82546_(past).m_82541_();
            StarSystem.Body other = body == StarSystem.Body.EARTH ? StarSystem.Body.NAMEK : StarSystem.Body.EARTH;
            if (pressedInto(past, tick, other, ahead) != null
                    || pressedInto(past, tick, null, ahead.m_82490_(-1.0)) != null) {
                problems.add("flying past " + body.name() + " on another course or looking away meets it");
            }
        }
        // The warp can be chosen only in these modes.
        for (TravelPod.Mode mode : TravelPod.Mode.values()) {
            boolean expected = mode == TravelPod.Mode.HAND || mode == TravelPod.Mode.HOLD
                    || mode == TravelPod.Mode.AUTOPILOT || mode == TravelPod.Mode.CHARGE;
            if (warpChoosable(mode) != expected) {
                problems.add("the warp can be chosen in " + mode + ": " + warpChoosable(mode));
            }
        }
        // The course packet carries the warp choice through encoding, and the cleared one has none.
        PodCourseS2CPacket sent = new PodCourseS2CPacket("CRUISE", "EARTH",
                "checked", 1, 2, 3, "", "BEERUS", true);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        sent.encode(buf);
        if (!sent.equals(new PodCourseS2CPacket(buf)) || PodCourseS2CPacket.CLEAR.warp()) {
            problems.add("the HUD does not hear whether the warp is chosen");
        }
        return problems.isEmpty() ? null : String.join("; ", problems);
    }

    /** Ends the search's hold on the chunks around the site and on the origin world's building. */
    private static void releaseSearch(MinecraftServer server, UUID who, Site site) {
        // Forgets the origin building for the player, and removes the chunk ticket if one was
        // added.
        OriginBuilder.forgetFor(who);
        ServerLevel level = server.m_129880_(site.world);
        if (site.ticketed && level != null) {
            level.m_7726_().m_8438_(SEARCH, new ChunkPos(site.around), SEARCH_TICKET, who);
        }
        site.ticketed = false;
    }

    /**
     * Moves the player into the sky above the destination and starts the descent, once the
     * destination's chunk is loaded or the wait is long enough.
     */
    private static void cross(Journeys journeys, ServerPlayer player, Journey journey,
                              ServerLevel destination, long window, long tick) {
        Vec3 at = journey.destination().pos();
        // Whether the destination's chunk is already there; while it is not, cross returns until
        // the window reaches 100.
        boolean anchored = destination.m_7726_().m_7131_(
                BlockPos.m_274446_(at).m_123341_() >> 4, BlockPos.m_274446_(at).m_123343_() >> 4) != null;
        if (!anchored && window < 100) return;
        if (DevMode.on()) probeCrossFrom(player);
        release(player);
        // The descent starts 60 blocks above the destination.
        move(player, destination, at.m_82520_(0, DESCENT_HEIGHT, 0));
        // He is moved and seated 60 blocks above the destination, the descent's starting height,
        // and the phase clock restarts for DESCENT.
        board(destination, player, at.m_82520_(0, DESCENT_HEIGHT, 0), TravelPod.Flight.DESCENT, at.f_82480_, tick);
        next(journeys, journey, Journey.Phase.DESCENT, tick);
        sendCourse(player, journeys.of(player.m_20148_()), true);
        DMZSparking.LOGGER.info("[Travel] {} came down into the sky of {} above {} (destination {}).",
                player.m_36316_().getName(), destination.m_46472_().m_135782_(),
                BlockPos.m_274446_(at).m_123344_(), anchored ? "loaded" : "still loading");
        if (DevMode.on()) probeCrossInto(player, destination, at, anchored);
    }

    private static SpaceLayout.Planet planet(Journey.Place place) {
        return place == null ? null : SpaceLayout.Planet.of(place.dimension());
    }
    private static void sendCourse(ServerPlayer p, Journey j, boolean force) {
        if (j == null) return;
        UUID id = p.m_20148_();
        Site s = SITES.get(id);
        Hold h = HOLDS.get(id);
        Journey.Plan plan = j.plan();

        // A journey with no plan shows its destination's body as the course.
        String course = plan != null ? plan.course() : bodyName(planet(j.destination()));
        // A site state is only sent along with a course.
        String site = course.isEmpty() || s == null
                ? "none"
                : s.checked ? "checked" : s.failed ? "failed" : "searching";
        // The HUD's target block is the checked spot, else the search centre, else the origin
        // block.
        BlockPos target = s != null && s.checked && s.spot != null ? BlockPos.m_274446_(s.spot)
                : s != null && s.around != null ? s.around : BlockPos.f_121853_;

        PodCourseS2CPacket packet = new PodCourseS2CPacket(j.phase().name(),
                course, site,
                target.m_123341_(), target.m_123342_(), target.m_123343_(),
                h == null ? "" : h.reason.name(), bodyName(planet(j.origin())),
                WARP_CHOSEN.contains(id));
        // Unchanged courses are not sent again unless forced.
        if (!force && packet.equals(SENT.get(id))) return;
        SENT.put(id, packet);
        SparkingNetwork.sendPodCourse(p, packet);
    }

    private static String bodyName(SpaceLayout.Planet p) {
        StarSystem.Body b = StarSystem.Body.of(p);
        return b == null ? "" : b.name();
    }

    private static void land(MinecraftServer server, Journeys journeys, ServerPlayer p, Journey j, SpacePodEntity pod, String reason) {
        UUID id = p.m_20148_();
        release(p);

        // A ship's journey is ended by the ship itself.
        Hull hull = hullOf(j);
        if (hull != null) {
            SparkingNetwork.sendPodCourse(p, PodCourseS2CPacket.CLEAR);
            finish(server, journeys, id);
            Journeys.saveNow(server);
            hull.landed(p);
            moment(p, Moment.LANDED);
            return;
        }

        Journey.Place at = PodBook.place(j);
        ServerLevel level = level(server, at);
        // With the booked pod there, he is moved to it, the pod is shown again, he is seated in it
        // as the class's own mount, handed the pod when seated, and the reservation is removed.
        if (level != null && pod != null) {
            move(p, level, pod.m_20182_());
            pod.m_6842_(false);
            // Our own mount, not a boarding.
            OURS.add(id);
            try { p.m_7998_(pod, true); } finally { OURS.remove(id); }
            if (p.m_20202_() == pod) PodGuard.handOver(p, pod);
            pod.getPersistentData().m_128473_("dmzsparking_reserved_for");
        } else if (level != null) {
            // Without the pod he stands at the pod's place.
            move(p, level, at.pos());
        }
        BlockPos feet = BlockPos.m_274446_(at.pos());
        if (level != null) {
            DMZSparking.LOGGER.info("[Travel] {} arrived in {} at {} - {} | below={} feet={} head={} | targetY={} | onGround pod={} player={} | site {}{}.",
                    p.m_36316_().getName(), level.m_46472_().m_135782_(), feet.m_123344_(),
                    pod != null && p.m_20202_() == pod ? "seated in DragonMineZ' pod" : "standing at the pod's place",
                    name(level, feet.m_7495_()), name(level, feet), name(level, feet.m_6630_(2)),
                    String.format(Locale.ROOT, "%.2f", at.pos().f_82480_),
                    pod != null && pod.m_20096_(), p.m_20096_(),
                    pod != null && PodLanding.standableAt(level, pod, pod.m_20182_()) ? "standable" : "not standable",
                    reason.isEmpty() ? "" : " (" + reason + ")");
        }

        SparkingNetwork.sendPodCourse(p, PodCourseS2CPacket.CLEAR);
        PodBook.free(server, journeys, j);
        // The place is let go only when the pod was not a booked one.
        if (!bookedPod(j) && at != null) PodBook.letGo(server, at, p.m_20148_());
        finish(server, journeys, id);
        moment(p, Moment.LANDED);
    }

    /** A journey ends on the way, without arriving - a death, for one. */
    private static void end(MinecraftServer server, ServerPlayer p, Journey j, String reason) {
        release(p);
        Journeys journeys = Journeys.of(server);
        // A journey to Vegeta may first send its pod home, and the journey as it then stands is
        // ended.
        j = podHomeFromVegeta(server, journeys, j);
        Journey.Place where = PodBook.place(j);
        DMZSparking.LOGGER.info("[Travel] the journey of {} ends on the way ({}): his pod waits at {} in {}.",
                p.m_36316_().getName(), reason,
                where == null ? "?" : BlockPos.m_274446_(where.pos()).m_123344_(),
                where == null ? "?" : where.dimension());
        SparkingNetwork.sendPodCourse(p, PodCourseS2CPacket.CLEAR);
        PodBook.free(server, journeys, j);
        finish(server, journeys, p.m_20148_());
        // The hull is told after the book is saved, with keep set when another world change took
        // him away.
        Hull hull = hullOf(j);
        if (hull != null) {
            Journeys.saveNow(server);
            hull.cut(p, reason, TAKEN_AWAY.contains(p.m_20148_()));
        }
        moment(p, Moment.CUT);
    }

    /** Ends the journey in the book and forgets everything kept for the traveller. */
    private static void finish(MinecraftServer server, Journeys journeys, UUID traveller) {
        journeys.end(traveller);
        // Ends the entry in the book, then clears every map for the player and removes his flying
        // body.
        forget(server, traveller);
    }

    /** Moves the journey on to a phase and restarts the phase clock. */
    private static void next(Journeys journeys, Journey j, Journey.Phase phase, long start) {
        // Writes the new phase and restarts the phase clock at the given tick.
        journeys.put(j.withPhase(phase));
        PHASE_AT.put(j.traveller(), start);
    }

    // ---- Offline ----
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        TravelPod figure = FIGURES.get(p.m_20148_());
        // A player not riding a flying body of the class has nothing to keep.
        if (figure == null) return;

        Journeys journeys = Journeys.of(p.m_20194_());
        Journey journey = journeys.of(p.m_20148_());

        // A ship's flight does not wait for its pilot: it ends here.
        Hull away = hullOf(journey);
        // A ship's flight ends now and is saved; the hull is told to keep the ship.
        if (away != null) {
            release(p);
            SENT.remove(p.m_20148_());
            finish(p.m_20194_(), journeys, p.m_20148_());
            Journeys.saveNow(p.m_20194_());
            away.cut(p, "its pilot left", true);
            DMZSparking.LOGGER.info("[Travel] {} left in the middle of a ship's flight ({}) - the flight ends.",
                    p.m_36316_().getName(), journey.phase());
            return;
        }

        // Where he is in space, kept for his return - not while in transit between systems.
        if (journey != null && journey.plan() != null
                && figure.flight() == TravelPod.Flight.SPACE && !figure.m_213877_()
                && figure.mode() != TravelPod.Mode.TRANSIT
                && journey.plan().transitEnd() == 0L) {
            journeys.put(journey.withPlan(journey.plan().withSpacePos(figure.m_20182_())));
        }
        // A course flight pauses with its pilot: its progress is kept.
        Voyage away_voyage = VOYAGES.get(p.m_20148_());
        if (journey != null && journey.plan() != null && journey.plan().voyaging()
                && away_voyage != null) {
            journeys.put(journey.withPlan(journey.plan().withVoyage(
                    away_voyage.progress, journey.plan().voyageFrom(), p.m_284548_().m_46467_())));
        }
        // The book keeps the journey; only the live state goes, so onLogin can resume it.
        release(p);
        forget(p.m_20194_(), p.m_20148_());
        DMZSparking.LOGGER.info("[Travel] {} left in the middle of a journey ({}) - it goes on when he is back.",
                p.m_36316_().getName(), journey == null ? "?" : journey.phase());
    }

    // ---- Online ----
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        MinecraftServer server = p.m_20194_();
        Journeys journeys = Journeys.of(server);

        // An owed pod is delivered first.
        if (journeys.owed(p.m_20148_()) != null) deliverPod(p);

        Journey journey = journeys.of(p.m_20148_());
        if (journey == null) {
            // In space with no journey in the book.
            if (p.m_9236_().m_46472_().equals(ShipVoyage.SPACE)) STRANDED.add(p.m_20148_());
            return;
        }
        // A ship's flight is not resumed; it is ended.
        if (shipJourney(journey)) {
            finish(server, journeys, p.m_20148_());
            Journeys.saveNow(server);
            if (p.m_9236_().m_46472_().equals(ShipVoyage.SPACE)) STRANDED.add(p.m_20148_());
            DMZSparking.LOGGER.info("[Travel] {} had a ship's flight in the book at login - ended; the ship's record places him.",
                    p.m_36316_().getName());
            return;
        }

        long login = server.m_129783_().m_46467_();
        ServerLevel space = server.m_129880_(ShipVoyage.SPACE);
        // A journey still rising or cruising counts as upward; one in DESCENT or ARRIVING ends at
        // its destination.
        boolean upward = journey.phase() == Journey.Phase.ASCENT || journey.phase() == Journey.Phase.CRUISE;

        // A course flight goes on from its saved progress.
        if (journey.plan() != null && journey.phase() == Journey.Phase.CRUISE && space != null
                && journey.plan().voyaging()) {
            // A course flight resumes on his lane at its saved progress, off autopilot, with the
            // save tick as the new book tick.
            Vec3 start = StarSystem.transitLane(p.m_20148_().getMostSignificantBits());
            move(p, space, start);
            StarSystem.Body ship = StarSystem.Body.named(journey.plan().course());
            TravelPod pod = boardSpace(space, p, start, ship);
            pod.follow(Course.stay(start, Integer.MAX_VALUE), TravelPod.Mode.TRANSIT, login);
            pod.voyage(journey.plan().voyage(), 0.0);
            VOYAGES.put(p.m_20148_(), new Voyage(journey.plan().voyage(), false, login));
            journeys.put(journey.withPlan(journey.plan().withVoyage(
                    journey.plan().voyage(), journey.plan().voyageFrom(), login)));
            next(journeys, journeys.of(p.m_20148_()), Journey.Phase.CRUISE, login);
            sendCourse(p, journeys.of(p.m_20148_()), true);
            tellNow(p, "message.dmzsparking.travel.voyage.resumed");
            DMZSparking.LOGGER.info("[Travel] {} was on a course flight when he left - on it again at {}%, toward {}.",
                    p.m_36316_().getName(), Math.round(journey.plan().voyage() * 100), ship == null ? "?" : ship.name());
            return;
        }

        // A journey between systems goes on for the time it had left.
        if (journey.plan() != null && journey.phase() == Journey.Phase.CRUISE && space != null
                && journey.plan().transitEnd() > login) {
            Vec3 start = StarSystem.transitLane(p.m_20148_().getMostSignificantBits());
            move(p, space, start);
            StarSystem.Body ship = StarSystem.Body.named(journey.plan().course());
            TravelPod pod = boardSpace(space, p, start, ship);
            pod.follow(Course.stay(start, (int) Math.max(1, journey.plan().transitEnd() - login)), TravelPod.Mode.TRANSIT, login);
            next(journeys, journey, Journey.Phase.CRUISE, login);
            sendCourse(p, journeys.of(p.m_20148_()), true);
            DMZSparking.LOGGER.info("[Travel] {} was on a journey between systems when he left - {} s of it left, toward {}.",
                    p.m_36316_().getName(), (journey.plan().transitEnd() - login) / 20,
                    ship == null ? "?" : ship.name());
            return;
        }

        // Any leftover transit is cleared.
        if (journey.plan() != null && journey.plan().transitEnd() != 0L) {
            journey = journey.withPlan(journey.plan().withTransit(journey.plan().spacePos(), 0L));
            journeys.put(journey);
        }

        if (journey.plan() != null && upward && space != null) {
            // Back in space, at his saved place when he was cruising, else at the start.
            SpaceLayout.Planet home = planet(journey.origin());
            // Back in space at his saved spot when he was cruising, else at the origin's pod
            // start; resumeAt pushes it clear of bodies, suns and the edge.
            Vec3 start = home != null ? SpaceLayout.podStart(home)
                    : SpaceLayout.podStart(SpaceLayout.Planet.EARTH);
            Vec3 saved = journey.phase() == Journey.Phase.CRUISE ? journey.plan().spacePos() : null;
            Vec3 at = resumeAt(saved, start, server.m_129783_().m_46468_());
            move(p, space, at);
            StarSystem.Body ship = StarSystem.Body.named(journey.plan().course());
            boardSpace(space, p, at, ship);
            if (saved == null) leaving(p, home);
            journeys.put(journey.withPlan(journey.plan().withSpacePos(at)));
            next(journeys, journeys.of(p.m_20148_()), Journey.Phase.CRUISE, login);
            sendCourse(p, journeys.of(p.m_20148_()), true);
            DMZSparking.LOGGER.info("[Travel] {} was in space ({}) when he left - back in space at {}, {}, autopilot off.",
                    p.m_36316_().getName(), journey.phase(), BlockPos.m_274446_(at).m_123344_(),
                    ship == null ? "no course" : "course " + ship.name());
            moment(p, Moment.SPACE);
            return;
        }

        // Otherwise the journey ends where it was going: at the pod's place for a journey upward.
        Journey.Place to = journey.plan() != null && upward
                ? PodBook.place(journey)
                : journey.destination();
        ServerLevel level = level(server, to);

        // With that world gone, the journey is dropped and he stays where he is.
        if (level == null) {
            DMZSparking.LOGGER.warn("[Travel] the journey of {} leads to {}, which is not there - it is dropped; he stays where he is.",
                    p.m_36316_().getName(), to == null ? "?" : to.dimension());
            journeys.end(p.m_20148_());
            return;
        }

        if (journey.plan() != null && upward) {
            journey = journey.withDestination(to);
            journeys.put(journey);
        }
        move(p, level, to.pos());
        PodBook.hold(server, to, p.m_20148_());

        // The journey becomes ARRIVING, so step lands him in or without his pod.
        next(journeys, journey, Journey.Phase.ARRIVING, login);
        DMZSparking.LOGGER.info("[Travel] {} was on a journey ({}) when he left - it ends at {} in {}.",
                p.m_36316_().getName(), journey.phase(), BlockPos.m_274446_(to.pos()).m_123344_(),
                level.m_46472_().m_135782_());
    }

    // ---- Death ----
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || p.m_20194_() == null) return;
        Journey journey = Journeys.of(p.m_20194_()).of(p.m_20148_());
        // Dying on the way ends the journey where it was.
        if (journey != null) end(p.m_20194_(), p, journey, "he died on the way");
    }

    // ---- Server stopping ----
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Course flights keep their progress in the book before everything is cleared.
        Journeys book = Journeys.of(event.getServer());
        long stopAt = event.getServer().m_129783_().m_46467_();
        // Running course flights are written to the book with this tick before the voyages are
        // dropped.
        for (Map.Entry<UUID, Voyage> e : VOYAGES.entrySet()) {
            Journey j = book.of(e.getKey());
            if (j == null || j.plan() == null || !j.plan().voyaging()) continue;
            book.put(j.withPlan(j.plan().withVoyage(
                    e.getValue().progress, j.plan().voyageFrom(), stopAt)));
        }
        VOYAGES.clear();
        // Flying bodies are removed; everything in memory is cleared, and login and the book
        // restore what is needed.
        for (TravelPod pod : FIGURES.values()) pod.m_146870_();
        FIGURES.clear();
        PHASE_AT.clear();
        TOLD.clear();
        RESEATED.clear();
        SEAT_TOLD.clear();
        COMING.clear();
        LEFT_POD.clear();
        SITES.clear();
        HOLDS.clear();
        REARM.clear();
        SENT.clear();
        UNLOCKS.clear();
        RETURNING.clear();
        VEGETA_WAIT.clear();
        REFUSED_PODS.clear();
    }

    // ---- Travel ----

    private static Journey journey(MinecraftServer server, UUID traveller) {
        // null without a server.
        return server == null ? null : Journeys.of(server).of(traveller);
    }

    /** Tell a traveller what is happening to him, unless he was told something moments ago. */
    private static void tell(ServerPlayer p, String key) {
        long now = p.m_284548_().m_46467_();
        Long last = TOLD.get(p.m_20148_());
        // Nothing again within 40 ticks of the last line.
        if (last != null && now - last < 40) return;
        tellNow(p, key);
    }

    /** Tell him now; the mission may say the line in its own way instead. */
    private static void tellNow(ServerPlayer p, String key) {
        // The tick is stored before the mission may take the line, so a spoken line also counts
        // for the 40-tick gap.
        TOLD.put(p.m_20148_(), p.m_284548_().m_46467_());
        Mission mission = missionOf(p);
        if (mission != null && mission.says(p, key)) return;
        p.m_5661_(Component.m_237115_(key)
                .m_130940_(ChatFormatting.GRAY), true);
    }

    /** Shows a refusal to the player and logs it. */
    private static void refuse(ServerPlayer p, String key, String body) {
        // The refusal key is appended to a fixed prefix and shown in red above the hotbar.
        p.m_5661_(Component
                .m_237115_("message.dmzsparking.travel.refused." + key)
                .m_130940_(ChatFormatting.RED), true);
        DMZSparking.LOGGER.info("[Travel] {} asked for {} - refused: {}.", p.m_36316_().getName(), body, key);
    }

    /** Hides the pod that waits for the journey at its place. */
    private static void hideWaiting(MinecraftServer server, Journey journey) {
        // A journey with no waiting pod has nothing to hide.
        if (journey.vehicle() == null || journey.vehicle().waiting() == null) return;
        ServerLevel level = level(server, PodBook.place(journey));
        if (level != null && level.m_8791_(journey.vehicle().waiting()) instanceof SpacePodEntity pod
                && !pod.m_20145_()) {
            pod.m_6842_(true);
        }
    }

    /** Who a pod is reserved for, or null. */
    static UUID reservedFor(SpacePodEntity pod) {
        // null when the key is absent.
        return pod.getPersistentData().m_128403_("dmzsparking_reserved_for")
                ? pod.getPersistentData().m_128342_("dmzsparking_reserved_for") : null;
    }

    /** The figure carrying the traveller up or down; a new one is boarded when he is not in his. */
    private static TravelPod figure(ServerPlayer p, Journey journey, long phaseStart, long now) {
        TravelPod figure = FIGURES.get(p.m_20148_());
        // The body is rebuilt when missing, removed, in another world or no longer ridden; the new
        // one starts at the height the phase age gives.
        if (figure == null || figure.m_213877_() || figure.m_9236_() != p.m_9236_() || p.m_20202_() != figure) {
            told(p, journey, figure, "rising or coming down");
            release(p);
            boolean up = journey.phase() == Journey.Phase.ASCENT;
            TravelPod.Flight flight = up ? TravelPod.Flight.ASCENT : TravelPod.Flight.DESCENT;
            // Rising is measured from the origin, coming down from the destination.
            Vec3 base = up ? journey.origin().pos() : journey.destination().pos();
            figure = board(p.m_284548_(), p,
                    new Vec3(base.f_82479_, TravelPod.heightAt(flight, base.f_82480_, now - phaseStart), base.f_82481_),
                    flight, base.f_82480_, phaseStart);
        }
        return figure;
    }
    /**
     * The server side of flying: seats each voyager in his flying body, keeps him on it and takes it
     * away again when the voyage ends.
     */

    /**
     * The flying body for a voyager in space: the one he rides if it is still good, otherwise a new
     * one that takes over the old one's course.
     */
    private static TravelPod spaceFigure(ServerPlayer player, Journey journey, long now) {
        TravelPod pod = FIGURES.get(player.m_20148_());
        // A body that is still good and ridden is kept.
        if (pod != null && !pod.m_213877_() && pod.m_9236_() == player.m_9236_() && player.m_20202_() == pod) {
            return pod;
        }
        if (!player.m_9236_().m_46472_().equals(ShipVoyage.SPACE)) {
            return null;
        }
        told(player, journey, pod, "in space");
        // A body still in his world gives the new one its spot and its course; one in another
        // world is removed and the new body starts where he is.
        boolean there = pod != null && !pod.m_213877_() && pod.m_9236_() == player.m_9236_();
        Vec3 at = there ? pod.m_20182_() : player.m_20182_();
        // The new body aims at the plan's course, or the destination's body without a plan.
        StarSystem.Body target = journey.plan() == null ? StarSystem.Body.of(planet(journey.destination()))
                : StarSystem.Body.named(journey.plan().course());
        TravelPod old = there ? pod : null;
        release(player, old);
        if (pod != null && !there) {
            pod.m_146870_();
        }
        TravelPod fresh = boardSpace(player.m_284548_(), player, at, target);
        if (old != null) {
            fresh.copyCourseFrom(old);
            old.m_146870_();
        }
        return fresh;
    }

    /** Logs why a player is being set into a new flying body. */
    private static void told(ServerPlayer player, Journey journey, TravelPod old, String reason) {
        String cause;
        // The first true case names the cause, in the order the rebuild checks them.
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
        if (pod == null || player.m_20202_() != pod) {
            return;
        }
        // Beyond the tolerance he is put back on the seat and the move is sent to tracking
        // players; beyond a block it is also logged at most every 40 ticks.
        double off = player.m_20182_().m_82554_(seatOf(pod, player));
        if (off <= SEAT_TOLERANCE) {
            return;
        }
        pod.m_7332_(player);
        player.m_284548_().m_7726_().m_8385_(player);
        if (com.nornelio.dmzsparking.dev.DevMode.on()) {
            probeSeat(player, off, false);
        }
        if (off <= SEAT_SLACK) {
            return;
        }
        Long last = SEAT_TOLD.get(player.m_20148_());
        if (last == null || now - last >= 40L) {
            SEAT_TOLD.put(player.m_20148_(), now);
            DMZSparking.LOGGER.info("[Travel] {} sat {} blocks off his seat on the server - set back on his flying body.",
                    player.m_36316_().getName(), String.format(java.util.Locale.ROOT, "%.1f", off));
        }
    }

    /** Whether the player is steering his pod by hand in space. */
    public static boolean flownByHandInSpace(ServerPlayer player) {
        // Only a player steering a body in space, in HAND mode, counts.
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
        // A rider already within the tolerance is left alone.
        if (player.m_20182_().m_82554_(seatOf(pod, player)) <= SEAT_TOLERANCE) {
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
        // Whether the server still has him riding his own body, which reseatForClient needs.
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
        // A client that sees its body, or a player without a journey, needs nothing.
        if (sees || journey == null) {
            return;
        }
        Journey.Phase phase = journey.phase();
        boolean inFlight = phase == Journey.Phase.ASCENT || phase == Journey.Phase.CRUISE
                || phase == Journey.Phase.DESCENT;
        long phaseAge = now - PHASE_AT.getOrDefault(id, now);
        // Without an earlier reseat, the last one is taken as 40 ticks ago, so the first request
        // passes that gap.
        long since = now - RESEATED.getOrDefault(id, now - 40L);
        if (!reseatForClient(inFlight, seated, phaseAge, since)) {
            return;
        }
        RESEATED.put(id, now);
        DMZSparking.LOGGER.info("[Travel] {} is set into a new flying body ({}): his client had lost sight of it while the server still had him riding.", player.m_36316_().getName(), phase);

        // In CRUISE the new body takes the old one's spot and course; rising or coming down, it is
        // rebuilt at the phase height.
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
        // A body for space aimed at the target, added to the world and ridden.
        TravelPod pod = newBody(level, player);
        pod.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, player.m_146908_(), 0.0F);
        pod.flySpace(target);
        return seat(level, player, pod);
    }

    private static TravelPod board(ServerLevel level, ServerPlayer player, Vec3 at, TravelPod.Flight flight,
            double baseY, long start) {
        // A body for the rise or the descent, measured from the given base height and phase start.
        TravelPod pod = newBody(level, player);
        pod.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, player.m_146908_(), 0.0F);
        pod.fly(flight, baseY, start);
        return seat(level, player, pod);
    }

    /** The journey's hull may supply its own body; otherwise a plain travel pod is made. */
    private static TravelPod newBody(ServerLevel level, ServerPlayer player) {
        // A ship's hull may supply the body; otherwise a plain travel pod is made.
        Hull hull = hullOf(Journeys.of(level.m_7654_()).of(player.m_20148_()));
        TravelPod over = hull == null ? null : hull.body(level, player);
        return over != null ? over : SparkingEntities.TRAVEL_POD.get().m_20615_(level);
    }

    /** Adds the body to the world and seats the player in it. */
    private static TravelPod seat(ServerLevel level, ServerPlayer player, TravelPod pod) {
        Journey sailing = Journeys.of(level.m_7654_()).of(player.m_20148_());
        // A journey in the capsule shows the capsule look on its body.
        if (sailing != null && sailing.vehicle() != null && "dragonminez:frieza_capsule".equals(sailing.vehicle().kind())) {
            pod.showCapsule();
        }
        level.m_7967_(pod);
        OURS.add(player.m_20148_());
        try {
            player.m_7998_(pod, true);
        } finally {
            OURS.remove(player.m_20148_());
        }
        // The body is remembered before the hull is told it was boarded.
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
        // The body is removed after he is out of it.
        TravelPod pod = FIGURES.get(player.m_20148_());
        release(player, pod);
        if (pod != null) {
            pod.m_146870_();
        }
    }

    private static void release(ServerPlayer player, TravelPod keep) {
        UUID id = player.m_20148_();
        // Only forgets the body and dismounts him; the body stays in the world so spaceFigure and
        // clientView can copy its course before removing it.
        FIGURES.remove(id);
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
        // Marked as the class's own, so onTravel and onArriveInSpace let it pass.
        OURS.add(player.m_20148_());
        try {
            player.m_8999_(to, at.f_82479_, at.f_82480_, at.f_82481_, player.m_146908_(), player.m_146909_());
        } finally {
            OURS.remove(player.m_20148_());
        }
    }

    private static void forget(MinecraftServer server, UUID player) {
        // Clears all of the player's live state; his site's chunk hold is let go and his flying
        // body removed.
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
        // null for a null place or a world that is not loaded.
        return place == null ? null : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, place.dimension()));
    }

    /**
     * Per player: when the window began, corrections at the tick's end, corrections after a move,
     * and the largest offset seen.
     */
    private static final Map<UUID, double[]> SEAT_PROBE = new ConcurrentHashMap<>();

    private static String look(Entity e) {
        // Yaw and pitch to one decimal.
        return String.format(java.util.Locale.ROOT, "%.1f/%.1f", e.m_146908_(), e.m_146909_());
    }

    /** Logs how a pod enters a body's box: which side, how far off and where the player looks. */
    private static void probeEnter(ServerPlayer player, TravelPod pod, StarSystem.Body body, long day) {
        Vec3 r = pod.m_20182_().m_82546_(body.centre(day));
        double ax = Math.abs(r.f_82479_), ay = Math.abs(r.f_82480_), az = Math.abs(r.f_82481_);
        // The inward direction is along the axis where the pod is farthest off the centre; the
        // angle is between it and the look.
        Vec3 inward = ay >= ax && ay >= az ? new Vec3(0, -Math.signum(r.f_82480_), 0)
                : ax >= az ? new Vec3(-Math.signum(r.f_82479_), 0, 0) : new Vec3(0, 0, -Math.signum(r.f_82481_));
        double angle = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1,
                player.m_20154_().m_82541_().m_82526_(inward)))));
        // Beyond the half-size on two axes means the pod is off a face, at a corner or edge.
        double[] sorted = {ax, ay, az};
        java.util.Arrays.sort(sorted);
        // The second-largest offset beyond the half-size means the pod sits off two faces, at an
        // edge or corner.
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
        // One window per player: its start tick, corrections at the tick's end, corrections after
        // a move, and the largest offset.
        double[] w = SEAT_PROBE.computeIfAbsent(player.m_20148_(), k -> new double[] {now, 0, 0, 0});
        w[afterMove ? 2 : 1]++;
        w[3] = Math.max(w[3], off);
        // The window is logged and reset once 40 ticks have passed.
        if (now - (long) w[0] < 40) {
            return;
        }
        SEAT_PROBE.remove(player.m_20148_());
        DMZSparking.LOGGER.info("[X2probe] seat {} in {} ticks: corrected at the tick's end {}, after a move {}, largest off {}",
                player.m_36316_().getName(), now - (long) w[0], (int) w[1], (int) w[2], String.format(java.util.Locale.ROOT, "%.3f", w[3]));
    }

    private static String name(ServerLevel level, net.minecraft.core.BlockPos pos) {
        // The block's registry name at the position.
        return net.minecraft.core.registries.BuiltInRegistries.f_256975_
                .m_7981_(level.m_8055_(pos).m_60734_()).toString();
    }
}
