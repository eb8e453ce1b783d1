/*
 * Runs the Frost Demon prologue as a server-side step machine whose current step lives in the
 * player's prologue record. Forge events for ticks, login, respawn, dimension changes, mounting
 * and entity joins read that step, and advance writes the next one, runs its entry action and
 * refreshes the guide beacon. Session timers and marks sit in concurrent maps keyed by player UUID
 * and are emptied on logout, at server stop and on a test start. The last step spawns an
 * owner-tagged capsule, counts down while its owner sits in it, then starts a capsule journey or a
 * direct landing whose proof writes arrival and end together.
 */
package com.nornelio.dmzsparking.origin;

import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.FriezaCapsuleEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.rewards.SkillReward;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.world.dimension.OtherworldDimension;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.galaxy.PrologueState;
import com.nornelio.dmzsparking.galaxy.Prologues;
import com.nornelio.dmzsparking.hud.StatusBoard;
import com.nornelio.dmzsparking.space.ShipVoyage;
import com.nornelio.dmzsparking.space.SpaceLayout;
import com.nornelio.dmzsparking.space.StarSystem;
import com.nornelio.dmzsparking.story.Present;
import com.nornelio.dmzsparking.story.QuestMark;
import com.nornelio.dmzsparking.story.StoryPause;
import com.nornelio.dmzsparking.story.StoryTracker;
import com.nornelio.dmzsparking.travel.Journey;
import com.nornelio.dmzsparking.travel.Journeys;
import com.nornelio.dmzsparking.travel.PodTakeover;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The Frost Demon's prologue aboard the Frieza ship: waking in the sick bay, the ki lesson, the
 * duty orders, the difficulty, the flight to the dome, the combat lesson and the capsule launch to
 * Earth.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class FrostPrologue {

    /**
     * Holds only static members and event handlers; no instance is ever made.
     */
    private FrostPrologue() {
    }

    public static final boolean SWITCHED_ON = true;

    /** The ship's origin name and the race this prologue belongs to. */
    public static final String ORIGIN = "frieza_ship";
    /**
     * Also handed to the StartTraining hosts as their race and checked against the Prologues table
     * in probe.
     */
    public static final String RACE = "frostdemon";

    /** Spot names from the ship's data. */
    static final String SICK_BAY = "ankunft";
    /**
     * Each name is looked up through OriginWorld.FROST.spot; a name the ship's data lacks yields
     * null, which callers treat as no spot: near answers false, refreshGuide clears the guide and
     * ensureCapsule places nothing.
     */
    static final String DOME = "kuppel";
    static final String COMMAND = "kommandoraum";
    static final String CAPSULE = "kapsel";
    /**
     * Serves both as the target of the combat lesson's guide and as the position of the instructor
     * host that runs the drill.
     */
    static final String INSTRUCTOR = "ausbilder";

    /** Horizontal reach around the dome spot that counts as standing on it. */
    static final double DOME_REACH = 8.0;
    /** How far below the dome spot still counts as standing on it. */
    static final double DOME_BELOW = 2.0;
    /** Horizontal reach around the command room spot. */
    static final double COMMAND_REACH = 4.0;

    /** The countdown in the capsule, in ticks. */
    static final int LAUNCH_TICKS = 60;

    /** New capsules are spread over this many places, this many blocks apart. */
    static final int CAPSULE_SPACING = 3;
    /**
     * Example: with 7 prologue capsules already inside the ship box, the new one takes place 7 mod
     * 5 = 2 and stands 2 × 3 = 6 blocks along x from the capsule spot's centre.
     */
    static final int CAPSULE_PLACES = 5;

    /** Tags that mark a prologue capsule and its owner. */
    static final String CAPSULE_TAG = "dmzsparking_frost_capsule";
    /**
     * The owner's UUID is appended to this prefix as a second entity tag; ownerOf parses it back
     * out.
     */
    static final String OWNER_TAG = "dmzsparking_frost_capsule_owner:";

    /** Keys in the prologue record. */
    static final String LESSON_DONE = "lessonDone";
    /**
     * EARNED holds a string list of "skill:level" entries written by earn and replayed by
     * ensureEarned; LESSON_DONE is removed on every advance, so a lesson flag never carries into
     * the next step; LANDING is the key conclude drops.
     */
    static final String EARNED = "earnedSkills";
    static final String LANDING = "landing";

    /** Distance of the ship in space from Namek's centre, toward Earth. */
    static final double SHIP_OFF_NAMEK = 1500.0;

    /**
     * The steps in story order; next simply takes the following constant, so reordering the
     * constants reorders the prologue. The first three resume in the sick bay, the rest at the
     * hangar, which probe requires of the flight and difficulty steps.
     */
    public enum Step {
        ERWACHEN("frost.erwachen", SICK_BAY),
        KI("frost.ki", SICK_BAY),
        BEFEHL("frost.befehl", SICK_BAY),
        SCHWIERIGKEIT("frost.schwierigkeit", "hangar"),
        FLUG("frost.flug", "hangar"),
        SPARRING("frost.sparring", "hangar"),
        ABFLUG("frost.abflug", "hangar");

        private final String id;
        private final String checkpoint;

        Step(String id, String checkpoint) {
            this.id = id;
            this.checkpoint = checkpoint;
        }

        public String id() {
            return id;
        }

        /** The ship's spot this step is resumed at. */
        public String checkpoint() {
            return checkpoint;
        }

        public Step next() {
            Step[] all = values();
            // ABFLUG, the last constant, has no successor, so advance refuses to move past it.
            return ordinal() + 1 < all.length ? all[ordinal() + 1] : null;
        }

        public static Step of(String id) {
            for (Step step : values()) {
                // An id that matches no step, null included, gives null, which step() then reports
                // as no active prologue.
                if (step.id.equals(id)) return step;
            }
            return null;
        }
    }

    private static final Map<UUID, Integer> KI_HOLD = new ConcurrentHashMap<>();
    /** Ticks left before the capsule launches, keyed by the player sitting in it. */
    private static final Map<UUID, Integer> LAUNCH = new ConcurrentHashMap<>();
    /** The countdown has run out and the capsule has launched. */
    private static final int UNDER_WAY = Integer.MIN_VALUE;
    /** Failed landings in this session. */
    private static final Map<UUID, Integer> LANDING_TRIES = new ConcurrentHashMap<>();
    /**
     * The first three failures of a session are retried; later ones only tell the player to wait.
     * The count is reset by a proven landing, logout, server stop or a test start.
     */
    private static final int LANDING_TRY_CAP = 3;
    /**
     * 600 game ticks, the 30 seconds the retry message names at 20 ticks a second.
     */
    static final long RETRY_DELAY = 600L;
    /** Game time at which a failed landing is tried again. */
    private static final Map<UUID, Long> RETRY_AT = new ConcurrentHashMap<>();
    /** Game time at which the medtech speaks after the set-down. */
    private static final Map<UUID, Long> WAKE_AT = new ConcurrentHashMap<>();
    /**
     * The medtech speaks at the earliest 40 ticks after the set-down; the KI check also waits
     * while another dialog is held.
     */
    private static final int WAKE_DELAY = 40;
    /** When the orders were last given. */
    private static final Map<UUID, Long> ORDERS_ASKED = new ConcurrentHashMap<>();
    /**
     * Minimum ticks between two orders dialogs when none is open.
     */
    static final long ORDERS_GAP = 200L;
    /** Since when an open dialog has been counted in the command room. */
    private static final Map<UUID, Long> READING_SINCE = new ConcurrentHashMap<>();
    /**
     * How long a dialog held open in the command room blocks the orders before they open over it.
     */
    static final long ORDERS_STALE = 2_400L;
    /** Players to be brought back to the ship; cleared on logout and at server stop. */
    private static final Set<UUID> BRING_BACK = ConcurrentHashMap.newKeySet();
    /** When each player was last told that the ship cannot be reached. */
    private static final Map<UUID, Long> TOLD_UNREACHABLE = new ConcurrentHashMap<>();
    /**
     * The pause between two "ship unreachable" messages for a player waiting off the overworld.
     */
    static final long UNREACHABLE_EVERY = 600L;
    public static final String PROLOGUES_OFF = "Origin prologues are switched off in this build - nothing started: no one was moved, and no prologue record, skill or quest was changed.";

    /** True when the story is paused for this player; logs the refusal if his prologue runs. */
    private static boolean shut(ServerPlayer player, String path) {
        // The pause check comes first, so nothing is logged while the story may run; the refusal
        // is logged only for a player whose Frost prologue is active.
        if (StoryPause.mayTouchPrologue(player)) return false;
        if (player != null && step(player) != null) {
            StoryPause.prologueRefused(name(player), path);
        }
        return true;
    }

    public static boolean runs(ServerPlayer player) {
        // True exactly when step() finds an active Frieza ship step.
        return step(player) != null;
    }

    /** The player's active Frieza ship step, or null. */
    public static Step step(ServerPlayer player) {
        // A record of another origin, or one in a stage other than ACTIVE, counts as no prologue
        // here, so every handler that tests step(player) == null ignores those players.
        CompoundTag state = PrologueState.record(player);
        if (state != null && PrologueState.stage(state) == PrologueState.Stage.ACTIVE
                && ORIGIN.equals(PrologueState.origin(state))) {
            return Step.of(PrologueState.step(state));
        }
        return null;
    }

    static boolean onShip(ServerPlayer player) {
        // The ship is a dimension of its own, so being on it means the player's level has the
        // ship's dimension key.
        return player.m_9236_().m_46472_().equals(OriginWorld.FROST.dimension());
    }

    /** The spot of the current step's checkpoint, or the world's arrival spot. */
    static BlockPos checkpoint(ServerPlayer player, OriginWorld world) {
        // With no active step, or a checkpoint name the ship's data lacks, the world's arrival
        // spot is used instead; that lookup can still give null.
        Step step = step(player);
        BlockPos spot = step == null ? null : world.spot(step.checkpoint());
        return spot != null ? spot : world.spot(OriginPassage.arrivalOf(world));
    }

    /**
     * Records a learned skill so it is given again on re-entry, then teaches it. Each entry is
     * "&lt;skill&gt;:&lt;level&gt;".
     */
    private static void earn(ServerPlayer player, String skill, int level, String why) {
        // Without a record nothing is stored and nothing is taught.
        CompoundTag state = PrologueState.record(player);
        if (state == null) return;
        // Duplicates are found by exact string match, so "fly:1" and "fly:2" would both be kept
        // and both replayed.
        ListTag known = state.m_128437_(EARNED, 8);
        String entry = skill + ":" + level;
        if (known.stream().noneMatch(tag -> tag.m_7916_().equals(entry))) {
            known.add(StringTag.m_129297_(entry));
            // The list is put back under EARNED so the added entry is kept in the record.
            state.m_128365_(EARNED, known);
        }
        // Teaching runs even when the entry was already listed; teach itself skips a level the
        // player already has.
        teach(player, skill, level, why);
    }

    /** Gives back every skill this prologue has taught; a level is never lowered. */
    static void ensureEarned(ServerPlayer player) {
        CompoundTag state = PrologueState.record(player);
        // Replays only while this prologue is active; a finished or foreign record keeps its list
        // but gives nothing.
        if (state == null) return;
        if (!runs(player)) return;
        for (Tag tag : state.m_128437_(EARNED, 8)) {
            // An entry such as "kicontrol:1" splits into two parts; one with no colon or extra
            // colons is skipped silently, and a non-numeric level is logged and skipped.
            String[] parts = tag.m_7916_().split(":");
            if (parts.length != 2) continue;
            try {
                teach(player, parts[0], Integer.parseInt(parts[1]),
                        "earned before - given again on re-entry");
            } catch (NumberFormatException broken) {
                DMZSparking.LOGGER.warn(
                        "[Prologue] {}: unreadable earned skill '{}' - left alone.",
                        name(player), tag.m_7916_());
            }
        }
    }

    /** Whether the difficulty is settled, by the player or by his party's leader. */
    private static boolean difficultyChosen(ServerPlayer player) {
        // A missing stats capability or missing quest data counts as not settled. Per the rule
        // probe checks, a party member who is not its leader passes at once, while a leader or a
        // player without a party passes only once the difficulty is chosen.
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        PlayerQuestData quests = stats == null ? null : stats.getPlayerQuestData();
        return quests != null && HumanPrologue.difficultySettled(
                quests.isDifficultyChosen(), quests.isInParty(), quests.isPartyLeader(player.m_20148_()));
    }

    /**
     * The same rule on plain flags, so probe can check it without a player.
     */
    static boolean difficultyDone(boolean chosen, boolean inParty, boolean leader) {
        return HumanPrologue.difficultySettled(chosen, inParty, leader);
    }

    /** Tells a party member that the party's leader chooses the difficulty. */
    private static void partyDifficulty(ServerPlayer player) {
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // Speaks only when the player's own choice is still open, that is when he passed because
        // his party's leader decides.
        if (stats != null && !stats.getPlayerQuestData().isDifficultyChosen()) {
            say(player, "difficulty.party");
        }
    }

    /** What happens on entering a step. */
    private static void enter(ServerPlayer player, Step step) {
        // Runs once each time advance lands on a step; ERWACHEN and KI have nothing to do on
        // entry.
        switch (step) {
            case FLUG -> {
                // Recorded through earn, so a later re-entry gives flight back through
                // ensureEarned.
                earn(player, "fly", 1, "the flight check begins");
                say(player, "flight.go", Component.m_237117_("key.dragonminez.fly_key"));
            }
            case SCHWIERIGKEIT -> {
                // A difficulty settled earlier skips the step at once: advance writes FLUG and
                // calls enter again, so this call ends with the player already at FLUG with flight
                // learned.
                if (difficultyChosen(player)) {
                    partyDifficulty(player);
                    advance(player, Step.SCHWIERIGKEIT,
                            "DragonMineZ' difficulty was chosen before, or the party's leader chooses it");
                    return;
                }
                say(player, "difficulty", Component.m_237117_("key.dmzsparking.hub"));
                // The choice is made on the hub page opened here; the tick handler notices it
                // through difficultyChosen and advances.
                SparkingNetwork.sendOpenDifficulty(player);
            }
            case BEFEHL       -> say(player, "befehl.go");
            case SPARRING     -> say(player, "sparring.go");
            // Entering the launch step places the player's capsule in the hangar.
            case ABFLUG       -> ensureCapsule(player);
            default -> {
                // nothing to do on entering the other steps
            }
        }
    }

    /**
     * Moves the player to the next step, enters it and refreshes the guide. Every step ends
     * through here.
     */
    static boolean advance(ServerPlayer player, Step from, String why) {
        // A second call with the same from finds the step already moved and returns false, so
        // repeated triggers advance only once; the last step never advances.
        if (step(player) != from || from.next() == null) return false;
        // The record exists here, because step(player) just matched from.
        CompoundTag state = PrologueState.record(player);
        // The new step is written before enter runs, because enter, and the advance it may call
        // for SCHWIERIGKEIT, read the step back from the record.
        PrologueState.setStep(state, from.next().id());
        state.m_128473_(LESSON_DONE);
        DMZSparking.LOGGER.info("[Prologue] {}: {} -> {} ({}).",
                name(player), from.id(), from.next().id(), why);
        enter(player, from.next());
        refreshGuide(player);
        return true;
    }

    /** A line spoken by the scouter. */
    static void say(ServerPlayer player, String key, Object... args) {
        // The key gets the prefix "prologue.dmzsparking.frost.", so say(player, "ki.done") shows
        // "prologue.dmzsparking.frost.ki.done"; args fill that translation's placeholders.
        Component speaker = Component.m_237115_("prologue.dmzsparking.frost.scouter");
        Present.line(player, speaker, Component.m_237110_("prologue.dmzsparking.frost." + key, args));
    }

    /** Gives a skill level unless the player already has it or more. */
    static void teach(ServerPlayer player, String skill, int level, String why) {
        int next = level;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // Levels only go up: a player already at or above the level, or one without stats, is left
        // as he is.
        if (stats == null || stats.getSkills().getSkillLevel(skill) >= next) return;
        new SkillReward(skill, next).giveReward(player);
        // The changed stats are sent to the player and to those tracking him, so clients see the
        // new skill.
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
        DMZSparking.LOGGER.info("[Prologue] {} learned {} {} on the Frieza ship ({}).",
                name(player), skill, next, why);
    }

    // ========= guide beacon =========

    /** The current task's text key, its input key and the ship's spot it points at. */
    record Guide(String task, String key, String place) {
    }

    static Guide guideOf(Step step) {
        // Only ERWACHEN and SCHWIERIGKEIT give no guide, which probe checks along with every other
        // place being a spot the ship names; a key, when set, is a keybinding shown inside the
        // task text.
        if (step == null) return null;
        return switch (step) {
            case ERWACHEN -> null;
            case KI -> new Guide("ki", "key.dragonminez.ki_charge", SICK_BAY);
            case BEFEHL -> new Guide("report", null, COMMAND);
            case SCHWIERIGKEIT -> null; // chosen on the hub page
            case FLUG -> new Guide("dome", "key.dragonminez.fly_key", DOME);
            case SPARRING -> new Guide("spar", null, INSTRUCTOR);
            case ABFLUG -> new Guide("board", null, CAPSULE);
        };
    }

    /** Points the tracker, quest mark and beam at the current step's spot on the ship, or clears them. */
    static void refreshGuide(ServerPlayer player) {
        Step step = step(player);
        boolean on = onShip(player);
        // Off the ship, without a step or while the story is paused, the guide is null and
        // everything is cleared below.
        Guide guide = on && step != null && StoryPause.mayTouchPrologue(player) ? guideOf(step) : null;
        if (step == Step.SPARRING && guide != null && !StartTraining.done(PrologueState.record(player))) {
            // until the drill is done, the guide names the drill
            guide = new Guide("drill", null, INSTRUCTOR);
        }
        // A place the ship's data does not name clears the guide just as no guide does.
        BlockPos spot = guide == null ? null : OriginWorld.FROST.spot(guide.place());
        if (spot == null) {
            StoryTracker.guide(player, null);
            // On the ship with an active step, the quest mark is still told the prologue runs,
            // only without a target.
            QuestMark.guide(player, on && step != null, null);
            PrologueGuide.beam(player, null);
            return;
        }
        Vec3 at = Vec3.m_82539_(spot);
        // With an input key the task text receives the key's binding as its argument, as the ki
        // and flight tasks do.
        Component task = guide.key() == null
                ? Component.m_237115_("prologue.dmzsparking.frost.guide." + guide.task())
                : Component.m_237110_("prologue.dmzsparking.frost.guide." + guide.task(),
                        Component.m_237117_(guide.key()));
        Component where = Component.m_237115_("prologue.dmzsparking.frost.place." + guide.place());
        // The target lies in the player's current dimension, which is the ship, since a spot is
        // only found when on was true.
        StoryTracker.guide(player, new StoryTracker.Target(player.m_9236_().m_46472_().m_135782_(),
                at, task, where, 0.0));
        QuestMark.guide(player, true, null);
        PrologueGuide.beam(player, at);
    }

    // ========= the steps =========

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Work is done only at the end of a tick and only every 10 ticks, so all timings below
        // move in steps of 10; the checks for multiples of 20 and 40 fire every second and every
        // fourth pass.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player) || player.f_19797_ % 10 != 0) return;
        if (!onShip(player)) return;
        Step step = step(player);
        if (step == null || shut(player, "the checks on the Frieza ship")) return;
        // Being ticked on the ship clears the bring-back mark, which stops onArrivalTick from
        // sending him again.
        if (BRING_BACK.remove(player.m_20148_())) {
            DMZSparking.LOGGER.info("[Prologue] {} is back on the Frieza ship at {} ({}).",
                    name(player), step.id(), player.m_20183_().m_123344_());
        }
        if (player.f_19797_ % 20 == 0) refreshGuide(player);
        switch (step) {
            case FLUG -> {
                // Standing on the dome means within 8 blocks horizontally and no more than 2 below
                // the spot, at any height above, so flying over it counts.
                if (near(player, DOME, DOME_REACH, DOME_BELOW)) {
                    say(player, "flug.done");
                    // The officer found on the ship speaks the line after the scouter's.
                    Present.line(player, FrostCrew.find(player.m_284548_(), "frost_offizier"),
                            Component.m_237115_("entity.dragonminez.questnpc.frost_offizier"),
                            Component.m_237115_("prologue.dmzsparking.frost.flug.officer"));
                    advance(player, Step.FLUG, "took the reading on the dome");
                }
            }
            case SCHWIERIGKEIT -> {
                if (difficultyChosen(player)) {
                    partyDifficulty(player);
                    advance(player, Step.SCHWIERIGKEIT,
                            "chose DragonMineZ' difficulty, or the party's leader chooses it");
                } else if (player.f_19797_ % 40 == 0) {
                    // While the choice is open, the hint is shown every 40 ticks.
                    LessonHud.hint(player, "gui.dmzsparking.lesson.difficulty",
                            "gui.dmzsparking.lesson.difficulty.action", "key.dmzsparking.hub", 60);
                }
            }
            case BEFEHL -> {
                // The orders open when the player comes into the command room; a dialog left
                // open there only holds them back for ORDERS_STALE ticks.
                long now = player.m_284548_().m_46467_();
                UUID reader = player.m_20148_();
                boolean reading = Present.holding(reader);
                // The reading start is forgotten as soon as he leaves the room or the dialog
                // closes, so the ORDERS_STALE wait starts over on the next visit.
                if (!near(player, COMMAND, COMMAND_REACH, 1.0) || !reading) READING_SINCE.remove(reader);
                if (near(player, COMMAND, COMMAND_REACH, 1.0)) {
                    // computeIfAbsent keeps the first tick an open dialog was seen in the room;
                    // since stays null when no dialog is open.
                    Long since = reading ? READING_SINCE.computeIfAbsent(reader, core -> now) : null;
                    // Example: not reading and orders last given at tick 100, nothing opens until
                    // tick 300; reading since tick 100, the orders open over the old window at
                    // tick 2500.
                    if (mayAskOrders(reading, since, ORDERS_ASKED.get(reader), now)) {
                        if (reading) {
                            logPlaceRule(player, "a window counted open for " + (now - since)
                                    + " ticks that nobody answers", OriginWorld.FROST.spot(COMMAND),
                                    "in the command room - the orders open over it");
                        }
                        READING_SINCE.remove(reader);
                        reportForOrders(player, null, reading
                                ? "reported in the command room, an old window left unanswered"
                                : "reported in the command room");
                    }
                }
            }
            case SPARRING -> {
                // The drill runs through the same StartTraining as the ki lesson, at the
                // instructor's post; once it reports done, FrostSpar.watch follows the fight,
                // whose win comes back through sparWon.
                if (StartTraining.run(player, instructorHost(player),
                        SaiyanPrologue.Step.UEBUNGSKAMPF)) FrostSpar.watch(player);
            }
            case ABFLUG -> countdown(player);
            case KI -> {
                // The medtech's words wait for the WAKE_AT time and for no dialog being held, so
                // they do not cut into another one; gather runs on meanwhile.
                Long wakeAt = WAKE_AT.get(player.m_20148_());
                if (wakeAt != null && player.m_284548_().m_46467_() >= wakeAt && !Present.holding(player.m_20148_())) {
                    WAKE_AT.remove(player.m_20148_());
                    wakeWords(player);
                }
                gather(player);
            }
            case ERWACHEN -> {
                // A player ticked on the ship while still at ERWACHEN was not set down through
                // onSetDown; the call here moves the step on.
                logPlaceRule(player, "on the ship at waking without a set-down", OriginWorld.FROST.spot(SICK_BAY),
                        "waking ends here");
                onSetDown(player);
            }
        }
    }

    /**
     * Whether the orders may be given now: over an open dialog only after it has stood for
     * {@code ORDERS_STALE} ticks, otherwise {@code ORDERS_GAP} ticks after they were last given.
     */
    static boolean mayAskOrders(boolean reading, Long readingSince, Long asked, long now) {
        // With a dialog open only the time it has stood counts, not the last orders; without one
        // only the gap since the last orders counts, and orders never given may be given at once.
        if (reading) return readingSince != null && now - readingSince >= ORDERS_STALE;
        return asked == null || now - asked >= ORDERS_GAP;
    }

    /** The duty officer gives the orders; answering them ends the step. */
    static void reportForOrders(ServerPlayer player, Entity officer, String why) {
        // Works with or without an officer entity; without one the officer is looked up on the
        // ship.
        if (step(player) != Step.BEFEHL) return;
        if (!onShip(player) || shut(player, "the orders in the command room")) return;
        // Recording the time first keeps the room check from reopening the dialog for ORDERS_GAP
        // ticks while this one is shown.
        ORDERS_ASKED.put(player.m_20148_(), player.m_284548_().m_46467_());
        Entity speaker = officer != null ? officer : FrostCrew.find(player.m_284548_(), "frost_offizier");
        String k = "prologue.dmzsparking.frost.";
        Present.dialog(player, speaker, Component.m_237115_("entity.dragonminez.questnpc.frost_offizier"), List.of(
                Component.m_237115_(k + "order.1"),
                Component.m_237115_(k + "order.2"),
                Component.m_237115_(k + "order.3")
        ), List.of(
                Component.m_237115_(k + "order.understood"),
                Component.m_237115_(k + "order.ask_help")
        ), (who, choice) -> {
            // The answer arrives later, so step, place and pause are checked again; an answer
            // arriving after the step moved on does nothing.
            if (step(who) != Step.BEFEHL || !onShip(who) || shut(who, "the answer to the orders")) return;
            ORDERS_ASKED.remove(who.m_20148_());
            // Choice 1 is the second answer, asking about helping; it adds the officer's help line
            // before the step ends.
            if (choice == 1) Present.line(who, FrostCrew.find(who.m_284548_(), "frost_offizier"),
                    Component.m_237115_("entity.dragonminez.questnpc.frost_offizier"),
                    Component.m_237115_(k + "order.help"));
            advance(who, Step.BEFEHL, why + (choice == 1 ? ", asked about helping" : ""));
        });
        DMZSparking.LOGGER.info("[Prologue] {}: the duty officer gives the orders ({}).", name(player), why);
    }

    /** The medtech's words after waking up. */
    private static void wakeWords(ServerPlayer player) {
        // No answers and no callback are given, so the dialog only informs; the KI step ends
        // through gather.
        String k = "prologue.dmzsparking.frost.wake.";
        Present.dialog(player, FrostCrew.find(player.m_284548_(), "frost_medtech"),
                Component.m_237115_("entity.dragonminez.questnpc.frost_medtech"), List.of(
                        Component.m_237115_(k + "1"),
                        Component.m_237115_(k + "2"),
                        Component.m_237110_(k + "3", Component.m_237117_("key.dragonminez.ki_charge"))
                ), List.of(), null);
    }

    /** The combat lesson's end, reported by {@link FrostSpar}. */
    static void sparWon(ServerPlayer player) {
        // advance checks that the player still stands at SPARRING, so a late report does nothing.
        if (shut(player, "the combat lesson's end")) return;
        advance(player, Step.SPARRING, "passed the combat lesson");
    }

    /** The step the crew talks to the player about, or null when off the ship or paused. */
    static Step talkStep(ServerPlayer player) {
        // Used for the crew's talk; a paused story or a player off the ship gets no step.
        return onShip(player) && StoryPause.mayTouchPrologue(player) ? step(player) : null;
    }

    private static void gather(ServerPlayer player) {
        // Runs the release lesson at the sick bay with the medtech as host; a missing sick bay
        // spot passes a null position.
        CompoundTag record = PrologueState.record(player);
        BlockPos bay = OriginWorld.FROST.spot(SICK_BAY);
        if (record != null && StartTraining.run(player,
                new StartTraining.Host(record, Component.m_237115_("entity.dragonminez.questnpc.frost_medtech"), RACE,
                        bay == null ? null : Vec3.m_82539_(bay), FrostCrew.find(player.m_284548_(), "frost_medtech")),
                SaiyanPrologue.Step.FREISETZEN)) {
            // When StartTraining.run reports true, ki control is recorded and taught and the step
            // moves to BEFEHL.
            KI_HOLD.remove(player.m_20148_());
            say(player, "ki.done");
            earn(player, "kicontrol", 1, "the ki check is done");
            advance(player, Step.KI, "the release lesson is done");
        }
    }

    /** The instructor's post, for the combat lesson held there. */
    private static StartTraining.Host instructorHost(ServerPlayer player) {
        // Built anew on each tick pass; a missing instructor spot passes a null position.
        BlockPos post = OriginWorld.FROST.spot(INSTRUCTOR);
        return new StartTraining.Host(PrologueState.record(player),
                Component.m_237115_("entity.dragonminez.questnpc.frost_ausbilder"), RACE,
                post == null ? null : Vec3.m_82539_(post),
                FrostCrew.find(player.m_284548_(), "frost_ausbilder"));
    }

    /** Whether the player stands near a named spot of the ship. */
    private static boolean near(ServerPlayer player, String anchor, double across, double below) {
        // An unnamed spot counts as never near.
        BlockPos spot = OriginWorld.FROST.spot(anchor);
        return spot != null && near(player.m_20182_(), Vec3.m_82539_(spot), across, below);
    }

    /** Logs where the player stands, what is around his feet and the rule applied. */
    static void logPlaceRule(ServerPlayer player, String what, BlockPos goal, String verdict) {
        // Logs the blocks below the feet, at the feet and two above, the dimension and position,
        // the goal's height and whether he stands on the ground, so a placement decision can be
        // traced from the log alone.
        ServerLevel level = player.m_284548_();
        BlockPos feet = player.m_20183_();
        DMZSparking.LOGGER.info("[Prologue] {} (frost, {}): {} | goal={} | below={} feet={} overhead={} | at={} goalY={} onGround={} | rule: {}.",
                name(player), step(player) == null ? "-" : step(player).id(), what,
                goal == null ? "none" : goal.m_123344_(), level.m_8055_(feet.m_7495_()).m_60734_(),
                level.m_8055_(feet).m_60734_(), level.m_8055_(feet.m_6630_(2)).m_60734_(),
                player.m_9236_().m_46472_().m_135782_() + " " + feet.m_123344_(),
                goal == null ? "-" : goal.m_123342_(), player.m_20096_(), verdict);
    }

    /** Horizontal within {@code across}, and not more than {@code below} under the spot. */
    static boolean near(Vec3 at, Vec3 spot, double across, double below) {
        // Example from probe with the dome at (0.5, 108, 0.5), reach 8 and 2 below: (3, 108, 3)
        // gives 2.5² + 2.5² = 12.5 ≤ 64 and passes; (0.5, 100, 0.5) is 8 below and fails; (20,
        // 108, 0.5) gives 19.5² = 380.25 and fails. Squares spare a square root.
        double dx = at.f_82479_ - spot.f_82479_;
        double dz = at.f_82481_ - spot.f_82481_;
        return (dx * dx + dz * dz) <= across * across && at.f_82480_ >= spot.f_82480_ - below;
    }

    // ========= the capsule =========

    static boolean isCapsule(Entity entity) {
        // Both checks are needed: a DragonMineZ capsule without the tag is never touched by this
        // prologue's mount, attack or join rules.
        return entity instanceof FriezaCapsuleEntity
                && entity.m_19880_().contains(CAPSULE_TAG);
    }

    /** The owner named in the capsule's tags, or null. */
    static UUID ownerOf(Entity capsule) {
        // Only the first owner tag counts: an unparsable one yields null at once instead of
        // looking further.
        for (String tag : capsule.m_19880_()) {
            if (tag.startsWith(OWNER_TAG)) {
                try {
                    return UUID.fromString(tag.substring(OWNER_TAG.length()));
                } catch (IllegalArgumentException broken) {
                    return null;
                }
            }
        }
        return null;
    }

    /** The box around the dome that counts as the ship. */
    private static AABB shipBox() {
        BlockPos centre = OriginWorld.FROST.spot(DOME);
        // The box reaches 80 blocks out on x and z and 64 on y from the dome spot; without a dome
        // spot it is the single block at the world origin.
        return centre == null ? new AABB(BlockPos.f_121853_)
                : new AABB(centre).m_82377_(80.0, 64.0, 80.0);
    }

    private static List<Entity> capsulesOf(ServerLevel ship, UUID owner) {
        // Matches only tagged capsules whose owner tag names this player, within the ship box.
        return ship.m_6249_((Entity) null, shipBox(),
                entity -> isCapsule(entity) && owner.equals(ownerOf(entity)));
    }

    /** Makes sure exactly one marked capsule of the player waits in the hangar. */
    static void ensureCapsule(ServerPlayer player) {
        // Does nothing off the ship or outside the launch step, and nothing while he already sits
        // in any prologue capsule.
        if (!onShip(player) || step(player) != Step.ABFLUG) return;
        ServerLevel ship = player.m_284548_();
        if (isCapsule(player.m_20202_())) return;
        // all but the first of his capsules are removed
        List<Entity> mine = capsulesOf(ship, player.m_20148_());
        // Index 1 onward are removed, keeping the first capsule the search returned.
        for (int i = 1; i < mine.size(); i++) {
            mine.get(i).m_146870_();
            DMZSparking.LOGGER.info("[Prologue] {}: a second prologue capsule at {} taken away.",
                    name(player), mine.get(i).m_20183_().m_123344_());
        }
        // One capsule of his remains, so no new one is made.
        if (!mine.isEmpty()) return;
        BlockPos spot = OriginWorld.FROST.spot(CAPSULE);
        // A capsule is placed only when the capsule spot is named and the chunk holding it, found
        // by block x and z shifted right by 4, is returned by the level's chunk source; otherwise
        // a later call tries again.
        if (spot == null || ship.m_7726_().m_7131_(spot.m_123341_() >> 4, spot.m_123343_() >> 4) == null) return;
        // the place follows from how many prologue capsules are already on the ship
        int place = Math.floorMod(ship.m_6249_((Entity) null, shipBox(),
                FrostPrologue::isCapsule).size(), CAPSULE_PLACES);
        FriezaCapsuleEntity capsule = new FriezaCapsuleEntity(MainEntities.FRIEZA_CAPSULE.get(), ship);
        // Capsules face yaw 90 and line up along x, place p standing p × 3 blocks from the capsule
        // spot's centre.
        capsule.m_7678_(spot.m_123341_() + 0.5 + place * CAPSULE_SPACING, spot.m_123342_(),
                spot.m_123343_() + 0.5, 90.0f, 0.0f);
        capsule.m_20049_(CAPSULE_TAG);
        capsule.m_20049_(OWNER_TAG + player.m_20148_());
        capsule.m_21530_();
        // When the level does not take the entity, the player is told and the failure logged only
        // when his tick count is a multiple of 100; the countdown calls ensureCapsule again on
        // every later pass.
        if (!ship.m_7967_(capsule)) {
            if (player.f_19797_ % 100 == 0) {
                StatusBoard.show(player, StatusBoard.percent(StatusBoard.title("capsule"),
                        Component.m_237115_("prologue.dmzsparking.frost.bar.capsule.wait"), -1f).hold(120));
                logPlaceRule(player, "DragonMineZ' Frieza capsule was not let into the hangar", spot,
                        "asked again on the next look");
            }
            return;
        }
        DMZSparking.LOGGER.info("[Prologue] {}: DragonMineZ' Frieza capsule waits in the hangar at {}.",
                name(player), capsule.m_20183_().m_123344_());
    }

    /** Only the owner may board a prologue capsule, and only on the ship. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMount(EntityMountEvent event) {
        // Highest priority puts the refusal ahead of other handlers; dismounting is never blocked.
        if (!event.isMounting() || !isCapsule(event.getEntityBeingMounted())) return;
        if (!(event.getEntityMounting() instanceof ServerPlayer player)) return;
        if (!player.m_20148_().equals(ownerOf(event.getEntityBeingMounted()))) {
            event.setCanceled(true);
            player.m_5661_(Component.m_237115_("prologue.dmzsparking.frost.capsule.notyours"), true);
        } else if (!event.getEntityBeingMounted().m_9236_().m_46472_().equals(OriginWorld.FROST.dimension())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onStrike(AttackEntityEvent event) {
        // Attacks on prologue capsules are cancelled for everyone, the owner included.
        if (isCapsule(event.getTarget())) {
            event.setCanceled(true);
        }
    }

    /** A prologue capsule loaded from disk is dropped when no one waits for it any more. */
    @SubscribeEvent
    public static void onCapsuleJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Only capsules read back from disk are judged; freshly spawned ones pass.
        if (!isCapsule(event.getEntity()) || !event.loadedFromDisk()) return;
        UUID owner = ownerOf(event.getEntity());
        ServerPlayer player = owner == null ? null : level.m_7654_().m_6846_().m_11259_(owner);
        // Dropped when the owner tag is missing or unreadable, when it loads outside the ship, or
        // when its owner is online but no longer at the launch step; a capsule of an offline owner
        // is kept for his return.
        if (owner == null || !level.m_46472_().equals(OriginWorld.FROST.dimension())
                || player != null && step(player) != Step.ABFLUG) {
            event.setCanceled(true);
            DMZSparking.LOGGER.info("[Prologue] a prologue capsule of {} at {} is no longer wanted - not placed.",
                    owner, event.getEntity().m_20183_().m_123344_());
        }
    }

    static void leaveCapsule(ServerPlayer player) {
        // Ends the launch for this player: he is set off his capsule, the countdown goes and, on
        // the ship, every capsule he owns is removed, so a later ensureCapsule makes a fresh one.
        Entity vehicle = player.m_20202_();
        if (isCapsule(vehicle)) {
            player.m_8127_();
        }
        LAUNCH.remove(player.m_20148_());
        if (onShip(player)) {
            for (Entity capsule : capsulesOf(player.m_284548_(), player.m_20148_())) {
                capsule.m_146870_();
            }
        }
    }

    /** The landing may begin: the launch step runs on the ship. */
    static boolean mayLand(ServerPlayer player) {
        // The pause check comes last, so a refusal is only logged for a player who otherwise could
        // land.
        return step(player) == Step.ABFLUG
                && onShip(player)
                && !shut(player, "the capsule's landing on Earth");
    }

    /** Remembers where and when the capsule set the player down, before the proof. */
    static void markLanding(ServerPlayer player, Vec3 goal, long day) {
        // The mark is written through NamekPrologue's helper and does not finish the record, which
        // probe checks; conclude later drops it.
        if (shut(player, "the capsule landing's mark")) return;
        CompoundTag state = PrologueState.record(player);
        if (state != null) NamekPrologue.markLanding(state, goal, day);
    }

    /**
     * The landing on Earth is proven: arrival by ship and end are written together, the respawn
     * point is set on Earth and the guides are cleared.
     */
    static void landed(ServerPlayer player, Vec3 at, long day, String why) {
        if (shut(player, "the capsule landing's proof")) return;
        CompoundTag state = PrologueState.record(player);
        // A proof for a record that has left the launch step writes nothing, but its landing mark
        // is still dropped.
        if (state == null || step(player) != Step.ABFLUG) {
            DMZSparking.LOGGER.warn("[Prologue] {}: a capsule landing is proven, but the record no longer stands at the launch ({}) - nothing written.",
                    name(player), state == null ? "no record" : PrologueState.describe(state));
            if (state != null) conclude(state, null, 0L);
            return;
        }
        // Arrival and end are written by conclude in one go before the client is told anything.
        conclude(state, at, day);
        player.m_9158_(Level.f_46428_, null, 0.0F, false, false);
        LANDING_TRIES.remove(player.m_20148_());
        RETRY_AT.remove(player.m_20148_());
        PrologueGuide.beam(player, null);
        StoryTracker.guide(player, null);
        QuestMark.guide(player, false, null);
        // Title timings: fade in 10, stay 60, fade out 20 ticks.
        player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10, 60, 20));
        player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(Component.m_237115_("prologue.dmzsparking.frost.earth.title")));
        player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(Component.m_237115_("prologue.dmzsparking.frost.earth.sub")));
        player.m_213846_(Component.m_237115_("prologue.dmzsparking.frost.done"));
        DMZSparking.LOGGER.info("[Prologue] {}: the capsule set him down on Earth, proven at {} {} {} ({}) - arrival by ship and end written together, the respawn point on Earth; the story's own rule picks what comes next.",
                name(player), Math.round(at.f_82479_), Math.round(at.f_82480_), Math.round(at.f_82481_), why);
    }

    /**
     * Drops the landing mark and, given a spot, writes arrival by ship and end together - or
     * neither.
     */
    static void conclude(CompoundTag state, Vec3 at, long day) {
        // The mark goes in every case; with at null that is all, so a failed landing leaves the
        // record at the launch step. Example from probe: a mark at (8.5, 70, -3.5) on day 1200,
        // concluded with null, leaves an unfinished record without mark; concluded with that spot,
        // it finishes with arrival kind "ship".
        state.m_128473_(LANDING);
        if (at == null) return;
        // The arrival is written in the overworld, whatever dimension the spot came from.
        PrologueState.setArrival(state, "ship", Level.f_46428_.m_135782_().toString(),
                at.f_82479_, at.f_82480_, at.f_82481_, day);
        PrologueState.finish(state);
    }

    /** A failed landing: nothing is written, and up to three times a session it is tried again in 30 s. */
    static void landingFailed(ServerPlayer player, EarthLanding.Failure why, String detail) {
        if (shut(player, "the capsule landing's retry")) return;
        CompoundTag state = PrologueState.record(player);
        // The landing mark is dropped so a failed landing leaves the record standing at the
        // launch.
        if (state != null) conclude(state, null, 0L);
        LAUNCH.remove(player.m_20148_());
        if (isCapsule(player.m_20202_())) player.m_8127_();
        // merge counts failures per session: the first gives 1, the third 3 and is still retried,
        // the fourth gives 4, above LANDING_TRY_CAP, and only says to try later.
        int tries = LANDING_TRIES.merge(player.m_20148_(), 1, Integer::sum);
        boolean again = tries <= LANDING_TRY_CAP;
        player.m_213846_(Component.m_237115_(why == EarthLanding.Failure.NO_GROUND
                ? "prologue.dmzsparking.frost.landing.noground" : "prologue.dmzsparking.frost.landing.failed"));
        if (again) {
            // Due at the current game time of his level plus 600 ticks.
            RETRY_AT.put(player.m_20148_(), player.m_284548_().m_46467_() + RETRY_DELAY);
            player.m_213846_(Component.m_237110_("prologue.dmzsparking.frost.landing.retry", 30));
        } else player.m_213846_(Component.m_237115_("prologue.dmzsparking.frost.landing.later"));
        DMZSparking.LOGGER.warn("[Prologue] {}: the capsule's landing failed ({}: {}) - nothing written; failure {} of {} this session, {}.",
                name(player), why, detail, tries, LANDING_TRY_CAP, again ? "tried again in 30 s" : "the next login tries");
    }

    /** Retries a failed landing: on the ship a new capsule waits, on Earth he is sent back to the ship. */
    @SubscribeEvent
    public static void onLandingRetry(TickEvent.PlayerTickEvent event) {
        // Leaves at once when no retry is pending, since this runs every tick for every player.
        if (event.phase != TickEvent.Phase.END || RETRY_AT.isEmpty()) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        Long due = RETRY_AT.get(player.m_20148_());
        if (due == null || player.m_284548_().m_46467_() < due) return;
        // The entry is removed before the checks, so a retry that finds him paused or past the
        // launch is dropped, not kept.
        RETRY_AT.remove(player.m_20148_());
        if (step(player) != Step.ABFLUG || shut(player, "the capsule landing's retry")) return;
        // On the ship only a new capsule is needed; in the overworld, if alive, he is sent back to
        // the ship; in any other dimension nothing happens.
        if (onShip(player)) ensureCapsule(player);
        else if (player.m_9236_().m_46472_().equals(Level.f_46428_) && !IslandGuard.dmzDead(player)) {
            OriginPassage.send(player, OriginWorld.FROST,
                    "a failed capsule landing is tried again from the ship");
        }
    }

    /** The player was set down on the ship. */
    static void onSetDown(ServerPlayer player) {
        if (shut(player, "the set-down on the Frieza ship")) return;
        // Earned skills come back first, so a resumed player has flight and ki control before any
        // step logic runs.
        ensureEarned(player);
        if (step(player) == Step.ERWACHEN) {
            player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10, 70, 20));
            player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(Component.m_237115_("prologue.dmzsparking.frost.title")));
            player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(Component.m_237115_("prologue.dmzsparking.frost.title.sub")));
            // WAKE_AT must be set before the move to KI, whose tick reads it; the medtech speaks
            // 40 ticks later at the earliest.
            WAKE_AT.put(player.m_20148_(), player.m_284548_().m_46467_() + WAKE_DELAY);
            advance(player, Step.ERWACHEN, "set down in the sick bay");
        } else if (step(player) == Step.ABFLUG) {
            // Resuming at the launch step makes sure his capsule waits.
            ensureCapsule(player);
        }
        refreshGuide(player);
    }

    /**
     * Sends a player off the ship to it: at the start of the prologue, or when he is marked to be
     * brought back and {@link #bringsBack} agrees.
     */
    @SubscribeEvent
    public static void onArrivalTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Checked every 40 ticks, and only for players off the ship.
        if (!(event.player instanceof ServerPlayer player) || player.f_19797_ % 40 != 0) return;
        if (onShip(player)) return;
        Step step = step(player);
        boolean back = BRING_BACK.contains(player.m_20148_());
        // Only a player at ERWACHEN, a new start, or one marked in BRING_BACK is considered;
        // anyone else off the ship stays where he is.
        if (step == null || (step != Step.ERWACHEN && !back) || shut(player, "the arrival on the Frieza ship")) return;
        CompoundTag record = PrologueState.record(player);
        boolean overworld = player.m_9236_().m_46472_().equals(Level.f_46428_);
        // For a marked player bringsBack applies the login rules; a dead player, or one
        // IslandGuard.dmzDead reports, is left alone until alive.
        if (step != Step.ERWACHEN && !bringsBack(step, false, !player.m_6084_() || IslandGuard.dmzDead(player),
                onJourney(player), NamekPrologue.landingSpot(record) != null, overworld, record.m_128471_(VOYAGE))) return;
        // If the ship cannot be reached, unreachable decides between ending on Earth and waiting.
        if (!sendToShip(player, step == Step.ERWACHEN
                ? "a new Frost Demon's prologue begins" : "prologue resumes at " + step.id()))
            unreachable(player, overworld);
    }

    /**
     * Whether a player off the ship is brought back to it: not when dead, otherwise exactly when a
     * login there would send him back.
     */
    static boolean bringsBack(Step step, boolean onShip, boolean dead, boolean journeyRuns,
            boolean landingMarked, boolean overworld, boolean voyage) {
        // Reuses loginAction with onShip false, so tick and login agree. Example: at KI in the
        // overworld the login rule gives SEND_BACK, so he is brought back; at ABFLUG with a
        // running journey it gives NONE, so he is left in flight.
        return step != null && !onShip && !dead
                && loginAction(false, step, overworld, landingMarked, voyage, journeyRuns)
                    == LoginAction.SEND_BACK;
    }

    /** Sends the player to the ship if its data and template are there. */
    private static boolean sendToShip(ServerPlayer player, String why) {
        MinecraftServer server = player.m_20194_();
        // Returns false without moving him when the ship's data is not ready, no server is at hand
        // or the template is missing; otherwise OriginPassage.send's own answer counts.
        if (!OriginWorld.FROST.ready() || server == null
                || OriginBuilder.templateMissing(server, OriginWorld.FROST)) return false;
        return OriginPassage.send(player, OriginWorld.FROST, why);
    }

    /** Whether an unreachable ship ends the prologue where the player stands: only in the overworld. */
    static boolean endsUnreached(boolean overworld) {
        // Kept as its own method so probe can check the rule.
        return overworld;
    }

    private static void unreachable(ServerPlayer player, boolean overworld) {
        // In the overworld the prologue ends at his current position, the current game time passed
        // as the day, and every guide is cleared.
        long now = player.m_284548_().m_46467_();
        CompoundTag state = PrologueState.record(player);
        if (endsUnreached(overworld) && state != null) {
            logPlaceRule(player, "the Frieza ship cannot be reached (data or template missing)", null,
                    "the prologue ends on Earth where he stands");
            conclude(state, player.m_20182_(), now);
            BRING_BACK.remove(player.m_20148_());
            PrologueGuide.beam(player, null);
            StoryTracker.guide(player, null);
            QuestMark.guide(player, false, null);
            player.m_213846_(Component.m_237115_("prologue.dmzsparking.frost.ship.unreachable.end"));
            return;
        }
        // off the overworld he waits and is told again every UNREACHABLE_EVERY ticks
        Long told = TOLD_UNREACHABLE.get(player.m_20148_());
        // The first call tells at once; later calls within 600 ticks stay silent. Example: told at
        // tick 1000, the next message comes at tick 1600 or later.
        if (told == null || now - told >= UNREACHABLE_EVERY) {
            TOLD_UNREACHABLE.put(player.m_20148_(), now);
            logPlaceRule(player, "the Frieza ship cannot be reached (data or template missing)", null,
                    "told; waits off Earth, asked again");
            player.m_213846_(Component.m_237115_("prologue.dmzsparking.frost.ship.unreachable"));
        }
    }

    /** Marks the player to be brought back to the ship. */
    private static void wantBack(ServerPlayer player, String why) {
        // add returns false for a player already marked, so the scouter's line and log come once
        // per marking.
        if (!BRING_BACK.add(player.m_20148_())) return; // already marked
        say(player, "ship.back");
        DMZSparking.LOGGER.info("[Prologue] {} off the Frieza ship at {} ({}) - brought back.",
                name(player), step(player) == null ? "-" : step(player).id(), why);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // A respawn off the ship only marks him; onArrivalTick does the move.
        if (!runs(player) || onShip(player) || shut(player, "the respawn's way back to the Frieza ship")) return;
        wantBack(player, "respawn off the ship");
    }

    /** What a login means for this prologue. */
    enum LoginAction {
        /**
         * Computed by loginAction from plain facts, so probe can check the table without a player.
         */
        NONE,
        /** Make sure a capsule waits in the hangar. */
        CAPSULE,
        /** Take the landing's proof now. */
        PROVE,
        /** Bring him back to the ship. */
        SEND_BACK,
        /** The capsule journey ended while he was away; the landing is written now. */
        LANDED,
    }

    static LoginAction loginAction(boolean onShip, Step step, boolean inOverworld, boolean markPresent) {
        // The short form assumes no voyage mark and no running journey.
        return loginAction(onShip, step, inOverworld, markPresent, false, false);
    }

    static LoginAction loginAction(boolean onShip, Step step, boolean inOverworld, boolean markPresent,
            boolean voyage, boolean journeyRunning) {
        // Order matters: a running journey wins at the launch step; a journey begun but no longer
        // running counts as landed only in the overworld; on the ship only the launch step needs a
        // capsule.
        if (step == null) return LoginAction.NONE;
        if (step == Step.ABFLUG && journeyRunning) return LoginAction.NONE;
        if (step == Step.ABFLUG && voyage && inOverworld) return LoginAction.LANDED;
        if (onShip) return step == Step.ABFLUG ? LoginAction.CAPSULE : LoginAction.NONE;
        // Off the ship, a launch-step player in the overworld with a landing mark proves it;
        // anyone else is sent back. Example: at ABFLUG outside the overworld with voyage set and
        // no journey, no earlier case fits, so SEND_BACK.
        return step == Step.ABFLUG && inOverworld && markPresent ? LoginAction.PROVE : LoginAction.SEND_BACK;
    }

    /**
     * Record flag set by depart while the capsule journey runs; course answers Earth only while it
     * stands, and CUT, journeyLanded and a login without a journey drop it.
     */
    static final String VOYAGE = "voyage";

    /** The capsule's journey from the ship in space to Earth. */
    private static final class CapsuleVoyage implements PodTakeover.Mission {
        /** Hints the panel already shows; they are not spoken again. */
        private static final Set<String> PANEL_SHOWS = Set.of(
            "message.dmzsparking.travel.hold.ready",
            "message.dmzsparking.travel.arrived");

        @Override
        public StarSystem.Body course(ServerPlayer traveller) {
            // Answers Earth only for an active launch-step record with the voyage mark; otherwise
            // null.
            CompoundTag state = PrologueState.record(traveller);
            return state != null && step(traveller) == Step.ABFLUG && state.m_128471_(VOYAGE) ? StarSystem.Body.EARTH : null;
        }

        @Override
        public Vec3 landingPoint(ServerPlayer traveller, StarSystem.Body body) {
            // Only Earth has a landing point, the centre of a block position taken from the
            // server; any other body or a missing server gives null.
            return traveller.m_20194_() != null && body == StarSystem.Body.EARTH
                    ? Vec3.m_82539_(traveller.m_20194_().m_129783_().m_220360_()) : null;
        }

        @Override
        public boolean says(ServerPlayer traveller, String hint) {
            // Hints in PANEL_SHOWS are not spoken; the method returns true for every hint.
            if (!PANEL_SHOWS.contains(hint)) Present.line(traveller,
                    Component.m_237115_("prologue.dmzsparking.vegeta.scouter.name"), Component.m_237115_(hint));
            return true;
        }

        @Override
        public void moment(ServerPlayer traveller, PodTakeover.Moment moment) {
            // CUT undoes the launch: the voyage mark and countdown go, and a player off the ship
            // still at the launch is marked for bringing back to board again.
            switch (moment) {
                case SPACE -> panel(traveller, "cruise", List.of("autopilot", "chart"),
                        List.of("key.dmzsparking.pod_autopilot", "key.dragonminez.spacepod_menu"));
                case COURSE_HELD -> Present.line(traveller,
                        Component.m_237115_("prologue.dmzsparking.vegeta.scouter.name"),
                        Component.m_237115_("prologue.dmzsparking.vegeta.scouter.line.course_held"));
                case STATION -> panel(traveller, "station", List.of("go_in"), List.of("key.dmzsparking.pod_autopilot"));
                case LANDED -> FrostPrologue.journeyLanded(traveller, "the capsule's journey landed");
                case CUT -> {
                    CompoundTag state = PrologueState.record(traveller);
                    if (state != null) state.m_128473_(VOYAGE);
                    LAUNCH.remove(traveller.m_20148_());
                    DMZSparking.LOGGER.info("[Prologue] {}: the capsule journey ended before Earth - the launch waits on the ship again.", name(traveller));
                    // cut short off the ship: he is brought back to board again
                    if (!onShip(traveller) && step(traveller) == Step.ABFLUG) {
                        BRING_BACK.add(traveller.m_20148_());
                        say(traveller, "capsule.cut");
                        logPlaceRule(traveller, "the capsule journey was cut short off the ship", OriginWorld.FROST.spot(CAPSULE),
                                "brought back to board again");
                    }
                }
                default -> {
                }
            }
        }

        private static void panel(ServerPlayer p, String phase, List<String> captions, List<String> keys) {
            // Each caption id becomes the key "prologue.dmzsparking.vegeta.scouter.key.<id>"; the
            // callers pass the keybinding names in the same order.
            String k = "prologue.dmzsparking.vegeta.scouter.";

            List<Component> caps = new ArrayList<>();
            for (String c : captions) caps.add(Component.m_237115_(k + "key." + c));
            Present.panel(p, Component.m_237115_(k + "title"), List.of(
                    Component.m_237115_(k + "course"),
                    Component.m_237115_(k + "earth"),
                    Component.m_237115_(k + "phase"),
                    Component.m_237115_(k + "phase." + phase)
            ), caps, keys);
        }
    }

    /**
     * The capsule journey landed on Earth: a marked capsule is placed, the player set beside it,
     * and the landing is marked and proven.
     */
    static void journeyLanded(ServerPlayer player, String why) {
        CompoundTag state = PrologueState.record(player);

        // Only for an active launch step in the overworld; anywhere else nothing happens and the
        // voyage mark stays.
        if (state == null || step(player) != Step.ABFLUG || !player.m_9236_().m_46472_().equals(Level.f_46428_))
            return;
        // Drops the voyage mark and the countdown before the landing is written.
        state.m_128473_(VOYAGE);
        LAUNCH.remove(player.m_20148_());

        ServerLevel earth = player.m_284548_();

        FriezaCapsuleEntity capsule = new FriezaCapsuleEntity(MainEntities.FRIEZA_CAPSULE.get(), earth);
        // Placed at his position and facing, tagged as his, so onCapsuleJoin and onMount apply to
        // it later.
        capsule.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), 0.0f);
        capsule.m_20049_(CAPSULE_TAG);
        capsule.m_20049_(OWNER_TAG + player.m_20148_());
        // He is moved beside the capsule only when the level took it; the landing is proven in
        // either case.
        if (earth.m_7967_(capsule)) {
            Vec3 beside = capsule.m_7688_(player);
            player.m_8999_(earth, beside.f_82479_, beside.f_82480_, beside.f_82481_,
                    player.m_146908_(), player.m_146909_());
        }

        long now = earth.m_46467_();
        // Mark first, then proof, both at his final position and the current game time.
        markLanding(player, player.m_20182_(), now);
        landed(player, player.m_20182_(), now, why);
    }

    static {
        // Registers the capsule mission with PodTakeover when the class is first loaded.
        PodTakeover.mission(new CapsuleVoyage());
    }

    // ========= the countdown and the launch =========

    /**
     * The countdown while the player sits in his capsule; leaving it before the launch stops the
     * countdown.
     */
    static void countdown(ServerPlayer player) {
        // Called from the tick handler every 10 ticks at the launch step.
        if (!isCapsule(player.m_20202_())) {
            Integer was = LAUNCH.get(player.m_20148_());
            // After the launch, leaving the capsule is expected and nothing is undone.
            if (was != null && was == UNDER_WAY) return;
            if (LAUNCH.remove(player.m_20148_()) != null) {
                player.m_5661_(Component.m_237115_("prologue.dmzsparking.frost.launch.abort"), true);
                DMZSparking.LOGGER.info("[Prologue] {}: left the capsule during the countdown - the launch waits.", name(player));
            }
            // Whether the countdown stopped or never began, a capsule is kept waiting.
            ensureCapsule(player);
            return;
        }
        // someone else's capsule: he is set off it
        if (!player.m_20148_().equals(ownerOf(player.m_20202_()))) {
            player.m_8127_();
            return;
        }
        Integer before = LAUNCH.get(player.m_20148_());
        if (before != null && before == UNDER_WAY) return;
        // Example: the first pass stores 60 and shows 3 s, then 50 (3 s), 40 (2 s), 30 (2 s), 20
        // (1 s), 10 (1 s); the pass that reaches 0 launches, about 60 ticks after he sat down.
        // (left + 19) / 20 rounds ticks up to whole seconds.
        int left = before == null ? LAUNCH_TICKS : before - 10;
        if (before == null) {
            DMZSparking.LOGGER.info("[Prologue] {}: sits in his capsule - launch in {} s.", name(player),
                    (LAUNCH_TICKS + 19) / 20);
        }
        LAUNCH.put(player.m_20148_(), left);
        if (left > 0) {
            StatusBoard.show(player, StatusBoard.countdown(StatusBoard.title("launch"),
                    Component.m_237119_(), (left + 19) / 20));
            return;
        }
        // UNDER_WAY is stored before the departure so later passes return early instead of
        // launching twice.
        LAUNCH.put(player.m_20148_(), UNDER_WAY);
        takeoffSound(player);
        say(player, "launch.go");
        // The capsule journey is tried first; only when it is refused does the direct landing
        // start.
        if (depart(player)) return;
        if (!EarthLanding.begin(player, EarthLanding.Purpose.CAPSULE,
                "the capsule leaves the Frieza ship (no capsule journey)")) {
            // When the landing does not begin either, the countdown is cleared so the next pass
            // starts a new one.
            LAUNCH.remove(player.m_20148_());
            DMZSparking.LOGGER.info("[Prologue] {}: the capsule's landing did not begin - another landing runs.", name(player));
        }
    }

    /** DragonMineZ' capsule takeoff sound, or a vanilla sound if it is missing. */
    private static void takeoffSound(ServerPlayer player) {
        // Looks the takeoff sound up by id; when it is not registered the vanilla sound plays at
        // pitch 1.4 instead of 1.0.
        SoundEvent takeoff = ForgeRegistries.SOUND_EVENTS.getValue(
                ResourceLocation.fromNamespaceAndPath("dragonminez", "vehicle.frieza_capsule.takeoff"));
        player.m_284548_().m_5594_(null, player.m_20183_(),
                takeoff != null ? takeoff : SoundEvents.f_11736_, SoundSource.PLAYERS,
                1.0f, takeoff != null ? 1.0f : 1.4f);
    }

    /** The ship's point in space: {@link #SHIP_OFF_NAMEK} from Namek's centre, toward Earth. */
    static Vec3 shipInSpace() {
        // Namek's centre plus the unit vector toward Earth's centre scaled to 1500 blocks; probe
        // checks the point lies nearer Earth than Namek does, clear of every body's shell and
        // every sun's heat.
        Vec3 namek = SpaceLayout.Planet.NAMEK.centre;
        Vec3 earth = SpaceLayout.Planet.EARTH.centre;
        return namek.m_82549_(earth.m_82546_(namek).m_82541_().m_82490_(SHIP_OFF_NAMEK));
    }

    static boolean onJourney(ServerPlayer player) {
        // True while the server's journey registry holds an entry for this player.
        return player.m_20194_() != null && Journeys.of(player.m_20194_()).of(player.m_20148_()) != null;
    }

    /**
     * Starts the capsule journey from the ship's point in space to Earth. When it is refused the
     * voyage mark is dropped and false is returned.
     */
    static boolean depart(ServerPlayer player) {
        CompoundTag state = PrologueState.record(player);
        // Returns false without changing anything when there is no record or no server.
        if (state == null || player.m_20194_() == null) return false;
        ServerLevel ship = player.m_284548_();
        // The mark is set before the departure and dropped again if it is refused, so it stands
        // only while a journey was started.
        state.m_128379_(VOYAGE, true);
        // A one-element array carries the result out of the lambda, whose captured locals must be
        // effectively final.
        boolean[] runs = {false};
        IslandGuard.ours(player, ShipVoyage.SPACE, () -> runs[0] = PodTakeover.departFromSpace(
                player, shipInSpace(), StarSystem.Body.EARTH, "dragonminez:frieza_capsule"));
        if (!runs[0]) {
            state.m_128473_(VOYAGE);
            DMZSparking.LOGGER.info("[Prologue] {}: the capsule journey was refused - the launch lands him the way it did before.",
                    name(player));
            return false;
        }
        // Once the journey runs, the countdown entry is dropped and his capsules left on the ship
        // are removed.
        LAUNCH.remove(player.m_20148_());
        for (Entity capsule : capsulesOf(ship, player.m_20148_())) {
            capsule.m_146870_();
        }
        return true;
    }

    // ========= login, logout and the rest =========

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!runs(player) || shut(player, "the login's way back to the Frieza ship")) return;
        // Skills come back first, as on a set-down.
        ensureEarned(player);
        CompoundTag state = PrologueState.record(player);
        Vec3 landing = NamekPrologue.landingSpot(state);
        boolean voyage = state.m_128471_(VOYAGE);
        boolean journeyRuns = onJourney(player);
        LoginAction action = loginAction(onShip(player), step(player),
                player.m_9236_().m_46472_().equals(Level.f_46428_), landing != null, voyage, journeyRuns);
        // A voyage mark without a running journey is dropped unless the login counts as a landing;
        // journeyLanded drops it then.
        if (voyage && !journeyRuns && action != LoginAction.LANDED) {
            state.m_128473_(VOYAGE);
        }
        // A landing mark survives a login only when that login proves it; otherwise it is dropped.
        if (action != LoginAction.PROVE && state.m_128441_(LANDING)) {
            DMZSparking.LOGGER.info("[Prologue] {} logs in in {} with a capsule landing marked ({}) that is not his arrival - dropped.",
                    name(player), player.m_9236_().m_46472_().m_135782_(), state.m_128469_(LANDING));
            conclude(state, null, 0L);
        }
        switch (action) {
            case CAPSULE -> ensureCapsule(player);
            case LANDED -> journeyLanded(player, "login on Earth after the capsule's journey ended");
            case PROVE -> {
                // landing is not null here, since PROVE needs the mark.
                DMZSparking.LOGGER.info("[Prologue] {} logs in on Earth at the launch step, set down at {} {} {} before the proof - the proof is taken here.",
                        name(player), Math.round(landing.f_82479_), Math.round(landing.f_82480_), Math.round(landing.f_82481_));
                EarthLanding.proveAfterLogin(player, EarthLanding.Purpose.CAPSULE, landing,
                        NamekPrologue.landingAt(state), "login after the capsule's landing");
            }
            case SEND_BACK -> {
                DMZSparking.LOGGER.info("[Prologue] {} logs in at step {} off the Frieza ship - sent back.",
                        name(player), step(player).id());
                // Marked first, so the arrival tick keeps trying should the ship be unreachable
                // off the overworld.
                wantBack(player, "login off the ship");
                if (!sendToShip(player, "prologue resumes at " + step(player).id())) {
                    unreachable(player, player.m_9236_().m_46472_().equals(Level.f_46428_));
                }
            }
            default -> {
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Every session map drops the player, so retries, countdowns and marks never carry over a
        // relog; the stored prologue record is not touched.
        UUID id = event.getEntity().m_20148_();
        KI_HOLD.remove(id);
        LAUNCH.remove(id);
        LANDING_TRIES.remove(id);
        RETRY_AT.remove(id);
        WAKE_AT.remove(id);
        ORDERS_ASKED.remove(id);
        READING_SINCE.remove(id);
        BRING_BACK.remove(id);
        TOLD_UNREACHABLE.remove(id);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The same maps as on logout, emptied for all players.
        KI_HOLD.clear();
        LAUNCH.clear();
        LANDING_TRIES.clear();
        RETRY_AT.clear();
        WAKE_AT.clear();
        ORDERS_ASKED.clear();
        READING_SINCE.clear();
        BRING_BACK.clear();
        TOLD_UNREACHABLE.clear();
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !runs(player)) return;
        // The guide is refreshed on every dimension change, which clears it off the ship.
        refreshGuide(player);
        // Only a return from DragonMineZ' Otherworld to somewhere off the ship marks him for
        // bringing back.
        if (event.getFrom().equals(OtherworldDimension.OTHERWORLD_KEY) && !onShip(player)
                && !shut(player, "the way back from DragonMineZ' Otherworld")) {
            wantBack(player, "back from DragonMineZ' Otherworld");
        }
    }

    /** Starts the prologue for a player by command, logging the record before and after. */
    public static String startForTest(ServerPlayer target, ServerPlayer by) {
        // Returns a message for the operator; a gate refusal, a missing character or a missing
        // ship leaves the record untouched.
        String who = name(target);
        String operator = by == null ? "the console" : name(by);
        PlacePrologue.TestGate gate = PlacePrologue.testGate(target, "frost", operator);
        if (gate.refusal() != null) {
            return gate.refusal();
        }
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, target).orElse(null);
        if (data == null || data.getStatus() == null || !data.getStatus().isHasCreatedCharacter()
                || data.getCharacter() == null) {
            return who + " has no character yet - create it first.";
        }
        if (!OriginWorld.FROST.ready() || target.m_20194_() == null
                || OriginBuilder.templateMissing(target.m_20194_(), OriginWorld.FROST)) {
            return "The Frieza ship's data or DragonMineZ' template is missing - nothing started (see the log).";
        }
        CompoundTag state = PrologueState.tag(target);
        String before = PrologueState.describe(state);
        // dropInterim runs with the gate's answer before begin writes a new record at ERWACHEN.
        PlacePrologue.dropInterim(state, gate);
        PrologueState.begin(state, data.getCharacter().getRaceName(), ORIGIN,
                PrologueState.Variant.NATIVE, Step.ERWACHEN.id());
        // Earned skills, lesson flag, landing mark and voyage flag are cleared so nothing from an
        // earlier run is replayed.
        state.m_128473_(EARNED);
        state.m_128473_(LESSON_DONE);
        state.m_128473_(LANDING);
        state.m_128473_(VOYAGE);
        EarthLanding.cancel(target, "frost prologue test start");
        // The session maps are cleared just as on logout, so a test start begins with no timers.
        UUID id = target.m_20148_();
        KI_HOLD.remove(id);
        LAUNCH.remove(id);
        LANDING_TRIES.remove(id);
        RETRY_AT.remove(id);
        WAKE_AT.remove(id);
        ORDERS_ASKED.remove(id);
        READING_SINCE.remove(id);
        BRING_BACK.remove(id);
        TOLD_UNREACHABLE.remove(id);
        DMZSparking.LOGGER.info("[Prologue] frost test start for {} by {}. before: {} | after: {}",
                who, operator, before, PrologueState.describe(state));
        // The send's result is not checked; a player at ERWACHEN off the ship is also sent by
        // onArrivalTick.
        OriginPassage.send(target, OriginWorld.FROST, "frost prologue test start");
        return who + " begins the Frost Demon prologue (test start, logged) - on the way to the Frieza ship.";
    }

    /** Self-check of the prologue's rules; returns what is wrong, or an empty string. */
    public static String probe() {
        // Each broken rule appends a sentence ending in "; ", so an empty result means every check
        // held.
        StringBuilder wrong = new StringBuilder();
        Set<String> ids = new HashSet<>();
        for (Step step : Step.values()) {
            // Each id must be unique, carry the "frost." prefix and map back to its own step.
            if (!ids.add(step.id()) || !step.id().startsWith("frost.") || Step.of(step.id()) != step) {
                wrong.append("step ").append(step.id())
                        .append(" twice, not a Frost Demon's step or not found by its id; ");
            }
            if (OriginWorld.FROST.spot(step.checkpoint()) == null) {
                wrong.append("step ").append(step.id()).append("'s checkpoint ").append(step.checkpoint())
                        .append(" is no spot of the ship; ");
            }
            Guide g = guideOf(step);
            boolean silent = step == Step.ERWACHEN || step == Step.SCHWIERIGKEIT;
            if (silent != (g == null)) {
                wrong.append(step.id()).append(silent ? " shows a guide it should not; " : " shows nothing; ");
            } else if (g != null && OriginWorld.FROST.spot(g.place()) == null) {
                wrong.append(step.id()).append(" points at ").append(g.place())
                        .append(", which the ship's data does not name; ");
            }
            if ((step == Step.FLUG || step == Step.SCHWIERIGKEIT) && !"hangar".equals(step.checkpoint())) {
                wrong.append(step.id()).append(" sets a fallen player back outside the hull; ");
            }
        }
        if (Step.values()[0] != Step.ERWACHEN || Step.ABFLUG.next() != null || Step.KI.next() != Step.BEFEHL
                || Step.BEFEHL.next() != Step.SCHWIERIGKEIT || Step.SCHWIERIGKEIT.next() != Step.FLUG
                || Step.FLUG.next() != Step.SPARRING || Step.SPARRING.next() != Step.ABFLUG) {
            wrong.append("the order does not run from waking over the ki, the orders, the difficulty, the flight and the lesson to the launch; ");
        }
        // A first visit may open at once; a window only 10 ticks old holds; 190 ticks after the
        // last orders holds, 200 opens.
        if (!mayAskOrders(false, null, null, 0L) || mayAskOrders(true, 0L, null, 10L)
                || mayAskOrders(false, null, 100L, 290L) || !mayAskOrders(false, null, 100L, 300L)) {
            wrong.append("walking into the command room opens the orders over a window or again at once; ");
        }
        // A window standing 2400 ticks opens, one standing 2390 holds, and one without a start
        // time never opens.
        if (!mayAskOrders(true, 100L, 100L, 2500L) || mayAskOrders(true, 100L, null, 2490L)
                || mayAskOrders(true, null, null, 4800L)) {
            wrong.append("an unanswerable window in the command room holds the orders for good, or a fresh one is opened over; ");
        }
        if (!difficultyDone(false, true, false) || difficultyDone(false, true, true)
                || difficultyDone(false, false, false) || !difficultyDone(true, false, false)) {
            wrong.append("the difficulty holds a party's member who cannot choose it, or passes one who must; ");
        }
        // Columns: step, onShip, dead, journey running, landing mark, overworld, voyage, expected
        // answer.
        Object[][] backs = {{Step.KI, false, false, false, false, true, false, true},
                {Step.SPARRING, false, false, false, false, false, false, true},
                {Step.FLUG, false, true, false, false, false, false, false},
                {Step.KI, true, false, false, false, false, false, false},
                {Step.ABFLUG, false, false, true, false, false, true, false},
                {Step.ABFLUG, false, false, false, true, true, false, false},
                {Step.ABFLUG, false, false, false, false, true, true, false},
                {Step.ABFLUG, false, false, false, false, false, false, true},
                {null, false, false, false, false, true, false, false}};
        for (Object[] b : backs) {
            boolean got = bringsBack((Step) b[0], (Boolean) b[1], (Boolean) b[2], (Boolean) b[3], (Boolean) b[4],
                    (Boolean) b[5], (Boolean) b[6]);
            if (got != (Boolean) b[7]) {
                wrong.append("a player off the ship at ").append(b[0]).append(" (dead=").append(b[2])
                        .append(", journey=").append(b[3]).append(", mark=").append(b[4]).append(") is ")
                        .append(got ? "sent back" : "left there").append("; ");
            }
        }
        if (!endsUnreached(true) || endsUnreached(false)) {
            wrong.append("an unreachable ship ends the prologue off Earth, or leaves him waiting on Earth for good; ");
        }
        wrong.append(FrostCrew.probe()).append(FrostSpar.probe());
        if (Step.of("namek.erwachen") != null || NamekPrologue.Step.of(Step.ERWACHEN.id()) != null) {
            wrong.append("a Namekian step reads as a Frost Demon's or the other way round; ");
        }
        if (!"key.dragonminez.fly_key".equals(guideOf(Step.FLUG).key())
                || !"key.dragonminez.ki_charge".equals(guideOf(Step.KI).key())) {
            wrong.append("the ki and the flight do not name their keys; ");
        }
        if (OriginWorld.FROST.template() == null || OriginWorld.FROST.templateOrigin() == null) {
            wrong.append("the ship's data names no DragonMineZ template or no corner for it; ");
        }
        // Reuses the dome example: one point beside, one 8 below and one 19.5 blocks away.
        Vec3 dome = new Vec3(0.5, 108.0, 0.5);
        if (!near(new Vec3(3.0, 108.0, 3.0), dome, 8.0, 2.0) || near(new Vec3(0.5, 100.0, 0.5), dome, 8.0, 2.0)
                || near(new Vec3(20.0, 108.0, 0.5), dome, 8.0, 2.0)) {
            wrong.append("standing on the dome is not read from where the player stands; ");
        }
        // Walks a landing through mark, failed conclude on a copy, and proven conclude on the
        // original.
        CompoundTag t = new CompoundTag();
        PrologueState.begin(t, RACE, ORIGIN, PrologueState.Variant.NATIVE, Step.ABFLUG.id());
        Vec3 spot = new Vec3(8.5, 70.0, -3.5);
        NamekPrologue.markLanding(t, spot, 1200L);
        if (PrologueState.done(t) || PrologueState.arrived(t) || Step.of(PrologueState.step(t)) != Step.ABFLUG) {
            wrong.append("the capsule landing's mark wrote the end before the proof; ");
        }
        CompoundTag failed = t.m_6426_();
        conclude(failed, null, 0L);
        if (PrologueState.done(failed) || PrologueState.arrived(failed) || NamekPrologue.landingSpot(failed) != null) {
            wrong.append("a capsule landing without its proof wrote the end or kept its mark; ");
        }
        conclude(t, spot, 1200L);
        if (!PrologueState.done(t) || !"ship".equals(PrologueState.arrivalKind(t))
                || NamekPrologue.landingSpot(t) != null) {
            wrong.append("a proven capsule landing did not write arrival by ship and end together; ");
        }
        // Columns: onShip, step, overworld, landing mark, expected action.
        Object[][] logins = {{true, Step.ABFLUG, false, false, LoginAction.CAPSULE},
                {true, Step.KI, false, false, LoginAction.NONE}, {false, Step.ABFLUG, true, true, LoginAction.PROVE},
                {false, Step.ABFLUG, true, false, LoginAction.SEND_BACK},
                {false, Step.ABFLUG, false, true, LoginAction.SEND_BACK},
                {false, Step.BEFEHL, true, true, LoginAction.SEND_BACK},
                {true, Step.SPARRING, false, false, LoginAction.NONE},
                {false, Step.SPARRING, true, false, LoginAction.SEND_BACK}, {false, null, true, true, LoginAction.NONE}};
        for (Object[] l : logins) {
            LoginAction got = loginAction((Boolean) l[0], (Step) l[1], (Boolean) l[2], (Boolean) l[3]);
            if (got != l[4]) {
                wrong.append("a login on the ship=").append(l[0]).append(" at ").append(l[1])
                        .append(" in the overworld=").append(l[2]).append(" with a mark=").append(l[3]).append(" does ")
                        .append(got).append(" instead of ").append(l[4]).append("; ");
            }
        }
        // Columns: onShip, step, overworld, landing mark, voyage, journey running, expected
        // action.
        Object[][] voyages = {{false, Step.ABFLUG, false, false, true, true, LoginAction.NONE},
                {false, Step.ABFLUG, true, false, true, true, LoginAction.NONE},
                {false, Step.ABFLUG, true, false, true, false, LoginAction.LANDED},
                {false, Step.ABFLUG, false, false, true, false, LoginAction.SEND_BACK},
                {true, Step.ABFLUG, false, false, true, false, LoginAction.CAPSULE},
                {true, Step.KI, false, false, false, true, LoginAction.NONE},
                {false, null, true, false, true, false, LoginAction.NONE}};
        for (Object[] l : voyages) {
            LoginAction got = loginAction((Boolean) l[0], (Step) l[1], (Boolean) l[2], (Boolean) l[3],
                    (Boolean) l[4], (Boolean) l[5]);
            if (got != l[6]) {
                wrong.append("a login with the capsule journey begun=").append(l[4]).append(" running=").append(l[5])
                        .append(" at ").append(l[1]).append(" does ").append(got).append(" instead of ").append(l[6])
                        .append("; ");
            }
        }
        Vec3 ship = shipInSpace();
        // Sampled at four day times 6000 ticks apart; at none may the ship lie within 200 of a
        // body's shell, as StarSystem.touching judges.
        for (double day : new double[]{0.0, 6000.0, 12000.0, 18000.0}) {
            if (StarSystem.touching(ship, day, 200.0) != null) {
                wrong.append("Frieza's ship in space lies at a body's shell at day time ").append(day).append("; ");
            }
        }
        for (StarSystem.Sun sun : StarSystem.Sun.values()) {
            // And at least 800 outside each sun's heat, as outsideHeat measures it.
            if (StarSystem.outsideHeat(sun, ship) < 800.0) {
                wrong.append("Frieza's ship in space lies in the heat band of sun ").append(sun.name()).append("; ");
            }
        }
        if (ship.m_82554_(SpaceLayout.Planet.EARTH.centre)
                >= SpaceLayout.Planet.NAMEK.centre.m_82554_(SpaceLayout.Planet.EARTH.centre)) {
            wrong.append("Frieza's ship in space does not lie on Namek's side toward Earth; ");
        }
        // A journey whose vehicle is the Frieza capsule must not count as a booked pod, while one
        // with no vehicle must.
        Journey.Place nowhere = new Journey.Place(Level.f_46428_.m_135782_(), Vec3.f_82478_);
        if (PodTakeover.bookedPod(new Journey(UUID.randomUUID(), nowhere, nowhere, Journey.Phase.CRUISE,
                new Journey.Vehicle("dragonminez:frieza_capsule", null), 0L, null))
                || !PodTakeover.bookedPod(new Journey(UUID.randomUUID(), nowhere, nowhere, Journey.Phase.CRUISE, null,
                0L, null))) {
            wrong.append("the capsule journey books a DragonMineZ pod, or a record of before no longer counts as one; ");
        }
        if (!ORIGIN.equals(Prologues.originOf(RACE, "earth"))
                || !"namek".equals(Prologues.originOf("namekian", "namek")) || !Prologues.has(RACE)
                || !Prologues.has("namekian") || !"namek.erwachen".equals(Prologues.firstStep("namekian"))
                || !Step.ERWACHEN.id().equals(Prologues.firstStep(RACE))) {
            wrong.append("the prologue table's Frost Demon row is not the ship's, not locked as switched, or Namek's row moved; ");
        }
        return wrong.toString();
    }

    private static String name(ServerPlayer player) {
        // The player's profile name, used in every log line.
        return player.m_36316_().getName();
    }
}
