package com.nornelio.dmzsparking.travel;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.divine.PodLanding;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.space.Course;
import com.nornelio.dmzsparking.space.PodCourseS2CPacket;
import com.nornelio.dmzsparking.space.ShipVoyage;
import com.nornelio.dmzsparking.space.SpaceLayout;
import com.nornelio.dmzsparking.space.StarSystem;
import java.util.BitSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps each traveller's in-flight state in static maps keyed by player UUID. The journey book
 * (Journeys) is what lasts; all of these maps are dropped when the server stops.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class PodTakeover {

    /** A departing player's pod, kept by traveller. */
    private static final Map<UUID, Left> LEFT_POD = new ConcurrentHashMap<>();

    /** Pods that were turned away. */
    private static final List<RefusedPod> REFUSED_PODS = new CopyOnWriteArrayList<>();
    private static final Map<UUID, Long> VEGETA_WAIT = new ConcurrentHashMap<>();

    /** Where a pod of ours is arriving: the dimension, the marks it parks over, when it set out. */
    private static final Map<UUID, Coming> COMING = new ConcurrentHashMap<>();

    /** The figure carrying a traveller, by traveller - one per journey. */
    private static final Map<UUID, TravelPod> FIGURES = new ConcurrentHashMap<>();
    /** When each traveller's journey moved to its current phase. */
    private static final Map<UUID, Long> PHASE_AT = new ConcurrentHashMap<>();
    /** The last time each player was told what is happening to him. */
    private static final Map<UUID, Long> TOLD = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> RESEATED = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> SEAT_TOLD = new ConcurrentHashMap<>();
    /** Players we are mounting ourselves right now, so that mount is not taken as a boarding. */
    private static final Set<UUID> OURS = ConcurrentHashMap.newKeySet();

    /** A halt that needs waiting out, and since when. */
    private static final class Hold { HoldReason reason; StarSystem.Body body; long since; }
    private static final Map<UUID, Hold> HOLDS = new ConcurrentHashMap<>();

    private static final Set<UUID> RETURNING = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, StarSystem.Body> REARM = new ConcurrentHashMap<>();

    /** One journey's progress along a course flight. */
    private static final class Voyage {
        /**
         * Progress is a fraction of the course; it is logged as a percentage after multiplying by
         * 100.
         */
        double progress;
        double thrust;
        boolean autopilot;
        long booked;
        Voyage(double p, boolean auto, long booked) { this.progress = p; this.autopilot = auto; this.booked = booked; }
    }
    private static final Map<UUID, Voyage> VOYAGES = new ConcurrentHashMap<>();

    /** The course we last put on a player's screen, so it is sent when it changes. */
    private static final Map<UUID, PodCourseS2CPacket> SENT = new ConcurrentHashMap<>();

    /** The landing site being searched for a traveller. */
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
    private static final Set<UUID> WARP_CHOSEN = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, Site> SITES = new ConcurrentHashMap<>();

    /** The other side's part of a journey: where it goes and what it says. */
    public interface Mission {
        StarSystem.Body course(ServerPlayer player);

        /** Where the pod puts him down; null when the mission does not choose. */
        default Vec3 landingPoint(ServerPlayer player, StarSystem.Body course) { return null; }

        /** Something the journey went through with him. */
        default void moment(ServerPlayer player, Moment moment) {}

        /** Say one of the travel lines instead; true when it did, and the line is then not shown. */
        default boolean says(ServerPlayer player, String lineKey) { return false; }

        /** Whether the pod may land for him. */
        default boolean mayLand(ServerPlayer player) { return true; }
    }

    /** What a journey went through, as told to the mission. */
    public enum Moment {
        SPACE,
        COURSE_HELD,
        STATION,
        LANDED,
        CUT,
    }

    /** A ship that runs a journey as a whole. */
    public interface Hull {
        TravelPod body(ServerLevel level, ServerPlayer player);

        void boarded(ServerPlayer player, TravelPod body);

        boolean mayCourse(ServerPlayer player, StarSystem.Body course);

        SiteStep siteStep(ServerPlayer player, ServerLevel level, BlockPos around);

        Landing landing(ServerPlayer player, ServerLevel level, Vec3 pod);

        void landed(ServerPlayer player);

        void cut(ServerPlayer player, String why, boolean streetsUp);
    }

    private static final Set<UUID> TAKEN_AWAY = ConcurrentHashMap.newKeySet();

    private static final Map<UUID, BitSet> UNLOCKS = new ConcurrentHashMap<>();
    /** Players found in space with no journey in the book. */
    private static final Set<UUID> STRANDED = ConcurrentHashMap.newKeySet();
    private static void sendCourse(ServerPlayer p, Journey j, boolean force) {
        if (j == null) return;
        UUID id = p.m_20148_();
        Site s = SITES.get(id);
        Hold h = HOLDS.get(id);
        Journey.Plan plan = j.plan();

        // With no plan, the course is the destination planet's name. That name is empty when the
        // planet has no body, and then the site is sent as "none".
        String course = plan != null ? plan.course() : bodyName(planet(j.destination()));
        // A site state is only sent along with a course.
        String site = course.isEmpty() || s == null
                ? "none"
                : s.checked ? "checked" : s.failed ? "failed" : "searching";
        // The target is the checked spot if there is one, otherwise the point being searched
        // around, otherwise the origin block.
        BlockPos target = s != null && s.checked && s.spot != null ? BlockPos.m_274446_(s.spot)
                : s != null && s.around != null ? s.around : BlockPos.f_121853_;

        PodCourseS2CPacket packet = new PodCourseS2CPacket(j.phase().name(),
                course, site,
                target.m_123341_(), target.m_123342_(), target.m_123343_(),
                h == null ? "" : h.reason.name(), bodyName(planet(j.origin())),
                WARP_CHOSEN.contains(id));
        // Unchanged courses are not sent again unless forced.
        if (!force && packet.equals(SENT.get(id))) return;
        // This is stored before sending, so an equal packet built next time is skipped.
        SENT.put(id, packet);
        SparkingNetwork.sendPodCourse(p, packet);
    }

    private static String bodyName(SpaceLayout.Planet p) {
        StarSystem.Body b = StarSystem.Body.of(p);
        return b == null ? "" : b.name();
    }

    /**
     * Puts the traveller down at the end of a journey, either in the pod waiting at its place or
     * standing there, and then ends the journey.
     */
    private static void land(MinecraftServer server, Journeys journeys, ServerPlayer p, Journey j, SpacePodEntity pod, String reason) {
        UUID id = p.m_20148_();
        release(p);

        // A ship's journey is ended by the ship itself.
        Hull hull = hullOf(j);
        // For a ship, the screen is cleared and the journey is ended and saved before the hull is
        // told. The hull therefore acts on a book that no longer holds this journey.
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
        if (level != null && pod != null) {
            move(p, level, pod.m_20182_());
            pod.m_6842_(false);
            // Our own mount, not a boarding.
            OURS.add(id);
            // The finally clears the mark even if mounting throws; a mark left behind would make
            // every later mount of his count as ours and never as a boarding.
            try { p.m_7998_(pod, true); } finally { OURS.remove(id); }
            // The pod is handed over only if the mount actually took.
            if (p.m_20202_() == pod) PodGuard.handOver(p, pod);
            // The reservation tag is removed only after he has been put in the pod.
            pod.getPersistentData().m_128473_("dmzsparking_reserved_for");
        } else if (level != null) {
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
        // The booking is freed before the place is let go, and both happen before the journey is
        // forgotten.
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
        // The journey may be swapped for the one this call returns; the place, the freeing and the
        // hull all use that returned journey.
        j = podHomeFromVegeta(server, journeys, j);
        Journey.Place where = PodBook.place(j);
        DMZSparking.LOGGER.info("[Travel] the journey of {} ends on the way ({}): his pod waits at {} in {}.",
                p.m_36316_().getName(), reason,
                where == null ? "?" : BlockPos.m_274446_(where.pos()).m_123344_(),
                where == null ? "?" : where.dimension());
        SparkingNetwork.sendPodCourse(p, PodCourseS2CPacket.CLEAR);
        PodBook.free(server, journeys, j);
        finish(server, journeys, p.m_20148_());
        Hull hull = hullOf(j);
        if (hull != null) {
            Journeys.saveNow(server);
            // The hull is told last, after the book has been saved.
            hull.cut(p, reason, TAKEN_AWAY.contains(p.m_20148_()));
        }
        moment(p, Moment.CUT);
    }

    /** Ends the journey in the book and forgets everything kept for the traveller. */
    private static void finish(MinecraftServer server, Journeys journeys, UUID traveller) {
        journeys.end(traveller);
        forget(server, traveller);
    }

    /** Moves the journey on to a phase and restarts the phase clock. */
    private static void next(Journeys journeys, Journey j, Journey.Phase phase, long start) {
        journeys.put(j.withPhase(phase));
        // The phase clock holds a game-time tick per traveller; phase durations are measured from
        // it.
        PHASE_AT.put(j.traveller(), start);
    }

    // ---- Offline ----
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        TravelPod figure = FIGURES.get(p.m_20148_());
        // Only a traveller who has a figure in flight is handled here.
        if (figure == null) return;

        Journeys journeys = Journeys.of(p.m_20194_());
        Journey journey = journeys.of(p.m_20148_());

        // A ship's flight does not wait for its pilot: it ends here.
        Hull away = hullOf(journey);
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
            // Progress is saved with the level's current game time as the moment it paused.
            journeys.put(journey.withPlan(journey.plan().withVoyage(
                    away_voyage.progress, journey.plan().voyageFrom(), p.m_284548_().m_46467_())));
        }
        // In-memory state is dropped while the book entry stays, so the journey can go on at
        // login.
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

        // An owed pod is delivered before the journey is looked at, even if he has no journey.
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

        // Login time is read from the overworld clock; transit ends and phase starts are compared
        // against this value.
        long login = server.m_129783_().m_46467_();
        ServerLevel space = server.m_129880_(ShipVoyage.SPACE);
        boolean upward = journey.phase() == Journey.Phase.ASCENT || journey.phase() == Journey.Phase.CRUISE;

        // A course flight goes on from its saved progress.
        if (journey.plan() != null && journey.phase() == Journey.Phase.CRUISE && space != null
                && journey.plan().voyaging()) {
            // The lane is seeded from his UUID, so he always gets the same transit lane.
            Vec3 start = StarSystem.transitLane(p.m_20148_().getMostSignificantBits());
            move(p, space, start);
            StarSystem.Body ship = StarSystem.Body.named(journey.plan().course());
            TravelPod pod = boardSpace(space, p, start, ship);
            // The course is held for Integer.MAX_VALUE ticks, so the pod stays put indefinitely;
            // the saved voyage progress, not the course, decides how far along he is.
            pod.follow(Course.stay(start, Integer.MAX_VALUE), TravelPod.Mode.TRANSIT, login);
            pod.voyage(journey.plan().voyage(), 0.0);
            VOYAGES.put(p.m_20148_(), new Voyage(journey.plan().voyage(), false, login));
            journeys.put(journey.withPlan(journey.plan().withVoyage(
                    journey.plan().voyage(), journey.plan().voyageFrom(), login)));
            // The journey is read again, because the put above replaced the stored one.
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
            // Only the time left is flown, and never less than one tick. For example, transitEnd
            // 12000 and login 11400 give 600 ticks, which the log reports as 30 s.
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
            // If the origin planet is unknown, Earth's pod start is used.
            Vec3 start = home != null ? SpaceLayout.podStart(home)
                    : SpaceLayout.podStart(SpaceLayout.Planet.EARTH);
            // Only a journey that was cruising goes back to its saved place; one still in ascent
            // starts over at the planet's start.
            Vec3 saved = journey.phase() == Journey.Phase.CRUISE ? journey.plan().spacePos() : null;
            Vec3 at = resumeAt(saved, start, server.m_129783_().m_46468_());
            move(p, space, at);
            StarSystem.Body ship = StarSystem.Body.named(journey.plan().course());
            boardSpace(space, p, at, ship);
            // The departure is played only when he starts over.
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

        // With no such level, the journey is ended without a save and he is not moved.
        if (level == null) {
            DMZSparking.LOGGER.warn("[Travel] the journey of {} leads to {}, which is not there - it is dropped; he stays where he is.",
                    p.m_36316_().getName(), to == null ? "?" : to.dimension());
            journeys.end(p.m_20148_());
            return;
        }

        // The destination is rewritten so that the arrival phase lands him at the pod's place.
        if (journey.plan() != null && upward) {
            journey = journey.withDestination(to);
            journeys.put(journey);
        }
        move(p, level, to.pos());
        // The place is held for him before the arrival phase starts.
        PodBook.hold(server, to, p.m_20148_());

        next(journeys, journey, Journey.Phase.ARRIVING, login);
        DMZSparking.LOGGER.info("[Travel] {} was on a journey ({}) when he left - it ends at {} in {}.",
                p.m_36316_().getName(), journey.phase(), BlockPos.m_274446_(to.pos()).m_123344_(),
                level.m_46472_().m_135782_());
    }

    // ---- Death ----
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Only players with a server are handled.
        if (!(event.getEntity() instanceof ServerPlayer p) || p.m_20194_() == null) return;
        Journey journey = Journeys.of(p.m_20194_()).of(p.m_20148_());
        if (journey != null) end(p.m_20194_(), p, journey, "he died on the way");
    }

    // ---- Server stopping ----
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Course flights keep their progress in the book before everything is cleared.
        Journeys book = Journeys.of(event.getServer());
        long stopAt = event.getServer().m_129783_().m_46467_();
        // Voyage progress is written into the book before the map is cleared; writing it after the
        // clear would lose it.
        for (Map.Entry<UUID, Voyage> e : VOYAGES.entrySet()) {
            Journey j = book.of(e.getKey());
            if (j == null || j.plan() == null || !j.plan().voyaging()) continue;
            book.put(j.withPlan(j.plan().withVoyage(
                    e.getValue().progress, j.plan().voyageFrom(), stopAt)));
        }
        VOYAGES.clear();
        // Figures are discarded so that no carrier entity outlives the state that tracks it.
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
        // The time is noted before the mission gets its turn, so a line the mission says itself
        // also holds back other lines for 40 ticks.
        TOLD.put(p.m_20148_(), p.m_284548_().m_46467_());
        Mission mission = missionOf(p);
        if (mission != null && mission.says(p, key)) return;
        // The line is shown in the action bar, not in chat.
        p.m_5661_(Component.m_237115_(key)
                .m_130940_(ChatFormatting.GRAY), true);
    }

    /** Shows a refusal to the player and logs it. */
    private static void refuse(ServerPlayer p, String key, String body) {
        p.m_5661_(Component
                .m_237115_("message.dmzsparking.travel.refused." + key)
                .m_130940_(ChatFormatting.RED), true);
        DMZSparking.LOGGER.info("[Travel] {} asked for {} - refused: {}.", p.m_36316_().getName(), body, key);
    }

    /** Hides the pod that waits for the journey at its place. */
    private static void hideWaiting(MinecraftServer server, Journey journey) {
        if (journey.vehicle() == null || journey.vehicle().waiting() == null) return;
        ServerLevel level = level(server, PodBook.place(journey));
        // Only a pod that is found, is a SpacePodEntity and is still visible gets hidden.
        if (level != null && level.m_8791_(journey.vehicle().waiting()) instanceof SpacePodEntity pod
                && !pod.m_20145_()) {
            pod.m_6842_(true);
        }
    }

    /** Who a pod is reserved for, or null. */
    static UUID reservedFor(SpacePodEntity pod) {
        // Returns null when the pod has no reservation tag.
        return pod.getPersistentData().m_128403_("dmzsparking_reserved_for")
                ? pod.getPersistentData().m_128342_("dmzsparking_reserved_for") : null;
    }

    /** The figure carrying the traveller up or down; a new one is boarded when he is not in his. */
    private static TravelPod figure(ServerPlayer p, Journey journey, long phaseStart, long now) {
        TravelPod figure = FIGURES.get(p.m_20148_());
        // A new figure is boarded if the old one is missing, removed, in another level, or no
        // longer carrying him.
        if (figure == null || figure.m_213877_() || figure.m_9236_() != p.m_9236_() || p.m_20202_() != figure) {
            told(p, journey, figure, "rising or coming down");
            release(p);
            boolean up = journey.phase() == Journey.Phase.ASCENT;
            TravelPod.Flight flight = up ? TravelPod.Flight.ASCENT : TravelPod.Flight.DESCENT;
            Vec3 base = up ? journey.origin().pos() : journey.destination().pos();
            // The height comes from the flight and the ticks since the phase began, so a reboarded
            // figure picks up at the height the flight had reached.
            figure = board(p.m_284548_(), p,
                    new Vec3(base.f_82479_, TravelPod.heightAt(flight, base.f_82480_, now - phaseStart), base.f_82481_),
                    flight, base.f_82480_, phaseStart);
        }
        return figure;
    }

}
