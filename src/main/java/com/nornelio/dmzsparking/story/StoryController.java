/*
 * Drives each player's Dynamic Story on the server. A player-tick handler runs a check on a fixed
 * cadence, or sooner when a nudge is due. The check classifies the character once, confirms he is
 * his party's controller, and picks the first uncompleted quest along the saga order. It then
 * keeps, adopts, holds or starts that quest through DragonMineZ and passes the resulting status
 * through the scene modules before reporting it. Handlers for DragonMineZ' start and completion
 * events write into the per-player prologue record, resolve closing events and plan scheduled
 * ones. Quest enemies get a scene owner when they join a level, and targeting and attacks between
 * them and players outside that scene are cancelled; the static starting flag lets this class's
 * own starts and summons through its own handlers.
 */
package com.nornelio.dmzsparking.story;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestAvailabilityChecker;
import com.dragonminez.common.quest.QuestPrerequisites;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.QuestService;
import com.dragonminez.common.quest.Saga;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.galaxy.Classification;
import com.nornelio.dmzsparking.galaxy.GalaxyEvents;
import com.nornelio.dmzsparking.galaxy.GalaxyState;
import com.nornelio.dmzsparking.galaxy.PrologueState;
import com.nornelio.dmzsparking.origin.PrologueReset;
import com.nornelio.dmzsparking.story.classic.ArenaStartContext;
import com.nornelio.dmzsparking.story.classic.ClassicPlaces;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Dynamic Story controller.
 * <p>
 * DragonMineZ' {@link PlayerQuestData} decides what is completed and what runs. A player is actively driven
 * only while {@link StoryProgress#driven} says so; everyone else plays by DragonMineZ' own quest tree.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class StoryController {

    /** Ticks between the regular checks of a player. */
    static final int INTERVAL = 100;

    /** Ticks a due quest waits before it is started. */
    static final long SETTLE = 40L;

    /** Players owed a check sooner than the regular interval, keyed by player. */
    private static final java.util.Map<java.util.UUID, Long> NUDGES = new java.util.concurrent.ConcurrentHashMap<>();

    /** Asks for a check of {@code owner} at or before {@code at}; the earliest request wins. */
    static void nudge(java.util.UUID owner, long at) {
        // Math::min keeps the earliest request: with 500 stored, a new 480 replaces it but a new
        // 520 leaves 500. The entry lives until onPlayerTick removes it on the next step it runs
        // for that player.
        NUDGES.merge(owner, at, Math::min);
    }

    /** The regular cadence, or a nudge that is due. */
    static boolean stepNow(int tickCount, Long nudge, long now) {
        // Example with INTERVAL 100: tickCount 300 is due whatever the nudge; tickCount 301 with a
        // nudge at 1000 is not due at time 999 and is due at 1000. A null nudge means only the
        // cadence counts.
        return tickCount % INTERVAL == 0 || (nudge != null && now >= nudge);
    }

    /** The last answer kept per player, so a persistent refusal from DragonMineZ is said once, not on every check. */
    private static final java.util.Map<UUID, String> LAST_REFUSAL = new java.util.concurrent.ConcurrentHashMap<>();

    /** When an attacker was last told that a quest enemy is protected, keyed by attacker and entity. */
    private static final java.util.Map<String, Long> PROTECTED_NOTICE = new java.util.concurrent.ConcurrentHashMap<>();

    /** Why a waiting record is kept as BESTAND. */
    static final String BESTAND_WAITING_WHY =
            "the character existed before the story; its unfinished prologue record is from an earlier build";

    public static final boolean PRESENCE_COUNTS_WORLD = true;

    /** The tag naming the scene owner on a quest enemy. */
    public static final String SCENE_OWNER_TAG = "dmzsparking.sceneOwner";

    /** Where the owner of each quest attempt is remembered. */
    static final String ATTEMPT_OWNERS = "szenenbesitzer";

    /**
     * Holds only static members and handlers, so it is never instantiated.
     */
    private StoryController() {}

    /**
     * Every event handler and the tick tests this first; when it is false the story leaves
     * players, enemies and DragonMineZ' own start and completion events alone.
     */
    public static boolean dynamic() {
        return StoryModules.story();
    }

    /** The chosen quest of one saga; {@code accepted} tells whether DragonMineZ already has it. */
    public record Pick(String questKey, String sagaId, int index, boolean accepted) {}

    /**
     * The pure selection. Takes the order as a parameter so the rule - every saga
     * finishes before the next begins - is itself under test.
     */
    public static Pick pick(List<String> order, java.util.function.Function<String, List<String>> questsOf,
                            java.util.function.Predicate<String> completed,
                            java.util.function.Predicate<String> accepted) {
        // Sagas are walked in the given order and the first uncompleted quest wins, so no quest of
        // a later saga is picked while an earlier saga still has one open. Example: order [a, b],
        // a holds [a:1, a:2] with a:1 completed, gives Pick("a:2", "a", 1, accepted of a:2).
        for (String saga : order) {
            List<String> quests = questsOf.apply(saga);
            // A saga with no list is skipped; an empty list yields nothing either, so both fall
            // through to the next saga.
            if (quests == null) continue;
            for (int i = 0; i < quests.size(); i++) {
                String key = quests.get(i);
                // The index is the position inside the saga's own list, which the availability
                // checker later needs to find the predecessor.
                if (!completed.test(key)) return new Pick(key, saga, i, accepted.test(key));
            }
        }
        // Also reached with an empty order, so null means only that there is nothing left to pick.
        return null; // everything completed
    }

    /** The next quest of the story, with the films when they are part of it. */
    public static Pick storyPick(boolean films, Function<String, List<String>> questsOf, Predicate<String> completed,
                                 Predicate<String> accepted) {
        // With films the longer STORY order is walked; otherwise MANDATORY, the same order skip
        // and drives always use.
        return pick(films ? SagaOrder.STORY : SagaOrder.MANDATORY, questsOf, completed, accepted);
    }

    // ---- servertimer ---------------------------------------------------------

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase runs, so each player is checked at most once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        // Client-side players are never driven.
        if (!(event.player instanceof ServerPlayer player)) return;
        // The cadence uses the player's own tick count while the nudge is compared with the level
        // time, the same clock nudge callers use when they add their offsets.
        if (!stepNow(player.f_19797_, NUDGES.get(player.m_20148_()), player.m_9236_().m_46467_())) return;
        // A step consumes any pending nudge, including a regular-cadence step, so a caller that
        // still needs an early check must nudge again.
        NUDGES.remove(player.m_20148_());
        // This runs on every due check while the story is off, so marks and trackers stay cleared
        // even if something else sets them again.
        if (!dynamic()) {
            // The story is off: nothing of ours may stay on the player.
            StoryTracker.clear(player);
            QuestMark.clear(player);
            return;
        }
        // Any Throwable from one player's check is logged at debug and the check is skipped, so
        // one broken record does not break the tick for everyone else.
        try {
            CompoundTag prologue = PrologueState.record(player);
            String story = ParticipantPause.story(player);
            // Each regular check adds INTERVAL, 100 ticks, to the owner's active time, which the
            // OWNER_ACTIVE clock in clockNow reads; nudged checks fail the modulo test and so are
            // not counted twice.
            if (prologue != null && story == null && player.f_19797_ % INTERVAL == 0) {
                // Active time counts only while the story is not paused for the player, and only on
                // the regular cadence, so checks brought forward by a nudge add nothing.
                PrologueState.tickActive(prologue, INTERVAL);
                // Runs right after the active time grows, so the reset watch always sees the
                // updated total.
                PrologueReset.watch(prologue);
            }
            // Paired with StoryTracker.end below; both are reached on every path that does not
            // throw.
            StoryTracker.begin(player);

            StoryStatus.Status status;
            // A paused player gets no driver step and no scene recognitions at all; only the
            // status line is reported.
            if (story != null) {
                // Paused: the controller does not touch the player at all.
                status = new StoryStatus.Status(StoryStatus.Reason.NOT_DRIVEN,
                        ParticipantPause.statusLine(story));
            } else if (SceneGap.held(player, StorySnapshot.currentQuest(player), player.m_9236_().m_46467_())) {
                status = new StoryStatus.Status(StoryStatus.Reason.APPROACHING,
                        String.valueOf(SceneGap.secondsLeft(player.m_20148_(), player.m_9236_().m_46467_())));
            } else {
                // step returns null after it starts a quest or closes a finished one, so the scene
                // modules can receive null and may leave it null.
                status = step(player);
                // The scene recognitions run in order after the driver, each handed what was said before.
                status = Guidance.tick(player, status);
                status = ClassicScenes.tick(player, status);
                status = SaiyanScenes.tick(player, status);
                status = FriezaScenes.tick(player, status);
                status = AndroidScenes.tick(player, status);
                status = BuuScenes.tick(player, status);
                status = FutureScenes.tick(player, status);
                status = GtScenes.tick(player, status);
                status = DaimaScenes.tick(player, status);
                status = SuperScenes.tick(player, status);
                status = MovieScenes.tick(player, status);
                // Encounters only reads the final status; it cannot change what is reported.
                Encounters.aim(player, status);
            }
            // A talk pause replaces whatever was computed above, a participant pause included.
            if (Present.paused(player.m_20148_())) {
                status = new StoryStatus.Status(StoryStatus.Reason.TALK_PAUSED, Present.pauseNote(player.m_20148_()));
            }
            // A null status is not reported, yet it is still handed to the tracker and the marks
            // are still refreshed.
            if (status != null) StoryStatus.report(player, status.reason(), status.detail());
            StoryTracker.end(player, status);
            QuestMark.update(player);
        } catch (Throwable t) {
            DMZSparking.LOGGER.debug("[Story] tick skipped for {}: {}", player.m_36316_().getName(), t.toString());
        }
    }

    /**
     * One tick of the driver: keep what is running, hold what is not due, start what is.
     */
    private static StoryStatus.Status step(ServerPlayer player) {
        // A missing capability, a missing status or a character not yet created all stop here,
        // before any record is read or written.
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null || data.getStatus() == null || !data.getStatus().isHasCreatedCharacter()) {
            return new StoryStatus.Status(StoryStatus.Reason.NO_CHARACTER, null);
        }
        // Until the prologue opens the story the character is only ever NOT_TAKEN_OVER or
        // PROLOGUE_PENDING.
        if (!PrologueState.storyOpen(player)) {
            CompoundTag waiting = PrologueState.record(player);
            // Read before keptAsBestand, which may write the decision into the record; so the
            // warning below is logged only on the check that first settles it.
            boolean known = StoryProgress.decided(waiting);
            // The verdict is asked for only when classification records are on; otherwise null
            // goes in, which keptAsBestand never settles as BESTAND.
            if (keptAsBestand(waiting, Classification.records()
                    ? Classification.peek(player).verdict() : null)) {
                if (!known) {
                    DMZSparking.LOGGER.warn("[Story] {}: NOT taken over by the Dynamic Story ({}) - DragonMineZ' quest tree runs this character; the record is kept: {}",
                            player.m_36316_().getName(), BESTAND_WAITING_WHY, PrologueState.describe(waiting));
                }
                // The detail is the stored reason, so a settled BESTAND record reports the same
                // line on every later check.
                return new StoryStatus.Status(StoryStatus.Reason.NOT_TAKEN_OVER, waiting.m_128461_("storyStartWhy"));
            }
            return new StoryStatus.Status(StoryStatus.Reason.PROLOGUE_PENDING, null);
        }
        // Runs before the controller test so a player who left his owner's party loses the
        // mirrored scene even when he is now a follower elsewhere.
        dropStaleMirror(player);
        // Only the party's controller is driven; a follower gets the controller's quest mirrored.
        ServerPlayer controller = Stages.controllerOf(player);
        // Only the party's controller passes; with no controller found the status names "?" as the
        // one driving.
        if (controller == null || !controller.m_20148_().equals(player.m_20148_())) {
            return new StoryStatus.Status(StoryStatus.Reason.PARTY_MEMBER,
                    controller == null ? "?" : controller.m_36316_().getName());
        }

        PlayerQuestData pqd = data.getPlayerQuestData();
        CompoundTag prologue = PrologueState.record(player);
        // storyStart decides once and stores the answer, so from the second check on this only
        // reads the record.
        if (!StoryProgress.driven(storyStart(player, prologue, pqd))) {
            return new StoryStatus.Status(StoryStatus.Reason.NOT_TAKEN_OVER, prologue.m_128461_("storyStartWhy"));
        }
        // The personal era is written once and then only read.
        ensureEra(player, prologue, pqd);

        // 1. An arc is running: keep it.
        String active = StoryState.activeQuest(player);
        // A running quest is always handled by keep; the next quest is not looked at while one is
        // active.
        if (!active.isEmpty()) {
            StoryStatus.Status kept = keep(player, pqd, active, data.getBattlePower());
            // keep returns null when it has nothing to say, including right after it closed a
            // completed quest; ACTIVE is then reported for that check.
            return kept != null ? kept : new StoryStatus.Status(StoryStatus.Reason.ACTIVE, active);
        }

        long now = player.m_284548_().m_46467_();
        // Backoff is set by begin after a refusal. retryIn is in ticks and divided by 20 for
        // seconds: 1200 ticks left show as 60.
        if (StoryState.backingOff(player, now)) {
            return new StoryStatus.Status(StoryStatus.Reason.BACKING_OFF, String.valueOf(StoryState.retryIn(player, now) / 20));
        }

        // 2. Which quest comes next in the story?
        Pick pick = storyPick(StoryModules.films(), StoryController::questKeysOf, pqd::isQuestCompleted,
                pqd::isQuestAccepted);
        // STORY_OVER only when every quest of every saga in the chosen order is completed.
        if (pick == null) return new StoryStatus.Status(StoryStatus.Reason.STORY_OVER, null); // story done

        // An accepted quest is adopted with an empty scene id, so keep later skips the scene and
        // resummon part for it.
        if (pick.accepted()) {
            // DragonMineZ already has it running: adopt it.
            StoryState.begin(player, pick.questKey(), "");
            return new StoryStatus.Status(StoryStatus.Reason.ACTIVE, pick.questKey());
        }

        // 3. DragonMineZ' own predecessor gate.
        Saga saga = QuestRegistry.getSaga(pick.sagaId());
        Quest quest = QuestRegistry.getQuest(pick.questKey());
        // A saga or quest the registry does not know is reported as PREVIOUS_INCOMPLETE, the same
        // reason the predecessor gate gives.
        if (saga == null || quest == null) {
            return new StoryStatus.Status(StoryStatus.Reason.PREVIOUS_INCOMPLETE, pick.questKey());
        }
        // DragonMineZ' own predecessor rule for the picked index; the story never starts a quest
        // this refuses.
        if (!QuestAvailabilityChecker.isSagaQuestAvailable(quest, saga, pick.index(), data)) {
            return new StoryStatus.Status(StoryStatus.Reason.PREVIOUS_INCOMPLETE, pick.questKey());
        }

        StoryEvent event = StoryEvents.forQuest(pick.questKey());
        boolean staging = StoryModules.arrivals();
        if (event != null) {
            // Pending world arrivals come before the personal gate; with arrivals off this is
            // skipped and gate counts every arrival as resolved.
            StoryStatus.Status arrival = staging ? WorldArrivals.pending(player, prologue, pqd, event) : null;
            if (arrival != null) return arrival;
            StoryStatus.Status held = gate(player, prologue, pqd, event);
            if (held != null) return held;
        }

        // Nothing is started until the player has chosen a difficulty; he is asked once.
        if (!pqd.isDifficultyChosen()) {
            StoryStatus.Status before = StoryStatus.of(player);
            // The chat line is sent only when the previous reported reason was not DIFFICULTY, so
            // the player is told once per wait rather than every 100 ticks.
            if (before == null || before.reason() != StoryStatus.Reason.DIFFICULTY) {
                player.m_5661_(Component.m_237115_("message.dmzsparking.story.difficulty")
                        .m_130940_(net.minecraft.ChatFormatting.GOLD), false);
            }
            return new StoryStatus.Status(StoryStatus.Reason.DIFFICULTY, null);
        }

        // Classic scenes may hold the quest only when arrivals are staged.
        StoryStatus.Status classic = staging ? ClassicScenes.hold(player, pick.questKey()) : null;
        if (classic != null) return classic;

        // A staged quest is brought by its stage.
        if (staging && event != null && event.staged() && event.quests().contains(pick.questKey())) {
            return Stages.step(player, pqd, event, data.getBattlePower());
        }

        // An event the story does not drive is only reported, never started here.
        if (event != null && !event.driven()) {
            return new StoryStatus.Status(StoryStatus.Reason.NOT_DRIVEN, event.id());
        }
        Scenes.Entry scene = Scenes.of(pick.questKey());
        // Without staging, the entry is rebuilt as PRESENT with its biome lift dropped, keeping
        // only the key and the recommended power.
        if (!staging) {
            // Without arrivals the quest starts where the player is, under its own start biome.
            scene = new Scenes.Entry(scene.questKey(), Scenes.Arrival.PRESENT, scene.recommendedBP(), false);
        }
        // The start biome is lifted when any one of the three holds: the scene itself, the arena
        // start context, or an encounter site while classic scenes are on.
        boolean liftBiome = scene.ignoreStartBiome()
                || (staging && ArenaStartContext.liftsBiome(player, pick.questKey()))
                || (Encounters.siteOf(pick.questKey()) != null && ClassicScenes.scenesOn());
        Component blocker;
        boolean met;
        // Both questions are asked inside the scope so they see the lifted biome;
        // try-with-resources closes it before anything else runs.
        try (DynamicStartScope scope = DynamicStartScope.open(pick.questKey(), liftBiome)) {
            blocker = QuestAvailabilityChecker.describeQuestStartBlocker(quest, pick.questKey(), player, data);
            // The second check runs only when no blocker was described, so a described blocker
            // always means not met.
            met = blocker == null
                && QuestAvailabilityChecker.areStartRequirementsMet(quest, pick.questKey(), player, data);
        }

        // A quest the player starts himself is announced once.
        boolean manual = ManualStart.playersToStart(pick.questKey());
        // hinted and markHinted make the announcement once per player and quest, even though this
        // point is reached on every check while the quest waits.
        if (manual && !StoryState.hinted(player, pick.questKey())) {
            StoryState.markHinted(player, pick.questKey());
            ClassicScenes.questOpen(player, quest == null ? Component.m_237113_(pick.questKey())
                    : Component.m_237115_(quest.getTitle()));
            DMZSparking.LOGGER.info("[Story] {} is open for {} - the player starts it (NOW or DragonMineZ' tree), not the world.",
                    pick.questKey(), player.m_36316_().getName());
        }
        // A quest the player starts himself reports MANUAL_BLOCKED rather than REQUIREMENTS; the
        // detail is the blocker's text, or the quest key when none was described.
        if (!met) {
            return new StoryStatus.Status(manual ? StoryStatus.Reason.MANUAL_BLOCKED : StoryStatus.Reason.REQUIREMENTS,
                    blocker == null ? pick.questKey() : blocker.getString());
        }
        // A player-started quest whose requirements are met is only reported; the world never
        // starts it.
        if (manual) return new StoryStatus.Status(StoryStatus.Reason.MANUAL_START, null);

        // A quest whose start requirements name this world may start in it.
        String world = player.m_284548_().m_46472_().m_135782_().toString();
        // questFloor allows starting in this mod's own worlds: either the quest's requirements
        // name this dimension or a relocated future quest has its biome lifted there.
        boolean questFloor = namesWorld(quest.getStartRequirements(), world)
                || FutureScenes.biomeLifted(
                        FutureScenes.relocated(pick.questKey()) && StoryModules.story(), world);
        // safe refuses the "dmzsparking" namespace unless questFloor; floorWaits then tells
        // unsafeWhy to ask for a return home.
        if (!safe(player, questFloor)) {
            boolean floorWaits = !questFloor && player.m_284548_().m_46472_().m_135782_()
                    .m_135827_().equals("dmzsparking");
            // Death, riding or a fight restarts the settle wait; merely being airborne keeps the
            // time already waited.
            if (!player.m_6084_() || player.m_20159_() || busyFighting(player)) {
                StoryState.resetDue(player);
            }
            return new StoryStatus.Status(StoryStatus.Reason.UNSAFE, unsafeWhy(player.m_6084_(), player.m_20096_(),
                    player.m_20159_(), floorWaits, busyFighting(player)));
        }

        // A running classic scene or super take holds the start and restarts the settle wait; the
        // detail is a fixed 2 seconds.
        if (SceneGap.goesOn(ClassicScenes.sceneGoesOn(player.m_20148_(), now),
                SuperTakes.running(player.m_20148_()))) {
            StoryState.resetDue(player);
            return new StoryStatus.Status(StoryStatus.Reason.APPROACHING, String.valueOf(2L));
        }
        // SETTLE is 40 ticks. The nudge brings the next check to the moment the quest becomes due
        // instead of up to 100 ticks later; dueIn 25 nudges at now + 25 and reports 25 / 20 = 1
        // second. Math.max keeps the nudge at least one tick ahead.
        if (!StoryState.due(player, pick.questKey(), now, SETTLE)) {
            nudge(player.m_20148_(), now + Math.max(1L, StoryState.dueIn(player, pick.questKey(), now, SETTLE)));
            return new StoryStatus.Status(StoryStatus.Reason.APPROACHING,
                    String.valueOf(StoryState.dueIn(player, pick.questKey(), now, SETTLE) / 20L));
        }
        // Null is returned after begin; begin may still have been refused, in which case the next
        // checks report BACKING_OFF.
        begin(player, pick.questKey(), scene, data.getBattlePower());
        return null;
    }

    // ---- the gate ------------------------------------------------------------

    private static StoryStatus.Status gate(ServerPlayer player, CompoundTag prologue, PlayerQuestData pqd, StoryEvent event) {
        // The driver always includes world arrival tokens.
        return gate(player, prologue, pqd, event, true);
    }

    /**
     * Whether {@code event} may be played as this player's, and - when it may not - why.
     * {@code withWorld} adds the tokens resolved by the world's arrivals.
     */
    static StoryStatus.Status gate(ServerPlayer player, CompoundTag prologue, PlayerQuestData pqd, StoryEvent event,
                                   boolean withWorld) {
        // Only personal events are gated per player; any other scope is NOT_DRIVEN with its scope
        // named.
        if (!event.personal()) {
            return new StoryStatus.Status(StoryStatus.Reason.NOT_DRIVEN,
                    event.id() + " is a " + event.scope() + " event");
        }

        // A fresh set, so the additions below never write into a set resolvedEvents returned.
        Set<String> done = new java.util.LinkedHashSet<>(resolvedEvents(prologue, pqd));
        if (withWorld) done.addAll(WorldArrivals.worldTokens(player, prologue, pqd));
        // Without arrivals every arrival counts as resolved.
        if (!StoryModules.arrivals()) done.addAll(arrivalTokens());
        done.addAll(StoryProgress.pastArrivals(StoryEvents.all(),
                pqd == null ? q -> false : pqd::isQuestCompleted));

        // A hold after a quest comes before the era test and before any scheduling.
        String afterHold = StoryProgress.afterQuestHold(event, done,
                pqd == null ? q -> false : pqd::isQuestCompleted);
        if (afterHold != null) {
            return new StoryStatus.Status(StoryStatus.Reason.PREREQUISITE, afterHold);
        }

        // An era this build does not know is held, not guessed.
        Era era = eraOf(prologue, pqd);
        // An era this build cannot name holds the event and never plans it.
        if (era == Era.UNKNOWN) {
            return new StoryStatus.Status(StoryStatus.Reason.ERA,
                    event.requiredPersonalEra().name() + " (yours: unknown to this build)");
        }

        // Plan a scheduled event before the gate is asked, so its wait starts counting.
        MinecraftServer server = player.m_20194_();
        // The first probe passes no scheduled time and a clock of 0 only to learn whether the gate
        // would be waiting on a schedule; only then is the event planned at the current clock, so
        // its wait starts counting from this check.
        if (event.trigger() == StoryEvent.Trigger.SCHEDULED
                && PrologueState.scheduledAt(prologue, event.id()) == null
                && StoryProgress.mayPlan(event, done)) {
            Prerequisites.Gate planned = Prerequisites.check(event, done, era,
                    p -> planetState(server, p), null, 0L);
            if (planned.outcome() == Prerequisites.Outcome.SCHEDULED) plan(player, prologue, event);
        }

        // The real answer uses the time just planned, if any, and the event's own clock.
        Prerequisites.Gate gate = Prerequisites.check(event, done, era, p -> planetState(server, p),
                PrologueState.scheduledAt(prologue, event.id()), clockNow(player, prologue, event.clock()));
        // OPEN maps to null, which callers read as the event may go on; every other outcome
        // becomes a hold with the gate's detail.
        StoryStatus.Status held = switch (gate.outcome()) {
            case OPEN -> null;
            case MISSING_EVENT -> new StoryStatus.Status(StoryStatus.Reason.PREREQUISITE, gate.detail());
            case ERA -> new StoryStatus.Status(StoryStatus.Reason.ERA, gate.detail());
            case WORLD -> new StoryStatus.Status(StoryStatus.Reason.WORLD, gate.detail());
            case SCHEDULED -> new StoryStatus.Status(StoryStatus.Reason.SCHEDULED,
                    Skip.waitDetail(event, Long.parseLong(gate.detail())));
            case NOT_DRIVEN -> new StoryStatus.Status(StoryStatus.Reason.NOT_DRIVEN,
                    event.id() + " fires by " + gate.detail());
        };
        return held;
    }

    /** Every token the character has resolved. */
    static Set<String> resolvedEvents(CompoundTag prologue, PlayerQuestData pqd) {
        // Insertion order is kept: prologue tokens first, then stored ones, then those derived
        // from completions.
        Set<String> out = new java.util.LinkedHashSet<>();
        if (PrologueState.storyOpen(prologue)) out.add("prologue_done");
        // Either an arrival or an interim record counts as arrived on earth.
        if (PrologueState.arrived(prologue) || PrologueState.interim(prologue)) {
            out.add("arrived_on_earth");
        }
        out.addAll(PrologueState.resolved(prologue));
        // An event whose closing quest is completed is resolved.
        for (StoryEvent e : StoryEvents.all()) {
            String after = e.closingQuest();
            if (!after.isEmpty() && pqd != null && pqd.isQuestCompleted(after)) {
                out.add(e.resolvedToken());
            }
        }
        return out;
    }

    // ---- Bestand -------------------------------------------------------------

    /**
     * Whether the record belongs to a character kept as BESTAND. An undecided record is settled as BESTAND only
     * when the classification says so; a decided one is never changed.
     */
    static boolean keptAsBestand(CompoundTag prologue, Classification.Verdict verdict) {
        // A null record is never BESTAND and nothing is written.
        if (prologue == null) return false;
        // A decided record is only read; whatever it says, nothing is overwritten.
        if (StoryProgress.decided(prologue)) {
            return StoryProgress.stored(prologue) == StoryProgress.Start.BESTAND;
        }
        // Undecided records stay untouched unless the verdict is BESTAND; UNKNOWN, NEW and null
        // all return false.
        if (verdict != Classification.Verdict.BESTAND) return false;
        // Settling writes both the start and its reason, so the record counts as decided from now
        // on and the verdict is never asked about it again.
        prologue.m_128359_("storyStart", StoryProgress.Start.BESTAND.name());
        prologue.m_128359_("storyStartWhy", BESTAND_WAITING_WHY);
        return true;
    }

    /**
     * Self-check of {@link #keptAsBestand}: an undecided record without a BESTAND verdict stays untouched, a
     * BESTAND one is settled, and a decided answer is never overwritten.
     */
    public static java.util.List<String> bestandCheck() {
        // Returns one line per broken rule; an empty list means every case passed.
        java.util.List<String> wrong = new java.util.ArrayList<>();

        CompoundTag waiting = new CompoundTag();
        PrologueState.waitForContent(waiting, "saiyan", "vegeta");
        CompoundTag before = waiting.m_6426_();
        // Each refused case gets its own copy, and the original must still equal its snapshot
        // afterwards; the null-record case must refuse too.
        if (keptAsBestand(waiting.m_6426_(), Classification.Verdict.UNKNOWN)
                || keptAsBestand(waiting.m_6426_(), Classification.Verdict.NEW)
                || keptAsBestand(waiting.m_6426_(), null)
                || keptAsBestand(null, Classification.Verdict.BESTAND)
                || !before.equals(waiting)) {
            wrong.add("a waiting record is settled without the classification saying BESTAND");
        }

        // Only now is the original itself settled; it must also keep its waiting stage and not be
        // allowed to wake.
        if (!keptAsBestand(waiting, Classification.Verdict.BESTAND)
                || StoryProgress.stored(waiting) != StoryProgress.Start.BESTAND
                || PrologueState.mayWake(waiting)
                || PrologueState.stage(waiting) != PrologueState.Stage.WAITING_FOR_CONTENT) {
            wrong.add("a BESTAND character's waiting record is not settled as BESTAND, may still wake, or lost its stage");
        }

        // A record already decided as TEST must neither be reported as BESTAND nor change.
        CompoundTag test = new CompoundTag();
        PrologueState.waitForContent(test, "saiyan", "vegeta");
        test.m_128359_("storyStart", StoryProgress.Start.TEST.name());
        CompoundTag decided = test.m_6426_();
        if (keptAsBestand(test, Classification.Verdict.BESTAND) || !decided.equals(test)) {
            wrong.add("a decided story start is overwritten as BESTAND");
        }
        return wrong;
    }

    /** Decides once, and stores, whether the Dynamic Story takes this character over. */
    static StoryProgress.Start storyStart(ServerPlayer player, CompoundTag prologue, PlayerQuestData pqd) {
        // The stored answer is final; nothing below runs for a decided record.
        if (StoryProgress.decided(prologue)) return StoryProgress.stored(prologue);

        String stage = PrologueState.stage(prologue).name();
        // beyond is true when the known quest ids hold progress past the first mandatory saga,
        // judged by which of them are not NOT_STARTED; without quest data it is false.
        boolean beyond = pqd != null && StoryProgress.beyondFirst(
                SagaOrder.MANDATORY, pqd.getKnownQuestIds(),
                key -> pqd.getQuestStatus(key) == PlayerQuestData.QuestStatus.NOT_STARTED);
        StoryProgress.Start start = StoryProgress.classify(stage, beyond);
        // PENDING is returned without writing, so the question is asked again on the next check.
        if (start == StoryProgress.Start.PENDING) return start;

        // NEW gets its own reason; any other start reads LEGACY from the stage name, else progress
        // beyond Classic.
        String why = switch (start) {
            case NEW -> "a new character after its prologue";
            default -> "LEGACY".equals(stage)
                    ? "the character existed before the prologue"
                    : "DragonMineZ already holds progress beyond Classic";
        };
        // Stored here, so both the decision and the log line below happen once per character.
        prologue.m_128359_("storyStart", start.name());
        prologue.m_128359_("storyStartWhy", why);
        if (start == StoryProgress.Start.NEW) {
            DMZSparking.LOGGER.info("[Story] {}: taken over by the Dynamic Story ({}) - the main story starts at DragonMineZ' Classic.",
                    player.m_36316_().getName(), why);
        } else {
            DMZSparking.LOGGER.warn("[Story] {}: NOT taken over by the Dynamic Story ({}) - DragonMineZ' quest tree runs this character; nothing is reordered, no reward repeated, no scene forced. Dynamic World on DragonMineZ 2.2 is for new characters.",
                    player.m_36316_().getName(), why);
        }
        return start;
    }

    /** Plans every scheduled event that follows the quest just completed. */
    private static void planAfter(ServerPlayer player, CompoundTag record, String questKey) {
        // Missing stats give null quest data; the completion predicate below then answers false
        // for every quest.
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        PlayerQuestData pqd = data == null ? null : data.getPlayerQuestData();
        Set<String> resolved = new LinkedHashSet<>(resolvedEvents(record, pqd));
        resolved.addAll(StoryProgress.pastArrivals(StoryEvents.all(),
                pqd == null ? q -> false : pqd::isQuestCompleted));
        // Each scheduled event triggered by this quest and plannable is placed at the current time
        // of its own clock; reschedule is used, so the time is set again on a later completion of
        // the same quest.
        for (StoryEvent event : StoryEvents.all()) {
            if (event.trigger() == StoryEvent.Trigger.SCHEDULED
                    && StoryProgress.triggeredBy(event.afterQuest(), questKey, true)
                    && StoryProgress.mayPlan(event, resolved)) {
                long at = clockNow(player, record, event.clock());
                PrologueState.reschedule(record, event.id(), at);
                DMZSparking.LOGGER.info("[Story] {}: {} seen completing - {} planned at {} {}, due after {} ticks of that clock.",
                        player.m_36316_().getName(), questKey, event.id(), at, event.clock(), event.delay());
            }
        }
    }

    /**
     * Without quest data the stored era is used as is; otherwise events carried by resolved tokens
     * and completions may move the effective era.
     */
    static Era eraOf(CompoundTag record, PlayerQuestData pqd) {
        Era stored = Era.of(record);
        if (pqd == null) return stored;
        return StoryProgress.effectiveEra(stored, StoryEvents.all(),
                StoryProgress.carried(StoryEvents.all(), PrologueState.resolved(record), pqd::isQuestCompleted));
    }

    /** The tokens of every world arrival. */
    static Set<String> arrivalTokens() {
        // Collects the resolved token of every WORLD_ARRIVAL event, in StoryEvents order.
        Set<String> out = new LinkedHashSet<>();
        for (StoryEvent event : StoryEvents.all()) {
            if (event.kind() == StoryEvent.Kind.WORLD_ARRIVAL) out.add(event.resolvedToken());
        }
        return out;
    }

    /** Writes the personal era once: PROLOGUE for a new record, read from DragonMineZ' completions for a legacy one. */
    static void ensureEra(ServerPlayer player, CompoundTag record, PlayerQuestData pqd) {
        // Once an era is stored this returns at once, so a later change of stage or completions
        // never rewrites it here; advancing is left to resolve.
        if (Era.stored(record)) return;
        Era era = Era.PROLOGUE;
        // Only a LEGACY stage reads the era from completions; any other stage starts at PROLOGUE.
        if (PrologueState.stage(record) == PrologueState.Stage.LEGACY) {
            era = legacyEra(resolvedEvents(record, pqd));
        }
        record.m_128359_("era", era.name());
        DMZSparking.LOGGER.info("[Story] {}: personal era written for the first time: {} ({}).",
                player.m_36316_().getName(), era,
                PrologueState.stage(record) == PrologueState.Stage.LEGACY
                        ? "legacy record, read from DragonMineZ' completions" : "new record");
    }

    /** The latest era set by any resolved event. */
    public static Era legacyEra(Set<String> resolved) {
        // The latest era by ordinal among resolved events wins: resolved events setting eras of
        // ordinal 2 and 5 give the one of ordinal 5; with none resolved the answer stays PROLOGUE.
        Era era = Era.PROLOGUE;
        for (StoryEvent event : StoryEvents.all()) {
            if (event.setsPersonalEra() != null && resolved.contains(event.resolvedToken())
                    && event.setsPersonalEra().ordinal() > era.ordinal()) {
                era = event.setsPersonalEra();
            }
        }
        return era;
    }

    /** Server time is read from the overworld; any other clock is the owner's active ticks. */
    static long clockNow(ServerPlayer player, CompoundTag record, StoryEvent.Clock clock) {
        // The overworld's time is used so every player shares one server clock; if the overworld
        // is absent the player's own level stands in.
        if (clock == StoryEvent.Clock.SERVER_TIME) {
            ServerLevel overworld = player.m_20194_().m_129880_(Level.f_46428_);
            return overworld != null ? overworld.m_46467_() : player.m_284548_().m_46467_();
        }
        // Any other clock is the active time that onPlayerTick adds in steps of 100 ticks.
        return PrologueState.activeTicks(record);
    }

    /**
     * Galaxy data that cannot be read gives null, which is handed to the gate as an unknown planet
     * state.
     */
    static GalaxyState.PlanetState planetState(MinecraftServer server, String planet) {
        try {
            return GalaxyState.planetState(GalaxyState.of(server).data(), planet);
        } catch (Exception unreadable) {
            return null;
        }
    }

    /**
     * The time is the event's clock now; it is logged only when schedule reports that it wrote it.
     */
    private static void plan(ServerPlayer player, CompoundTag record, StoryEvent event) {
        long at = clockNow(player, record, event.clock());
        if (PrologueState.schedule(record, event.id(), at)) {
            DMZSparking.LOGGER.info("[Story] {}: {} planned at {} {} - due after {} ticks of that clock.",
                    player.m_36316_().getName(), event.id(), at, event.clock(), event.delay());
        }
    }

    /** Plans the personal scheduled events that follow no quest and whose required events are resolved. */
    private static void scheduleReady(ServerPlayer player, CompoundTag record, PlayerQuestData pqd) {
        // Only personal scheduled events with no trigger quest, not yet planned, whose required
        // events are all resolved and that mayPlan allows are planned.
        Set<String> resolved = resolvedEvents(record, pqd);
        for (StoryEvent event : StoryEvents.all()) {
            if (event.personal() && event.trigger() == StoryEvent.Trigger.SCHEDULED
                    && PrologueState.scheduledAt(record, event.id()) == null && event.afterQuest().isEmpty()
                    && resolved.containsAll(event.requiredEvents()) && StoryProgress.mayPlan(event, resolved)) {
                plan(player, record, event);
            }
        }
    }

    /** Resolves the event the quest closes, advances the era, and plans what became ready. */
    static void resolve(ServerPlayer player, String questKey) {
        // Only the event's closing quest resolves it; any other quest of the event returns here.
        StoryEvent event = StoryEvents.forQuest(questKey);
        if (event == null || !questKey.equals(event.closingQuest())) return;
        CompoundTag record = PrologueState.record(player);
        // A player without a prologue record keeps nothing of the event.
        if (record == null) return;
        String name = player.m_36316_().getName();
        // The token is written and logged only the first time; repeated completions change
        // nothing.
        if (PrologueState.resolve(record, event.resolvedToken())) {
            DMZSparking.LOGGER.info("[Story] {}: {} resolved ({}).", name, event.id(), event.resolvedToken());
        }
        // Era.advance decides whether the event's era is a step forward; it is logged only when it
        // moved.
        if (event.setsPersonalEra() != null && Era.advance(record, event.setsPersonalEra())) {
            DMZSparking.LOGGER.info("[Story] {}: personal era is now {}.", name, event.setsPersonalEra());
        }
        // Runs after the token and era are written, so events that waited on this one are planned
        // now.
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        scheduleReady(player, record, data == null ? null : data.getPlayerQuestData());
    }

    /** Skips the wait for the next scheduled event, if the world rule and the gate allow it. */
    public static String skip(ServerPlayer player) {
        // The skip rule is a world setting; without it Skip.allowed is expected to refuse.
        net.minecraft.server.MinecraftServer server = player.m_20194_();
        boolean rule = GalaxyEvents.skipRule(server);
        ServerPlayer owner = Stages.controllerOf(player);
        // With no controller found the requester counts as the driver.
        boolean driver = owner == null || owner.m_20148_().equals(player.m_20148_());

        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        CompoundTag prologue = PrologueState.record(player);
        // No stats, no record, a closed story or a paused participant all answer NOT_SCHEDULED
        // without touching anything.
        if (data == null || prologue == null || !PrologueState.storyOpen(prologue)
                || ParticipantPause.story(player) != null) {
            return Skip.line(Skip.Outcome.NOT_SCHEDULED);
        }
        PlayerQuestData pqd = data.getPlayerQuestData();
        // Always the MANDATORY order, whether or not films are on.
        Pick pick = pick(SagaOrder.MANDATORY, StoryController::questKeysOf,
                pqd::isQuestCompleted, pqd::isQuestAccepted);
        StoryEvent event = pick == null ? null : StoryEvents.forQuest(pick.questKey());
        StoryEvent staged = event == null ? null : WorldArrivals.arrivalFor(event);
        // A scheduled arrival in front of the quest is the wait to skip.
        if (staged != null && staged.trigger() == StoryEvent.Trigger.SCHEDULED) event = staged;

        Long scheduledAt = event == null ? null : PrologueState.scheduledAt(prologue, event.id());
        // With no event, now stays 0; an event without a clock is read on the owner's active
        // ticks.
        long now = event == null ? 0L
                : clockNow(player, prologue, event.clock() == null ? StoryEvent.Clock.OWNER_ACTIVE : event.clock());
        Skip.Outcome outcome = Skip.allowed(rule, driver, event, resolvedEvents(prologue, pqd),
                eraOf(prologue, pqd), p -> planetState(server, p), scheduledAt, now);
        if (outcome == Skip.Outcome.OK) {
            // The new time comes from Skip.dueNowAt, and the nudge at the current level time makes
            // the very next tick run a check.
            PrologueState.reschedule(prologue, event.id(), Skip.dueNowAt(event, now));
            nudge(player.m_20148_(), player.m_284548_().m_46467_());
            GalaxyEvents.chronicle(server, player, "skipped the wait for " + event.id() + " at active tick " + now);
            DMZSparking.LOGGER.info("[Story] {} skipped the wait for {} (world rule {} on; active tick {}).",
                    player.m_36316_().getName(), event.id(), "allowPersonalWaitSkip", now);
        }
        return Skip.line(outcome);
    }

    /**
     * Whether the controller is driven through {@code event} right now: his next mandatory quest is one of its
     * reachable quests and its gate is open for him.
     */
    static boolean drives(ServerPlayer controller, StoryEvent event) {
        // Any missing piece, or a story not yet open, means not driven.
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, controller).orElse(null);
        if (data == null || data.getStatus() == null || !data.getStatus().isHasCreatedCharacter()
                || data.getPlayerQuestData() == null || !PrologueState.storyOpen(controller)) {
            return false;
        }
        PlayerQuestData pqd = data.getPlayerQuestData();
        Pick pick = pick(SagaOrder.MANDATORY, StoryController::questKeysOf,
                pqd::isQuestCompleted, pqd::isQuestAccepted);
        // The controller's next mandatory quest must belong to the event and be reachable in it.
        if (pick == null || !event.quests().contains(pick.questKey()) || !event.reachable(pick.questKey())) {
            return false;
        }
        CompoundTag record = PrologueState.record(controller);
        // Both the stored takeover answer and an open gate, world arrivals included, are required.
        return record != null
                && StoryProgress.driven(StoryProgress.stored(record))
                && gate(controller, record, pqd, event) == null;
    }

    // ---- the driver's hands and eyes ----------------------------------------------------------

    static List<String> questKeysOf(String sagaId) {
        // Keys have the form saga id, colon, quest id: saga "sagaA" with quest id 3 gives
        // "sagaA:3". An unknown saga or a saga without quests gives an empty list, which pick
        // passes over.
        Saga saga = QuestRegistry.getSaga(sagaId);
        if (saga == null || saga.getQuests() == null) return List.of();
        return saga.getQuests().stream().map(q -> sagaId + ":" + q.getId()).toList();
    }

    /** A player to whom a quest may be offered: alive, on solid ground, not riding, not fighting. */
    static boolean safe(ServerPlayer player) {
        // Without a quest that names it, any world in this mod's own namespace is unsafe.
        return safe(player, false);
    }

    /** As {@link #safe(ServerPlayer)}; the mod's own worlds count only when the quest names them. */
    static boolean safe(ServerPlayer player, boolean ownWorld) {
        // Dead, airborne or riding players are never offered a quest.
        if (!player.m_6084_() || !player.m_20096_() || player.m_20159_()) return false;
        // The namespace test covers every dimension whose id starts "dmzsparking:".
        if (!ownWorld && player.m_284548_().m_46472_().m_135782_().m_135827_().equals("dmzsparking")) {
            return false;
        }
        // Arena matches, queues, ways back and arena events are checked last.
        return !busyFighting(player);
    }

    /** What holds the player, first reason first. */
    static String unsafeWhy(boolean alive, boolean onGround, boolean riding, boolean ownWorld, boolean fighting) {
        // The first reason in this order wins: respawn, fight, mount, own world, landing. Example:
        // alive, airborne and riding gives the mount line, because riding is tested before
        // landing; with nothing else holding, a grounded player is only waiting for the settle
        // time.
        if (!alive) return "respawn first";
        if (fighting) return "finish your fight, or leave the arena queue";
        if (riding) return "get off your mount";
        if (ownWorld) return "return to your own world";
        return onGround ? "a moment of calm" : "land on solid ground";
    }

    /** Self-check of {@link #unsafeWhy} and of which reasons show a required hold. */
    public static java.util.List<String> quietCheck() {
        // Each case pins one step of the priority order above; the last one also checks the UNSAFE
        // status line shows no "?".
        java.util.List<String> wrong = new java.util.ArrayList<>();

        if (!unsafeWhy(true, false, false, false, false).contains("land")
                || !unsafeWhy(true, true, true, false, false).contains("mount")
                || !unsafeWhy(true, true, false, false, true).contains("fight")
                || !unsafeWhy(false, false, true, true, true).contains("respawn")
                || !unsafeWhy(true, false, true, false, false).contains("mount")
                || !unsafeWhy(true, true, false, true, false).contains("world")
                || StoryStatus.Reason.UNSAFE.line(unsafeWhy(true, false, false, false, false)).contains("?")) {
            wrong.add("the quiet moment does not name what holds the player, or names it in the wrong order");
        }

        // requiredHold must show the story's own hold for UNSAFE, SCHEDULED and PREREQUISITE when
        // the boolean is true, and nothing when it is false or for ACTIVE, RESERVED and
        // MANUAL_START.
        if (!"x".equals(StoryStatus.requiredHold("UNSAFE", "x", true))
                || !"x".equals(StoryStatus.requiredHold("SCHEDULED", "x", true))
                || !"x".equals(StoryStatus.requiredHold("PREREQUISITE", "x", true))
                || StoryStatus.requiredHold("UNSAFE", "x", false) != null
                || StoryStatus.requiredHold("ACTIVE", "x", true) != null
                || StoryStatus.requiredHold("RESERVED", "x", true) != null
                || StoryStatus.requiredHold("MANUAL_START", "x", true) != null) {
            wrong.add("all of DragonMineZ' conditions ticked can hide the story's own hold, or a quest that may start shows one");
        }

        return wrong;
    }

    /** Whether the requirements, nested groups included, name the dimension. */
    static boolean namesWorld(QuestPrerequisites req, String dimension) {
        // No requirements, or no condition list, never names a world.
        if (req == null || req.conditions() == null) return false;
        for (QuestPrerequisites.Condition c : req.conditions()) {
            // The dimension id must match the full string exactly, namespace included.
            if (c.getType() == QuestPrerequisites.ConditionType.DIMENSION
                    && dimension.equals(c.getDimensionId())) {
                return true;
            }
            // Nested groups are searched recursively; the first match anywhere returns true.
            if (c.isNestedGroup() && namesWorld(c.getNested(), dimension)) return true;
        }
        return false;
    }

    /** In an arena match or its queue, on a way back, or held by an arena event. */
    static boolean busyFighting(ServerPlayer player) {
        // Any one of these makes the player busy: being in the active arena match, in its queue,
        // on either way back, or not free of an arena event.
        UUID id = player.m_20148_();
        var active = com.nornelio.dmzsparking.arena.v2.Guard.active();
        if (active != null && active.involves(id)) return true;
        if (com.nornelio.dmzsparking.arena.v2.Guard.queue().of(id) != null) return true;
        if (com.nornelio.dmzsparking.arena.v2.Return.has(player) || com.nornelio.dmzsparking.tournament.WayBack.has(player)) {
            return true;
        }
        return !com.nornelio.dmzsparking.arena.ArenaEvent.free(player);
    }

    // ---- starting and keeping ----------------------------------------------------------------

    private static void begin(ServerPlayer player, String questKey, Scenes.Entry scene, double battlePower) {
        // arrival is logged as PRESENT for every start made here.
        ServerLevel level = player.m_284548_();
        long now = level.m_46467_();
        Scenes.Arrival arrival = Scenes.Arrival.PRESENT;

        // Set around the call so onQuestStart and the resummon check let this start through;
        // finally clears it and drops the spawn plan even if the call throws.
        starting = true;
        Component refused;
        // The scope lifts the start biome only when the scene entry says so.
        try (DynamicStartScope scope = DynamicStartScope.open(questKey, scene.ignoreStartBiome())) {
            refused = QuestService.startQuest(player, questKey);
        } finally {
            starting = false;
            SpawnPlans.drop(player.m_20148_(), questKey);
        }
        // A refusal backs off for BACKOFF, 1200 ticks, before the next attempt.
        if (refused != null) {
            StoryState.backOff(player, now, BACKOFF);
            String answer = questKey + "|" + refused.getString();
            // put returns the previous answer: the same quest and reason as last time logs at
            // debug, a first or changed one at info.
            if (answer.equals(LAST_REFUSAL.put(player.m_20148_(), answer))) {
                DMZSparking.LOGGER.debug("[Story] DragonMineZ still does not start {} for {}: {}",
                        questKey, player.m_36316_().getName(), refused.getString());
            } else {
                DMZSparking.LOGGER.info("[Story] DragonMineZ did not start {} for {}: {}",
                        questKey, player.m_36316_().getName(), refused.getString());
            }
            return;
        }

        // Marked staged before the story state begins, and only for a start DragonMineZ accepted.
        StoryState.markStaged(player, questKey);
        player.m_5661_(Component.m_237115_("message.dmzsparking.story.begins")
                .m_130940_(net.minecraft.ChatFormatting.GOLD), false);

        // The danger line is sent only for a positive recommended battle power.
        if (scene.recommendedBP() > 0.0) {
            Prerequisites.Danger danger = RecommendedPower.judge(player, QuestRegistry.getQuest(questKey), questKey,
                    battlePower, scene.recommendedBP());
            player.m_5661_(Component.m_237110_("message.dmzsparking.story.recommended",
                    RecommendedPower.line(player, danger, battlePower, scene.recommendedBP()))
                    .m_130940_(Stages.dangerColour(danger)), false);
        }

        // The empty scene id means keep will not try to resummon anything for this start.
        StoryState.begin(player, questKey, "");
        // Followers get the same quest mirrored right after the controller's state is set.
        Stages.mirrorToFollowers(player);
        DMZSparking.LOGGER.info("[Story] {} started for {} ({}; {}).",
                questKey, player.m_36316_().getName(), arrival,
                scene.recommendedBP() > 0.0
                        ? RecommendedPower.line(player,
                                RecommendedPower.judge(player, QuestRegistry.getQuest(questKey), questKey, battlePower,
                                        scene.recommendedBP()), battlePower, scene.recommendedBP())
                        : "no recommendation");
    }

    /**
     * Looks after the running quest: closes it when completed, hands staged quests to their stage, and brings the
     * enemy back when the player returns to an open scene without it.
     */
    private static StoryStatus.Status keep(ServerPlayer player, PlayerQuestData pqd, String questKey,
                                           double battlePower) {
        // Each return of null leaves the quest running, except in the completed and
        // no-longer-accepted branches, where the quest is also cleared.
        ServerLevel level = player.m_284548_();
        StoryScenes scenes = StoryScenes.of(level.m_7654_());
        String sceneId = StoryState.activeScene(player);
        StoryEvent event = StoryEvents.forQuest(questKey);
        if (pqd.isQuestCompleted(questKey)) {
            // Inside a shared sequence the next quest follows before the event is closed.
            if (event != null && event.kind() == StoryEvent.Kind.SHARED_SCENE && !event.questAfter(questKey).isEmpty()) {
                StoryStatus.Status moved = Stages.sequenceStep(player, event, questKey, pqd);
                if (moved != null) {
                    // A CHECKPOINT step also clears the party's running quest as completed.
                    if (moved.reason() == StoryStatus.Reason.CHECKPOINT) clearParty(player, true);
                    return moved;
                }
                // With no step taken and a transition other than IMMEDIATE, the running quest is
                // cleared and nothing is closed or resolved here.
                if (event.transitionAfter(questKey) != StoryEvent.Transition.IMMEDIATE) {
                    clearParty(player, true);
                    return null;
                }
            }
            // Stage scenes, whose ids begin "stage:", are left to their stage; other scenes are
            // closed.
            if (!sceneId.isEmpty() && !sceneId.startsWith("stage:")) scenes.close(sceneId);
            if (event != null && event.staged()) Stages.finished(level.m_7654_(), event, player.m_20148_());
            resolve(player, questKey);
            clearParty(player, true);
            return null;
        }
        // Any status other than accepted or failed clears the quest without resolving anything.
        if (pqd.getQuestStatus(questKey) != PlayerQuestData.QuestStatus.ACCEPTED
                && pqd.getQuestStatus(questKey) != PlayerQuestData.QuestStatus.FAILED) {
            clearParty(player, false);
            return null;
        }
        // A staged quest is kept by its stage unless its start is freed.
        if (StoryModules.arrivals() && event != null && event.staged() && event.quests().contains(questKey)
                && !Stages.startFreed(questKey)) {
            return Stages.keep(player, pqd, event, battlePower);
        }
        // A failed quest the player starts himself waits for him to start it again.
        if (ManualStart.retriesByStart(pqd.getQuestStatus(questKey) == PlayerQuestData.QuestStatus.FAILED,
                ManualStart.playersToStart(questKey))) {
            return new StoryStatus.Status(StoryStatus.Reason.MANUAL_START, null);
        }
        // With button resummons, a living enemy keeps things quiet; otherwise the player is told
        // to summon it.
        if (ManualStart.resummonsByButton(questKey)) {
            return ManualStart.living(level.m_7654_(), player, questKey) != null ? null
                    : new StoryStatus.Status(StoryStatus.Reason.MANUAL_RESUMMON, null);
        }
        if (event != null && !event.driven()) {
            return new StoryStatus.Status(StoryStatus.Reason.NOT_DRIVEN, event.id());
        }
        // Only a real, non-stage scene is watched for a missing enemy.
        if (sceneId.isEmpty() || sceneId.startsWith("stage:")) return null;

        StoryScenes.Scene scene = scenes.get(sceneId);
        // A missing, closed or other-dimension scene asks nothing more.
        if (scene == null || !scene.open() || !scene.dimension().equals(level.m_46472_().m_135782_())) return null;
        // The player must be within RETURN_RANGE, 64 blocks, of the scene block's centre.
        if (player.m_20182_().m_82554_(Vec3.m_82512_(scene.pos())) > RETURN_RANGE) return null;
        long now = level.m_46467_();
        CompoundTag tag = player.getPersistentData().m_128469_("dmzsparking_story");
        // The time stored under resummonAt holds off repeated tries after a refusal; an absent key
        // reads as 0, so the first try is never held.
        if (now < tag.m_128454_(RESUMMON_AT)) return null;

        UUID owner = scene.owner();
        ServerPlayer ownerPlayer = level.m_7654_().m_6846_().m_11259_(owner);
        // Keep.WAIT only when the owner is offline; RESUMMON therefore always has an online owner
        // below.
        Keep decision = decide(enemyPresent(level, owner, questKey, scene.pos()), ownerPlayer != null);
        if (decision == Keep.STAY) return null;
        if (decision == Keep.WAIT) return null;

        Vec3 stage = CrashSite.stage(scene.pos(), 0.0, 0.0);
        // The spawn plan puts the enemy on the scene's stage facing the returning player.
        SpawnPlans.register(level, owner, questKey, stage, yawTowards(stage, player.m_20182_()));
        starting = true;
        Component refused;
        try {
            // The summon is made for the scene owner, not for the player who came back.
            refused = QuestService.resummonQuest(ownerPlayer, questKey);
        } finally {
            starting = false;
            SpawnPlans.drop(owner, questKey);
        }
        if (refused != null) {
            // A refusal waits BACKOFF, 1200 ticks, before the next try on this player.
            tag.m_128356_(RESUMMON_AT, now + BACKOFF);
        }
        DMZSparking.LOGGER.info("[Story] {} returned to the scene of {} (owner {}) - {}.",
                player.m_36316_().getName(), questKey, ownerPlayer.m_36316_().getName(),
                refused == null ? "the enemy is back" : "DragonMineZ said: " + refused.getString());
        return null;
    }

    public enum Keep {
        STAY,
        WAIT,
        RESUMMON
    }

    /** An enemy on the scene stays; without one it is summoned again while its owner is online. */
    public static Keep decide(boolean enemyThere, boolean ownerOnline) {
        // An enemy present always stays; without one it comes back only while the owner is online.
        if (enemyThere) return Keep.STAY;
        return ownerOnline ? Keep.RESUMMON : Keep.WAIT;
    }

    /** Drops a mirrored scene once the player is no longer in its owner's party. */
    static void dropStaleMirror(ServerPlayer player) {
        String sceneId = StoryState.activeScene(player);
        if (sceneId.isEmpty()) return;
        StoryScenes.Scene scene = StoryScenes.of(player.m_20194_()).get(sceneId);
        // Only a scene owned by someone else can be a mirror.
        if (scene == null || scene.owner().equals(player.m_20148_())) return;
        ServerPlayer ownerPlayer = player.m_20194_().m_6846_().m_11259_(scene.owner());
        // An offline owner keeps the mirror in place; only a known owner in another party drops
        // it.
        if (ownerPlayer != null && !PartyManager.areInSameParty(player, ownerPlayer)) {
            StoryState.clear(player);
            DMZSparking.LOGGER.info("[Story] {} left the party of {} - the scene of {} stays with its owner.",
                    player.m_36316_().getName(), ownerPlayer.m_36316_().getName(), scene.questKey());
        }
    }

    /** Clears the running quest for the player and every follower on the same quest. */
    private static void clearParty(ServerPlayer player, boolean completed) {
        // Read before clear, which empties the player's running quest.
        String quest = StoryState.activeQuest(player);
        List<ServerPlayer> followers = Stages.followers(player);
        StoryState.clear(player);
        for (ServerPlayer member : followers) {
            // Followers on another quest, or on none, are left alone.
            if (member == null || !quest.equals(StoryState.activeQuest(member))) continue;
            StoryState.clear(member);
            // On completion each follower also resolves the quest when PartyLead allows it for a
            // follower with his own completion state.
            if (completed) {
                StatsData data = StatsProvider.get(StatsCapability.INSTANCE, member).orElse(null);
                boolean done = data != null && data.getPlayerQuestData() != null
                        && data.getPlayerQuestData().isQuestCompleted(quest);
                if (PartyLead.resolvesOnClear(StoryProgress.Lead.FOLLOW, done)) {
                    resolve(member, quest);
                }
            }
        }
    }

    /** Whether an enemy of this quest and scene owner is within search range. */
    static boolean enemyPresent(ServerLevel level, UUID owner, String questKey, BlockPos around) {
        // The block's box is grown by SEARCH_RANGE, 128 blocks, on every side.
        AABB box = new AABB(around).m_82400_(SEARCH_RANGE);
        for (Entity e : level.m_6249_((Entity) null, box,
                x -> x.getPersistentData().m_128441_("dmz_quest_key"))) {
            CompoundTag d = e.getPersistentData();
            // Both the quest key and the scene owner must match; an enemy of the same quest in
            // another player's scene does not count.
            if (questKey.equals(d.m_128461_("dmz_quest_key"))
                    && owner.toString().equals(sceneOwnerOf(level.m_7654_(), d))) {
                return true;
            }
        }
        return false;
    }

    static float yawTowards(Vec3 from, Vec3 to) {
        // Yaw is atan2 of dz and dx minus 90 degrees, so a target straight along +z gives 0 and
        // one along +x gives -90.
        double dx = to.f_82479_ - from.f_82479_;
        double dz = to.f_82481_ - from.f_82481_;
        return (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
    }

    /** The compass direction from {@code from} to the centre of {@code to}. */
    public static String compass(Vec3 from, BlockPos to) {
        // Aims at the block's centre. North is -z, so atan2(dx, -dz) is measured clockwise from
        // north: a target due east gives 90 degrees, 90 / 45 = 2, "east"; due south gives 180, 4,
        // "south".
        double dx = to.m_123341_() + 0.5 - from.f_82479_;
        double dz = to.m_123343_() + 0.5 - from.f_82481_;
        double angle = Math.toDegrees(Math.atan2(dx, -dz));
        // Negative angles are turned into 0 to 360, so west reads 270 rather than -90.
        if (angle < 0.0) angle += 360.0;
        String[] winds = {"north", "north-east", "east", "south-east", "south", "south-west", "west", "north-west"};
        // Rounding to the nearest 45 degrees and taking modulo 8 folds 350 degrees (7.78 rounds to
        // 8) back to north.
        return winds[(int) Math.round(angle / 45.0) % 8];
    }

    /** Why a summon asked from DragonMineZ' tree is refused, or null when DragonMineZ may answer. */
    public static Component manualResummonRefusal(ServerPlayer requester, String questKey) {
        // Null lets DragonMineZ answer: during this class's own starts, with the story off, or
        // without a requester or quest.
        if (starting || !dynamic() || requester == null || questKey == null) return null;
        try {
            // A failing check is logged and also answers null, so the summon is not blocked by it.
            return resummonRefusal(requester, questKey);
        } catch (RuntimeException failure) {
            DMZSparking.LOGGER.warn("[Story] the resummon check for {} on {} failed - DragonMineZ answers: {}",
                    requester.m_36316_().getName(), questKey, failure.toString());
            return null;
        }
    }

    private static Component resummonRefusal(ServerPlayer requester, String questKey) {
        // Film quests are told by their "movies_saga:" prefix.
        boolean film = questKey.startsWith("movies_saga:");
        FilmGate.Verdict filmVerdict = film ? FilmGate.of(requester) : null;
        StoryEvent event = StoryEvents.forQuest(questKey);
        boolean managed = PausedShare.managed(questKey);
        String pause = managed ? ParticipantPause.of(requester) : null;
        ServerPlayer controller = Stages.controllerOf(requester);
        // Filled by the gate's checks with the enemy that still lives.
        Entity[] living = new Entity[1];
        // The two living checks are passed as suppliers and only run if ResummonGate asks for
        // them.
        ResummonGate.Ask ask = new ResummonGate.Ask(starting, dynamic(), film,
                filmVerdict != null && filmVerdict.allowed(), managed, pause != null,
                ManualStart.playersToStart(questKey), event != null && event.staged() && StoryModules.arrivals(),
                () -> (living[0] = ManualStart.living(requester.m_20194_(), controller, questKey)) != null,
                () -> (living[0] = ManualStart.livingElsewhere(requester.m_20194_(), controller, questKey,
                        requester.m_9236_())) != null);
        ResummonGate.Verdict verdict = ResummonGate.verdict(ask);
        String name = requester.m_36316_().getName();
        // Each refusal logs and returns its line; any other verdict falls to the film site and
        // tower checks.
        switch (verdict) {
            case FILM_REFUSED:
                DMZSparking.LOGGER.info("[Story] {} asked DragonMineZ to summon {} again - refused beside the story ({}).",
                        name, questKey, filmVerdict.block().code());
                return filmVerdict.line();
            case ONE_LIVES: {
                // living[0] was set by whichever supplier answered that an enemy still lives.
                String where = ManualStart.where(living[0], requester);
                DMZSparking.LOGGER.info("[Story] {} asked to summon {} again - refused, one still lives ({}, {}).",
                        name, questKey, living[0].m_6095_().m_20675_(), where);
                return Component.m_237110_("message.dmzsparking.story.manual_living", living[0].m_5446_(), where);
            }
            case PAUSED:
                DMZSparking.LOGGER.info("[Story] {} asked to summon {} again - refused, {} is paused ({}); nobody shares a kill he cannot take part in.",
                        name, questKey, name, pause);
                return Component.m_237110_("message.dmzsparking.story.manual_paused", pause);
            case SCENE_BRINGS_IT:
                DMZSparking.LOGGER.info("[Story] {} asked DragonMineZ to summon {} again from the quest tree - refused, the scene brings the enemy back where the fight is.",
                        name, questKey);
                return Component.m_237110_("message.dmzsparking.story.manual_resummon", event.actorName());
            default: {
                // Outside a dynamic start, a film quest with an encounter site may be refused with
                // Encounters' description of where to go.
                if (MovieRegie.filmQuest(questKey) && DynamicStartScope.current() == null
                        && Encounters.siteOf(questKey) != null) {
                    String way = Encounters.press(requester, controller, questKey, true);
                    if (way != null && !way.isEmpty()) {
                        DMZSparking.LOGGER.info("[Story] {} asked to summon {} again away from the film's place - refused: {}",
                                name, questKey, way);
                        return Component.m_237113_(way);
                    }
                }
                // Last, the tower place may still refuse; null leaves the answer to DragonMineZ.
                String place = ClassicPlaces.towerStartRefusal(requester, questKey);
                return place == null ? null : Component.m_237113_(place);
            }
        }
    }

    /** A Start pressed in DragonMineZ' tree: the world starts the mandatory story, except quests the player starts. */
    @SubscribeEvent
    public static void onQuestStart(DMZEvent.QuestStartEvent event) {
        // This class's own starts, a story that is off, and events without a saga pass untouched.
        if (starting || !dynamic() || event.getSaga() == null) return;
        // Quests outside the mandatory order go to the film gate, and to MovieRegie only if the
        // gate left the start standing.
        if (!SagaOrder.isMandatory(event.getSaga().getId())) {
            FilmGate.refuse(event);
            if (!event.isCanceled()) MovieRegie.onStart(event);
            return;
        }
        CompoundTag starter = event.getPlayer() == null ? null : PrologueState.record(event.getPlayer());
        // Characters kept as BESTAND play DragonMineZ' tree as it is.
        if (starter != null && StoryProgress.stored(starter) == StoryProgress.Start.BESTAND) return;
        StoryEvents.forQuest(event.getQuestKey());
        // A quest the player starts himself is allowed unless treeHeld names something to wait
        // for.
        if (!refusesManualStart(true, ManualStart.playersToStart(event.getQuestKey()))) {
            String held = ManualStart.treeHeld(event.getPlayer(), event.getQuestKey());
            if (held != null && !held.isEmpty()) {
                event.setCanceled(true);
                event.getPlayer().m_5661_(Component.m_237113_(held).m_130940_(ChatFormatting.YELLOW), false);
                DMZSparking.LOGGER.info("[Story] {} pressed Start on {} in DragonMineZ' tree - held as START is: {}",
                        event.getPlayer().m_36316_().getName(), event.getQuestKey(), held);
                return;
            }
            if (event.getPlayer() != null) {
                DMZSparking.LOGGER.info("[Story] {} pressed Start on {} - DragonMineZ starts it; this one is the player's to start.",
                        event.getPlayer().m_36316_().getName(), event.getQuestKey());
            }
            return;
        }
        // Every other mandatory quest is cancelled here; the world starts it.
        event.setCanceled(true);
        if (event.getPlayer() != null) {
            String why = ManualStart.worldStarts(event.getPlayer());
            event.getPlayer().m_5661_(Component.m_237113_(why).m_130940_(ChatFormatting.GRAY), false);
            StoryStatus.Status status = StoryStatus.of(event.getPlayer());
            DMZSparking.LOGGER.info("[Story] {} pressed Start on {} - refused, the world starts the mandatory story ({}; told: {}).",
                    event.getPlayer().m_36316_().getName(), event.getQuestKey(),
                    status == null ? "no decision yet" : status.line(), why);
        }
    }

    public static boolean refusesManualStart(boolean mandatory, boolean playersToStart) {
        // Refuses only a mandatory quest that is not the player's to start; all three other
        // combinations are allowed.
        return mandatory && !playersToStart;
    }

    /** Records a completed quest for every credited member. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onQuestCompleted(DMZEvent.QuestCompletedEvent event) {
        // Runs at the lowest priority, after other listeners of the same event.
        if (!dynamic() || event.getPlayer() == null) return;
        // Each credited member is handled on his own record.
        for (ServerPlayer member : StoryProgress.credited(event.getPlayer(), event.getPartyMembers())) {
            // The next tick runs a check, so the next quest is looked at right away.
            nudge(member.m_20148_(), member.m_9236_().m_46467_() + 1L);
            String pause = ParticipantPause.story(member);
            // A paused member keeps his records untouched; only a staged event that this quest
            // closes is marked finished.
            if (pause != null) {
                StoryEvent closed = StoryEvents.forQuest(event.getQuestKey());
                if (closed != null && closed.staged() && event.getQuestKey().equals(closed.closingQuest())) {
                    Stages.finished(member.m_20194_(), closed, member.m_20148_());
                }
                DMZSparking.LOGGER.info("[Story] {} completed {} in DragonMineZ while the story is paused for him ({}) - nothing of ours written, his records kept.",
                        member.m_36316_().getName(), event.getQuestKey(), pause);
                continue;
            }
            CompoundTag own = PrologueState.record(member);
            if (own != null) {
                // The completion is observed before planning, so events triggered by this quest
                // are planned in the same handler.
                StoryProgress.observe(own, event.getQuestKey());
                planAfter(member, own, event.getQuestKey());
            }
            StoryEvent staged = StoryEvents.forQuest(event.getQuestKey());
            // Inside a shared sequence with a quest still to follow, the running quest is left for
            // keep to move on.
            boolean midSequence = staged != null && staged.kind() == StoryEvent.Kind.SHARED_SCENE
                    && !staged.questAfter(event.getQuestKey()).isEmpty();
            if (event.getQuestKey().equals(StoryState.activeQuest(member)) && !midSequence) {
                String sceneId = StoryState.activeScene(member);
                // Stage scenes, with the "stage:" prefix, are not closed here.
                if (!sceneId.isEmpty() && !sceneId.startsWith("stage:")) {
                    StoryScenes.of(member.m_20194_()).close(sceneId);
                }
                StoryState.clear(member);
            }
            // Only the event's closing quest finishes its stage.
            if (staged != null && staged.staged() && event.getQuestKey().equals(staged.closingQuest())) {
                Stages.finished(member.m_20194_(), staged, member.m_20148_());
            }
            // resolve returns early for any quest that does not close an event.
            resolve(member, event.getQuestKey());
            ClassicScenes.onCompleted(member, event.getQuestKey());
        }
    }

    // ---- quest enemies and their owners ----------------------------------------------------------

    static final double RETURN_RANGE = 64.0;
    /**
     * Used as the growth on every side of the enemy search box.
     */
    static final double SEARCH_RANGE = 128.0;
    /**
     * 1200 ticks, 60 seconds at 20 ticks a second, both for refused starts and refused summons.
     */
    static final long BACKOFF = 1200L;
    /**
     * Key inside the player's "dmzsparking_story" data holding the earliest time of the next
     * resummon.
     */
    private static final String RESUMMON_AT = "resummonAt";

    /** True while this class itself starts or summons a quest through DragonMineZ. */
    static boolean starting;

    /** Whether the player fights for the enemy's scene: by its stage session, else by its quest owner. */
    static boolean fightsFor(ServerPlayer player, Entity enemy) {
        // A stage session the enemy belongs to decides first; its quest owner decides only when
        // there is none.
        UUID session = WaitingActor.sessionOf(enemy);
        if (session != null) {
            StageSession carrying = StageSessions.bySessionId(session);
            if (carrying != null) {
                // An offline controller leaves only the session's own members.
                ServerPlayer current = carrying.controller() == null
                        ? null : player.m_20194_().m_6846_().m_11259_(carrying.controller());
                // Players the session owns, or those in the online controller's party, fight for
                // the enemy.
                return carrying.owns(player.m_20148_())
                        || (current != null && PartyManager.areInSameParty(player, current));
            }
        }
        // An enemy without the owner tag gives an empty string, which matches no player and cannot
        // be parsed, so the answer is false.
        return fightsFor(player, enemy.getPersistentData().m_128461_("dmz_quest_owner"));
    }

    /** The scene owner's id: the controller of the recorded player, or the recorded id if he is offline. */
    public static String sceneOwnerId(net.minecraft.server.MinecraftServer server, String recorded) {
        // The online recorded player's controller, as an id string; an offline or unparsable
        // record is returned as it is.
        ServerPlayer owner = taggedPlayer(server, recorded);
        ServerPlayer leader = owner == null ? null : Stages.controllerOf(owner);
        return leader == null ? recorded : leader.m_20149_();
    }

    /**
     * Null when the recorded player is offline or the record is not an id.
     */
    public static ServerPlayer sceneOwner(net.minecraft.server.MinecraftServer server, String recorded) {
        ServerPlayer owner = taggedPlayer(server, recorded);
        return owner == null ? null : Stages.controllerOf(owner);
    }

    /** The scene owner kept on the entity, else derived from its quest owner. */
    public static String sceneOwnerOf(net.minecraft.server.MinecraftServer server, CompoundTag source) {
        // The tag written on joining wins, so the owner stays fixed for the fight even if parties
        // change.
        String scene = source.m_128461_(SCENE_OWNER_TAG);
        return !scene.isEmpty() ? scene
                : sceneOwnerId(server, source.m_128461_("dmz_quest_owner"));
    }

    /**
     * Null when that owner is offline.
     */
    public static ServerPlayer sceneOwnerPlayer(net.minecraft.server.MinecraftServer server, CompoundTag source) {
        return taggedPlayer(server, sceneOwnerOf(server, source));
    }

    /**
     * The scene owner of one quest attempt, remembered per accepted time so that every enemy of the same attempt
     * keeps the same owner.
     */
    static String ownerOfAttempt(net.minecraft.server.MinecraftServer server, String attemptOwner, String questKey) {
        // An offline attempt owner is his own scene owner, and nothing is remembered.
        ServerPlayer attempt = taggedPlayer(server, attemptOwner);
        if (attempt == null) return attemptOwner;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, attempt).orElse(null);
        // -1 marks an unknown accepted time.
        long acceptedAt = data == null ? -1L
                : data.getPlayerQuestData().getQuestAcceptedGameTime(questKey);
        // Remembered per quest key under the attempt owner's classic data.
        CompoundTag protagonists = ClassicScenes.classic(attempt).m_128469_(ATTEMPT_OWNERS);
        CompoundTag kept = protagonists.m_128469_(questKey);
        // A remembered owner of the same attempt is reused, so every enemy of one attempt shares
        // one owner.
        String owner = keptOwner(kept, acceptedAt);
        if (owner != null) return owner;
        owner = sceneOwnerId(server, attemptOwner);
        // Without a known accepted time there is no attempt to remember it for.
        if (acceptedAt >= 0L) {
            CompoundTag entry = new CompoundTag();
            entry.m_128356_("attempt", acceptedAt);
            entry.m_128359_("owner", owner);
            protagonists.m_128365_(questKey, entry);
            // The updated compound is written back under the same key.
            ClassicScenes.classic(attempt).m_128365_(ATTEMPT_OWNERS, protagonists);
        }
        return owner;
    }

    /** The remembered owner, if the entry belongs to the same attempt. */
    static String keptOwner(CompoundTag entry, long acceptedAt) {
        // Example: an entry with attempt 5000 and owner "x" gives "x" for acceptedAt 5000 and null
        // for 6000; an empty owner or an unknown time gives null.
        return acceptedAt >= 0L && entry.m_128454_("attempt") == acceptedAt
                && !entry.m_128461_("owner").isEmpty() ? entry.m_128461_("owner") : null;
    }

    /** Tags a joining quest enemy with its scene owner, kept for the whole fight. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onQuestEnemyJoin(net.minecraftforge.event.entity.EntityJoinLevelEvent event) {
        // Client-side joins are ignored.
        if (event.getLevel().m_5776_()) return;
        CompoundTag tag = event.getEntity().getPersistentData();
        // Only quest enemies with both tags and no scene owner yet are tagged, so rejoining keeps
        // the first owner.
        if (!tag.m_128441_("dmz_quest_owner") || !tag.m_128441_("dmz_quest_key")
                || tag.m_128441_(SCENE_OWNER_TAG)) return;
        String owner = ownerOfAttempt(event.getLevel().m_7654_(),
                tag.m_128461_("dmz_quest_owner"), tag.m_128461_("dmz_quest_key"));
        tag.m_128359_(SCENE_OWNER_TAG, owner);
        // Logged only when the scene owner differs from the player who started the quest.
        if (!owner.equals(tag.m_128461_("dmz_quest_owner"))) {
            DMZSparking.LOGGER.info("[Story] {} for {}: started by {}, scene of {} - kept for the whole fight.",
                    event.getEntity().m_6095_().m_20675_(), tag.m_128461_("dmz_quest_key"),
                    tag.m_128461_("dmz_quest_owner"), owner);
        }
    }

    private static ServerPlayer taggedPlayer(net.minecraft.server.MinecraftServer server, String recorded) {
        // A missing server, or a null or empty record, is no player.
        if (server == null || recorded == null || recorded.isEmpty()) return null;
        try {
            // An id that is not a UUID is no player rather than an exception.
            return server.m_6846_().m_11259_(UUID.fromString(recorded));
        } catch (IllegalArgumentException notAnAccount) {
            return null;
        }
    }

    /** Whether the player is the recorded owner or in his party. */
    static boolean fightsFor(ServerPlayer player, String recorded) {
        // The recorded owner himself always fights for it, whether or not he is online.
        if (recorded.equals(player.m_20149_())) return true;
        ServerPlayer owner;
        try {
            owner = player.m_20194_().m_6846_().m_11259_(UUID.fromString(recorded));
        } catch (IllegalArgumentException notAnAccount) {
            return false;
        }
        // Otherwise only members of an online owner's party do.
        return owner != null && PartyManager.areInSameParty(player, owner);
    }

    /** Quest enemies do not target players outside their scene, nor while down or calm. */
    @SubscribeEvent
    public static void onTarget(LivingChangeTargetEvent event) {
        // With the story off, or on the client, targeting is left alone.
        if (!dynamic() || event.getEntity().m_9236_().m_5776_()) return;
        // A downed enemy may target nobody, and the blocked target is recorded on it.
        if (event.getNewTarget() != null && Stages.isDown(event.getEntity())) {
            event.setCanceled(true);
            Stages.blocked(event.getEntity(), Stages.Blocked.TARGET);
        } else if (event.getNewTarget() != null && Stages.isCalm(event.getEntity())) {
            event.setCanceled(true);
        } else if (event.getNewTarget() instanceof ServerPlayer player) {
            CompoundTag source = event.getEntity().getPersistentData();
            if (source.m_128441_("dmz_quest_owner") && !fightsFor(player, event.getEntity())) {
                event.setCanceled(true);
            }
        }
    }

    /**
     * Quest enemies and players outside their scene cannot hurt each other; an outsider who attacks one is told,
     * now and then, whose enemy it is.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(LivingAttackEvent event) {
        // Same story and side checks as onTarget.
        if (!dynamic() || event.getEntity().m_9236_().m_5776_()) return;

        // A quest enemy cannot hurt a player outside its scene; this is tested first.
        if (event.getEntity() instanceof ServerPlayer victim && event.getSource().m_7639_() != null
                && event.getSource().m_7639_().getPersistentData().m_128441_("dmz_quest_owner")
                && !fightsFor(victim, event.getSource().m_7639_())) {
            event.setCanceled(true);
            return;
        }

        // From here on the victim is a quest enemy and the attacker must be a player outside its
        // scene.
        CompoundTag source = event.getEntity().getPersistentData();
        if (!source.m_128441_("dmz_quest_owner")) return;
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)) return;
        String recorded = source.m_128461_("dmz_quest_owner");
        if (fightsFor(player, event.getEntity())) return;
        // The player named in the notice is the stage session's controller if there is one, else
        // the recorded quest owner.
        StageSession carrying = StageSessions.bySessionId(WaitingActor.sessionOf(event.getEntity()));
        UUID attempt = carrying != null && carrying.controller() != null
                ? carrying.controller() : UUID.fromString(recorded);
        ServerPlayer owner = player.m_20194_().m_6846_().m_11259_(attempt);
        // Cancelled whether or not the attacker is told this time.
        event.setCanceled(true);
        // One notice key per attacker and entity, so hitting two protected enemies gives two
        // separate notices.
        String key = player.m_20149_() + "/" + event.getEntity().m_19879_();
        long now = player.m_9236_().m_46467_();
        // Wreck.shouldNotice compares the last notice time with now, so the message is sent now
        // and then instead of on every hit.
        if (Wreck.shouldNotice(PROTECTED_NOTICE.get(key), now)) {
            PROTECTED_NOTICE.put(key, now);
            player.m_5661_(Component.m_237110_(
                    "message.dmzsparking.story.protected",
                    owner != null ? owner.m_36316_().getName() : "somebody else")
                    .m_130940_(net.minecraft.ChatFormatting.RED), false);
        }
    }

}
