package com.nornelio.dmzsparking.origin;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.galaxy.PrologueState;
import com.nornelio.dmzsparking.hud.StatusBoard;
import com.nornelio.dmzsparking.scene.FirstScenes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Saiyan escape pod variant of Vegeta's prologue: the pod comes down on Earth, he reads
 * the pod at the crash spot, learns ki and flight over the crater, chooses the difficulty and
 * ends with the hunt by the crater.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class EscapePod {

    /** The steps of the pod, in order. */
    public enum Step {
        ABSTURZ("escape.absturz"),
        KAPSEL("escape.kapsel"),
        KI("escape.ki"),
        FLUG("escape.flug"),
        SCHWIERIGKEIT("escape.schwierigkeit"),
        JAGD("escape.jagd");

        private final String id;

        Step(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }

        public Step next() {
            Step[] all = values();
            // This returns null after JAGD, the last step, and advance relies on that to stop.
            return ordinal() + 1 < all.length ? all[ordinal() + 1] : null;
        }

        public static Step of(String id) {
            for (Step step : values()) {
                if (step.id.equals(id)) {
                    return step;
                }
            }
            // An id that is no pod step gives null; step() is then null and the pod does not run
            // for him.
            return null;
        }
    }

    /** The pod's own quest. */
    static final String QUEST_HUNT = "escape_pod_hunt";

    /** The dimension the pod comes down in. */
    static final String EARTH = "minecraft:overworld";

    /** The crash spot in the record. */
    static final String CRASH = "crash";

    /** The pod placed at the crash spot, under its own key. */
    static final String POD = "pod";

    /** Horizontal reach of the pod. */
    static final double POD_REACH = 4.5;

    static final double POD_HEIGHT = 8.0;

    /** Height over the crash spot the flight lesson asks for. */
    static final int FLIGHT_HEIGHT = 18;

    /** Horizontal reach around the crash spot for the flight lesson. */
    static final double FLIGHT_REACH = 24.0;

    /** Close enough to the crater for the hunt to count as being there. */
    static final double HUNT_REACH = 48.0;

    /** Ticks of ki charge counted toward the pod's ki lesson. */
    private static final Map<UUID, Integer> KI_HOLD = new ConcurrentHashMap<>();

    /** Failed automatic arrivals since his last success. */
    private static final Map<UUID, Integer> LANDING_TRIES = new ConcurrentHashMap<>();

    /** Game time of the coming automatic attempt after a failed one. */
    private static final Map<UUID, Long> RETRY_AT = new ConcurrentHashMap<>();

    /** Players at the crater, so the resummon of a dismissed hunt is not called again. */
    private static final Set<UUID> AT_CRATER = ConcurrentHashMap.newKeySet();

    private EscapePod() {
    }

    /** The step of the pod this player stands at, or null. */
    public static Step step(ServerPlayer player) {
        CompoundTag record = PrologueState.record(player);
        // Only an active Vegeta prologue counts; a record in any other stage or origin gives null.
        if (record == null || PrologueState.stage(record) != PrologueState.Stage.ACTIVE
                || !"vegeta".equals(PrologueState.origin(record))) {
            return null;
        }
        return Step.of(PrologueState.step(record));
    }

    /** Whether this is a player the pod runs for. */
    public static boolean runs(ServerPlayer player) {
        return step(player) != null;
    }

    /** Earth, by the dimension he stands in. */
    static boolean onEarth(ServerPlayer player) {
        return player.m_9236_().m_46472_().equals(Level.f_46428_);
    }

    /** Pure: a coordinate stored under {@code key}, or null. */
    static Vec3 spot(CompoundTag record, String key) {
        // A spot counts only as a compound holding x, y and z, each of the type putSpot writes. If
        // any one is missing, the whole spot reads as none; check() tests this by removing y.
        if (record == null || !record.m_128425_(key, 10)) {
            return null;
        }
        CompoundTag t = record.m_128469_(key);
        if (!t.m_128425_("x", 6) || !t.m_128425_("y", 6) || !t.m_128425_("z", 6)) {
            return null;
        }
        return new Vec3(t.m_128459_("x"), t.m_128459_("y"), t.m_128459_("z"));
    }

    /** Pure: stores a coordinate and its time under {@code key}. */
    static void putSpot(CompoundTag record, String key, Vec3 at, long when) {
        CompoundTag t = new CompoundTag();
        t.m_128347_("x", at.f_82479_);
        t.m_128347_("y", at.f_82480_);
        t.m_128347_("z", at.f_82481_);
        t.m_128356_("at", when);
        record.m_128365_(key, t);
    }

    /** The crash spot, or null before the pod came down. */
    static Vec3 crash(ServerPlayer player) {
        return spot(PrologueState.record(player), CRASH);
    }

    /** The pod as it stands on the crater - or the crash spot while no pod was placed. */
    static Vec3 pod(ServerPlayer player) {
        CompoundTag record = PrologueState.record(player);
        Vec3 pod = spot(record, POD);
        // This falls back to the crash spot when PodCrater.ensure could not place a pod.
        return pod != null ? pod : spot(record, CRASH);
    }

    /**
     * The one place the pod's steps are written. A step he is not standing at is not
     * advanced, so a repeated call cannot lift him twice.
     *
     * @return whether the step was advanced here
     */
    static boolean advance(ServerPlayer player, Step from, String why) {
        // Both checks matter. The first makes a repeated or stale call do nothing, and the second
        // keeps JAGD, whose next() is null, from being advanced past the end.
        if (step(player) != from || from.next() == null) {
            return false;
        }
        // The step is written before enter runs, because entering SCHWIERIGKEIT may call advance
        // again for the same player. That nested call must already see SCHWIERIGKEIT, and it then
        // moves him on to JAGD before this call refreshes the guide.
        PrologueState.setStep(PrologueState.record(player), from.next().id());
        DMZSparking.LOGGER.info("[Prologue] {}: {} -> {} ({}).",
                SaiyanPrologue.name(player), from.id(), from.next().id(), why);
        enter(player, from.next());
        SaiyanGuide.refresh(player);
        return true;
    }

    /** What happens when he enters a step. */
    private static void enter(ServerPlayer player, Step step) {
        switch (step) {
            case KAPSEL -> {
                FirstScenes.play(player, "escape_crash");
                SaiyanPrologue.say(player, "escape.wake");
            }
            case KI -> SaiyanPrologue.say(player, "escape.ki.go");
            case FLUG -> {
                SaiyanPrologue.earn(player, "fly", 1,
                        "the escape pod's flight lesson begins");
                SaiyanPrologue.say(player, "escape.flug.go");
            }
            case SCHWIERIGKEIT -> {
                // The difficulty may already have been chosen before this step.
                if (SaiyanPrologue.difficultyChosen(player)) {
                    // This nested advance moves him straight on to JAGD. The outer advance logs
                    // the earlier move and refreshes the guide only after both steps are written.
                    advance(player, Step.SCHWIERIGKEIT,
                            "DragonMineZ' difficulty was chosen before");
                } else {
                    SaiyanPrologue.show(player, Component.m_237110_(
                            "prologue.dmzsparking.vegeta.escape.difficulty",
                            Component.m_237117_("key.dmzsparking.hub")));
                    SparkingNetwork.sendOpenDifficulty(player);
                }
            }
            case JAGD -> {
                // The fight starts in the tick, when he reaches the crater.
                SaiyanPrologue.say(player, "escape.hunt.go");
            }
            default -> {
            }
        }
    }

    /** Switches a Vegeta prologue at its first step to the escape pod and launches the pod. */
    static void begin(ServerPlayer player, String why) {
        CompoundTag record = PrologueState.record(player);
        // Only from the first step of Vegeta's prologue.
        if (record == null || SaiyanPrologue.step(player) != SaiyanPrologue.Step.ERWACHEN) {
            return;
        }
        PrologueState.setVariant(record, PrologueState.Variant.ESCAPE_POD);
        PrologueState.setStep(record, Step.ABSTURZ.id());
        DMZSparking.LOGGER.info("[Prologue] {}: {} -> {} ({}) - the escape pod.",
                SaiyanPrologue.name(player), "vegeta.erwachen",
                Step.ABSTURZ.id(), why);
        SaiyanPrologue.say(player, "escape.launch");
        launch(player, why);
    }

    /** Starts the landing on Earth; tells him when it could not be started. */
    private static void launch(ServerPlayer player, String why) {
        if (!EarthLanding.begin(player, EarthLanding.Purpose.POD, "escape pod: " + why)) {
            SaiyanPrologue.say(player, "landing.failed");
        }
    }

    /** The landing only counts while he is in the pod. */
    static boolean mayLand(ServerPlayer player) {
        return step(player) == Step.ABSTURZ;
    }

    // ---- landing boundary ------------------------------------------------------------------

    /**
     * The landing was proven: writes the crash spot and the pod, and moves on to the next
     * step.
     */
    static void landed(ServerPlayer player, Vec3 at, long when, String why) {
        CompoundTag record = PrologueState.record(player);
        if (record == null || step(player) != Step.ABSTURZ) {
            // Not at the crash step: only the landing mark is dropped.
            if (record != null) {
                record.m_128473_("landing");
            }
            return;
        }
        // The mark is dropped on both paths, so a used or stale landing is not proven again, for
        // example at the next login.
        record.m_128473_("landing");
        putSpot(record, CRASH, at, when);
        // The pod he sits in, right where he came down. If it cannot be placed, the crash
        // spot stands in for it.
        Vec3 pod = PodCrater.ensure(player.m_284548_(), at, SaiyanPrologue.name(player));
        // pod may be null; pod() then uses the crash spot instead.
        if (pod != null) {
            putSpot(record, POD, pod, when);
        }
        player.m_9158_(Level.f_46428_, null, 0.0F, false, false);
        // A success clears the failure count, so any later failure starts again with three
        // retries.
        LANDING_TRIES.remove(player.m_20148_());
        RETRY_AT.remove(player.m_20148_());
        DMZSparking.LOGGER.info("[Prologue] {}: the escape pod landed on Earth, proven at {} {} {} ({}); pod at {}.",
                SaiyanPrologue.name(player), Math.round(at.f_82479_),
                Math.round(at.f_82480_), Math.round(at.f_82481_), why,
                pod == null ? "none" : Math.round(pod.f_82479_) + " " + Math.round(pod.f_82480_)
                        + " " + Math.round(pod.f_82481_));
        advance(player, Step.ABSTURZ, "the escape pod's landing proven");
    }

    /** The landing was not proven: one log, and a bounded number of automatic attempts. */
    static void landingFailed(ServerPlayer player, EarthLanding.Failure why, String detail) {
        CompoundTag record = PrologueState.record(player);
        if (record != null) {
            record.m_128473_("landing");
        }
        // merge starts the count at 1. The fourth failure schedules nothing, and launchNow then
        // refuses, so no automatic attempt comes until a landing, a logout or a test start clears
        // the count.
        int tries = LANDING_TRIES.merge(player.m_20148_(), 1, Integer::sum);
        SaiyanPrologue.say(player, "landing.failed");
        if (tries <= 3) {
            // The retry time is 600 ticks of game time later, so a failure at 1000 allows the next
            // try from 1600. The tick only looks on every fortieth player tick, so the attempt
            // comes at the first such look after that.
            RETRY_AT.put(player.m_20148_(), player.m_284548_().m_46467_() + 600L);
        }
        DMZSparking.LOGGER.warn("[Prologue] {}: the escape pod's landing failed ({}: {}) - nothing written; failure {} of {}.",
                SaiyanPrologue.name(player), why, detail, tries, 3);
    }

    /** Whether the pod may launch or try again now. Pure. */
    static boolean launchNow(boolean landingMarked, Long retryAt, long now, int tries) {
        // Examples from check(): with no mark, no retry and zero tries it launches. A retry at 100
        // refuses at 99 and launches at 100, and four tries never launch.
        return !landingMarked && tries <= 3
                && (retryAt == null || now >= retryAt);
    }

    // ---- the steps -------------------------------------------------------------------------

    /** Drives the pod's steps every ten ticks. */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // This runs on the server only, at the END phase, and only on every tenth player tick.
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player) || player.f_19797_ % 10 != 0) {
            return;
        }
        Step step = step(player);
        if (step == null || SaiyanPrologue.shut(player, "the escape pod's tick")) {
            return;
        }
        CompoundTag record = PrologueState.record(player);
        if (step == Step.ABSTURZ) {
            // Launches or retries the pod every 40 ticks while no landing is marked.
            UUID id = player.m_20148_();
            Long retry = RETRY_AT.get(id);
            // This runs on every fourth pass of the ten tick gate, and never while
            // IslandGuard.dmzDead holds.
            if (player.f_19797_ % 40 == 0 && !IslandGuard.dmzDead(player)
                    && launchNow(record.m_128441_("landing"), retry,
                    player.m_284548_().m_46467_(), LANDING_TRIES.getOrDefault(id, 0))) {
                // The retry time is dropped before launching, so a failure inside this launch can
                // schedule a fresh one.
                RETRY_AT.remove(id);
                launch(player, retry == null
                                ? "the escape pod comes down" : "the escape pod, tried again");
            }
            // Nothing below applies before the landing, so no crash spot is made up while he is
            // still in the pod.
            return;
        }
        Vec3 crash = crash(player);
        // Past the landing without a crash spot: the place he stands on Earth becomes the
        // anchor.
        if (crash == null && onEarth(player)) {
            // He is anchored to his current position only on Earth. Off Earth the step waits below
            // until he is back.
            crash = player.m_20182_();
            putSpot(record, CRASH, crash, player.m_284548_().m_46467_());
            DMZSparking.LOGGER.warn("[Prologue] {}: at {} without a crash spot - the record was broken; his place on Earth {} {} {} is the anchor now.",
                    SaiyanPrologue.name(player), step.id(), Math.round(crash.f_82479_),
                    Math.round(crash.f_82480_), Math.round(crash.f_82481_));
        }
        if (crash == null || !onEarth(player)) {
            if (player.f_19797_ % 40 == 0) {
                SaiyanGuide.refresh(player);
            }
            return;
        }
        switch (step) {
            case KAPSEL -> {
                // He walks to his pod and reads it - the placed pod, not only the crash spot.
                Vec3 pod = pod(player);
                double dx = player.m_20185_() - pod.f_82479_;
                double dz = player.m_20189_() - pod.f_82481_;
                // This is a cylinder around the pod: 4.5 blocks across the ground, compared
                // squared against 20.25, and 8 blocks up or down. dx 4 and dz 2 give 20 and count;
                // dx 4 and dz 3 give 25 and do not.
                if (dx * dx + dz * dz <= POD_REACH * POD_REACH
                        && Math.abs(player.m_20186_() - pod.f_82480_) <= POD_HEIGHT) {
                    SaiyanPrologue.say(player, "escape.pod.read");
                    advance(player, Step.KAPSEL, "reached his pod");
                }
            }
            case KI -> gather(player);
            case FLUG -> {
                double dx = player.m_20185_() - crash.f_82479_;
                double dz = player.m_20189_() - crash.f_82481_;
                // He must be within 24 blocks across the ground of the crash spot and at least 18
                // blocks above it. With the crash at y 70, y 88 counts.
                if (dx * dx + dz * dz <= FLIGHT_REACH * FLIGHT_REACH
                        && player.m_20186_() >= crash.f_82480_ + FLIGHT_HEIGHT) {
                    SaiyanPrologue.say(player, "escape.flug.done");
                    advance(player, Step.FLUG, "flew " + FLIGHT_HEIGHT + " blocks over the crater");
                }
            }
            case SCHWIERIGKEIT -> {
                if (SaiyanPrologue.difficultyChosen(player)) {
                    advance(player, Step.SCHWIERIGKEIT, "chose DragonMineZ' difficulty");
                }
            }
            case JAGD -> {
                double dx = player.m_20185_() - crash.f_82479_;
                double dz = player.m_20189_() - crash.f_82481_;
                // The fight starts when he stands at the crater - resummoned only once per
                // coming back, so a fight right here is never restarted in a loop.
                if (dx * dx + dz * dz <= HUNT_REACH * HUNT_REACH) {
                    // add returns true only on the first pass in reach, so resummon fires once per
                    // arrival, while startFight below is called on every tenth tick he stays.
                    if (SaiyanPrologue.questRuns(player, QUEST_HUNT) && AT_CRATER.add(player.m_20148_())) {
                        SaiyanPrologue.resummon(player, QUEST_HUNT, "came back to the crater");
                    }
                    SaiyanPrologue.startFight(player, QUEST_HUNT, "by the crater");
                    // Because questRuns is checked first, the add above only runs while the quest
                    // runs. This add marks him as present either way, and he stays marked until he
                    // leaves the reach, dies or logs out.
                    AT_CRATER.add(player.m_20148_());
                } else {
                    AT_CRATER.remove(player.m_20148_());
                }
            }
            default -> {
            }
        }
        // KI is left out because gather refreshes the guide itself on the same cadence.
        if (player.f_19797_ % 40 == 0 && step != Step.KI) {
            SaiyanGuide.refresh(player);
        }
    }

    /** Counts the ki charge toward the lesson and shows it on the board. */
    private static void gather(ServerPlayer player) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        int held = KI_HOLD.getOrDefault(player.m_20148_(), 0);
        if (data != null && data.getStatus().isChargingKi()) {
            held = KI_HOLD.merge(player.m_20148_(), 10, Integer::sum);
        }
        // Each charging pass adds 10 and passes come every 10 ticks, so 200 means 20 charging
        // passes. The count is not reset when he stops charging; it is kept until the lesson ends
        // or he logs out.
        if (held >= 200) {
            KI_HOLD.remove(player.m_20148_());
            SaiyanPrologue.earn(player, "kicontrol", 1,
                    "the escape pod's ki lesson");
            SaiyanPrologue.say(player, "escape.ki.done");
            advance(player, Step.KI, "held his charge for " + held + " ticks");
            return;
        }
        // The board shows held over 200, so 120 held shows 0.6.
        StatusBoard.show(player, StatusBoard.percent(StatusBoard.title("ki_hold"),
                Component.m_237110_("status.dmzsparking.board.ki_hold.line",
                        Component.m_237117_("key.dragonminez.ki_charge")),
                held / 200f));
        if (player.f_19797_ % 40 == 0) {
            SaiyanGuide.refresh(player);
        }
    }

    // ---- the hunt --------------------------------------------------------------------------

    /** The hunt is won: the arrival at the crash spot and the end are written together. */

    @SubscribeEvent
    public static void onQuestCompleted(DMZEvent.QuestCompletedEvent event) {
        ServerPlayer player = event.getPlayer();
        if (player == null || !QUEST_HUNT.equals(event.getQuestKey())
                || step(player) != Step.JAGD || SaiyanPrologue.shut(player, "the escape pod's hunt closed")) {
            return;
        }
        CompoundTag record = PrologueState.record(player);
        Vec3 crash = spot(record, CRASH);
        // Step JAGD implies the record exists. The time read here is only used when conclude finds
        // the crash spot.
        long when = record.m_128469_(CRASH).m_128454_("at");
        // Missing the crash spot means the record is broken, and then nothing is written at
        // all rather than half of it.
        if (!conclude(record, crash, when)) {
            DMZSparking.LOGGER.warn("[Prologue] {}: the hunt is done but the crash spot is missing - the end is not written.",
                    SaiyanPrologue.name(player));
            return;
        }
        AT_CRATER.remove(player.m_20148_());
        SaiyanPrologue.say(player, "escape.hunt.done");
        SaiyanPrologue.say(player, "escape.done");
        SaiyanGuide.refresh(player);
        DMZSparking.LOGGER.info("[Prologue] {}: the escape pod's tutorial is done - arrival by pod at the crash spot and the end written together.",
                SaiyanPrologue.name(player));
    }

    /**
     * Writes the arrival at the crash spot and the end together - never the one without the
     * other.
     */
    static boolean conclude(CompoundTag record, Vec3 crash, long when) {
        if (record == null || crash == null) {
            return false;
        }
        // The arrival is written before the end. On a missing record or spot, conclude returns
        // false without writing either.
        PrologueState.setArrival(record, "pod_crash", EARTH, crash.f_82479_, crash.f_82480_, crash.f_82481_, when);
        PrologueState.finish(record);
        return true;
    }

    // ---- the death on Earth -----------------------------------------------------------------

    /**
     * Whether a death is the pod's to catch: on Earth, past his landing, with the gate open,
     * and never for damage that bypasses invulnerability.
     */
    static boolean wakesAtCrash(boolean onEarth, Step step, boolean gateOpen,
            boolean bypassesInvulnerability) {
        return onEarth && step != null && step != Step.ABSTURZ && gateOpen
                && !bypassesInvulnerability;
    }

    /**
     * A death on Earth during the pod's tutorial does not go to the Otherworld: he is healed,
     * freed of harmful effects and wakes at a safe spot by the crash.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !onEarth(player)) {
            return;
        }
        Step step = step(player);
        // Damage that bypasses invulnerability, like /kill or the void, is left alone.
        boolean bypass = event.getSource().m_269533_(DamageTypeTags.f_268738_);
        // The gate argument short-circuits, so shut is only asked when a step runs and the damage
        // does not bypass invulnerability.
        if (!wakesAtCrash(true, step, step != null && !bypass
                && !SaiyanPrologue.shut(player, "the escape pod's death rule"), bypass)) {
            return;
        }
        Vec3 crash = crash(player);
        // With no crash spot there is no safe spot, and the death proceeds as usual.
        BlockPos back = crash == null ? null
                : SaiyanPrologue.safeSpot(player.m_284548_(),
                BlockPos.m_274446_(crash), "the wake after a death on Earth");
        if (back == null) {
            // No safe spot: the death goes on as usual.
            return;
        }
        // Listeners at lower priority that do not receive canceled events never see this death.
        event.setCanceled(true);
        player.m_21153_(player.m_21233_());
        player.m_20095_();
        // A copy is walked because removing effects changes the live collection being iterated.
        for (MobEffectInstance effect : List.copyOf(player.m_21220_())) {
            if (effect.m_19544_().m_19483_() == MobEffectCategory.HARMFUL) {
                player.m_21195_(effect.m_19544_());
            }
        }
        // Fall distance and motion are cleared so the teleport below does not carry a fall or a
        // push into the new spot.
        player.f_19789_ = 0.0F;
        player.m_20256_(Vec3.f_82478_);
        player.m_8999_(player.m_284548_(), back.m_123341_() + 0.5, back.m_123342_(),
                back.m_123343_() + 0.5, player.m_146908_(), 0.0F);
        SaiyanPrologue.show(player, Component.m_237115_("prologue.dmzsparking.vegeta.death.restart"));
        // Standing at the crater again resummons the hunt.
        AT_CRATER.remove(player.m_20148_());
        DMZSparking.LOGGER.info("[Origin] {} died on Earth during the escape pod's tutorial ({}, step {}) - no Otherworld: wakes at {}, nothing lost.",
                SaiyanPrologue.name(player), event.getSource().m_19385_(),
                step.id(), back.m_123344_());
    }

    // ---- exits and entries -------------------------------------------------------------------

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !runs(player)
                || SaiyanPrologue.shut(player, "the escape pod's login")) {
            return;
        }
        SaiyanPrologue.ensureEarned(player);
        // A landing marked before the logout is proven now, if he is on Earth at the crash step.
        CompoundTag record = PrologueState.record(player);
        Vec3 landing = NamekPrologue.landingSpot(record);
        // The proof after login happens only at the crash step and on Earth. Anything else drops
        // the mark, so the tick launches the pod again.
        if (step(player) == Step.ABSTURZ && landing != null && onEarth(player)) {
            EarthLanding.proveAfterLogin(player, EarthLanding.Purpose.POD, landing,
                    NamekPrologue.landingAt(record), "login after the escape pod's landing");
        } else {
            // Any other marked landing is dropped; the pod comes down again.
            if (record.m_128441_("landing")) {
                DMZSparking.LOGGER.info("[Prologue] {} logs in in {} with an escape pod landing marked that is not his arrival - dropped; the pod comes down again.",
                        SaiyanPrologue.name(player), player.m_9236_().m_46472_().m_135782_());
                record.m_128473_("landing");
            }
            SaiyanGuide.refresh(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().m_20148_();
        // All four maps live only in memory, so unfinished ki progress and retry counts are lost
        // at logout and start over at the next login.
        KI_HOLD.remove(id);
        LANDING_TRIES.remove(id);
        RETRY_AT.remove(id);
        AT_CRATER.remove(id);
    }

    // ---- test start and status ---------------------------------------------------------------

    /** Test start: resets his prologue record to the pod's first step and the prologue's
     * quests, then the pod comes down near Earth's spawn. */
    public static String startForTest(ServerPlayer target, ServerPlayer by) {
        String who = SaiyanPrologue.name(target);
        String operator = by == null ? "the console" : SaiyanPrologue.name(by);
        if (SaiyanPrologue.shut(target, "the escape pod's test start")) {
            DMZSparking.LOGGER.info("[Prologue] escape pod test start for {} by {}: refused - locked or the prologue gate is shut.",
                    who, operator);
            return "Origin prologues are switched off in this build - nothing started: no one was moved, and no prologue record, skill or quest was changed.";
        }
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, target).orElse(null);
        if (data == null || data.getCharacter() == null
                || !data.getStatus().isHasCreatedCharacter()) {
            return who + " has no character yet - create it first.";
        }
        CompoundTag record = PrologueState.tag(target);
        String before = PrologueState.describe(record);
        PrologueState.begin(record, data.getCharacter().getRaceName(),
                "vegeta", PrologueState.Variant.ESCAPE_POD, Step.ABSTURZ.id());
        // The old crash spot and pod are removed too, so the new run cannot pick up a spot from
        // the earlier one.
        for (String key : new String[]{"earnedSkills", "lessonDone", "mission",
                "landing", "evacuate", "launchAsked", CRASH, POD}) {
            record.m_128473_(key);
        }
        EarthLanding.cancel(target, "escape pod test start");
        LANDING_TRIES.remove(target.m_20148_());
        RETRY_AT.remove(target.m_20148_());
        KI_HOLD.remove(target.m_20148_());
        AT_CRATER.remove(target.m_20148_());
        // Resets the prologue's quests.
        for (String id : SaiyanPrologue.QUESTS) {
            data.getPlayerQuestData().resetQuest(id);
        }
        // The reset quest data is sent to him and to the players tracking him.
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(target), target);
        DMZSparking.LOGGER.info("[Prologue] escape pod test start for {} by {}. before: {} | after: {}",
                who, operator, before, PrologueState.describe(record));
        return who + " begins the Saiyan escape pod (test start, logged) - the pod comes down near Earth's spawn.";
    }

    /** The status line for the pod. */
    static String status(ServerPlayer target) {
        Step step = step(target);
        Vec3 crash = crash(target);
        return SaiyanPrologue.name(target) + " stands at " + step.id() + " (escape pod)"
                + (crash == null ? ", not landed yet"
                : ", crash spot " + Math.round(crash.f_82479_) + " " + Math.round(crash.f_82480_)
                + " " + Math.round(crash.f_82481_));
    }

    /** Every line the pod speaks. */
    static final List<String> LINES = List.of("escape.launch", "escape.wake",
            "escape.pod.read", "escape.ki.go", "escape.ki.done", "escape.flug.go",
            "escape.flug.done", "escape.difficulty", "escape.hunt.go", "escape.hunt.done",
            "escape.done");

    /** Self-check of the pod's steps and pure rules. */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (Step step : Step.values()) {
            if (!ids.add(step.id()) || !step.id().startsWith("escape.") || Step.of(step.id()) != step
                    || SaiyanPrologue.Step.of(step.id()) != null) {
                wrong.add("escape step " + step.id()
                        + " twice, not an escape step, not found by its id, or read as a Vegeta step");
            }
        }
        for (SaiyanPrologue.Step s : SaiyanPrologue.Step.values()) {
            if (Step.of(s.id()) != null) {
                wrong.add("the Vegeta step " + s.id() + " reads as an escape step");
            }
        }
        // The enum order is the order of the steps; next() and advance depend on it.
        if (Step.values()[0] != Step.ABSTURZ
                || Step.SCHWIERIGKEIT.ordinal() >= Step.JAGD.ordinal() || Step.JAGD.next() != null
                || Step.KI.ordinal() >= Step.FLUG.ordinal()) {
            wrong.add("the escape pod does not run from the crash over ki, flight and the difficulty to the hunt");
        }
        if (!launchNow(false, null, 0, 0) || launchNow(true, null, 0, 0)
                || launchNow(false, 100L, 99L, 1) || !launchNow(false, 100L, 100L, 1)
                || launchNow(false, null, 0, 4)) {
            wrong.add("the escape pod launches with a landing marked, before its retry or past its last retry, or not when it should");
        }
        // The death rule fires exactly there - on Earth, past the landing, under the gate,
        // and never for damage that bypasses invulnerability.
        if (!wakesAtCrash(true, Step.KAPSEL, true, false)
                || !wakesAtCrash(true, Step.JAGD, true, false)
                || wakesAtCrash(false, Step.KI, true, false)
                || wakesAtCrash(true, Step.ABSTURZ, true, false)
                || wakesAtCrash(true, null, true, false)
                || wakesAtCrash(true, Step.KI, false, false)
                || wakesAtCrash(true, Step.KI, true, true)) {
            wrong.add("the escape pod's death is not turned exactly on Earth, past the landing, gate open, never for /kill or the void");
        }
        // The crash spot round trip - and the broken read, which must be read as no spot.
        CompoundTag r = new CompoundTag();
        PrologueState.begin(r, "saiyan", "vegeta", PrologueState.Variant.ESCAPE_POD, Step.JAGD.id());
        // A fresh record at JAGD has no crash spot, and conclude must then leave it neither done
        // nor arrived.
        if (spot(r, CRASH) != null || conclude(r, null, 0L)
                || PrologueState.done(r) || PrologueState.arrived(r)) {
            wrong.add("a missing crash spot reads as one, or the end is written without it");
        }
        putSpot(r, CRASH, new Vec3(3.5, 70.0, -8.5), 77L);
        CompoundTag broken = r.m_6426_();
        broken.m_128469_(CRASH).m_128473_("y");
        if (spot(broken, CRASH) != null
                || !new Vec3(3.5, 70.0, -8.5).equals(spot(r, CRASH))) {
            wrong.add("the crash spot is not read back as written, or a broken one is read");
        }
        if (!conclude(r, spot(r, CRASH), 77L) || !PrologueState.done(r)
                || !"pod_crash".equals(PrologueState.arrivalKind(r))) {
            wrong.add("the hunt's end does not write the pod's arrival and the end together");
        }
        wrong.addAll(PodCrater.check());
        return wrong;
    }
}
