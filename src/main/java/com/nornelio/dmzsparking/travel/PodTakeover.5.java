package com.nornelio.dmzsparking.travel;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.origin.LessonHud;
import com.nornelio.dmzsparking.space.Course;
import com.nornelio.dmzsparking.space.ShipVoyage;
import com.nornelio.dmzsparking.space.SpaceLayout;
import com.nornelio.dmzsparking.space.StarSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

/**
 * Takes over a player's travel pod: the station off a planet, the course flight toward it, the
 * warp, the arrival in space, and the trail a pod leaves behind.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class PodTakeover {

    /** The pod each player is riding, keyed by the player. */
    private static final Map<UUID, TravelPod> FIGURES = new ConcurrentHashMap<>();

    /** Players whose dimension change is made here. */
    private static final Set<UUID> OURS = ConcurrentHashMap.newKeySet();

    /** Why a pod at a station off a body holds there instead of going in. */
    public enum HoldReason {
        /** The site has not been looked at yet. */
        SITE_WAIT,
        /** Looking at the site failed. */
        SITE_FAILED,
        /** It is not a planet. */
        FOREIGN,
        /** The planet is locked for this player. */
        LOCKED,
        /** The site is checked and the pod can go in. */
        READY,
        /** The planet has no world to land on. */
        NO_WORLD
    }

    /**
     * The hold each player's pod is in at a station, keyed by the player. It is cleared when a
     * course flight starts or the pod is flown out.
     */
    private static final Map<UUID, Hold> HOLDS = new ConcurrentHashMap<>();

    /** Players on their way back; a pod pressed into a planet by hand is not taken in for them. */
    private static final Set<UUID> RETURNING = ConcurrentHashMap.newKeySet();

    /** The body each player's station is armed again for. */
    private static final Map<UUID, StarSystem.Body> REARM = new ConcurrentHashMap<>();

    /** A course flight in progress. */
    private static final class Voyage {
        /**
         * Share of the course flown. The flight ends once it reaches 1.0.
         */
        double progress;
        /**
         * Kept at 0 while the autopilot flies, and reset to 0 whenever the autopilot is toggled.
         */
        double thrust;
        /**
         * Cleared by forward input of 0.1 or more at the helm.
         */
        boolean autopilot;
        /** When the progress was last written to the journey. */
        long booked;

        /**
         * Thrust always starts at 0. Progress is taken as given, from the plan or 0 for a new
         * flight.
         */
        Voyage(double progress, boolean autopilot, long now) {
            this.progress = progress;
            this.autopilot = autopilot;
            booked = now;
        }
    }

    /** The course flight each player is making, keyed by the player. */
    private static final Map<UUID, Voyage> VOYAGES = new ConcurrentHashMap<>();

    /**
     * Where a pod arrives on a planet, and what was found looking there.
     */
    private static final class Site {
        StarSystem.Body body;
        ResourceKey<Level> world;
        BlockPos around;
        /** The site has been looked at and can be gone to. */
        boolean checked;
        /** Looking at the site failed. */
        boolean failed;
        Vec3 spot;
        int ring;
        boolean ticketed;
        Vec3 exact;
        boolean nearDone;
        boolean story;
        /** The spawn at this site has been tried. */
        boolean spawnTried;
    }

    /**
     * The site each player is headed for, keyed by the player. A site only counts for the body
     * stored in it.
     */
    private static final Map<UUID, Site> SITES = new ConcurrentHashMap<>();

    /** When each player was last told to keep to his course, so the hint comes at most every 100 ticks. */
    private static final Map<UUID, Long> HAND_NOTED = new ConcurrentHashMap<>();

    /** Players who chose the warp before their course flight started; taken up when it starts. */
    private static final Set<UUID> WARP_CHOSEN = ConcurrentHashMap.newKeySet();

    /**
     * A pod reaches the station off a body: it goes in when the site is ready, and holds there
     * with the reason otherwise.
     */
    private static void station(ServerPlayer player, TravelPod pod, StarSystem.Body body, long now) {
        Site site = SITES.get(player.m_20148_());
        HoldReason reason;
        // The order of these checks decides which reason is given when several apply. A non-planet
        // is FOREIGN even if it is also locked.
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
        // Only a held pod re-arms the station. A pod that goes in does not.
        REARM.put(player.m_20148_(), body);
    }

    /**
     * A pod pressed into a landable planet by hand: with no course set the planet becomes the
     * course, and a planned journey meets its site there. False when the planet is not entered
     * this way or another course is set.
     */
    private static boolean handEntry(MinecraftServer server, ServerPlayer player, TravelPod pod, StarSystem.Body body,
                                     long now, long day) {
        // Players on their way back never take a planet by pressing into it. The caller handles
        // the press as usual.
        if (body.kind == StarSystem.Kind.PLANET && body.landable() && !RETURNING.contains(player.m_20148_())) {
            StarSystem.Body target = pod.target();
            if (target != null && target != body) {
                return false;
            }
            UUID id = player.m_20148_();
            if (target == null) {
                setCourse(player, body.name());
                // The course was not taken; the press is still used up.
                if (pod.target() != body) {
                    return true;
                }
            }
            Journeys journeys = Journeys.of(server);
            Journey journey = journeys.of(id);
            // Only a journey with a plan has a site to meet. Without one the press is still used
            // up.
            if (journey != null && journey.plan() != null) {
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
        // The first planet in enum order that qualifies wins, so overlapping candidates resolve
        // the same way every time.
        for (StarSystem.Body body : StarSystem.Body.values()) {
            if (body.kind != StarSystem.Kind.PLANET) continue;
            if (StarSystem.outsideShell(body, spot, day) > 30.0) continue;
            if (body == heading
                    || (heading == null
                    && look.m_82526_(body.centre(day).m_82546_(spot).m_82541_()) > 0.7)) {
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
        // The transit end is left at 0 here. taken() skips journeys with end 0, so this booking
        // does not push other arrivals aside.
        booked.put(journey.withPlan(journey.plan()
                .withTransit(arrivePoint, 0L)
                .withVoyage(0.0, from, now)));
        // Saved before the player is moved, so the stored journey already holds the new plan.
        Journeys.saveNow(server);
        // The trail is left at the old place, before the player leaves it.
        trail(space, from, StarSystem.jumpDirection(course, from), true);
        HOLDS.remove(id);
        REARM.remove(id);
        release(player);
        // The lane depends only on the upper 64 bits of the player's id, so each player gets the
        // same lane every flight.
        Vec3 out = StarSystem.transitLane(id.getMostSignificantBits());
        move(player, space, out);
        TravelPod figure = boardSpace(space, player, out, course);
        // The pod stays put on the lane for as long as the flight lasts.
        figure.follow(Course.stay(out, Integer.MAX_VALUE), TravelPod.Mode.TRANSIT, now);
        figure.voyage(0.0, 0.0);
        // A pre-ordered flight starts on the autopilot.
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
            // Reads back the journey put above, so the warp sees the booked plan.
            warp(server, player, booked.of(id), figure, course, 0.0, now);
        }
    }

    /** The voyage in progress, rebuilt from the journey's plan when none is kept. */
    private static Voyage voyageOf(UUID id, Journey journey, long now) {
        // A rebuilt voyage starts with the autopilot off and the book time at now. After a reload
        // the player flies by hand.
        return VOYAGES.computeIfAbsent(id, missing ->
                new Voyage(journey.plan().voyage(), false, now));
    }

    private static void voyageTick(MinecraftServer server, Journeys journeys, ServerPlayer player,
                                   Journey journey, TravelPod pod, StarSystem.Body course, long now) {
        UUID id = player.m_20148_();
        Journey.Plan plan = journey.plan();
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
        double facing = player.m_20154_().m_82526_(StarSystem.jumpDirection(course,
                from == null ? pod.m_20182_() : from));
        // On the autopilot, thrust is held at 0 and the rate comes from the autopilot pace.
        v.thrust = v.autopilot ? 0.0 : CourseFlight.thrust(v.thrust, through);
        double step = CourseFlight.rate(v.thrust, facing, v.autopilot,
                CourseFlight.paced(CourseFlight.thrustTicks(), pod.pace()),
                CourseFlight.paced(CourseFlight.autopilotTicks(), pod.pace()));
        v.progress = CourseFlight.step(v.progress, step);
        pod.voyage(v.progress, step);
        // Progress of 1.0 or more ends the flight this tick. No hint or booking follows it.
        if (v.progress >= 1.0) {
            finishVoyage(server, journeys, player, journey, course, now);
            return;
        }
        // Thrusting while not facing the course gets a hint, at most every 100 ticks.
        if (!v.autopilot && v.thrust > 0.2 && facing < 0.5) {
            Long noted = HAND_NOTED.get(id);
            // With no earlier hint, the first one comes at once.
            if (noted == null || now - noted >= 100) {
                HAND_NOTED.put(id, now);
                LessonHud.hint(player, "gui.dmzsparking.lesson.course",
                        "message.dmzsparking.travel.voyage.hold_course", "", 120);
            }
        }
        // The progress is written to the journey every 100 ticks.
        if (now - v.booked >= 100) {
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
        // The arrival point is picked again with today's positions, so it can differ from the one
        // booked at the start.
        Vec3 arrive = from == null ? plan.spacePos()
                : StarSystem.arrivalPoint(course, from, server.m_129783_().m_46468_(), taken(server, id));
        // Read before reached() marks the target, so firstRun is true only on the first completed
        // flight.
        boolean firstRun = !CourseFlight.warpOpen(player, course);
        CourseFlight.reached(player, course);
        VOYAGES.remove(id);
        journeys.put(journey.withPlan(plan.withTransit(arrive, now)));
        DMZSparking.LOGGER.info("[Travel] {} has flown the course to {}{}.",
                new Object[]{player.m_36316_().getName(), course.name(),
                firstRun ? " - the warp there is his from now on" : ""});
        // The journey is read back so arrive() sees the transit just put.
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
        Vec3 back = plan.voyageFrom();
        // With no start point kept, the pod goes to the origin planet's pod start. An origin that
        // is not a planet falls back to Earth.
        if (back == null) {
            SpaceLayout.Planet from = planet(journey.origin());
            back = SpaceLayout.podStart(from != null ? from : SpaceLayout.Planet.EARTH);
        }
        ServerLevel space = server.m_129880_(ShipVoyage.SPACE);
        VOYAGES.remove(id);
        // The transit end of 0 marks the pod as not in transit. The progress in the plan is kept.
        journeys.put(journey.withPlan(plan.withTransit(back, 0L)));
        Journeys.saveNow(server); // saved before the pod is moved
        // With no space level, the journey is already saved at the start point but the player
        // stays where he is.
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
        // Actions 3 and above 4 do nothing. Action 0 turns the autopilot off without telling the
        // player.
        switch (action) {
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
                // The warp's being open is checked before the lock, so a closed warp is reported
                // even for a locked target.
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
        // The warp's length depends on how much of the course is flown.
        int ticks = CourseFlight.warpTicks(progress);
        Vec3 arrivePoint = StarSystem.arrivalPoint(course, from, server.m_129783_().m_46468_(), taken(server, id));
        Journeys booked = Journeys.of(server);
        // A non-zero transit end makes this arrival count in other players' taken() until it is
        // cleared.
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
            // Other players' booked arrivals count only while their transit end is set and a point
            // is stored.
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
        StarSystem.Body body = StarSystem.Body.named(journey.plan().course());
        Vec3 at = journey.plan().spacePos();
        if (at == null) {
            // No point booked: off the target's centre, or at the origin without a target.
            at = body != null ? body.centre(space.m_46468_()).m_82520_(
                    0.0, 0.0, -(body.half + 3_000.0)) : Vec3.f_82478_;
        }
        // The transit is cleared before the teleport.
        journeys.put(journey.withPlan(journey.plan().withTransit(at, 0)));
        release(player);
        float yRot = player.m_146908_(), xRot = player.m_146909_();
        // Membership in OURS marks the change of dimension as made here. finally removes the
        // player even if the teleport throws.
        OURS.add(player.m_20148_());
        try {
            player.m_8999_(space, at.f_82479_, at.f_82480_, at.f_82481_, yRot, xRot);
        } finally {
            OURS.remove(player.m_20148_());
        }
        boardSpace(space, player, at, body);
        if (body != null) {
            // The direction points from the body out through the arrival point, so the sparks fly
            // back toward the body.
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
        // Compared on squared length. A zero vector gets the world's up instead of a NaN
        // direction.
        Vec3 d = dir.m_82556_() < 1e-12 ? SpaceLayout.UP : dir.m_82541_();
        List<TrailBit> shape = new ArrayList<>();
        // Sparks start up to 6 blocks along the way and fly back against it, with some scatter.
        for (int i = 0; i < 160; i++) {
            Vec3 at = d.m_82490_(random.nextDouble() * 6.0);
            // Speed against the way is 0.2 to 0.7, 0.45 on average. trailCheck expects a mean
            // between -0.55 and -0.35.
            Vec3 push = d.m_82490_(-(0.2 + random.nextDouble() * 0.5));
            shape.add(new TrailBit(at, push.m_82520_(
                    random.nextGaussian() * 0.08, random.nextGaussian() * 0.08,
                    random.nextGaussian() * 0.08), true));
        }
        // 36 puffs moving out across the way at 0.35.
        Vec3 t1 = (Math.abs(d.f_82480_) < 0.95 ? d.m_82537_(SpaceLayout.UP) : new Vec3(1, 0, 0)).m_82541_();
        Vec3 t2 = d.m_82537_(t1).m_82541_();
        for (int i = 0; i < 36; i++) {
            // 36 puffs sit 10 degrees apart.
            double a = i * 2.0 * Math.PI / 36.0;
            shape.add(new TrailBit(Vec3.f_82478_,
                    t1.m_82490_(Math.cos(a)).m_82549_(t2.m_82490_(Math.sin(a))).m_82490_(0.35), false));
        }
        return shape;
    }

    /** The trail's sound, leaving or arriving. */
    public static SoundEvent trailSound(boolean away) {
        return away ? SoundEvents.f_11930_ : SoundEvents.f_11934_;
    }

    private static void trail(ServerLevel level, Vec3 at, Vec3 towards, boolean away) {
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, trailSound(away),
                net.minecraft.sounds.SoundSource.PLAYERS, 32.0f, 1.0f);
        // Players within 512 blocks see the trail.
        double view = 512.0 * 512.0;
        // One seed per trail, so every watcher sees the same particles.
        List<TrailBit> bits = trailShape(towards, new Random(level.f_46441_.m_188505_()));
        for (ServerPlayer watching : level.m_6907_()) {
            // Squared distances, so 512 blocks compares against 262144.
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
        // These cover a slanted way, a way straight up, a way straight down that is not unit
        // length, and the zero vector with its fallback.
        Vec3[] towards = {new Vec3(1, 0.25, -0.6), new Vec3(0, 1, 0), new Vec3(0, -3, 0), Vec3.f_82478_};
        for (Vec3 dir : towards) {
            // A fixed seed makes the check repeatable.
            List<TrailBit> bits = trailShape(dir, new Random(5));
            Vec3 d = dir.m_82556_() < 1e-12 ? SpaceLayout.UP : dir.m_82541_();
            int forward = 0, around = 0;
            double alongTheWay = 0;
            for (TrailBit b : bits) {
                if (b.spark()) {
                    forward++;
                    alongTheWay += b.velocity().m_82526_(d);
                    double along = b.offset().m_82526_(d);
                    // A spark must start on the way's line, between 0 and 6 blocks along it.
                    if (along < 0 || along > 6 || b.offset().m_82546_(d.m_82490_(along)).m_82553_() > 1e-9) {
                        wrong.add("a spark starts off the way: " + b.offset());
                    }
                } else {
                    around++;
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
        // An empty string means every check passed.
        return String.join("; ", wrong);
    }

    private static String sideName(Vec3 mirror) {
        return SpaceLayout.faceName(SpaceLayout.faceOf(mirror));
    }

    /** Flies the pod 300 blocks straight away from the body, and re-arms the station for it. */
    private static void out(ServerPlayer player, TravelPod pod, StarSystem.Body body, long now, long day, String say) {
        UUID id = player.m_20148_();
        HOLDS.remove(id);
        // The station is re-armed before the pod leaves, so the next arrival there is handled
        // again.
        REARM.put(id, body);
        Vec3 from = pod.m_20182_();
        Vec3 away = from.m_82546_(body.centre(day));
        // When the pod sits at the body's centre, away has no direction, so it flies straight up.
        Vec3 dir = away.m_82556_() < 1.0e-6 ? new Vec3(0, 1, 0) : away.m_82541_();
        Vec3 to = from.m_82549_(dir.m_82490_(300.0));
        // The middle point is the midpoint of start and end. 300 blocks over round(93.75) = 94
        // ticks is about 3.2 blocks a tick.
        pod.follow(Course.line(from, from.m_82549_(to).m_82490_(0.5), to,
                (int) Math.round(93.75)), TravelPod.Mode.OUT, now);
        if (say != null) {
            tellNow(player, say);
        }
    }

}
