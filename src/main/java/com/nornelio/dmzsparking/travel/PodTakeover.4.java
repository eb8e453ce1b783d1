package com.nornelio.dmzsparking.travel;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.dev.DevMode;
import com.nornelio.dmzsparking.divine.PodLanding;
import com.nornelio.dmzsparking.hud.StatusBoard;
import com.nornelio.dmzsparking.space.Course;
import com.nornelio.dmzsparking.space.SpaceLayout;
import com.nornelio.dmzsparking.space.StarSystem;
import com.nornelio.dmzsparking.vegeta.VegetaArrival;
import com.nornelio.dmzsparking.vegeta.VegetaReadiness;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

/**
 * Flies the travel pods in space: cruising, holds at the bodies they meet, the search for a
 * landing site, and the way back home when Vegeta is not ready.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class PodTakeover {

    /** When each player's wait over Vegeta began (game ticks). */
    private static final Map<UUID, Long> VEGETA_WAIT = new ConcurrentHashMap<>();

    /** Why someone is held in orbit. */
    public enum HoldReason {
        SITE_WAIT,
        SITE_FAILED,
        FOREIGN,
        LOCKED,
        READY,
        NO_WORLD,
    }

    private static final class Hold {
        HoldReason reason;
        StarSystem.Body body;
        long since;
    }

    /** One hold per flying player. */
    private static final Map<UUID, Hold> HOLDS = new ConcurrentHashMap<>();

    /** Players whose pod is taking them back to where they set off. In memory only. */
    private static final Set<UUID> RETURNING = ConcurrentHashMap.newKeySet();

    /** The body each flying player has just left: it is not met again until the pod is well
     *  clear of its shell. */
    private static final Map<UUID, StarSystem.Body> REARM = new ConcurrentHashMap<>();

    /** A living search for a landing place. */
    private static final class Site {
        StarSystem.Body body;
        ResourceKey<Level> world;
        BlockPos around;

        /** Scanned. */
        boolean checked;

        /** No landing place was found. */
        boolean failed;

        /** The chosen landing place (to stand on). */
        Vec3 spot;

        // -- search cursor ---------------------------------------------------
        int ring;
        boolean ticketed;

        boolean nearDone;

        boolean story;

        boolean spawnTried;

        Vec3 exact;
    }

    /** One living site search per flying player. */
    private static final Map<UUID, Site> SITES = new ConcurrentHashMap<>();

    /** What a pod meets at a body's shell. */
    public enum Meeting {
        READY,
        WAIT,
        FOREIGN,
        LOCKED,
        OUT,
        NO_WORLD,
    }

    /** Players whose journey ended without a way back. */
    private static final Set<UUID> STRANDED = ConcurrentHashMap.newKeySet();

    /**
     * Flies one travel pod for one tick: keeps the player seated, keeps the plan and the site
     * search going, and acts on the pod's mode.
     */
    private static void cruise(MinecraftServer server, Journeys journeys, ServerPlayer player, Journey journey,
                               long now) {
        TravelPod pod = spaceFigure(player, journey, now);
        if (pod == null) return; // no figure yet — tried again next tick
        keepSeated(player, pod, now);

        UUID id = player.m_20148_();
        // A voyaging plan always flies in TRANSIT. A pod found in any other mode is put back into
        // it, with an endless stay at its current spot, so voyageTick takes over below.
        if (journey.plan() != null && journey.plan().voyaging() && !(pod.mode() == TravelPod.Mode.TRANSIT)) {
            pod.follow(Course.stay(pod.m_20182_(), Integer.MAX_VALUE), TravelPod.Mode.TRANSIT, now);
        }
        // A journey with no plan gets one aimed at its destination. The course name is empty when
        // the destination is no known body, and then the target below is null.
        if (journey.plan() == null) {
            Journey.Place at = journey.destination();
            StarSystem.Body body = StarSystem.Body.of(planet(at));
            journeys.put(journey.withPlan(new Journey.Plan(body == null ? "" : body.name(),
                    at, true, at, null, null)));
            // withPlan builds a new journey that is stored, not changed in place, so it is read
            // back to keep the local copy in step.
            journey = journeys.of(id);
        }
        StarSystem.Body target = StarSystem.Body.named(journey.plan().course());

        if (pod.target() != target) {
            pod.setTarget(target); // a re-aimed order over a live pod
        }

        Site site = SITES.get(id);
        // A search starts only for a landable target that has no search for that same body yet. A
        // search left over for another body is replaced. None starts while in transit.
        if (target != null && target.landable() && (site == null || site.body != target)) {
            if (pod.mode() == TravelPod.Mode.TRANSIT) {
                // under way: no site search is started during the transit
            } else {
                site = startSite(server, player, journey, target);
            }
        }
        // A pending site search goes on by one step.
        if (site != null && !site.checked && !site.failed) {
            // A search step can rewrite or end the journey, so it is read again, and a vanished
            // journey ends this pass.
            searchStep(server, journeys, player, site);
            journey = journeys.of(id);
            if (journey == null) return;
        }

        // Homebound pods skip all mode handling below, including the Vegeta wait, since goHome
        // already settled that.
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
        // The spot is saved once every 20 ticks (one second), and only outside transit with no
        // transit end set.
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
            Vec3 fixed = checked(at, day);
            // The packet goes only when the fix really moved the pod, not for a rounding
            // difference.
            if (fixed.m_82557_(at) > 1.0e-6) {
                pod.m_6034_(fixed.f_82479_, fixed.f_82480_, fixed.f_82481_);
                player.f_8906_.m_9829_(new ClientboundMoveVehiclePacket(pod));
                at = fixed;
            }
        }
        StarSystem.Body away = REARM.get(id);
        // The body just left is met again only once the pod is more than 100 blocks outside its
        // shell. Until then both hand entry and touching ignore it.
        if (away != null && StarSystem.outsideShell(away, at, day) > 100.0) {
            REARM.remove(id);
            away = null; // let go — the next entry is a decision again
        }
        switch (pod.mode()) {
            case HAND, AUTOPILOT -> {
                // Only the autopilot meets a body by touching its shell. By hand, a body is
                // entered by pressing into it, handled first.
                StarSystem.Body touched = pod.autopilot()
                        ? StarSystem.touching(at, day, 30.0) : null;
                if (pressed != null && pressed != away && handEntry(server, player, pod, pressed, now, day)) {
                    break;
                }
                if (touched != null && touched != away) {
                    meet(server, journeys, player, journey, pod, touched, site, now, day);
                    break;
                }
                // At the end of a course leg: a target still far gets a new leg, a near one ends
                // the flight at the station.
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
                    // The look-ahead runs from the current course time up to 100 ticks further,
                    // capped at the course's end. At time 50 it checks 50 to 150; at 250 on a
                    // 300-tick course it checks 250 to 300. A negative clearance means the course
                    // runs into the target.
                    int along = (int) pod.courseTime();
                    if (c != null && StarSystem.clearance(c, target, day - flown, along,
                            Math.min(c.duration(), along + 100)) < 0.0) {
                        engageAutopilot(pod, target, now, day);
                    }
                }
            }
            case HOLD -> {
                Hold hold = HOLDS.get(id);
                // HOLD with no hold record has nothing to wait for, so the flyer gets the helm
                // back.
                if (hold == null) {
                    pod.takeHelm();
                    break;
                }
                // A locked body is held 60 ticks, three seconds, then passed with no message.
                if (hold.reason == HoldReason.LOCKED && now - hold.since >= 60) {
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
                // Charging makes sense only toward a far target. Once it is near or gone, the helm
                // goes back.
                if (target == null || !StarSystem.farCourse(target, at)) {
                    pod.takeHelm();
                    break;
                }
                if (pod.courseDone()) {
                    // Charged: jump unless a body blocks the way.
                    if (StarSystem.departureBlocker(at, StarSystem.jumpDirection(target, at),
                            0.0, day, 10.0) != null) {
                        pod.takeHelm();
                        refuse(player, "jump_not_clear",
                                "the autopilot's jump to " + target.name());
                        break;
                    }
                    startVoyage(server, player, journey, pod, target, now, day, true);
                }
            }
            case TRANSIT -> {
                if (journey.plan().voyaging()) {
                    voyageTick(server, journeys, player, journey, pod, target, now);
                } else if (now >= journey.plan().transitEnd()) {
                    arrive(server, journeys, player, journey, now);
                }
            }
            case ENTRY -> {
                if (pod.courseDone()) {
                    // The journey is read again because steps earlier in this pass may have
                    // replaced it.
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
        // Read after the switch, since the modes above can end or change the journey. The course
        // is shown only while cruising.
        if (after != null && after.phase() == Journey.Phase.CRUISE) {
            sendCourse(player, after, false);
        }
    }

    /** Remembers the body a player leaves, so it is not met again at once. */
    private static void leaving(ServerPlayer player, SpaceLayout.Planet from) {
        // Bodies that StarSystem.Body does not know are not remembered.
        StarSystem.Body body = StarSystem.Body.of(from);
        if (body != null) REARM.put(player.m_20148_(), body);
    }

    /**
     * Pushes a point out of every body and sun it is inside, and back into the flight area when
     * it has left it.
     */
    private static Vec3 checked(Vec3 at, double day) {
        Vec3 fixed = at;
        for (StarSystem.Body b : StarSystem.Body.values()) {
            Vec3 r = fixed.m_82546_(b.centre(day));
            // Bodies are walled by their half size plus 40. A point more than 2 inside is pushed
            // to that wall exactly: at d = -5 it moves 5 outward.
            double d = StarSystem.boxDistance(r, b.half + 40.0);
            if (d < -2.0) fixed = fixed.m_82549_(StarSystem.boxNormal(r, b.half + 40.0).m_82490_(-d));
        }
        for (StarSystem.Sun s : StarSystem.Sun.values()) {
            Vec3 r = fixed.m_82546_(s.position(day));
            // Suns are walled by half size plus 1500, with 20 of give. A point is pushed back only
            // to the give's edge: at d = -50 it moves 30 and ends at -20.
            double d = StarSystem.boxDistance(r, s.half + 1500.0);
            if (d < -20.0) fixed = fixed.m_82549_(StarSystem.boxNormal(r, s.half + 1500.0).m_82490_(-20.0 - d));
        }
        double left = StarSystem.areaLeft(fixed);
        // The flight area likewise allows 30 of overrun and pulls back to that edge: at -50 the
        // point moves 20 inward.
        if (left < -30.0) {
            // outside the area: back toward the zone centre, or up/down when above or below it
            Vec3 middle = StarSystem.groupAt(fixed).zoneCentre();
            Vec3 in = new Vec3(middle.f_82479_ - fixed.f_82479_, 0.0, middle.f_82481_ - fixed.f_82481_).m_82541_();
            // Above 2030 or below -2020 the pull is straight down or up instead of toward the zone
            // centre.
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
        // The site counts as known only when it is for the touched body and checked. Only planets
        // are checked for a lock.
        Meeting m = meeting(touched, target, site != null && site.body == touched && site.checked,
                touched.kind == StarSystem.Kind.PLANET && locked(player, touched));
        switch (m) {
            case READY -> hold(player, pod, touched, HoldReason.READY, now, day);
            case WAIT -> hold(player, pod, touched,
                    site != null && site.failed ? HoldReason.SITE_FAILED : HoldReason.SITE_WAIT, now, day);
            case FOREIGN -> hold(player, pod, touched, HoldReason.FOREIGN, now, day);
            case LOCKED -> hold(player, pod, touched, HoldReason.LOCKED, now, day);
            case NO_WORLD -> hold(player, pod, touched, HoldReason.NO_WORLD, now, day);
            // A body that can neither be waited at nor held is passed at once, with the moon
            // message.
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
        // Only a hold over Vegeta that waits for its site starts or keeps the wait clock. Any
        // other state gives a null start, and the entry is dropped.
        boolean waiting = pod.mode() == TravelPod.Mode.HOLD && hold != null
                && hold.body == StarSystem.Body.VEGETA
                && (hold.reason == HoldReason.SITE_WAIT || hold.reason == HoldReason.SITE_FAILED);
        Long since = VegetaArrival.waitStart(VEGETA_WAIT.get(id), waiting, now);
        if (since == null) VEGETA_WAIT.remove(id); else VEGETA_WAIT.put(id, since);

        long limit = VegetaArrival.limitTicks();
        long waited = since == null ? 0L : now - since;
        VegetaArrival.Verdict verdict = VegetaArrival.decide(r.state(), waited,
                waiting ? limit : Long.MAX_VALUE);
        switch (verdict) {
            case RETURN_FAILED, RETURN_TIMEOUT -> {
                if (VegetaArrival.onFailure(waiting) == VegetaArrival.Failure.BACK_HOME) {
                    goHome(server, journeys, player, journey, pod, now, verdict, r, waited);
                } else {
                    // Only the course ends; he flies on by hand.
                    dropVegetaCourse(server, journeys, player, journey, pod, r);
                }
                // Both failure paths have already changed the course or the journey, so the caller
                // must stop this pass.
                return true;
            }
            case WAIT -> {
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
        // The search is taken out of the map before it is released, so no tick can step it again.
        Site old = SITES.remove(id);
        if (old != null) releaseSearch(server, id, old);

        // A hand-flown pod is left as it is. Only autopilot and charging give way to the helm.
        if (pod.autopilot() || pod.mode() == TravelPod.Mode.CHARGE) {
            pod.takeHelm();
        }
        journeys.put(journey.withPlan(journey.plan().withCourse("", null, false)));
        // The pod's target is cleared together with the plan's course.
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
        // The pod is moved only when both worlds are loaded and VegetaArrival.podHome agrees.
        // Otherwise the journey comes back unchanged.
        if (place == null || origin == null || level(server, place) == null
                || level(server, origin) == null
                || !VegetaArrival.podHome(VegetaArrival.isVegeta(place.dimension()),
                VegetaArrival.isVegeta(origin.dimension()), hasPod)) {
            return journey;
        }
        PodBook.Found found = PodBook.settle(server, journeys, journey);
        // Settling may rewrite the journey. The stored one is preferred, and the given one is the
        // fallback.
        Journey now = journeys.of(journey.traveller());
        if (now == null) now = journey;
        String who = journey.traveller().toString();
        ServerPlayer traveller = server.m_6846_().m_11259_(journey.traveller());
        // An offline traveller is named by his UUID in the log.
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
        // The player is told before the check below, so he hears why even when the journey then
        // ends.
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

        // Without his home world or a plan he cannot be flown back. The journey ends, and he is
        // marked stranded.
        if (home == null || journey.plan() == null) {
            // The world he came from is gone: nothing to fly him back to.
            end(server, player, journey, "Vegeta was not ready and the place he set off from is gone");
            STRANDED.add(id);
            return;
        }
        // Land on the spot he set off from when it is standable; otherwise search round it.
        home.m_46865_(BlockPos.m_274446_(origin.pos()));
        boolean free = PodLanding.standableFor(home, origin.pos());
        StarSystem.Body body = StarSystem.Body.of(planet(origin));
        Site site = new Site();
        site.body = body;
        site.world = home.m_46472_();
        site.around = BlockPos.m_274446_(origin.pos());
        // A standable origin becomes the checked site and the course's destination at once.
        // Otherwise a ring search starts from ring 0 round the exact origin, and the course has no
        // place yet.
        if (free) {
            site.spot = origin.pos();
            site.checked = true;
        } else {
            site.exact = origin.pos();
            site.ring = 0;
        }
        Site old = SITES.put(id, site);
        // A replaced search is released so it does not stay open beside the new one.
        if (old != null) releaseSearch(server, id, old);

        journeys.put(journey.withPlan(journey.plan().withCourse(body == null ? "" : body.name(),
                free ? origin : null, free)));
        RETURNING.add(id);
        VEGETA_WAIT.remove(id);
        // The pod holds at Vegeta, where it is, until homeward brings it down. SITE_FAILED keeps
        // the Vegeta wait from restarting.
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
        // Without a journey or a site there is nothing to fly home, so the return mark is dropped.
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
        // An unchecked site is still being searched in cruise, so the pod just keeps holding.
        if (site.checked) comeDown(server, journeys, player, journey, pod, now);
        Journey after = journeys.of(id);
        if (after != null && after.phase() == Journey.Phase.CRUISE) {
            sendCourse(player, after, false);
        }
    }

    /** Starts the way into a body: the pod follows the entry path and the player is told. */
    private static void enter(ServerPlayer player, TravelPod pod, StarSystem.Body body, long now, long day) {
        // Entering ends any hold and forgets the body just left.
        HOLDS.remove(player.m_20148_());
        REARM.remove(player.m_20148_());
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
        // A new hold replaces any earlier one and restarts its clock at now. Its message key is
        // the reason in lower case, for example hold.site_wait.
        Hold hold = new Hold();
        hold.reason = reason;
        hold.body = body;
        hold.since = now;
        HOLDS.put(player.m_20148_(), hold);
        pod.follow(Course.stay(pod.m_20182_(), Integer.MAX_VALUE), TravelPod.Mode.HOLD, now);
        tellNow(player, "message.dmzsparking.travel.hold." + reason.name().toLowerCase(Locale.ROOT));
    }
}
