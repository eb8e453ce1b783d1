package com.nornelio.dmzsparking.travel;

import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.MainItems;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.divine.PodLanding;
import com.nornelio.dmzsparking.space.ShipVoyage;
import com.nornelio.dmzsparking.space.SpaceLayout;
import com.nornelio.dmzsparking.space.StarSystem;
import com.nornelio.dmzsparking.vegeta.VegetaArrival;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Per-traveller state lives in static concurrent maps keyed by player id. Journeys holds what is
 * saved.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class PodTakeover {

    /** A pod left behind: when, and its saved data. */
    private record Left(long tick, CompoundTag pod) {}

    /** A traveller's move into a world that was refused on a tick - a new
     *  DragonMineZ pod dropped there in that tick is not placed. */
    private record RefusedPod(UUID traveller, ResourceKey<Level> to, long tick) {}
    /**
     * A copy-on-write list, so removing an entry inside the for-each at 166 works on a snapshot
     * and throws no ConcurrentModificationException.
     */
    private static final List<RefusedPod> REFUSED_PODS = new CopyOnWriteArrayList<>();

    /** A traveller's pod expected in a world on a tick, near one of these points. */
    private record Coming(ResourceKey<Level> to, List<Vec3> at, long tick) {}

    /** Expected pods by traveller; the first pod that joins that world on that
     *  tick becomes the journey's pod. */
    private static final Map<UUID, Coming> COMING = new ConcurrentHashMap<>();
    private static final Map<UUID, TravelPod> FIGURES = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> PHASE_AT = new ConcurrentHashMap<>();

    public enum HoldReason {
        SITE_WAIT,
        SITE_FAILED,
        FOREIGN,
        LOCKED,
        READY,
        NO_WORLD
    }

    private static final class Hold {
        HoldReason reason;
        StarSystem.Body body;
        long since;
    }

    private static final Map<UUID, Hold> HOLDS = new ConcurrentHashMap<>();
    private static final Set<UUID> RETURNING = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, StarSystem.Body> REARM = new ConcurrentHashMap<>();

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

    /**
     * By default a mission gives no landing point, says nothing and lets the traveller land.
     */
    public interface Mission {
        StarSystem.Body course(ServerPlayer traveller);

        default Vec3 landingPoint(ServerPlayer traveller, StarSystem.Body body) {
            return null;
        }

        default void moment(ServerPlayer traveller, Moment moment) {}

        default boolean says(ServerPlayer traveller, String hint) {
            return false;
        }

        default boolean mayLand(ServerPlayer traveller) {
            return true;
        }
    }

    public enum Moment {
        SPACE,
        COURSE_HELD,
        STATION,
        LANDED,
        CUT
    }

    private static SpacePodEntity restorePod(ServerPlayer player, Left left) {
        ServerLevel level = player.m_284548_();
        SpacePodEntity pod = MainEntities.SPACE_POD.get().m_20615_(level);
        if (pod != null) {
            // A copy of the left pod gets a fresh id and no reservation.
            if (left.pod() != null) {
                pod.m_20258_(left.pod());
                pod.m_20084_(UUID.randomUUID());
                pod.getPersistentData().m_128473_("dmzsparking_reserved_for");
            } else {
                pod.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    player.m_146908_(), 0f);
            }
            // The player's id is in OURS only while the call at 140 runs. The finally removes it
            // even if that call throws, so no later mount change is taken for ours.
            if (level.m_7967_(pod)) {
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
        // If the first call does not take the item, the second hands it over, so the item is not
        // lost either way.
        if (!player.m_150109_().m_36054_(item)) {
            player.m_36176_(item, false);
        }
        // Null means no pod was restored. Callers get either a placed pod the player rides, or the
        // item.
        return null;
    }

    /** A new pod spawning in a world on the tick a move into it was refused
     *  is DragonMineZ' and is not placed. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRefusedPodJoin(EntityJoinLevelEvent event) {
        if (REFUSED_PODS.isEmpty() || event.loadedFromDisk()
                || !(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof SpacePodEntity pod)) {
            return;
        }
        long now = level.m_46467_();
        // Refusals live only for their own tick. The first pod joining on a later tick drops every
        // stale entry, so a refusal never cancels a pod from another tick.
        REFUSED_PODS.removeIf(r -> r.tick() != now);
        for (RefusedPod r : REFUSED_PODS) {
            if (r.to().equals(level.m_46472_())) {
                // Each refusal cancels at most one pod. A second pod in the same world and tick is
                // placed unless a second refusal was recorded.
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
            // A stale expectation is dropped on the first pod join after its tick. One for another
            // world on this tick stays for that world's pod.
            if (coming.tick() != now) {
                it.remove();
                continue;
            }
            if (!coming.to().equals(level.m_46472_())) {
                continue;
            }
            // The expectation is spent before the journey is looked up. If the journey is gone by
            // then, the pod stays unreserved and no later pod on this tick is claimed for this
            // traveller.
            it.remove();
            UUID traveller = e.getKey();
            Journeys journeys = Journeys.of(level.m_7654_());
            Journey journey = journeys.of(traveller);
            if (journey == null) {
                return;
            }
            // The expected point nearest the pod appears only in the log line. With no points it
            // is the pod's own position.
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
            // The body may be null when this world is no known planet. The plan then names no body
            // ("").
            StarSystem.Body body = StarSystem.Body.of(SpaceLayout.Planet.of(
                level.m_46472_().m_135782_()));
            journeys.put(journey
                .withVehicle(new Journey.Vehicle("dragonminez:spacepod",
                    pod.m_20148_()))
                .withDestination(at)
                .withPlan(new Journey.Plan(body == null ? "" : body.name(),
                    at, safe, at, null, null)));
            PodBook.hold(level.m_7654_(), at, traveller);
            Journeys.saveNow(level.m_7654_());
            // The landing site starts from the pod's spot.
            Site site = new Site();
            site.body = body;
            site.world = level.m_46472_();
            site.around = pod.m_20183_();
            site.checked = safe;
            site.spot = safe ? pod.m_20182_() : null;
            site.ring = 9;
            // On Vegeta the site is built but not kept, so no search runs until Vegeta's own step
            // starts one.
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
        if (event.getTarget() instanceof SpacePodEntity pod && !pod.m_9236_().f_46443_) {
            UUID owner = reservedFor(pod);
            if (owner != null && journey(pod.m_20194_(), owner) != null) {
                event.setCanceled(true);
            }
        }
    }


    /** Travellers whose mount changes are being made by us right now. */
    private static final Set<UUID> OURS = ConcurrentHashMap.newKeySet();


    /**
     * Every refusal leaves the player mounted and unbooked. On success the journey starts in
     * ASCENT and the pod stays reserved where it stood.
     */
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
        // Checks run in this order and only the first failure is reported. For example, a dead
        // player in someone else's pod is told "pod_taken".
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
        // The cast holds because the check at 276 passed.
        SpacePodEntity boarded = (SpacePodEntity) player.m_20202_();
        StarSystem.Body target = requested;
        // A course for the planet he leaves is no course.
        if (target != null && target.planet == here) {
            target = null;
        }
        long now = server.m_129783_().m_46467_();
        Journey.Place start = new Journey.Place(player.m_9236_().m_46472_().m_135782_(),
            boarded.m_20182_());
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
        // The pod's position is read after the dismount and gives both the start point and the
        // ascent's base height.
        board(player.m_284548_(), player, boarded.m_20182_(),
            TravelPod.Flight.ASCENT, boarded.m_20182_().f_82480_, now);
        PHASE_AT.put(id, now);
        ServerLevel from = player.m_284548_();
        from.m_5594_(null, boarded.m_20183_(), SoundEvents.f_11932_, SoundSource.PLAYERS, 1.2F, 0.6F);
        if (target != null && target.landable()) {
            startSite(server, player, journeys.of(id), target);
        }
        DMZSparking.LOGGER.info("[Travel] {} lifts off from {} at {} in his pod - {}; the pod waits there unseen, the journey's one pod.",
            player.m_36316_().getName(), start.dimension(),
            BlockPos.m_274446_(start.pos()).m_123344_(),
            target == null ? "into space, no course" : "course " + target.name());
        // The journey is read again because put replaced the stored record.
        sendCourse(player, journeys.of(id), true);
    }


    /** A story's departure: the player is put straight into space at the
     *  given point, on course for the target, riding the story's vehicle
     *  rather than a DragonMineZ pod. */
    public static boolean departFromSpace(ServerPlayer player, Vec3 at,
                                          StarSystem.Body target, String vehicleKind) {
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
        // A course change needs a cruising journey with a plan, the player riding his own travel
        // figure, and that figure in space flight.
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
        // A story with another course keeps it. The player gets the story's moment rather than a
        // refusal, and nothing is changed.
        if (mission != null && mission.course(player) != target) {
            // The story holds the course: it gets the moment, the course stays.
            mission.moment(player, Moment.COURSE_HELD);
            DMZSparking.LOGGER.info("[Travel] {} asked for course {} - refused: his story holds the course for {}.",
                player.m_36316_().getName(), target.name(), mission.course(player).name());
            return;
        }
        // The old site search is released before a new one may start, so at most one site per
        // traveller is ever searched.
        Site old = SITES.remove(id);
        if (old != null) {
            releaseSearch(server, id, old);
        }
        // The new course drops the old landing point.
        journeys.put(journey.withPlan(
            journey.plan().withCourse(target.name(), null, false)));
        // The warp is to be chosen anew for the new course.
        WARP_CHOSEN.remove(id);
        pod.setTarget(target);
        if (pod.mode() == TravelPod.Mode.CHARGE) {
            pod.takeHelm(); // a charging jump stands down
        }
        if (target.landable()) {
            startSite(server, player, journeys.of(id), target);
        }
        // A hold at this very body waits on its site again.
        Hold hold = HOLDS.get(id);
        // Only a hold at this same body is re-flagged. A hold at another body keeps its reason.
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
        Journey journey = journey(server, player.m_20148_());
        TravelPod pod = FIGURES.get(player.m_20148_());
        if (server == null || journey == null || journey.phase() != Journey.Phase.CRUISE || pod == null
            || player.m_20202_() != pod || pod.flight() != TravelPod.Flight.SPACE) {
            return;
        }
        UUID id = player.m_20148_();
        if (RETURNING.contains(id)) {
            tell(player, "message.dmzsparking.travel.vegeta.returning");
            return;
        }
        long now = server.m_129783_().m_46467_();
        // While a voyage is in transit every action goes to voyageControl, and the switch below is
        // skipped entirely.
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
                        // The hold's body is remembered in REARM before the hold is dropped.
                        REARM.put(id, hold.body);
                        HOLDS.remove(id);
                    }
                    engageAutopilot(pod, target, now, day);
                }
            }
            case 2 -> {
                // The hold is dropped even when none is stored, and the helm is taken either way.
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
                // Checks run in this order and the first failure names the refusal: far course, by
                // hand, locked, clear path (10.0 ahead), aim.
                if (target == null || !StarSystem.farCourse(target, leaving)) {
                    why = "no_far_course";
                } else if (pod.mode() != TravelPod.Mode.HAND) {
                    why = "not_by_hand";
                } else if (locked(player, target)) {
                    why = "locked";
                } else if (StarSystem.departureBlocker(leaving,
                    StarSystem.jumpDirection(target, leaving), 0, day,
                    10.0) != null) {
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
        // The journey is read again because the actions above may have replaced it.
        Journey refreshed = journey(server, id);
        if (refreshed != null) {
            sendCourse(player, refreshed, true);
        }
    }

}
