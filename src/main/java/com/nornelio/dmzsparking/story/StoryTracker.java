package com.nornelio.dmzsparking.story;

import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.arena.v2.Guard;
import com.nornelio.dmzsparking.arena.v2.Ring;
import com.nornelio.dmzsparking.arena.v2.tournament.Tournament;
import com.nornelio.dmzsparking.arena.v2.tournament.TournamentSavedData;
import com.nornelio.dmzsparking.divine.SparkingNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The server side of the story's ki tracker: decides per player the spot the story points at and
 * the task line shown with it, and sends the client only what changed. The player can switch the
 * tracker off; that choice is kept in the player's persisted data.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class StoryTracker {

    private StoryTracker() {}

    /** Closer than this many blocks the arrow is not shown. */
    public static final double ARROW_HIDES_WITHIN = 48.0;

    /** The key of the tracker's own tag inside the player's persisted data. */
    static final String ROOT = "dmzsparking_tracker";

    /**
     * Where the tracker points: the dimension and spot, the place and the name shown for it, and
     * the recommended battle power ({@code 0} when there is none).
     */
    public record Target(ResourceLocation dimension, Vec3 pos, Component place, Component name,
                         double recommendedBP) {}

    /** The target aimed during the current story pass, per player - taken by {@link #end}. */
    private static final Map<UUID, Target> AIMED = new ConcurrentHashMap<>();
    /** The decided target per player - what {@link #current} reports and {@link #show} falls back to. */
    private static final Map<UUID, Target> DECIDED = new ConcurrentHashMap<>();
    /** The target the client last received, per player - what {@link #sendIfChanged} compares. */
    private static final Map<UUID, Target> SENT = new ConcurrentHashMap<>();
    /** The task line decided for each player. */
    private static final Map<UUID, String> NOTE = new ConcurrentHashMap<>();
    /** The task line the client was last sent, per player. */
    private static final Map<UUID, String> SENT_NOTE = new ConcurrentHashMap<>();

    // ---------------------------------------------------------------------------------
    // The task line printed next to a target
    // ---------------------------------------------------------------------------------

    /**
     * What the tracker prints next to a target: the scene's own task, the status' line, or a
     * prompt to start by clicking the named actor - {@link TaskNow#line} decides.
     */
    static String noteOf(Target target, StoryStatus.Status status, String note, boolean clickStarts, boolean ring) {
        // Without a target no actor name is passed, so the line cannot prompt a click on someone.
        return TaskNow.line(note, status, target == null ? null : target.name().getString(), clickStarts, ring);
    }

    // ---------------------------------------------------------------------------------
    // The server side: decide what the client should know, and send only the changes
    // ---------------------------------------------------------------------------------

    static void begin(ServerPlayer player) {
        // OWN and DECIDED are left alone. OWN must outlive passes for choose, and DECIDED is what
        // a party member or a re-show reads between passes.
        AIMED.remove(player.m_20148_());
        PLACE.remove(player.m_20148_());
        FALLBACK.remove(player.m_20148_());
        // the next pass starts without the previous pass's live task
        TaskNow.forget(player.m_20148_());
    }

    /** A target bundled with the quest it was aimed for. */
    record Aim(String quest, Target target) {}

    /** The fallback (structure hint) aim parked during the current pass, per player. */
    private static final Map<UUID, Aim> FALLBACK = new ConcurrentHashMap<>();

    /** The player's own target last seen together with a fallback, kept with that fallback's quest. */
    private static final Map<UUID, Aim> OWN = new ConcurrentHashMap<>();

    /** Parks a fallback aim for the player; the first one of a pass wins. */
    static void aimFallback(ServerPlayer player, String quest, Target target) {
        // putIfAbsent keeps the first fallback of the pass. Later ones are dropped until begin
        // clears it.
        if (target != null) FALLBACK.putIfAbsent(player.m_20148_(), new Aim(quest, target));
    }

    /**
     * The scene's own target {@code own} when there is one; without it the fallback's target -
     * unless an own target kept from the same quest ({@code before}) exists, which then wins.
     */
    static Target choose(Target own, Aim fallback, Aim before) {
        if (own == null && fallback != null) {
            // The kept own target only wins when its quest key equals the fallback's quest, so an
            // older quest's target never covers a newer hint.
            return before != null && before.quest().equals(fallback.quest())
                    ? before.target() : fallback.target();
        }
        return own;
    }

    /** The players whose aimed target is a place set by {@link #aimPlace}. */
    private static final Set<UUID> PLACE = ConcurrentHashMap.newKeySet();

    /** Aims the player at a place, unless a target was already aimed during this pass. */
    static void aimPlace(ServerPlayer player, Target target) {
        // A place only lands if nothing was aimed yet this pass. aim, by contrast, always
        // overwrites.
        if (target != null && !AIMED.containsKey(player.m_20148_())) {
            AIMED.put(player.m_20148_(), target);
            PLACE.add(player.m_20148_());
            return;
        }
    }

    /** Aims the player at the event's stage. */
    static void aim(ServerPlayer player, StoryEvent event, Stage stage) {
        try {
            // If targetOf throws, AIMED keeps whatever it held before, and the pass goes on.
            AIMED.put(player.m_20148_(), targetOf(event, stage, questOf(player, event)));
        } catch (RuntimeException broken) {
            // an event without a usable spot is not trackable - fail quiet, never break the story
            DMZSparking.LOGGER.debug("[Story] no tracker target for {} at {}: {}",
                    player.m_36316_().getName(), event.id(), broken.toString());
        }
    }

    /**
     * Ends the pass: picks the target from what was aimed and parked, decides the task line for
     * the status, and sends the result.
     */
    static void end(ServerPlayer player, StoryStatus.Status status) {
        // The order matters. The pass state is taken first, then the fallback is settled, then the
        // ACTIVE and PARTY_MEMBER rules run, and only then the task line, which needs the final
        // target.
        UUID id = player.m_20148_();
        Target target = AIMED.remove(id);
        boolean place = PLACE.remove(id);
        Aim fallback = FALLBACK.remove(id);
        if (fallback != null) {
            // OWN is only written while a fallback is parked. It survives begin, so a later pass
            // of the same quest can still prefer it.
            if (target != null) {
                // remember the own target for the fallback's quest
                OWN.put(id, new Aim(fallback.quest(), target));
            } else {
                target = choose(null, fallback, OWN.get(id));
                // A fallback counts as a place, so the ACTIVE rule below does not hide it.
                place = true;
            }
        }
        StoryStatus.Reason reason = status == null ? null : status.reason();
        // an active scene shows no target unless it is a place
        if (reason == StoryStatus.Reason.ACTIVE && !place) target = null;
        // a party member without a target of his own follows the controller's
        if (target == null && reason == StoryStatus.Reason.PARTY_MEMBER) {
            // The controller's DECIDED entry is whatever was last decided for the controller. If
            // the controller has not ended this pass yet, that is the previous pass's target.
            ServerPlayer controller = Stages.controllerOf(player);
            if (controller != null && !controller.m_20148_().equals(id))
                target = DECIDED.get(controller.m_20148_());
        }
        // take consumes the live task, so a second end in the same pass would not see it again.
        String said = TaskNow.take(id);
        // The current quest is only looked up for MANUAL_START. Otherwise the click prompt and
        // ring checks get null.
        String quest = reason == StoryStatus.Reason.MANUAL_START ? StorySnapshot.currentQuest(player) : null;
        String note = noteOf(target, status, said, TaskNow.clickStarts(quest, target),
                quest != null && TaskNow.ring(quest));
        if (note == null) NOTE.remove(id);
        else NOTE.put(id, note);
        decide(player, target);
    }

    // ---------------------------------------------------------------------------------
    // The guided pin
    // ---------------------------------------------------------------------------------

    /** The player's guided target, per server run; while set, {@link #show} shows it instead. */
    private static final Map<UUID, Target> GUIDE = new ConcurrentHashMap<>();

    /**
     * Installs {@code target} as the player's guided target - {@code null} clears it - and
     * re-sends the view when it changed.
     */
    public static void guide(ServerPlayer player, Target target) {
        // Both calls return the earlier guide, so the view is only re-sent when the guide actually
        // changed. Clearing an absent guide sends nothing.
        Target before = target == null ? GUIDE.remove(player.m_20148_())
                : GUIDE.put(player.m_20148_(), target);
        if (!java.util.Objects.equals(before, target)) show(player, DECIDED.get(player.m_20148_()));
    }

    /** The player's guided target while one is set, {@code null} otherwise. */
    public static Target guided(ServerPlayer player) {
        return GUIDE.get(player.m_20148_());
    }

    // ---------------------------------------------------------------------------------
    // The arena
    // ---------------------------------------------------------------------------------

    /** The players who asked the tracker for the arena, with the ring's target. */
    private static final Map<UUID, Target> ARENA = new ConcurrentHashMap<>();

    /** Within this many blocks (horizontally) of the ring the player has arrived. */
    static final double ARENA_ARRIVED = 24.0;

    /**
     * Toggles the tracker between the arena and the story and returns the line for the player.
     * Refuses when no ring is known yet; switches the tracker on if it was off.
     */
    public static String toggleArena(ServerPlayer player) {
        UUID id = player.m_20148_();
        // A non-null removal means the arena was being asked for, so this call switches it off.
        if (ARENA.remove(id) != null) {
            show(player, DECIDED.get(id));
            DMZSparking.LOGGER.info("[Story] tracker for {}: the arena no longer - back to the story.",
                    player.m_36316_().getName());
            return "The ki tracker follows the story again.";
        }
        Target ring = knownArena(player.m_20194_());
        if (ring == null) {
            DMZSparking.LOGGER.info("[Story] tracker for {}: asked for the arena, but no ring is known yet.",
                    player.m_36316_().getName());
            return "The arena's ring is not known yet - it becomes known with the first fight there.";
        }
        ARENA.put(id, ring);
        // The state is read before the toggle so the reply can say the tracker was switched on.
        boolean wasOff = !isOn(player);
        if (wasOff) setOn(player, true); // asking for the arena switches the tracker on
        show(player, DECIDED.get(id));
        return wasOff ? "The ki tracker points at the arena (tracker switched on)."
                : "The ki tracker points at the arena.";
    }

    /** Whether the player is currently asking for the arena. */
    public static boolean locatingArena(ServerPlayer player) {
        return ARENA.containsKey(player.m_20148_());
    }

    /**
     * The arena's spot as the server knows it: a running tournament's ring wins, otherwise the
     * ring of the last fight.
     */
    public static Target knownArena(MinecraftServer server) {
        if (server == null) return null;
        Target tournament = null;
        TournamentSavedData data = TournamentSavedData.of(server);
        Tournament running = data == null ? null : data.current();
        // A running tournament without a ring falls back to the last fight's ring.
        if (running != null && running.ring() != null)
            tournament = arenaTarget(running.ring().level().m_135782_(), running.ring().centre());
        Ring last = Guard.ring();
        return chooseArena(tournament, last == null ? null : arenaTarget(last.level().m_135782_(), last.centre()));
    }

    /** The running tournament's ring beats the last fight's ring. */
    public static Target chooseArena(Target tournamentRing, Target lastFightRing) {
        return tournamentRing != null ? tournamentRing : lastFightRing;
    }

    private static Target arenaTarget(ResourceLocation dimension, BlockPos centre) {
        Component name = Component.m_264568_("gui.dmzsparking.place.tenkaichi_arena", "Tenkaichi Arena");
        // The spot is one block above the ring's centre block. A recommended power of 0 means the
        // ki tone reads UNKNOWN.
        return new Target(dimension, Vec3.m_82539_(centre).m_82520_(0.0, 1.0, 0.0), name, name, 0.0);
    }

    /**
     * Whether a player has reached the ring: same dimension and within {@link #ARENA_ARRIVED}
     * blocks, measured horizontally.
     */
    public static boolean arrived(ResourceLocation playerDimension, double x, double z, Target arena) {
        // Height is ignored. A player 20 blocks across and 100 blocks up still counts as arrived,
        // since 20 <= 24.
        return arena != null && arena.dimension().equals(playerDimension)
                && Math.hypot(arena.pos().f_82479_ - x, arena.pos().f_82481_ - z) <= ARENA_ARRIVED;
    }

    /** Drops the player's task line and target, sending the change only if anything was there. */
    static void clear(ServerPlayer player) {
        NOTE.remove(player.m_20148_());
        // decide only runs when there is something to take back, so a player with no state gets no
        // packet.
        if (DECIDED.containsKey(player.m_20148_()) || SENT.containsKey(player.m_20148_())
                || SENT_NOTE.containsKey(player.m_20148_()))
            decide(player, null);
    }

    /** Records the decided target and shows it. */
    private static void decide(ServerPlayer player, Target target) {
        if (target == null) DECIDED.remove(player.m_20148_());
        else DECIDED.put(player.m_20148_(), target);
        show(player, target);
    }

    /**
     * Sends the standing view: the guided target if one is set, else the arena while the player
     * asks for it, else the decided target with its task line - nothing while the tracker is off.
     */
    private static void show(ServerPlayer player, Target target) {
        // The guide beats both arena and story, and it never carries a task line. While the
        // tracker is off, even the guide is withdrawn.
        Target guided = GUIDE.get(player.m_20148_());
        if (guided != null) {
            sendIfChanged(player, isOn(player) ? guided : null, null);
            return;
        }
        Target arena = ARENA.get(player.m_20148_());
        // Arriving ends the arena request as a side effect of showing. Any later show, including
        // the next pass's end, points back at the story.
        if (arena != null && arrived(player.m_284548_().m_46472_().m_135782_(),
                player.m_20185_(), player.m_20189_(), arena)) {
            ARENA.remove(player.m_20148_()); // arrived: the tracker follows the story again
            arena = null;
            DMZSparking.LOGGER.info("[Story] tracker for {}: arrived at the arena - back to the story.",
                    player.m_36316_().getName());
        }
        if (arena != null) target = arena;
        boolean on = isOn(player);
        // the task line belongs to the story, so it is left out while the arena is shown
        sendIfChanged(player, target != null && on ? target : null,
                on && arena == null ? NOTE.get(player.m_20148_()) : null);
    }

    /**
     * Sends {@code next} with its task line only when either differs from what was last sent,
     * and logs the change.
     */
    private static void sendIfChanged(ServerPlayer player, Target next, String task) {
        // A blank task line counts as none, so " " and null never cause a second send.
        String note = task == null || task.isBlank() ? null : task;
        // put and remove both return the previous value, so recording the new state and reading
        // the last one is one step per map. A null target also forgets what was sent.
        Target last = next == null ? SENT.remove(player.m_20148_()) : SENT.put(player.m_20148_(), next);
        String lastNote = note == null ? SENT_NOTE.remove(player.m_20148_()) : SENT_NOTE.put(player.m_20148_(), note);
        // Both target and line are unchanged, so nothing is sent and nothing is logged.
        if (Objects.equals(next, last) && Objects.equals(note, lastNote)) return;
        double recommended = next == null ? 0.0 : RecommendedPower.onScale(next.recommendedBP(), player);
        SparkingNetwork.sendTracker(player, next != null
                ? new TrackerTargetS2CPacket(true, next.dimension(), next.pos().f_82479_,
                next.pos().f_82480_, next.pos().f_82481_, next.place(), next.name(),
                recommended, Component.m_237113_(note == null ? "" : note))
                : note != null ? TrackerTargetS2CPacket.reasonOnly(note) : TrackerTargetS2CPacket.NONE);
        // a task line that changed only in its digits (a counter, a clock) is not logged
        boolean sameTask = Objects.equals(note, lastNote)
                || note != null && lastNote != null && note.replaceAll("\\d", "").equals(lastNote.replaceAll("\\d", ""));
        if (Objects.equals(next, last) && sameTask) return;
        if (Objects.equals(next, last) && next != null) {
            DMZSparking.LOGGER.info("[Story] tracker task for {}: {}",
                    player.m_36316_().getName(), note == null ? "none." : note);
            return;
        }
        if (next == null) {
            DMZSparking.LOGGER.info("[Story] tracker for {}: {}",
                    player.m_36316_().getName(),
                    note == null ? "nothing to show." : "no point - the panel says why: " + note);
        } else {
            DMZSparking.LOGGER.info("[Story] tracker for {}: {} - {} at {} {} {} in {}, recommended battle power {}; he stands at {} {} {} in {}, {} blocks away; task: {}",
                    player.m_36316_().getName(), next.name().getString(), next.place().getString(),
                    Math.round(next.pos().f_82479_), Math.round(next.pos().f_82480_),
                    Math.round(next.pos().f_82481_), next.dimension(),
                    recommended > 0.0 ? Math.round(recommended) : "none",
                    Math.round(player.m_20185_()), Math.round(player.m_20186_()),
                    Math.round(player.m_20189_()),
                    player.m_284548_().m_46472_().m_135782_(),
                    player.m_284548_().m_46472_().m_135782_().equals(next.dimension())
                            ? roundedDistance(Math.hypot(next.pos().f_82479_ - player.m_20185_(),
                            next.pos().f_82481_ - player.m_20189_())) : "-",
                    note == null ? "none" : note);
        }
    }

    // ---------------------------------------------------------------------------------
    // The pure part: target derivation + the arrow math
    // ---------------------------------------------------------------------------------

    /**
     * Resolves a stage to the tracker's target: the first actor spawn, else the combat point,
     * else the stage's centre. A shared scene with a location names that place, anything else
     * the crash site. {@code questKey} is the quest the player is on, used for the recommended
     * battle power.
     */
    static Target targetOf(StoryEvent event, Stage stage, String questKey) {
        // Actor spawns come first, then the combat point, then the stage centre.
        Vec3 at = !stage.actorSpawns().isEmpty() ? stage.firstSpawn().pos()
                : stage.combatPoint() != null ? stage.combatPoint() : Vec3.m_82539_(stage.center());
        Component place = event.kind() == StoryEvent.Kind.SHARED_SCENE && event.scene() != null
                && !event.scene().location().isEmpty() ? placeOf(event.scene().location())
                : Component.m_237115_("gui.dmzsparking.tracker.crash_site");
        // NaN, infinite or non-positive recommendations are stored as 0, which kiTone reports as
        // UNKNOWN.
        double recommended = questKey != null && event.scene() != null
                ? event.recommendedBPFor(questKey) : 0.0;
        return new Target(stage.dimension(), at, place,
                Component.m_237113_(event.actorName() == null ? "" : event.actorName()),
                Double.isFinite(recommended) && recommended > 0.0 ? recommended : 0.0);
    }

    /** The quest the player is on now for this event, or {@code null} without quest data. */
    private static String questOf(ServerPlayer player, StoryEvent event) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        PlayerQuestData pqd = data == null ? null : data.getPlayerQuestData();
        return pqd == null ? null : event.currentQuest(pqd::isQuestCompleted);
    }

    /**
     * The place's name for a location: translated by the key of its second-to-last dotted part,
     * falling back to {@link Stages#placeName}.
     */
    public static Component placeOf(String location) {
        String[] parts = location.split("\\.");
        // For "a.b.c" the key part is "b". A location without a dot is used whole.
        String raw = parts.length >= 2 ? parts[parts.length - 2] : location;
        return Component.m_264568_("gui.dmzsparking.place." + raw, Stages.placeName(location));
    }

    /**
     * Bearing relative to the player's facing, in degrees: 0 = dead ahead, positive = to the right.
     * The result lies in {@code (-180, 180]} whatever {@code yaw} is.
     */
    public static double relativeBearing(double dx, double dz, double yaw) {
        // Math.atan2(-dx, dz) gives the target's direction in Minecraft's yaw convention (0 faces
        // +z, 90 faces -x), so it can be compared with the player's yaw directly. Example: dx =
        // -10, dz = 0 gives 90.
        double screen = Math.toDegrees(Math.atan2(-dx, dz));
        // Java's % keeps the sign of the dividend, so this leaves a value in (-360, 360). The two
        // steps below fold it into (-180, 180]. Example: screen -170, yaw 20 gives -190, which
        // becomes 170.
        double relative = (screen - yaw) % 360.0;
        if (relative <= -180.0) relative += 360.0;
        if (relative > 180.0) relative -= 360.0;
        return relative;
    }

    /** The distance as shown: rounded to the tens, never below 10. */
    public static long roundedDistance(double distance) {
        // Halves round up before scaling, and anything under 5 would round to 0, so the floor of
        // 10 applies. Examples: 44 gives 40, 45 gives 50, 3 gives 10.
        return Math.max(10L, Math.round(distance / 10.0) * 10L);
    }

    /** Whether the arrow is shown at this horizontal distance. */
    public static boolean showsArrow(double distance) {
        return distance >= ARROW_HIDES_WITHIN;
    }

    /**
     * Below this ratio of recommended to own battle power the spot is {@link KiTone#WEAKER}.
     */
    public static final double WEAKER_BELOW = 0.85;
    /** Above this ratio the spot is {@link KiTone#STRONGER}; in between it is {@link KiTone#EVEN}. */
    public static final double STRONGER_ABOVE = 1.15;

    public enum KiTone { UNKNOWN, WEAKER, EVEN, STRONGER }

    /** The spot's recommended battle power against the player's own; unusable numbers give UNKNOWN. */
    public static KiTone kiTone(double recommendedBP, double ownBP) {
        // Zero, negative or non-finite input on either side gives UNKNOWN, which also keeps the
        // division from seeing 0.
        if (!Double.isFinite(recommendedBP) || !Double.isFinite(ownBP) || recommendedBP <= 0.0 || ownBP <= 0.0)
            return KiTone.UNKNOWN;
        // Boundaries belong to EVEN. With own power 1000, 850 and 1150 are EVEN, 849 is WEAKER and
        // 1151 is STRONGER.
        double ratio = recommendedBP / ownBP;
        if (ratio < WEAKER_BELOW) return KiTone.WEAKER;
        return ratio > STRONGER_ABOVE ? KiTone.STRONGER : KiTone.EVEN;
    }

    // ---------------------------------------------------------------------------------
    // Self test
    // ---------------------------------------------------------------------------------

    /** Checks the tracker's rules and returns a complaint for each one broken. */
    public static List<String> selfTest() {
        List<String> complaints = new ArrayList<>();
        ResourceLocation overworld = ResourceLocation.withDefaultNamespace("overworld");
        Target hint = new Target(overworld, new Vec3(0.5, 64.0, 0.5),
                Component.m_237113_("hint"), Component.m_237119_(), 0.0);
        Target scene = new Target(overworld, new Vec3(900.5, 70.0, 40.5),
                Component.m_237113_("scene"), Component.m_237119_(), 0.0);
        Target older = new Target(overworld, new Vec3(-300.5, 80.0, 12.5),
                Component.m_237113_("older"), Component.m_237119_(), 0.0);
        Aim fallback = new Aim("classic_saga:19", hint);

        // the scene's own aim always wins over the fallback
        if (choose(scene, fallback, null) != scene)
            complaints.add("the structure hint covers the scene's own target (CF10)");

        // without the scene's own aim the fallback (or nothing) shows
        if (choose(null, fallback, null) != hint || choose(null, null, null) != null
                || choose(scene, null, null) != scene)
            complaints.add("without a scene's aim the hint (or nothing) is not what shows");

        // an own target of the same quest beats the fallback, one of an earlier quest does not
        if (choose(null, fallback, new Aim("classic_saga:19", older)) != older)
            complaints.add("at the scene's place the tracker jumps to the hint's structure");
        if (choose(null, fallback, new Aim("classic_saga:18", older)) != hint)
            complaints.add("an own target of the quest before stays over the next quest's place");

        // The "Namek is gone" status must not use a reason that a GT or Daima way line or a manual
        // start would replace.
        StoryStatus.Reason gone = Guidance.namekGone().reason();
        if (GtScenes.GUIDES.contains(gone) || GtScenes.MAIN_WAITS.contains(gone)
                || gone == StoryStatus.Reason.MANUAL_START)
            complaints.add("a GT/Daima way line can cover 'Namek is gone' (" + gone + ")");

        StoryStatus.Status goneStatus = Guidance.namekGone();
        Target pilaf = new Target(overworld, new Vec3(10.5, 64.0, 10.5),
                Component.m_237113_("Pilaf's castle"), Component.m_237113_("Goku"), 0.0);
        StoryStatus.Status open = new StoryStatus.Status(StoryStatus.Reason.MANUAL_START, null);
        // A status line must show unchanged with or without a target. A scheduled wait keeps its
        // clock, and a blank or missing status gives no line.
        if (!goneStatus.forPlayer().equals(noteOf(null, goneStatus, null, false, false))
                || !goneStatus.forPlayer().equals(noteOf(hint, goneStatus, null, false, false))
                || !"saiyans arrive in 0:05 - it comes by itself, keep playing. The clock runs only while you are online."
                .equals(noteOf(null, new StoryStatus.Status(StoryStatus.Reason.SCHEDULED, "saiyans arrive in 0:05"),
                        null, false, false))
                || noteOf(null, new StoryStatus.Status(StoryStatus.Reason.UNSAFE, "land on solid ground"),
                null, false, false) == null
                || noteOf(null, new StoryStatus.Status(StoryStatus.Reason.TRAVEL, " "), null, false, false) != null
                || noteOf(null, null, null, false, false) != null)
            complaints.add("the panel's task is missing, hides a wait's clock or a quiet moment, or shows an empty line");

        // The click prompt appears only when clicking starts and an actor is named. The scene's
        // own task always wins over it.
        if (!"Right-click Goku to begin - or press START under NOW.".equals(noteOf(pilaf, open, null, true, false))
                || !open.forPlayer().equals(noteOf(pilaf, open, null, false, false))
                || !open.forPlayer().equals(noteOf(null, open, null, true, false))
                || !"Wait here until night falls."
                .equals(noteOf(pilaf, open, "Wait here until night falls.", true, false)))
            complaints.add("the panel promises a click nobody wires, names nobody, or covers the scene's own task");

        complaints.addAll(TaskNow.selfTest());
        return complaints;
    }

    /** Tracker off is exactly "flag present and true" - any other shape reads as on. */
    public static boolean isOn(ServerPlayer player) {
        CompoundTag ours = read(player);
        // m_128471_ reads a missing flag as false, so a tag without "off" still means on.
        return ours == null || !ours.m_128471_("off");
    }

    /** The target decided for this player right now (null = nothing to show). */
    public static Target current(ServerPlayer player) {
        return DECIDED.get(player.m_20148_());
    }

    /** Stores the setting and re-sends the view at once. */
    public static void setOn(ServerPlayer player, boolean on) {
        write(player, ours -> ours.m_128379_("off", !on));
        show(player, DECIDED.get(player.m_20148_()));
    }

    private static CompoundTag read(ServerPlayer player) {
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        // 10 is the NBT compound type. A tag of any other type under ROOT is treated as absent.
        return persisted.m_128425_(ROOT, 10) ? persisted.m_128469_(ROOT) : null;
    }

    private static void write(ServerPlayer player, Consumer<CompoundTag> change) {
        CompoundTag data = player.getPersistentData();
        CompoundTag persisted = data.m_128469_("PlayerPersisted");
        // Each level is put back below, so a tag created empty for a missing key becomes part of
        // the persisted data.
        CompoundTag ours = persisted.m_128469_(ROOT);
        change.accept(ours);
        persisted.m_128365_(ROOT, ours);
        data.m_128365_("PlayerPersisted", persisted);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Every per-player map is dropped here, so a guide or arena request does not survive a
        // relog. The on/off choice lives in persisted data and does.
        UUID id = event.getEntity().m_20148_();
        AIMED.remove(id);
        DECIDED.remove(id);
        SENT.remove(id);
        NOTE.remove(id);
        SENT_NOTE.remove(id);
        ARENA.remove(id);
        GUIDE.remove(id);
        PLACE.remove(id);
        FALLBACK.remove(id);
        OWN.remove(id);
        TaskNow.forget(id);
    }

    /** When the server stops, nothing is carried over to the next run. */
    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // Static maps outlive a server stop within the same process, for example in single player,
        // so they are emptied here.
        AIMED.clear();
        DECIDED.clear();
        SENT.clear();
        NOTE.clear();
        SENT_NOTE.clear();
        ARENA.clear();
        GUIDE.clear();
        PLACE.clear();
        FALLBACK.clear();
        OWN.clear();
        TaskNow.forgetAll();
    }
}
