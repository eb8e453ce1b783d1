package com.nornelio.dmzsparking.travel;
import com.dragonminez.common.init.MainItems;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.dragonminez.common.util.ITTeleportHelper;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.space.Course;
import com.nornelio.dmzsparking.space.PodCourseS2CPacket;
import com.nornelio.dmzsparking.space.ShipVoyage;
import com.nornelio.dmzsparking.space.SpaceLayout;
import com.nornelio.dmzsparking.space.StarSystem;
import com.nornelio.dmzsparking.space.free.SpaceBreath;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class PodTakeover {

    private static final Map<UUID, Coming> COMING = new ConcurrentHashMap<>();

    /** Tick each journey player's current phase was set. */
    private static final Map<UUID, Long> PHASE_AT = new ConcurrentHashMap<>();

    /**
     * Players listed here move into space without being marked stranded.
     */
    private static final Set<UUID> OURS = ConcurrentHashMap.newKeySet();

    private static final class Hold {
        HoldReason reason;
        StarSystem.Body body;
        long since;
    }
    private static final Map<UUID, Hold> HOLDS = new ConcurrentHashMap<>();
    /**
     * Hold bodies set aside when the warp autopilot replaced the hold.
     */
    private static final Map<UUID, StarSystem.Body> REARM = new ConcurrentHashMap<>();

    /** Players who chose the warp toward their pod's far target. */
    private static final Set<UUID> WARP_CHOSEN = ConcurrentHashMap.newKeySet();
    /**
     * A pending step-out request, consumed once in the ARRIVING phase.
     */
    private static final Set<UUID> STEP_OUT = ConcurrentHashMap.newKeySet();

    public enum Moment {
        SPACE,
        COURSE_HELD,
        STATION,
        LANDED,
        CUT
    }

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
        // Refusals are checked in this order: no far course, warp not open, locked, then a mode
        // that does not allow the choice.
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
            // A standing hold gives way to the autopilot, but its body is kept in REARM.
            if (hold != null) {
                REARM.put(id, hold.body);
                HOLDS.remove(id);
            }
            engageAutopilot(pod, target, now, day);
        }
    }

    /** Whether the warp may be chosen in the pod's current mode. */
    static boolean warpChoosable(TravelPod.Mode mode) {
        // CHARGE is included, so a warp can still be chosen or taken back mid-charge.
        return mode == TravelPod.Mode.HAND
                || mode == TravelPod.Mode.HOLD
                || mode == TravelPod.Mode.AUTOPILOT
                || mode == TravelPod.Mode.CHARGE;
    }

    /** Sets the pod on autopilot: a departure run-up for far courses, else a bent path to the station. */
    private static void engageAutopilot(TravelPod pod, StarSystem.Body target, long now, long day) {
        Vec3 from = pod.m_20182_();
        if (StarSystem.farCourse(target, from)) {
            // The run-up ends at a start point computed for the jump. A null start means no clear
            // way there, and the pod keeps its current mode.
            Vec3 start = StarSystem.departureStart(from, target, day, 3000.0);
            if (start == null) {
                // The refusal reaches only a player rider. Any other rider gets no message.
                if (pod.m_146895_() instanceof ServerPlayer rider) {
                    refuse(rider, "jump_not_clear",
                            "the autopilot's way to a jump to " + target.name());
                }
                return;
            }
            pod.follow(StarSystem.departureCourse(from, start, target, day),
                    TravelPod.Mode.CHARGE, now);
            return;
        }
        Vec3 to = StarSystem.stationToward(target, from, day);
        // Within 2 blocks of the station, no path is planned and the pod is stationed at once.
        if (to.m_82554_(from) < 2.0) {
            if (pod.m_146895_() instanceof ServerPlayer rider) {
                station(rider, pod, target, now); // already at the station
            }
            return;
        }
        Vec3 bend = StarSystem.planBend(from, to, target, day);
        // Approximate the curve's length from 16 samples.
        double length = 0.0;
        Vec3 last = from;
        for (int i = 1; i <= 16; i++) {
            Vec3 p = StarSystem.bezier(from, bend, to, i / 16.0);
            length += p.m_82554_(last);
            last = p;
        }
        // Flight time comes from about 8.5 blocks per tick, stretched by a quarter and never under
        // 40 ticks. A 340-block curve gives 340 / 8.5 = 40, then 50 ticks. A 100-block curve
        // rounds to 15 and is raised to 40.
        int ticks = (int) Math.max(40L, Math.round(length / 8.5 * 1.25));
        pod.follow(Course.line(from, bend, to, ticks), TravelPod.Mode.AUTOPILOT, now);
    }

    /** Last unlock mask sent to each pod rider. */
    private static final Map<UUID, BitSet> UNLOCKS = new ConcurrentHashMap<>();
    /** Players found in space without a journey, set down on the next tick. */
    private static final Set<UUID> STRANDED = ConcurrentHashMap.newKeySet();
    /**
     * Item tag key that holds the id of the pod an item stands for.
     */
    static final String RETURNED_POD = "dmzsparking_returned_pod";

    @SubscribeEvent
    public static void onArriveInSpace(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Only arrival in the space dimension counts, and only for players not listed in OURS.
        if (event.getEntity() instanceof ServerPlayer player
                && event.getTo().equals(ShipVoyage.SPACE)
                && !OURS.contains(player.m_20148_())) {
            STRANDED.add(player.m_20148_());
        }
    }

    public static void strand(UUID id) {
        STRANDED.add(id);
    }

    /**
     * The set-down waits for the server tick, so it never runs inside the dimension-change event.
     */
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
        // POD requires a non-null podPlace. Anything other than POD or RESPAWN falls back to the
        // world spawn.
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
        return new Journey.Place(level.m_46472_().m_135782_(), to);
    }

    /** Players owed a pod item who had no free slot; retried every 40 ticks. */
    private static final Set<UUID> OWED_WAITING = ConcurrentHashMap.newKeySet();
    static final double HAND_LOOK = 0.7;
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
        // Delivery depends on an owed pod, that pod's item already being held, and a non-negative
        // free-slot index.
        SafeReturn.Delivery step = SafeReturn.delivery(pod != null,
                pod != null && holdsReturnedPod(player, pod),
                player.m_150109_().m_36062_() >= 0);
        switch (step) {
            case NONE -> {
                OWED_WAITING.remove(id);
                return true;
            }
            case WAIT -> {
                // add is true only the first time, so the waiting message is sent once per wait.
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
                item.m_41784_().m_128362_(RETURNED_POD, pod);
                player.m_150109_().m_36054_(item);
                server.m_6846_().m_11302_();
            }
            // Any other delivery step means the pod item is already in the inventory. The debt is
            // struck out without a second item.
            default -> { }
        }
        // The debt is saved at once, so a restart cannot hand the pod out twice.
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
        // Without a pending pod move, the book's place for the pod decides where it is.
        Journey.Place place = cut != null ? cut.to() : PodBook.place(journey);
        ServerLevel podWorld = level(server, place);
        boolean placeInSpace = place != null && !SafeReturn.groundWorld(place.dimension());
        boolean podPlaceSafe = place != null && SafeReturn.safe(podWorld, place.pos());
        // A respawn point is only looked up when the pod's place is not safe to stand on.
        Vec3 respawn = podPlaceSafe ? null : SafeReturn.respawn(player);
        SafeReturn.At at = SafeReturn.choose(podPlaceSafe, respawn != null);
        release(player);
        Journey.Place landed = setDown(player, at, place, respawn,
                "had a journey (" + journey.phase()
                        + ") while our space flight is off");
        // The pod can only be settled when a place, a vehicle and a waiting pod are all known.
        boolean hasPod = place != null && journey.vehicle() != null && journey.vehicle().waiting() != null;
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
                // The debt was booked just above, so deliverPod finds it. When no slot is free the
                // pod waits, and the player is told he has no pod for now.
                key = deliverPod(player)
                        ? "message.dmzsparking.travel.ended_space_off_pod_item"
                        : "message.dmzsparking.travel.ended_space_off_no_pod";
            }
            default -> {
                key = "message.dmzsparking.travel.ended_space_off_no_pod";
            }
        }
        // Clears the course the client shows.
        PodCourseS2CPacket clear = PodCourseS2CPacket.CLEAR;
        SparkingNetwork.sendPodCourse(player, clear);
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
        // Runs once per tick, at the end phase.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (!STRANDED.isEmpty()) {
            // Iterating a copy lets entries be removed, or added again, while the loop runs.
            for (UUID id : List.copyOf(STRANDED)) {
                STRANDED.remove(id);
                setDownStranded(server, id);
            }
        }
        if (!OWED_WAITING.isEmpty() && server.m_129921_() % 40 == 0) {
            for (UUID id : List.copyOf(OWED_WAITING)) {
                ServerPlayer owedTo = server.m_6846_().m_11259_(id);
                // Players gone offline leave the retry set, and their debt stays booked.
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
                // Riders of either pod type get the mask.
                if (!(p.m_20202_() instanceof SpacePodEntity) && !(p.m_20202_() instanceof TravelPod)) {
                    continue;
                }
                BitSet mask = unlockMask(p);
                // put returns the previous mask, or null for a new rider. The first mask is
                // therefore always sent, and later ones only when changed.
                BitSet was = UNLOCKS.put(p.m_20148_(), mask);
                if (!mask.equals(was)) {
                    SparkingNetwork.sendSpaceUnlocks(p, mask);
                }
            }
        }
        // With no journey ticking, the rest is skipped, including the cleanup of COMING.
        if (PHASE_AT.isEmpty()) return;

        Journeys journeys = Journeys.of(server);
        long now = server.m_129783_().m_46467_();
        // Arrivals whose tick has passed are dropped.
        COMING.values().removeIf(coming -> coming.tick() < now);

        for (UUID id : List.copyOf(PHASE_AT.keySet())) {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            Journey journey = journeys.of(id);
            if (player == null || journey == null) { forget(server, id); continue; }
            try {
            // A phase entry removed meanwhile yields zero ticks, not a negative count.
            step(server, journeys, player, journey, now - PHASE_AT.getOrDefault(id, now), now);
            } catch (RuntimeException broken) {
            DMZSparking.LOGGER.error("[Travel] the journey of {} broke in {}: {} - it ends in his pod.",
                    player.m_36316_().getName(), journey.phase(), broken.toString());
            Journey.Place at = PodBook.place(journey);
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
        // Called on every step, whatever the phase.
        hideWaiting(server, journey);
        switch (journey.phase()) {
            case ASCENT -> {
                keepSeated(player, figure(player, journey, now - ticks, now), now);
                // The ascent lasts 80 ticks before the player leaves for space.
                if (ticks < 80) return;
                ServerLevel space = server.m_129880_(ShipVoyage.SPACE);
                SpaceLayout.Planet from = planet(journey.origin());
                // Without a space level, a known origin planet or a plan, the ascent crosses
                // straight to the destination.
                if (space == null || from == null || journey.plan() == null) {
                    // No space flight possible: cross straight to the destination.
                    ServerLevel target = level(server, journey.destination());
                    if (target == null) {
                        end(server, player, journey, "its destination world is gone");
                        return;
                    }
                    // Ticks past the 80-tick ascent carry over into the crossing.
                    cross(journeys, player, journey, target, ticks - 80L, now);
                } else {
                    release(player);
                    Vec3 at = SpaceLayout.podStart(from);
                    move(player, space, at);
                    StarSystem.Body target = StarSystem.Body
                            .named(journey.plan().course());
                    boardSpace(space, player, at, target);
                    leaving(player, from);
                    // The plan is rewritten into a new journey. The book is read again so that the
                    // phase change and the course packet see the stored space position.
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
                // The descent also lasts 80 ticks before the arrival phase begins.
                if (ticks >= 80) next(journeys, journey, Journey.Phase.ARRIVING, now);
            }
            case ARRIVING -> {
                ServerLevel target = level(server, journey.destination());
                Entity waiting = target == null || journey.vehicle() == null
                        || journey.vehicle().waiting() == null ? null
                        : target.m_8791_(journey.vehicle().waiting());
                // Landing in the pod needs the pod alive and the player already in the destination
                // level.
                if (waiting instanceof SpacePodEntity pod && pod.m_6084_()
                        && player.m_9236_() == target) {
                    land(server, journeys, player, journey, pod, "");
                } else if (!bookedPod(journey)) {
                    land(server, journeys, player, journey, null,
                            "the story's own vehicle - no DragonMineZ pod booked");
                } else if (ticks > 200) {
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

}
