/*
 * Runs the Namekian origin prologue on the server as a step machine stored in the player's
 * PrologueState record. Tick, interaction and login handlers read the current Step, then set the
 * player down in the village, show guidance, open NPC dialogs or run the trial. advance() moves
 * the record on and fires the new step's entry action. The record holds the step plus lesson,
 * set-down, trial and landing fields, while static per-UUID maps hold session state that is
 * cleared at logout and server stop. The last step hands over to the ritual and the Earth landing,
 * and a proven landing writes arrival and end together.
 */
package com.nornelio.dmzsparking.origin;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.quest.rewards.SkillReward;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.galaxy.PrologueState;
import com.nornelio.dmzsparking.galaxy.Prologues;
import com.nornelio.dmzsparking.hud.StatusBoard;
import com.nornelio.dmzsparking.living.Residents;
import com.nornelio.dmzsparking.menu.DifficultyChoice;
import com.nornelio.dmzsparking.story.Present;
import com.nornelio.dmzsparking.story.QuestMark;
import com.nornelio.dmzsparking.story.StoryPause;
import com.nornelio.dmzsparking.story.StoryTracker;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class NamekPrologue {

    public static final boolean SWITCHED_ON = true;

    /**
     * ORIGIN is the origin a record must carry for step() to see it. It is also the prefix every
     * Step id must start with, which probe() checks.
     */
    static final String ORIGIN = "namek";
    static final String QUEST_ELDER = "namek_prologue_elder";
    static final String QUEST_MISSION = "namek_prologue_mission";
    static final String QUEST_KI = "namek_prologue_ki";
    static final String QUEST_FLIGHT = "namek_prologue_flight";
    static final String QUEST_SPAR = "namek_prologue_spar";

    /**
     * Steps in story order by ordinal. Retired steps stay in the table so records standing on them
     * still parse, but next() skips them. The checkpoint names a spot that OriginWorld.spot
     * resolves.
     */
    public enum Step {
        ERWACHEN("namek.erwachen", "dorfplatz", false),
        AELTESTER("namek.aeltester", "dorfplatz", false),
        KI("namek.ki", "lehrplatz", true),
        FLUG("namek.flug", "lehrplatz", true),
        SCHWIERIGKEIT("namek.schwierigkeit", "lehrplatz", false),
        SPARRING("namek.sparring", "trainingsplatz", false),
        AUFTRAG("namek.auftrag", "dorfplatz", false),
        AUFBRUCH("namek.aufbruch", "dorfplatz", false);

        private final String id, checkpoint;
        private final boolean retired;

        Step(String id, String checkpoint, boolean retired) {
            this.id = id;
            this.checkpoint = checkpoint;
            this.retired = retired;
        }

        public String id() { return id; }
        public String checkpoint() { return checkpoint; }
        public boolean retired() { return retired; }

        /**
         * Scans forward from the following ordinal and returns the first non-retired step, or null
         * past the end. Example: AELTESTER skips KI and FLUG, both retired, and returns
         * SCHWIERIGKEIT. AUFBRUCH returns null, which advance() treats as "cannot move on".
         */
        public Step next() {
            Step[] all = values();
            for (int i = ordinal() + 1; i < all.length; i++) {
                if (!all[i].retired) return all[i];
            }
            return null;
        }

        /**
         * A retired step resolves to the next live one, so KI.live() and FLUG.live() both give
         * SCHWIERIGKEIT; a live step returns itself.
         */
        public Step live() { return retired ? next() : this; }

        /**
         * Linear lookup by id. An unknown or foreign id, such as another origin's step or an empty
         * string, gives null, and step() then reports no running prologue.
         */
        public static Step of(String id) {
            for (Step s : values()) if (s.id.equals(id)) return s;
            return null;
        }
    }

    /**
     * The prologue's DragonMineZ quest keys. onTurnIn blocks turning any of them in while the
     * story pause forbids changes, and a test start resets each one.
     */
    static final List<String> QUESTS = List.of(
            "namek_prologue_elder", "namek_prologue_ki", "namek_prologue_flight",
            "namek_prologue_spar", "namek_prologue_mission");

    /**
     * Record field naming the step whose lesson is finished. It holds a step id rather than a
     * flag, so a value left over from an earlier step never counts for the current one, since
     * lessonDone compares ids.
     */
    static final String LESSON_DONE = "lessonDone";

    static final int KI_HOLD_TICKS = 200;

    /**
     * Record list of "skill:level" strings for skills handed out by the prologue. ensureEarned
     * replays it on login and set-down, and stepOn, retire and conclude leave it in place.
     */
    static final String EARNED = "earnedSkills";

    static final int NEEDLE_X = -26;
    static final int NEEDLE_Z = 14;

    /**
     * Record compound marking where the ritual set the player down on Earth and at which game
     * time. It is written before the landing is proven; landingSpot reads it back and conclude
     * removes it.
     */
    static final String LANDING = "landing";

    /**
     * Number of failed landings per session that are retried automatically; the next failure after
     * these gets no scheduled retry.
     */
    static final int LANDING_RETRIES = 3;

    /**
     * Wait before an automatic landing retry: 600 ticks, shown to the player as 600 / 20 = 30
     * seconds.
     */
    static final int RETRY_TICKS = 600;

    /**
     * Failed landings per player this session. While this is above zero, ritualDue stays false, so
     * the tick handler does not start the ritual by itself and only onLandingRetry does.
     */
    private static final Map<UUID, Integer> LANDING_TRIES = new ConcurrentHashMap<>();

    /**
     * Game time at or after which onLandingRetry begins the ritual again for that player.
     */
    private static final Map<UUID, Long> RETRY_AT = new ConcurrentHashMap<>();

    /**
     * Record field keys. GESETZT holds VILLAGE once the player is set down there, START holds the
     * set-down position, LEHRE holds the id of the step whose lesson was taken up, and ZIEL is the
     * trial-passed flag. FLUG is cleared on each step move together with the lesson fields.
     */
    static final String GESETZT = "gesetzt";
    static final String START = "startpunkt";
    static final String LEHRE = "lehre";
    static final String FLUG = "flug";
    static final String ZIEL = "zielpruefung";

    /**
     * VILLAGE is DmzArrival's own place id, so the GESETZT value matches what DmzArrival uses;
     * probeVillage checks that.
     */
    static final String VILLAGE = DmzArrival.Place.NAMEK.id;

    /**
     * Distances compared against positions. TALK_REACH opens a dialog automatically. REARM_REACH
     * is how far the player must move away before the same dialog may open again. MARK_REACH and
     * MARK_HEIGHT define standing at the trial's mark. VILLAGE_AWAY is the horizontal distance
     * from the set-down spot beyond which the player is set down again.
     */
    static final double TALK_REACH = 4.5;

    static final double REARM_REACH = 12.0;

    static final double MARK_REACH = 4.0;

    static final double MARK_HEIGHT = 24.0;

    static final double VILLAGE_AWAY = 192.0;

    /**
     * Minimum game-time gap between two set-down requests in ask().
     */
    static final int ASK_TICKS = 200;

    /**
     * Number of unanswered set-down requests after which the prologue ends without a village.
     */
    static final int SEARCH_TRIES = 3;

    /**
     * The "stepId:what" key of the dialog last opened automatically for each player. autoAt uses
     * it so that one approach opens one dialog.
     */
    private static final Map<UUID, String> ASKED = new ConcurrentHashMap<>();

    /**
     * Game time of the last request in ask(). Its presence also tells ask() that an earlier
     * request went unanswered, because placed() removes it.
     */
    private static final Map<UUID, Long> ASKED_AT = new ConcurrentHashMap<>();

    /**
     * Count of requests that were repeated without placed() clearing them in between.
     */
    private static final Map<UUID, Integer> SEARCH_FAILS = new ConcurrentHashMap<>();

    /**
     * Players asked to be set down again after already being set down, so placed() shows the
     * "setback" line instead of the first-time one.
     */
    private static final Set<UUID> SETTING_BACK = ConcurrentHashMap.newKeySet();

    /**
     * Players whose prologue ended without a village this session. This stops the tick handler's
     * village logic and lets mayLand and the landing retry work outside NAMEK_WORLD.
     */
    private static final Set<UUID> NO_VILLAGE = ConcurrentHashMap.newKeySet();

    /**
     * Per player, the "LACK:fails" messages already shown, so each lack message appears once per
     * session while the log records every occurrence.
     */
    private static final Map<UUID, Set<String>> TOLD = new ConcurrentHashMap<>();

    public static final String PROLOGUES_OFF =
            "Origin prologues are switched off in this build - nothing started: no one was moved, "
                    + "and no prologue record, skill or quest was changed.";

    private NamekPrologue() {}

    /**
     * Returns true when StoryPause forbids touching the prologue; callers then skip their write.
     * The refusal is reported to StoryPause only when the player has an active Namek step, so
     * paused players of other origins produce no report.
     */
    private static boolean shut(ServerPlayer p, String seam) {
        if (StoryPause.mayTouchPrologue(p)) return false;
        if (p != null && step(p) != null) {
            StoryPause.prologueRefused(name(p), seam);
        }
        return true;
    }

    public static boolean runs(ServerPlayer p) {
        return step(p) != null;
    }

    /**
     * The single test for whether the Namek prologue is running. A record must exist, be ACTIVE
     * and belong to ORIGIN; a finished run, another origin's record or an unknown step id all
     * yield null.
     */
    public static Step step(ServerPlayer p) {
        CompoundTag rec = PrologueState.record(p);
        if (rec == null || PrologueState.stage(rec) != PrologueState.Stage.ACTIVE
                || !ORIGIN.equals(PrologueState.origin(rec))) {
            return null;
        }
        return Step.of(PrologueState.step(rec));
    }

    /**
     * Returns the step only when it is running, the player is in NAMEK_WORLD, GESETZT equals
     * VILLAGE and the story pause allows it; otherwise null. rec is read only after step(p) is
     * non-null, which implies a record exists.
     */
    static Step inVillage(ServerPlayer p) {
        CompoundTag rec = PrologueState.record(p);
        Step s = step(p);
        return s != null && p.m_9236_().m_46472_().equals(DmzArrival.NAMEK_WORLD)
                && VILLAGE.equals(rec.m_128461_(GESETZT)) && StoryPause.mayTouchPrologue(p) ? s
                : null;
    }

    /**
     * Uses the step's named checkpoint in the given world. It falls back to the world's arrival
     * spot when there is no step or the world has no such spot.
     */
    static BlockPos checkpoint(ServerPlayer p, OriginWorld world) {
        Step s = step(p);
        BlockPos c = s == null ? null : world.spot(s.checkpoint());
        return c != null ? c : world.spot(OriginPassage.arrivalOf(world));
    }

    /**
     * Prefers the recorded set-down spot. Without one it converts the village site's local NAMEK
     * position into world coordinates, and it returns null when no site is known either.
     */
    static BlockPos villageCheckpoint(ServerPlayer p) {
        Vec3 set = startOf(PrologueState.record(p));
        if (set == null) {
            NamekVillage.Site site = NamekVillage.site(p.m_20194_());
            set = site == null ? null : site.world(DmzArrival.Place.NAMEK.local);
        }
        return set == null ? null : BlockPos.m_274446_(set);
    }

    /**
     * Works as compare-and-move: it acts only while the record still stands at from, so a late
     * dialog callback or a repeated tick cannot skip a step. It refuses at the last step and when
     * shut. enter() runs after the record is written; with a difficulty already chosen, one call
     * from AELTESTER therefore ends at SPARRING.
     */
    public static boolean advance(ServerPlayer p, Step from, String reason) {
        if (step(p) != from || from.next() == null) return false;
        if (shut(p, "a step's end")) return false;
        CompoundTag rec = PrologueState.record(p);
        stepOn(rec, from);
        DMZSparking.LOGGER.info("[Prologue] {}: {} -> {} ({}).",
                name(p), from.id(), from.next().id(), reason);
        enter(p, from.next());
        return true;
    }

    /**
     * Writes the next step and clears LESSON_DONE, LEHRE and FLUG so nothing of the old step's
     * lesson carries over; EARNED and the village fields stay. Precondition: from.next() is
     * non-null, which advance() checks.
     */
    static void stepOn(CompoundTag rec, Step from) {
        PrologueState.setStep(rec, from.next().id());
        rec.m_128473_(LESSON_DONE);
        rec.m_128473_(LEHRE);
        rec.m_128473_(FLUG);
    }

    // Moves a record standing on a retired step on to the next live one; null if nothing moved.
    static Step retire(CompoundTag rec) {
        // Only ACTIVE records are considered. A finished record, a null record or an empty tag
        // returns null untouched, as probeVillage checks.
        Step at = rec != null && PrologueState.stage(rec) == PrologueState.Stage.ACTIVE
                ? Step.of(PrologueState.step(rec)) : null;
        if (at == null || !at.retired()) return null;
        Step to = at.live();
        PrologueState.setStep(rec, to.id());
        rec.m_128473_(LESSON_DONE);
        rec.m_128473_(LEHRE);
        rec.m_128473_(FLUG);
        return to;
    }

    /**
     * Entry actions for a step just reached. SCHWIERIGKEIT either passes straight through or has
     * nautil prompt for a choice and sends the open-difficulty packet. AUFTRAG sends the player to
     * the trial, and AUFBRUCH starts the ritual. Other steps wait for the tick handler or a talk.
     */
    private static void enter(ServerPlayer p, Step s) {
        switch (s) {
            case SCHWIERIGKEIT -> {
                if (difficultyChosen(p)) {
                    advance(p, Step.SCHWIERIGKEIT, "DragonMineZ' difficulty was chosen before");
                } else {
                    Present.line(p, NamekVillage.find(p.m_284548_(), "nautil"), who("nautil"),
                            tr("difficulty", Component.m_237117_("key.dmzsparking.hub")));
                    SparkingNetwork.sendOpenDifficulty(p);
                }
            }
            case AUFTRAG -> Present.line(p, NamekVillage.find(p.m_284548_(), "limaks"),
                    who("limaks"), tr("trial.go"));
            case AUFBRUCH -> Ritual.begin(p);
            default -> { }
        }
    }

    /**
     * Only raises a skill. If the stats are missing or the level is already at or above the
     * requested one, nothing happens, so repeated calls change nothing. After the reward, the
     * stats are synced to the player and to those tracking them.
     */
    static void teach(ServerPlayer p, String skill, int level, String reason) {
        StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        if (d == null || d.getSkills().getSkillLevel(skill) >= level) return;
        new SkillReward(skill, level).giveReward(p);
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(p), p);
        DMZSparking.LOGGER.info("[Prologue] {} learned {} {} ({}).",
                name(p), skill, level, reason);
    }

    /**
     * Records "skill:level" in EARNED once, skipping an exact string duplicate, puts the list back
     * under EARNED, then teaches the skill. Example: earning kicontrol 1 twice leaves one entry
     * "kicontrol:1". Without a record, nothing is recorded or taught.
     */
    private static void earn(ServerPlayer p, String skill, int level, String reason) {
        CompoundTag rec = PrologueState.record(p);
        if (rec == null) return;
        ListTag have = rec.m_128437_(EARNED, Tag.TAG_STRING);
        String entry = skill + ":" + level;
        if (have.stream().noneMatch(t -> t.m_7916_().equals(entry))) {
            have.add(StringTag.m_129297_(entry));
            rec.m_128365_(EARNED, have);
        }
        teach(p, skill, level, reason);
    }

    /**
     * Replays every earned entry through teach(), so skills lost since are given again and ones
     * still held are left as they are. Entries that do not split into exactly two parts at ':' are
     * skipped, and a non-numeric level is logged and left alone. Runs only while the prologue is
     * active.
     */
    static void ensureEarned(ServerPlayer p) {
        CompoundTag rec = PrologueState.record(p);
        if (rec == null || step(p) == null) return;
        for (Tag t : rec.m_128437_(EARNED, Tag.TAG_STRING)) {
            String[] parts = t.m_7916_().split(":");
            if (parts.length != 2) continue;
            try {
                teach(p, parts[0], Integer.parseInt(parts[1]),
                        "earned before - given again on re-entry");
            } catch (NumberFormatException e) {
                DMZSparking.LOGGER.warn("[Prologue] {}: unreadable earned skill '{}' - left alone.",
                        name(p), t.m_7916_());
            }
        }
    }

    /**
     * Only SPARRING has a lesson quest and, below, a teacher. probe() checks that lessonOf inverts
     * this and that each step has both or neither.
     */
    static String lessonQuest(Step s) {
        return s == Step.SPARRING ? QUEST_SPAR : null;
    }

    static Step lessonOf(String questKey) {
        for (Step s : Step.values()) {
            if (questKey != null && questKey.equals(lessonQuest(s))) return s;
        }
        return null;
    }

    static String teacherOf(Step s) {
        return s == Step.SPARRING ? "limaks" : null;
    }

    /**
     * A step counts as taken up only if it has a lesson quest and either LEHRE names this step or
     * its quest is accepted. Examples: (sparring id, SPARRING, false) is true, ("", SPARRING,
     * true) is true, and (ki id, KI, true) is false because KI has no lesson.
     */
    static boolean taken(String lehre, Step s, boolean questAccepted) {
        return s != null && lessonQuest(s) != null
                && (s.id().equals(lehre) || questAccepted);
    }

    /**
     * The quest path counts only while the quest is accepted and not completed; the record's LEHRE
     * is the other path. Steps without a lesson quest skip the stats lookup.
     */
    static boolean lessonAccepted(ServerPlayer p, Step s) {
        CompoundTag rec = PrologueState.record(p);
        String q = lessonQuest(s);
        StatsData d = q == null ? null : StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        boolean quest = d != null && d.getPlayerQuestData().isQuestAccepted(q)
                && !d.getPlayerQuestData().isQuestCompleted(q);
        return rec != null && taken(rec.m_128461_(LEHRE), s, quest);
    }

    /**
     * True only when LESSON_DONE holds exactly this step's id.
     */
    public static boolean lessonDone(ServerPlayer p, Step s) {
        CompoundTag rec = PrologueState.record(p);
        return s != null && rec != null && s.id().equals(rec.m_128461_(LESSON_DONE));
    }

    /**
     * Writes the step id to LEHRE, but only while the player stands at s, has not taken the lesson
     * already and is not paused; then calls IslandSpar.holdOff with 40.
     */
    private static void take(ServerPlayer p, Step s, String reason) {
        CompoundTag rec = PrologueState.record(p);
        if (rec == null || step(p) != s || lessonAccepted(p, s)) return;
        if (shut(p, "a lesson taken up")) return;
        rec.m_128359_(LEHRE, s.id());
        DMZSparking.LOGGER.info("[Prologue] {}: {} taken up ({}).", name(p), s.id(), reason);
        IslandSpar.holdOff(p, 40L);
    }

    /**
     * Writes LESSON_DONE once and only while the record is at s, so a second win neither writes
     * nor logs.
     */
    static void markDone(ServerPlayer p, Step s, String reason) {
        CompoundTag rec = PrologueState.record(p);
        if (rec == null || step(p) != s || lessonDone(p, s)) return;
        rec.m_128359_(LESSON_DONE, s.id());
        DMZSparking.LOGGER.info("[Prologue] {}: {} done ({}) - back to the teacher.",
                name(p), s.id(), reason);
    }

    /**
     * Runs when the player reports to the teacher after the lesson. It grants kicontrol and fly at
     * level 1 through earn so they are remembered in EARNED, shows two lines, and advances to
     * AUFTRAG. Without a finished lesson it does nothing.
     */
    private static void finish(ServerPlayer p, Step s) {
        if (step(p) != s || !lessonDone(p, s)) return;
        earn(p, "kicontrol", 1, "Limaks, after the spar - the trial's ki shot needs it");
        earn(p, "fly", 1, "Limaks, after the spar - a warrior of the clan flies");
        Present.line(p, null, Component.m_237115_("prologue.dmzsparking.namek.learned.sparring"));
        Present.line(p, NamekVillage.find(p.m_284548_(), "limaks"),
                who("limaks"), tr("learned.skills"));
        advance(p, s, "reported back to " + teacherOf(s));
    }

    /**
     * After marking the spar done, it removes the remembered auto-opened dialog key.
     */
    static void sparWon(ServerPlayer p) {
        if (shut(p, "the spar's win")) return;
        markDone(p, Step.SPARRING, "won the spar");
        ASKED.remove(p.m_20148_());
    }

    /**
     * Undoes the take-up so the spar is offered again. LEHRE is cleared only if it names SPARRING,
     * and an accepted spar quest is reset and synced. LESSON_DONE is left untouched.
     */
    static void sparLost(ServerPlayer p) {
        if (shut(p, "the spar's reset")) return;
        CompoundTag rec = PrologueState.record(p);
        if (rec != null && Step.SPARRING.id().equals(rec.m_128461_(LEHRE))) {
            rec.m_128473_(LEHRE);
        }
        StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        if (d != null && d.getPlayerQuestData().isQuestAccepted(QUEST_SPAR)) {
            d.getPlayerQuestData().resetQuest(QUEST_SPAR);
            NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(p), p);
        }
        DMZSparking.LOGGER.info("[Prologue] {}: dropped in the spar - Limaks offers it again.",
                name(p));
    }

    /**
     * Cancels the turn-in of any prologue quest while the story pause forbids prologue changes;
     * other quests pass through.
     */
    @SubscribeEvent
    public static void onTurnIn(DMZEvent.QuestTurnInEvent event) {
        ServerPlayer p = event.getPlayer();
        if (p != null && QUESTS.contains(event.getQuestKey()) && shut(p, "a prologue quest's turn-in")) {
            event.setCanceled(true);
        }
    }

    /**
     * Builds the translated name key of a quest NPC from its figure key.
     */
    private static Component who(String npcKey) {
        return Component.m_237115_("entity.dragonminez.questnpc." + npcKey);
    }

    /**
     * Builds a key under prologue.dmzsparking.namek.v. with format arguments for the translation.
     */
    private static Component tr(String key, Object... args) {
        return Component.m_237110_("prologue.dmzsparking.namek.v." + key, args);
    }


    /**
     * Runs at highest priority and cancels every interaction with a village figure, reporting
     * SUCCESS, so the prologue decides what is said. Only the main hand leads to a line, and a
     * dialog still held by Present suppresses it. Outside a running village prologue, each figure
     * says its "other." line.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        String key = NamekVillage.figureOf(event.getTarget());
        if (key.isEmpty() || !(event.getEntity() instanceof ServerPlayer p)) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (event.getHand() != InteractionHand.MAIN_HAND || Present.holding(p.m_20148_())) return;
        Step s = inVillage(p);
        if (s == null) {
            Present.line(p, NamekVillage.find(p.m_284548_(), key), who(key), tr("other." + key));
            return;
        }
        speak(p, key, event.getTarget(), s);
    }

    /**
     * Chooses the line by step and figure. For SPARRING with the teacher, the branches are tried
     * in order: start training not done gives the drill line, not taken opens the offer, a done
     * lesson finishes, and otherwise "not yet". Any other figure during SPARRING gives the
     * sparring.elder line. During AUFTRAG only nautil gives the charge, and only after the trial.
     */
    private static void speak(ServerPlayer p, String key, Entity who, Step s) {
        switch (s) {
            case ERWACHEN -> idle(p, key);
            case AELTESTER -> {
                if ("nautil".equals(key)) greet(p, who); else idle(p, key);
            }
            case KI -> idle(p, key);
            case FLUG -> idle(p, key);
            case SCHWIERIGKEIT -> {
                if (difficultyChosen(p)) idle(p, key);
                else {
                    Present.line(p, NamekVillage.find(p.m_284548_(), key), who(key),
                            tr("difficulty", Component.m_237117_("key.dmzsparking.hub")));
                    SparkingNetwork.sendOpenDifficulty(p);
                }
            }
            case SPARRING -> {
                if (!key.equals(teacherOf(s))) {
                    Present.line(p, NamekVillage.find(p.m_284548_(), key), who(key),
                            tr("sparring.elder"));
                } else if (!lessonAccepted(p, s) && !StartTraining.done(PrologueState.record(p))) {
                    Present.line(p, NamekVillage.find(p.m_284548_(), "limaks"),
                            who("limaks"), tr("sparring.drill"));
                } else if (!lessonAccepted(p, s)) {
                    offer(p, who);
                } else if (lessonDone(p, s)) {
                    finish(p, s);
                } else {
                    Present.line(p, null, Component.m_237115_("prologue.dmzsparking.namek.notyet.sparring"));
                }
            }
            case AUFTRAG -> {
                if ("nautil".equals(key)) {
                    if (trialDone(p)) {
                        charge(p, who);
                    } else {
                        Present.line(p, NamekVillage.find(p.m_284548_(), "nautil"),
                                who("nautil"), tr("trial.come"));
                    }
                } else {
                    Present.line(p, NamekVillage.find(p.m_284548_(), "limaks"),
                            who("limaks"), tr(trialDone(p) ? "trial.elder" : "trial.go"));
                }
            }
            default -> idle(p, key);
        }
    }

    /**
     * Each figure's own idle line, keyed by its figure key.
     */
    private static void idle(ServerPlayer p, String key) {
        Present.line(p, NamekVillage.find(p.m_284548_(), key), who(key), tr("idle." + key));
    }

    /**
     * Stores the AELTESTER greet key in ASKED first, so autoAt does not reopen the talk. The
     * dialog offers no choices, and its callback advances from AELTESTER; advance() ignores the
     * call if the step has already moved.
     */
    private static void greet(ServerPlayer p, Entity nautil) {
        ASKED.put(p.m_20148_(), Step.AELTESTER.id() + ":greet");
        Present.dialog(p, nautil, who("nautil"),
                List.of(tr("elder.1"), tr("elder.2"), tr("elder.3")),
                List.of(),
                (player, choice) -> advance(player, Step.AELTESTER, "heard the elder"));
    }

    /**
     * Choice 0 takes up the spar; any other choice gets a "later" line and leaves the offer to
     * open again. The callback rechecks step and take-up because the answer can arrive after the
     * record changed.
     */
    private static void offer(ServerPlayer p, Entity limaks) {
        ASKED.put(p.m_20148_(), Step.SPARRING.id() + ":offer");
        Present.dialog(p, limaks, who("limaks"),
                List.of(
                        tr("offer.sparring.1"),
                        tr("offer.sparring.2",
                                Integer.valueOf(5),
                                Component.m_237117_("key.dragonminez.block_key"),
                                Integer.valueOf(3),
                                Integer.valueOf(8))),
                List.of(tr("offer.sparring.go"), tr("offer.later")),
                (player, choice) -> {
                    if (step(player) != Step.SPARRING || lessonAccepted(player, Step.SPARRING)) return;
                    if (choice != 0) {
                        Present.line(player, NamekVillage.find(player.m_284548_(), "limaks"),
                                who("limaks"), tr("offer.sparring.later"));
                        return;
                    }
                    take(player, Step.SPARRING, "taken up in Limaks' talk");
                });
    }


    /**
     * Lack names what is missing, Act names what to do about it, and Recovery pairs a translation
     * key with the act.
     */
    enum Lack { VILLAGE_SEARCH, VILLAGE_NONE, FIGURE, STONE, PARTNER }

    enum Act { RETRY, SPOT, RESTART, CONCLUDE }

    record Recovery(String message, Act act) {}

    /**
     * Only VILLAGE_SEARCH depends on the count: fails 1 and 2 retry, while 3 and above conclude
     * (SEARCH_TRIES = 3). A village DmzArrival calls unavailable concludes at once, a missing
     * figure or stone falls back to its spot, and a lost spar partner restarts the spar.
     */
    static Recovery recovery(Lack lack, int fails) {
        return switch (lack) {
            case VILLAGE_SEARCH -> fails < SEARCH_TRIES
                    ? new Recovery("lack.search", Act.RETRY)
                    : new Recovery("lack.none.go", Act.CONCLUDE);
            case VILLAGE_NONE -> new Recovery("lack.none.go", Act.CONCLUDE);
            case FIGURE -> new Recovery("lack.figure", Act.SPOT);
            case STONE -> new Recovery("lack.stone", Act.SPOT);
            case PARTNER -> new Recovery("lack.partner", Act.RESTART);
        };
    }

    /**
     * Tells the player once per (lack, fails) pair per session through TOLD, and logs every call
     * with the place and the decision. It returns the act; among the callers here only ask() acts
     * on the result.
     */
    static Act lack(ServerPlayer p, Lack lack, int fails, String where, Vec3 at, Object... args) {
        Recovery r = recovery(lack, fails);
        if (TOLD.computeIfAbsent(p.m_20148_(), k -> ConcurrentHashMap.newKeySet())
                .add(lack.name() + ":" + fails)) {
            Present.line(p, null, tr(r.message(), args));
        }
        logPlaceRule(p, lack + " missing (" + where + ")", at,
                r.act() + " (" + r.message() + ")");
        return r.act();
    }

    /**
     * Writes one diagnostic line with the target, the blocks below, at and above the target's
     * feet, the player's position and the rule's decision. Blocks are read only when the player is
     * in NAMEK_WORLD and the lookup at the target's chunk coordinates (x and z shifted right by 4)
     * returns non-null; otherwise the line says "blocks not read". Locale.ROOT keeps decimal
     * points stable.
     */
    static void logPlaceRule(ServerPlayer p, String what, Vec3 target, String decision) {
        ServerLevel level = p.m_284548_();
        BlockPos feet = target == null ? null : BlockPos.m_274446_(target);
        boolean read = feet != null && p.m_9236_().m_46472_().equals(DmzArrival.NAMEK_WORLD)
                && level.m_7726_().m_7131_(feet.m_123341_() >> 4, feet.m_123343_() >> 4) != null;
        DMZSparking.LOGGER.info(String.format(java.util.Locale.ROOT,
                "[Prologue] %s: %s | target %s | %s | player at %.2f %.2f %.2f in %s, onGround %s"
                        + " | rule -> %s",
                name(p), what,
                target == null ? "none" : String.format(java.util.Locale.ROOT,
                        "%.2f %.2f %.2f, target Y %.2f",
                        target.f_82479_, target.f_82480_, target.f_82481_, target.f_82480_),
                read ? "below " + level.m_8055_(feet.m_7495_()).m_60734_()
                        + ", feet " + level.m_8055_(feet).m_60734_()
                        + ", head " + level.m_8055_(feet.m_7494_()).m_60734_() : "blocks not read",
                p.m_20185_(), p.m_20186_(), p.m_20189_(),
                p.m_9236_().m_46472_().m_135782_(), p.m_20096_(), decision));
    }

    /**
     * Ends the village part when no village can be had; NO_VILLAGE.add lets it run once per player
     * per session. It grants the two skills the village lessons would give, jumps the record to
     * AUFBRUCH while clearing the lesson fields, and starts the Earth landing where the player
     * stands.
     */
    private static void concludeWithoutVillage(ServerPlayer p, String reason) {
        UUID id = p.m_20148_();
        CompoundTag rec = PrologueState.record(p);
        Step from = step(p);
        if (rec == null || from == null || !NO_VILLAGE.add(id)) return;
        earn(p, "kicontrol", 1, "the prologue ends without a village (" + reason + ")");
        earn(p, "fly", 1, "the prologue ends without a village (" + reason + ")");
        if (from != Step.AUFBRUCH) {
            PrologueState.setStep(rec, Step.AUFBRUCH.id());
            rec.m_128473_(LESSON_DONE);
            rec.m_128473_(LEHRE);
            rec.m_128473_(FLUG);
        }
        DMZSparking.LOGGER.warn("[Prologue] {}: no Ajissa village to be set down in ({}) - {} -> {},"
                        + " the landing on Earth begins where he stands.",
                name(p), reason, from.id(), Step.AUFBRUCH.id());
        EarthLanding.begin(p, EarthLanding.Purpose.RITUAL, "the prologue ends without a village");
    }

    /**
     * DmzArrival's callback after a set-down; only NAMEK is handled. It marks GESETZT, stores the
     * spot and clears the ask bookkeeping so a later search starts again at zero. first is read
     * before GESETZT is written, so "moved" shows only on the first set-down and "setback" only
     * after ask() flagged a repeat. At AUFBRUCH the ritual starts unless a landing failure is
     * counted.
     */
    static void placed(ServerPlayer p, DmzArrival.Place place) {
        if (place != DmzArrival.Place.NAMEK) return;
        CompoundTag rec = PrologueState.record(p);
        Step s = step(p);
        if (s == null || rec == null || shut(p, "the set-down in the village")) return;
        UUID id = p.m_20148_();
        boolean first = rec.m_128461_(GESETZT).isEmpty();
        rec.m_128359_(GESETZT, VILLAGE);
        writeStart(rec, p.m_20182_());
        ASKED.remove(id);
        ASKED_AT.remove(id);
        SEARCH_FAILS.remove(id);
        ensureEarned(p);
        DMZSparking.LOGGER.info("[Prologue] {}: set down in the Ajissa village at {} for {} - the"
                        + " set-down spot is in the record.",
                name(p), p.m_20183_().m_123344_(), s.id());
        if (s == Step.ERWACHEN) {
            wake(p);
            return;
        }
        if (first) {
            Present.line(p, null, tr("moved"));
        } else if (SETTING_BACK.remove(id)) {
            Present.line(p, null, tr("setback"));
        }
        if (s == Step.AUFBRUCH
                && ritualDue(RETRY_AT.containsKey(id), LANDING_TRIES.getOrDefault(id, 0))) {
            Ritual.begin(p);
        }
    }

    /**
     * Shows the title and subtitle, then advances ERWACHEN. It is reached from placed() and from
     * the tick handler, and the step check makes any later call do nothing.
     */
    private static void wake(ServerPlayer p) {
        if (step(p) != Step.ERWACHEN) return;
        p.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10, 70, 20));
        p.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                Component.m_237115_("prologue.dmzsparking.namek.title")));
        p.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(tr("title.sub")));
        Present.line(p, null, tr("wake"));
        advance(p, Step.ERWACHEN, "woke in the Ajissa village");
    }

    /**
     * An arrival on the retired island keeps its step and asks to be set down in the village
     * instead.
     */
    static void onSetDown(ServerPlayer p) {
        Step s = step(p);
        if (s == null || shut(p, "the set-down on the retired island")) return;
        DMZSparking.LOGGER.info("[Prologue] {}: set down on the retired island at {} - the run goes"
                        + " on in the Ajissa village.",
                name(p), s.id());
        ask(p, s, "the island is retired");
    }

    // Asks DmzArrival to set the player down in the village; repeated failures end the prologue without it.
    private static void ask(ServerPlayer p, Step s, String reason) {
        UUID id = p.m_20148_();
        long now = p.m_284548_().m_46467_();
        Long last = ASKED_AT.get(id);
        // Throttle: the tick handler calls ask() every 10 ticks while the player is out of the
        // village, and a request younger than ASK_TICKS (200) is not repeated.
        if (last != null && now - last < ASK_TICKS) return;
        // A non-empty reason from DmzArrival means no village at all; that concludes through
        // VILLAGE_NONE before any search is counted.
        String none = DmzArrival.unavailable(p.m_20194_(), DmzArrival.Place.NAMEK);
        if (!none.isEmpty()) {
            if (lack(p, Lack.VILLAGE_NONE, 0, none, null, tr("lack.none." + none)) == Act.CONCLUDE) {
                concludeWithoutVillage(p, none);
            }
            return;
        }
        // The first request, with no ASKED_AT entry, counts as 0 failures, and each later one
        // found no set-down in between. Example: requests at game times 0, 200, 400 and 600 give
        // fails 0, 1, 2 and 3. The second and third show lack.search with (1, 3) and (2, 3), and
        // the fourth concludes.
        int fails = last == null ? 0 : SEARCH_FAILS.merge(id, 1, Integer::sum);
        Object[] said = fails < SEARCH_TRIES
                ? new Object[] { Integer.valueOf(fails), Integer.valueOf(SEARCH_TRIES) }
                : new Object[] { tr("lack.none.unreachable") };
        if (fails > 0 && lack(p, Lack.VILLAGE_SEARCH, fails,
                "asked " + fails + " time(s) without a set-down", null, said) == Act.CONCLUDE) {
            concludeWithoutVillage(p, fails + " searches without a set-down");
            return;
        }
        if (fails == 0) Present.line(p, null, tr("search"));
        ASKED_AT.put(id, now);
        CompoundTag rec = PrologueState.record(p);
        // A player already set down who is asked again goes into SETTING_BACK, so placed() greets
        // them with the setback line.
        if (rec != null && !rec.m_128461_(GESETZT).isEmpty()) SETTING_BACK.add(id);
        DmzArrival.place(p, DmzArrival.Place.NAMEK, s.id(), reason, false);
    }

    /**
     * True whenever the player is outside NAMEK_WORLD, not yet set down, has no start spot, or is
     * more than VILLAGE_AWAY (192) horizontally from it. A distance of 193 sets the player down
     * again; 40 does not.
     */
    static boolean setsDown(boolean inWorld, boolean setDown, boolean hasStart, double fromStart) {
        return !inWorld || !setDown || !hasStart || fromStart > VILLAGE_AWAY;
    }

    /**
     * The ritual starts by itself only with no retry scheduled and no failed landing counted this
     * session.
     */
    static boolean ritualDue(boolean retryPending, int failures) {
        return !retryPending && failures == 0;
    }

    /**
     * Stores the set-down spot as a compound of x, y and z doubles under START; startOf returns
     * null for a record without that compound.
     */
    static void writeStart(CompoundTag rec, Vec3 at) {
        CompoundTag pos = new CompoundTag();
        pos.m_128347_("x", at.f_82479_);
        pos.m_128347_("y", at.f_82480_);
        pos.m_128347_("z", at.f_82481_);
        rec.m_128365_(START, pos);
    }

    static Vec3 startOf(CompoundTag rec) {
        if (rec == null || !rec.m_128425_(START, Tag.TAG_COMPOUND)) return null;
        CompoundTag pos = rec.m_128469_(START);
        return new Vec3(pos.m_128459_("x"), pos.m_128459_("y"), pos.m_128459_("z"));
    }

    /**
     * Distance in the x-z plane only, so height, such as flying above the village, does not count
     * toward VILLAGE_AWAY or the mark.
     */
    private static double horizontal(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Works in the END phase and only when f_19797_ is a multiple of 10, so the inner checks for
     * multiples of 20 and 40 fall on every second and fourth pass. Once the prologue stops, any
     * guidance still shown is cleared. Retired steps are migrated and the pass ends. Nothing else
     * runs while an arrival, landing or ritual is busy, after a no-village end, or at AUFBRUCH
     * with a landing mark awaiting proof.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer p) || p.f_19797_ % 10 != 0) return;
        UUID id = p.m_20148_();
        Step s = step(p);
        if (s == null) {
            if (SENT.containsKey(id)) clearGuide(p);
            return;
        }
        if (shut(p, "the prologue in the village")) return;
        CompoundTag rec = PrologueState.record(p);
        if (s.retired()) {
            Step to = retire(rec);
            DMZSparking.LOGGER.info("[Prologue] {}: {} is retired (no ki-hold or flight course in the"
                            + " village) - carried on to {}; earned skills stay ({}).",
                    name(p), s.id(), to == null ? "?" : to.id(), rec.m_128437_(EARNED, Tag.TAG_STRING));
            return;
        }
        if (DmzArrival.busy(p) || EarthLanding.runs(p) || Ritual.running(p) || NO_VILLAGE.contains(id)
                || (s == Step.AUFBRUCH && landingSpot(rec) != null)) return;
        // Out of the world, not set down, or too far away leads to ask(), except while
        // IslandGuard.dmzDead or HudTutorialHold.holds is true. The reason passed names which
        // condition applied first.
        boolean inWorld = p.m_9236_().m_46472_().equals(DmzArrival.NAMEK_WORLD);
        Vec3 start = startOf(rec);
        if (setsDown(inWorld, VILLAGE.equals(rec.m_128461_(GESETZT)), start != null,
                start == null ? 0.0 : horizontal(p.m_20182_(), start))) {
            if (!IslandGuard.dmzDead(p) && !HudTutorialHold.holds(p)) {
                ask(p, s, !inWorld
                        ? "outside DragonMineZ' Namek (" + p.m_9236_().m_46472_().m_135782_() + ")"
                        : start == null ? "not set down in the village yet" : "far from the village");
            }
            return;
        }
        // From here the player is in the village. Guidance refreshes on multiples of 20, and each
        // step's work runs on every pass.
        if (p.f_19797_ % 20 == 0) refresh(p, s, rec);
        switch (s) {
            case SCHWIERIGKEIT -> {
                // SCHWIERIGKEIT advances as soon as DragonMineZ reports a difficulty chosen,
                // wherever it was chosen. Until then, a hint shows on multiples of 40 with 60
                // passed to LessonHud.hint.
                if (difficultyChosen(p)) {
                    advance(p, Step.SCHWIERIGKEIT, "chose DragonMineZ' difficulty " + difficultyOf(p));
                } else if (p.f_19797_ % 40 == 0) {
                    LessonHud.hint(p, "gui.dmzsparking.lesson.difficulty",
                            "gui.dmzsparking.lesson.difficulty.action", "key.dmzsparking.hub", 60);
                }
            }
            case AUFTRAG -> trial(p);
            case AUFBRUCH -> {
                if (ritualDue(RETRY_AT.containsKey(id), LANDING_TRIES.getOrDefault(id, 0))) {
                    Ritual.begin(p);
                }
            }
            case AELTESTER -> autoTalk(p, "nautil", "greet", who -> greet(p, who));
            case SPARRING -> spar(p);
            case ERWACHEN -> wake(p);
            default -> { }
        }
    }

    /**
     * Runs the SPARRING step on each pass while the player is in the village.
     */
    private static void spar(ServerPlayer p) {
        // The start training has to run its course before Limaks offers the spar.
        if (!lessonAccepted(p, Step.SPARRING)
                && !StartTraining.run(p, limaksHost(p), SaiyanPrologue.Step.UEBUNGSKAMPF)) return;
        // A true result from IslandSpar.watch is reported as a lost partner, with act RESTART, at
        // limaks' fixed spot.
        if (IslandSpar.watch(p)) {
            lack(p, Lack.PARTNER, 0, "the spar's body is gone",
                    NamekVillage.spotOf(p.m_20194_(), "limaks"));
        }
        Step s = Step.SPARRING;
        // The phase comes from the record. Not taken opens the offer within TALK_REACH of limaks,
        // and done opens the report that finishes the lesson. In between, IslandSpar.approach gets
        // the live figure's position or, when the figure is not found, its fixed spot.
        if (!lessonAccepted(p, s)) {
            autoTalk(p, "limaks", "offer", who -> offer(p, who));
        } else if (lessonDone(p, s)) {
            autoTalk(p, "limaks", "report", who -> finish(p, s));
        } else {
            QuestNPCEntity limaks = NamekVillage.find(p.m_284548_(), "limaks");
            IslandSpar.approach(p,
                    limaks != null ? limaks.m_20182_() : NamekVillage.spotOf(p.m_20194_(), "limaks"), limaks);
        }
    }

    /**
     * Bundles the record, the teacher's name, "namekian", the fixed spot and the live figure,
     * which may be null, for StartTraining.
     */
    private static StartTraining.Host limaksHost(ServerPlayer p) {
        return new StartTraining.Host(PrologueState.record(p), who("limaks"), "namekian",
                NamekVillage.spotOf(p.m_20194_(), "limaks"), NamekVillage.find(p.m_284548_(), "limaks"));
    }

    /**
     * Measures to the live figure, or to its fixed spot when the figure is not found. In that case
     * the lack is reported once, and open still runs with a null entity.
     */
    private static void autoTalk(ServerPlayer p, String key, String what, Consumer<Entity> open) {
        QuestNPCEntity figure = NamekVillage.find(p.m_284548_(), key);
        Vec3 spot = figure != null ? figure.m_20182_() : NamekVillage.spotOf(p.m_20194_(), key);
        autoAt(p, what, spot, TALK_REACH, () -> {
            if (figure == null) {
                lack(p, Lack.FIGURE, 0, key + " does not stand at his spot", spot);
            }
            open.accept(figure);
        });
    }

    // Opens once within reach; only walking beyond REARM_REACH allows it to open again.
    private static void autoAt(ServerPlayer p, String what, Vec3 at, double reach, Runnable open) {
        UUID id = p.m_20148_();
        Step s = step(p);
        // The key includes the step id, so the same what at a later step counts as new and may
        // open again.
        String key = (s == null ? "" : s.id()) + ":" + what;
        // A null target counts as infinitely far: it never opens, and a stored key for it is
        // cleared at once.
        double far = at == null ? Double.MAX_VALUE : p.m_20182_().m_82554_(at);
        if (key.equals(ASKED.get(id))) {
            if (far > REARM_REACH) ASKED.remove(id);
            return;
        }
        // A dialog still held by Present blocks opening. ASKED is written before open runs.
        if (far <= reach && !Present.holding(id)) {
            ASKED.put(id, key);
            open.run();
        }
    }

    /**
     * Missing stats count as no difficulty chosen; difficultyOf prints "?" for them.
     */
    private static boolean difficultyChosen(ServerPlayer p) {
        StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        return d != null && d.getPlayerQuestData().isDifficultyChosen();
    }

    private static String difficultyOf(ServerPlayer p) {
        StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        return d == null ? "?" : String.valueOf(d.getPlayerQuestData().getDifficulty());
    }

    /**
     * Ten-cell bar for the share held of of, using integer division clamped to 0..10; an of below
     * 1 is treated as 1. Examples: 100 of 200 fills 5 cells, 0 fills none, and 999 of 200 computes
     * 49 and clamps to 10.
     */
    static String bar(int held, int of) {
        int filled = Math.max(0, Math.min(10, held * 10 / Math.max(1, of)));
        return "■".repeat(filled) + "□".repeat(10 - filled);
    }


    /**
     * The trial's mark from the village site, or null while no site is known.
     */
    private static Vec3 mark(ServerPlayer p) {
        NamekVillage.Site site = NamekVillage.site(p.m_20194_());
        return site == null ? null : site.mark();
    }

    /**
     * Horizontal distance at most MARK_REACH (4) and vertical offset within ±MARK_HEIGHT (24). So
     * 4.0 across counts, 4.5 does not, 25 above does not, and 24 below does.
     */
    static boolean atMark(double horizontal, double dy) {
        return horizontal <= MARK_REACH && Math.abs(dy) <= MARK_HEIGHT;
    }

    /**
     * The ZIEL flag set by trialPassed; conclude with a spot removes it.
     */
    static boolean trialDone(ServerPlayer p) {
        CompoundTag rec = PrologueState.record(p);
        return rec != null && rec.m_128471_(ZIEL);
    }

    /**
     * Three phases. After passing, an auto-talk near nautil opens the charge. During a round, the
     * marked stone is shown and checked for a body on multiples of 20, and a progress board shows
     * on multiples of 40 unless a dialog is held. Otherwise a "preparing" board appears until a
     * site exists, and then the briefing opens once at the mark.
     */
    private static void trial(ServerPlayer p) {
        if (trialDone(p)) {
            autoTalk(p, "nautil", "charge", who -> charge(p, who));
            return;
        }

        if (NamekVillage.inRound(p)) {
            if (p.f_19797_ % 20 == 0) {
                NamekVillage.showMarked(p);
                int marked = NamekVillage.marked(p);
                ServerLevel level = p.m_284548_();
                if (marked >= 0 && NamekVillage.stoneAt(level, marked) == null) {
                    lack(p, Lack.STONE, marked,
                            "target stone " + (marked + 1) + " has no body",
                            NamekVillage.stonePoint(level, NamekVillage.site(p.m_20194_()), marked));
                }
            }
            if (p.f_19797_ % 40 == 0 && !Present.holding(p.m_20148_())) {
                StatusBoard.show(p, StatusBoard.steps(
                        StatusBoard.title("trial"),
                        tr("bar.trial", NamekVillage.marked(p) + 1, NamekVillage.STONES.length,
                                Component.m_237117_("key.dragonminez.second_function_key"),
                                Component.m_237117_("key.use")),
                        "",
                        NamekVillage.marked(p), NamekVillage.STONES.length).hold(80));
            }
            return;
        }
        Vec3 mark = mark(p);
        if (mark == null) {
            if (p.f_19797_ % 40 == 0) {
                StatusBoard.show(p, StatusBoard.percent(StatusBoard.title("preparing"), tr("bar.search"), -1.0F).hold(80));
            }
            return;
        }
        double flat = horizontal(p.m_20182_(), mark);
        double dy = p.m_20186_() - mark.f_82480_;
        boolean there = atMark(flat, dy);
        // The reach makes autoAt open purely on atMark. MAX_VALUE opens at any distance when the
        // player is at the mark, and -1 never opens because a distance is never negative.
        // Re-arming still needs moving beyond REARM_REACH from the mark.
        autoAt(p, "trial", mark, there ? Double.MAX_VALUE : -1.0, () -> {
            logPlaceRule(p, String.format(java.util.Locale.ROOT,
                            "at the trial's mark (%.1f across, %+.1f high)", flat, dy),
                    mark, "atMark(" + MARK_REACH + ", " + MARK_HEIGHT + ") -> " + there);
            briefing(p);
        });
    }

    /**
     * The callback rechecks step, trial and round because the answer can come later. Choice 0
     * grants kicontrol 1, recorded in EARNED, before beginRound; any other choice leaves the
     * briefing to open again after re-arming.
     */
    private static void briefing(ServerPlayer p) {
        Present.dialog(p, null, tr("trial.name"),
                List.of(
                        tr("trial.1"),
                        tr("trial.2", Component.m_237117_("key.dragonminez.second_function_key"),
                                Component.m_237117_("key.use")),
                        tr("trial.3")),
                List.of(tr("trial.begin"), tr("offer.later")),
                (player, choice) -> {
                    if (step(player) != Step.AUFTRAG || trialDone(player)
                            || NamekVillage.inRound(player)) return;
                    if (choice != 0) {
                        Present.line(player, null, tr("trial.later"));
                        return;
                    }
                    earn(player, "kicontrol", 1, "the trial's ki shot needs it");
                    NamekVillage.beginRound(player);
                    Present.line(player, null, tr("trial.first"));
                });
    }

    /**
     * Reports NamekVillage's verdict on a shot: HIT shows next of STONES.length, OTHER_STONE
     * passes next + 1, and STRAY has its own line. Guidance is then refreshed at once instead of
     * on the next multiple of 20.
     */
    static void trialShot(ServerPlayer p, NamekVillage.Shot shot, int next, int stone) {
        switch (shot) {
            case HIT -> Present.line(p, null,
                    tr("trial.hit", next, NamekVillage.STONES.length));
            case OTHER_STONE -> Present.line(p, null,
                    tr("trial.wrong", next + 1));
            case STRAY -> Present.line(p, null, tr("trial.stray"));
            default -> { }
        }
        refresh(p, Step.AUFTRAG, PrologueState.record(p));
    }

    /**
     * Sets ZIEL only while at AUFTRAG and not paused, plays particles and a sound, clears the
     * remembered auto-opened dialog, and refreshes guidance so it points back to nautil.
     */
    static void trialPassed(ServerPlayer p, String reason) {
        CompoundTag rec = PrologueState.record(p);
        if (rec == null || step(p) != Step.AUFTRAG || shut(p, "the trial's end")) return;
        rec.m_128379_(ZIEL, true);
        DMZSparking.LOGGER.info("[Prologue] {}: passed the Warrior Clan's trial ({}).",
                name(p), reason);
        p.m_284548_().m_8624_(p, net.minecraft.core.particles.ParticleTypes.f_123748_,
                true, p.m_20185_(), p.m_20186_() + 1.0, p.m_20189_(), 30, 0.8, 1.0, 0.8, 0.0);
        p.m_6330_(net.minecraft.sounds.SoundEvents.f_12275_,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.8F, 1.2F);
        Present.line(p, null, tr("trial.passed"));
        ASKED.remove(p.m_20148_());
        refresh(p, Step.AUFTRAG, rec);
    }

    /**
     * ASKED is set to the charge key so the tick's autoTalk does not reopen the dialog. Choice 0
     * adds 10 to the namekian_elders relation and advances to AUFBRUCH, whose entry starts the
     * ritual; other choices leave the step for another talk.
     */
    private static void charge(ServerPlayer p, Entity nautil) {
        ASKED.put(p.m_20148_(), Step.AUFTRAG.id() + ":charge");
        Present.dialog(p, nautil, who("nautil"),
                List.of(tr("charge.1"), tr("charge.2"), tr("charge.3")),
                List.of(tr("charge.go"), tr("offer.later")),
                (player, choice) -> {
                    if (step(player) != Step.AUFTRAG || !trialDone(player)) return;
                    if (choice != 0) {
                        Present.line(player, NamekVillage.find(player.m_284548_(), "nautil"),
                                who("nautil"), tr("charge.later"));
                        DMZSparking.LOGGER.info("[Prologue] {}: not yet ({}) - Nautil offers the charge"
                                        + " again when spoken to.",
                                name(player), choice);
                        return;
                    }
                    PrologueState.relate(PrologueState.record(player), "namekian_elders", 10);
                    advance(player, Step.AUFTRAG, "took the elder's charge");
                });
    }

    /**
     * Sends a step's guidance: tracker target, quest mark, beam and lesson HUD. AUFTRAG points to
     * nautil after the trial, to the marked stone with a shot HUD during a round, and to the mark
     * before that. SPARRING points to limaks. Steps without guidance clear everything.
     */
    private static void refresh(ServerPlayer p, Step s, CompoundTag rec) {
        if (rec == null) return;
        ServerLevel lvl = p.m_284548_();
        switch (s) {
            case AUFTRAG -> {
                NamekVillage.Site site = NamekVillage.site(p.m_20194_());
                if (trialDone(p)) {
                    point(p, lvl, "nautil", "prologue.dmzsparking.namek.guide.return", true);
                } else if (NamekVillage.inRound(p)) {
                    int marked = NamekVillage.marked(p);
                    // marked is a zero-based index, so the place text passes marked + 1: stone 0
                    // is shown as 1.
                    place(p, NamekVillage.stonePoint(lvl, site, marked),
                            tr("guide.stone"),
                            tr("place.stone", marked + 1));
                    lesson(p, new LessonHud.State(true,
                            "gui.dmzsparking.lesson.namek.trial",
                            "gui.dmzsparking.lesson.namek.trial.shot",
                            "key.dragonminez.second_function_key|key.use",
                            marked, NamekVillage.STONES.length, false));
                } else {
                    place(p, site == null ? null : site.mark(),
                            tr("guide.trial"),
                            tr("place.edge"));
                    lesson(p, LessonHud.State.NONE);
                }
            }
            case AELTESTER -> point(p, lvl, "nautil", "prologue.dmzsparking.namek.guide.talk", true);
            case SPARRING -> {
                boolean taken = lessonAccepted(p, s);
                boolean done = lessonDone(p, s);
                if (!taken && !StartTraining.done(rec)) {
                    pointAt(p, lvl, "limaks", "prologue.dmzsparking.namek.guide.drill", false);
                } else {
                    // Guide key: face while not taken, return once done, fight in between. The
                    // talker gets a quest mark only in face and return, not during the fight.
                    point(p, lvl, "limaks",
                            "prologue.dmzsparking.namek.guide." + (!taken ? "face" : done ? "return" : "fight"),
                            !taken || done);
                }
            }
            default -> none(p);
        }
    }

    /**
     * Aims at a figure and clears the lesson HUD; pointAt does the aiming without touching the
     * HUD, which the drill case relies on.
     */
    private static void point(ServerPlayer p, ServerLevel lvl, String key, String quest,
                              boolean markTalker) {
        pointAt(p, lvl, key, quest, markTalker);
        lesson(p, LessonHud.State.NONE);
    }

    /**
     * Aims at the live figure or its fixed spot, and clears the target when neither exists. It
     * marks the figure's UUID only when markTalker holds and the figure was found, and removes any
     * position beam.
     */
    private static void pointAt(ServerPlayer p, ServerLevel lvl, String key, String quest,
                                boolean markTalker) {
        net.minecraft.world.entity.Entity who = NamekVillage.find(lvl, key);
        Vec3 pos = who == null ? NamekVillage.spotOf(p.m_20194_(), key) : who.m_20182_();
        if (pos == null) {
            StoryTracker.guide(p, null);
        } else {
            StoryTracker.guide(p, new StoryTracker.Target(lvl.m_46472_().m_135782_(), pos,
                    Component.m_237115_(quest), who(key), 0.0));
        }
        QuestMark.guide(p, true, markTalker && who != null ? who.m_20148_() : null);
        PrologueGuide.beam(p, null);
    }

    /**
     * Aims at a bare position with a beam, or clears target and beam when the position is null; no
     * talker is marked.
     */
    private static void place(ServerPlayer p, Vec3 pos, Component quest, Component trace) {
        if (pos == null) {
            StoryTracker.guide(p, null);
            PrologueGuide.beam(p, null);
        } else {
            StoryTracker.guide(p, new StoryTracker.Target(p.m_9236_().m_46472_().m_135782_(),
                    pos, quest, trace, 0.0));
            PrologueGuide.beam(p, pos);
        }
        QuestMark.guide(p, true, null);
    }

    private static void none(ServerPlayer p) {
        StoryTracker.guide(p, null);
        QuestMark.guide(p, true, null);
        PrologueGuide.beam(p, null);
        lesson(p, LessonHud.State.NONE);
    }

    /**
     * Last LessonHud state sent to each player. lesson() sends only on a change, and onPlayerTick
     * uses the entry's presence to know guidance is still shown after the prologue stops.
     */
    private static final Map<UUID, LessonHud.State> SENT = new ConcurrentHashMap<>();

    private static void lesson(ServerPlayer p, LessonHud.State state) {
        LessonHud.State before = SENT.put(p.m_20148_(), state);
        if (!state.equals(before)) LessonHud.show(p, state);
    }

    /**
     * Does nothing unless something was sent, so it clears only once after the prologue ends.
     * Otherwise it clears the tracker, the mark (passing false), the beam and the HUD.
     */
    private static void clearGuide(ServerPlayer p) {
        if (SENT.remove(p.m_20148_()) == null) return;
        StoryTracker.guide(p, null);
        QuestMark.guide(p, false, null);
        PrologueGuide.beam(p, null);
        LessonHud.clear(p);
    }

    enum LoginAction { NONE, PROVE }

    /**
     * PROVE only at AUFBRUCH, in the Level.f_46428_ dimension that markLanding records, with a
     * readable mark; every other case, including a null step, gives NONE.
     */
    static LoginAction loginAction(Step step, boolean onEarth, boolean hasMark) {
        return step == Step.AUFBRUCH && onEarth && hasMark ? LoginAction.PROVE : LoginAction.NONE;
    }

    /**
     * Replays earned skills, then decides about a stored landing mark. A mark that cannot be
     * proven here, because of a wrong step, wrong dimension or a field landingSpot rejects, is
     * dropped by conclude(rec, null, 0), which removes only the mark. A provable mark goes to
     * EarthLanding.proveAfterLogin with its spot and time. A login in the island's world is only
     * logged.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (!runs(p) || shut(p, "the login into the village")) return;
        ensureEarned(p);
        CompoundTag rec = PrologueState.record(p);
        Vec3 landing = landingSpot(rec);
        LoginAction action = loginAction(step(p),
                p.m_9236_().m_46472_().equals(Level.f_46428_), landing != null);
        if (action != LoginAction.PROVE && rec.m_128441_(LANDING)) {
            DMZSparking.LOGGER.info("[Prologue] {} logs in in {} with a landing marked ({}) that"
                            + " is not his arrival - dropped.",
                    name(p), p.m_9236_().m_46472_().m_135782_(), rec.m_128469_(LANDING));
            conclude(rec, null, 0);
        }
        if (action == LoginAction.PROVE) {
            DMZSparking.LOGGER.info("[Prologue] {} logs in on Earth at the ritual's step, set down"
                            + " at {} {} {} before the proof - the proof is taken here (Doku/68 §3).",
                    name(p), Long.valueOf(Math.round(landing.f_82479_)),
                    Long.valueOf(Math.round(landing.f_82480_)), Long.valueOf(Math.round(landing.f_82481_)));
            EarthLanding.proveAfterLogin(p, landing, landingAt(rec), "login after the ritual's landing");
        } else if (p.m_9236_().m_46472_().equals(OriginWorld.NAMEK.dimension())) {
            DMZSparking.LOGGER.info("[Prologue] {} logs in on the retired island at {} - the run goes"
                            + " on in the Ajissa village (step, lessons and skills kept).",
                    name(p), step(p).id());
        }
    }

    /**
     * Any world change stops the island spar and ends a trial round, whether or not the player is
     * in the prologue.
     */
    @SubscribeEvent
    public static void onChangedDimension(net.minecraftforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        IslandSpar.stop(p, "a change of world");
        NamekVillage.endRound(p.m_20148_());
    }

    @SubscribeEvent
    public static void onLogout(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        forget(event.getEntity().m_20148_());
    }

    /**
     * Static maps live as long as the loaded class, not the server, so they are emptied here.
     * forget() does the same for one player at logout, at a test start and after a proven landing.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        LANDING_TRIES.clear();
        RETRY_AT.clear();
        ASKED.clear();
        ASKED_AT.clear();
        SEARCH_FAILS.clear();
        SETTING_BACK.clear();
        NO_VILLAGE.clear();
        TOLD.clear();
        SENT.clear();
    }

    private static void forget(UUID id) {
        LANDING_TRIES.remove(id);
        RETRY_AT.remove(id);
        ASKED.remove(id);
        ASKED_AT.remove(id);
        SEARCH_FAILS.remove(id);
        SETTING_BACK.remove(id);
        NO_VILLAGE.remove(id);
        TOLD.remove(id);
        SENT.remove(id);
    }


    /**
     * The ritual's end starts the Earth landing only at AUFBRUCH and only from NAMEK_WORLD.
     * Elsewhere it logs, returns false and leaves the step.
     */
    public static boolean finishOnEarth(ServerPlayer p, String reason) {
        if (step(p) != Step.AUFBRUCH || p.m_20194_() == null || shut(p, "the ritual's landing on Earth")) return false;
        if (!p.m_9236_().m_46472_().equals(DmzArrival.NAMEK_WORLD)) {
            DMZSparking.LOGGER.info("[Prologue] {}: the ritual ended while he stood in {} - no landing;"
                            + " the step stays.",
                    name(p), p.m_9236_().m_46472_().m_135782_());
            return false;
        }
        return EarthLanding.begin(p, EarthLanding.Purpose.RITUAL, reason);
    }

    /**
     * A landing is allowed at AUFBRUCH from NAMEK_WORLD, or from anywhere after a no-village end,
     * which starts the landing where the player stands.
     */
    static boolean mayLand(ServerPlayer p) {
        return step(p) == Step.AUFBRUCH && (p.m_9236_().m_46472_().equals(DmzArrival.NAMEK_WORLD)
                || NO_VILLAGE.contains(p.m_20148_()));
    }

    /**
     * Writes the mark before the proof, so the record stays ACTIVE at AUFBRUCH, which probeLanding
     * checks. A logout before the proof lets onLogin take it. Ritual.arrived is then told.
     */
    static void markLanding(ServerPlayer p, Vec3 spot, long gameTime) {
        if (shut(p, "the landing's mark")) return;
        CompoundTag rec = PrologueState.record(p);
        if (rec != null) markLanding(rec, spot, gameTime);
        Ritual.arrived(p);
    }

    /**
     * Mark layout: the dimension string, x, y and z doubles, and the game time as a long under
     * "at". landingSpot requires all of these with these types.
     */
    static void markLanding(CompoundTag rec, Vec3 spot, long gameTime) {
        CompoundTag mark = new CompoundTag();
        mark.m_128359_("dimension", Level.f_46428_.m_135782_().toString());
        mark.m_128347_("x", spot.f_82479_);
        mark.m_128347_("y", spot.f_82480_);
        mark.m_128347_("z", spot.f_82481_);
        mark.m_128356_("at", gameTime);
        rec.m_128365_(LANDING, mark);
    }

    /**
     * Null for no record, no mark, another dimension, or a missing or mistyped field, as
     * probeLanding shows for a nether mark and for a mark without y.
     */
    static Vec3 landingSpot(CompoundTag rec) {
        if (rec == null || !rec.m_128425_(LANDING, Tag.TAG_COMPOUND)) return null;
        CompoundTag m = rec.m_128469_(LANDING);
        if (!Level.f_46428_.m_135782_().toString().equals(m.m_128461_("dimension"))) return null;
        if (!(m.m_128425_("x", Tag.TAG_DOUBLE) && m.m_128425_("y", Tag.TAG_DOUBLE)
                && m.m_128425_("z", Tag.TAG_DOUBLE) && m.m_128425_("at", Tag.TAG_LONG))) return null;
        return new Vec3(m.m_128459_("x"), m.m_128459_("y"), m.m_128459_("z"));
    }

    /**
     * Callers read it after landingSpot has accepted the mark, so "at" is known to be present.
     */
    static long landingAt(CompoundTag rec) {
        return rec.m_128469_(LANDING).m_128454_("at");
    }

    /**
     * Always drops the landing mark. With a null spot that is all: step, village fields and trial
     * flag stay as they were. With a spot, it writes a "ritual" arrival and finishes the record in
     * one go, then removes the village and lesson fields; EARNED stays.
     */
    static void conclude(CompoundTag rec, Vec3 spot, long gameTime) {
        rec.m_128473_(LANDING);
        if (spot == null) return;
        PrologueState.setArrival(rec, "ritual", Level.f_46428_.m_135782_().toString(),
                spot.f_82479_, spot.f_82480_, spot.f_82481_, gameTime);
        PrologueState.finish(rec);
        for (String f : new String[] { GESETZT, START, LEHRE, FLUG, ZIEL, LESSON_DONE }) rec.m_128473_(f);
    }

    /**
     * Writes arrival and end only if the record still stands at AUFBRUCH; otherwise only the stale
     * mark is removed and a warning is logged. After writing, it calls DmzArrival.forget for
     * NAMEK, clears guidance and forgets the session maps for the player.
     */
    static void landed(ServerPlayer p, Vec3 spot, long gameTime, String reason) {
        if (shut(p, "the landing's proof")) return;
        CompoundTag rec = PrologueState.record(p);
        if (rec == null || step(p) != Step.AUFBRUCH) {
            DMZSparking.LOGGER.warn("[Prologue] {}: a landing is proven, but the record no longer"
                            + " stands at the ritual ({}) - nothing written.",
                    name(p), rec == null ? "no record" : PrologueState.describe(rec));
            if (rec != null) conclude(rec, null, 0);
            return;
        }
        conclude(rec, spot, gameTime);
        DmzArrival.forget(p, DmzArrival.Place.NAMEK);

        p.m_9158_(Level.f_46428_, null, 0F, false, false);
        clearGuide(p);
        forget(p.m_20148_());
        p.m_213846_(Component.m_237115_("prologue.dmzsparking.namek.done"));
        DMZSparking.LOGGER.info("[Prologue] {}: set down on Earth and proven there at {} {} {}"
                        + " ({}) - arrival and end written together, the respawn point on Earth;"
                        + " the story's own rule picks what comes next.",
                name(p), Long.valueOf(Math.round(spot.f_82479_)), Long.valueOf(Math.round(spot.f_82480_)),
                Long.valueOf(Math.round(spot.f_82481_)), reason);
    }

    /**
     * Drops the mark, breaks the ritual, then counts the failure. Failures 1 to 3
     * (LANDING_RETRIES) schedule a retry RETRY_TICKS later and tell the player 30 seconds; later
     * ones do not. Since the count stays above zero, ritualDue also stays false until logout or
     * server stop clears it.
     */
    static void landingFailed(ServerPlayer p, EarthLanding.Failure why, String detail) {
        if (shut(p, "the landing's retry")) return;
        CompoundTag rec = PrologueState.record(p);
        if (rec != null) conclude(rec, null, 0);
        Ritual.broken(p);
        int tries = LANDING_TRIES.merge(p.m_20148_(), 1, Integer::sum).intValue();
        boolean again = tries <= LANDING_RETRIES;
        p.m_213846_(why == EarthLanding.Failure.NO_GROUND
                ? tr("landing.noground")
                : Component.m_237115_("prologue.dmzsparking.namek.landing.failed"));
        if (again) {
            RETRY_AT.put(p.m_20148_(), p.m_284548_().m_46467_() + RETRY_TICKS);
            p.m_213846_(Component.m_237110_("prologue.dmzsparking.namek.landing.retry",
                    Integer.valueOf(RETRY_TICKS / 20)));
        } else {
            p.m_213846_(Component.m_237115_("prologue.dmzsparking.namek.landing.later"));
        }
        DMZSparking.LOGGER.warn("[Prologue] {}: the ritual's landing failed ({}: {}) - nothing"
                        + " written; failure {} of {} this session, {}.",
                name(p), why, detail, Integer.valueOf(tries), Integer.valueOf(LANDING_RETRIES),
                again ? "tried again in " + (RETRY_TICKS / 20) + " s" : "the next login tries");
    }

    /**
     * Returns at once when no retry is pending for anyone. When the time comes, it drops the retry
     * if the step moved or the story is paused, and lands directly after a no-village end. It
     * postpones by 40 ticks while the player is outside NAMEK_WORLD or DmzArrival is busy, and
     * otherwise begins the ritual again.
     */
    @SubscribeEvent
    public static void onLandingRetry(net.minecraftforge.event.TickEvent.PlayerTickEvent event) {
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END || RETRY_AT.isEmpty()) return;
        if (!(event.player instanceof ServerPlayer p)) return;
        Long at = RETRY_AT.get(p.m_20148_());
        if (at == null || p.m_284548_().m_46467_() < at) return;
        if (step(p) != Step.AUFBRUCH || shut(p, "the landing's retry")) {
            RETRY_AT.remove(p.m_20148_());
            return;
        }
        if (NO_VILLAGE.contains(p.m_20148_())) {
            RETRY_AT.remove(p.m_20148_());
            EarthLanding.begin(p, EarthLanding.Purpose.RITUAL, "the prologue ends without a village - tried again");
            return;
        }
        if (!p.m_9236_().m_46472_().equals(DmzArrival.NAMEK_WORLD) || DmzArrival.busy(p)) {
            RETRY_AT.put(p.m_20148_(), p.m_284548_().m_46467_() + 40L);
            return;
        }
        RETRY_AT.remove(p.m_20148_());
        Ritual.begin(p);
    }

    /**
     * Removes every per-run field, EARNED included, so a test start begins empty; probeVillage
     * fills each field and checks the tag ends up empty.
     */
    static void clearForTest(CompoundTag rec) {
        for (String f : new String[] { EARNED, LESSON_DONE, LANDING, GESETZT, START, LEHRE, FLUG, ZIEL }) {
            rec.m_128473_(f);
        }
    }


    /**
     * Returns a refusal message and changes nothing when the gate refuses, no character exists, or
     * the village is unavailable. Otherwise it begins the record at ERWACHEN for the character's
     * race and resets run fields, landing, spar, round, DmzArrival's NAMEK entry, session maps,
     * guidance and every prologue quest. It then syncs the stats and asks for the set-down, whose
     * placed() callback wakes the player.
     */
    public static String startForTest(ServerPlayer target, ServerPlayer by) {
        String who = name(target);
        String runBy = by == null ? "the console" : name(by);

        PlacePrologue.TestGate gate = PlacePrologue.testGate(target, ORIGIN, runBy);
        if (gate.refusal() != null) return gate.refusal();

        StatsData d = StatsProvider.get(StatsCapability.INSTANCE, target).orElse(null);
        if (d == null || d.getStatus() == null || !d.getStatus().isHasCreatedCharacter() || d.getCharacter() == null) {
            return who + " has no character yet - create it first.";
        }

        String miss = DmzArrival.unavailable(target.m_20194_(), DmzArrival.Place.NAMEK);
        if (!miss.isEmpty()) {
            return "This world has no " + DmzArrival.Place.NAMEK.structure.m_135782_() + " on Namek (" + miss
                    + ") - nothing started.";
        }

        CompoundTag rec = PrologueState.tag(target);
        String before = PrologueState.describe(rec);
        PlacePrologue.dropInterim(rec, gate);
        PrologueState.begin(rec, d.getCharacter().getRaceName(), ORIGIN, PrologueState.Variant.NATIVE,
                Step.ERWACHEN.id());
        clearForTest(rec);
        EarthLanding.cancel(target, "prologue test start");
        IslandSpar.stop(target, "prologue test start");
        NamekVillage.endRound(target.m_20148_());
        DmzArrival.forget(target, DmzArrival.Place.NAMEK);
        forget(target.m_20148_());
        clearGuide(target);
        for (String q : QUESTS) d.getPlayerQuestData().resetQuest(q);
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(target), target);

        DMZSparking.LOGGER.info("[Prologue] test start for {} by {}. before: {} | after: {}",
                who, runBy, before, PrologueState.describe(rec));
        ask(target, Step.ERWACHEN, "prologue test start");
        return who + " begins the Namekian prologue (test start, logged) - set down in DragonMineZ' "
                + "Ajissa village on Namek in a moment.";
    }


    /**
     * True only when the NAMEK structure site near its place reports READY; a null server gives
     * false.
     */
    public static boolean ready(MinecraftServer server) {
        DmzArrival.Place p = DmzArrival.Place.NAMEK;
        return server != null && StructureSite.state(server, p.dimension, p.structure, p.near(server))
                == StructureSite.State.READY;
    }

    /**
     * True when DmzArrival gives any reason why NAMEK is unavailable; a null server gives false.
     */
    public static boolean unavailable(MinecraftServer server) {
        return server != null
                && !DmzArrival.unavailable(server, DmzArrival.Place.NAMEK).isEmpty();
    }


    /**
     * Collects a description of each broken rule and returns them joined, or an empty string when
     * everything holds. It combines the helper classes' probes, then checks the step table: unique
     * ids prefixed with ORIGIN, lookup by id, no move onto a retired step, the exact live order,
     * which steps are retired, checkpoints and the spar's position.
     */
    public static String probe() {
        StringBuilder wrong = new StringBuilder();
        wrong.append(PrologueGuide.probe());
        wrong.append(HudTutorialHold.probe());
        // The three sample inputs must map to three different packet kinds.
        if (RitualS2CPacket.kind(160) != RitualS2CPacket.Kind.BEGIN
                || RitualS2CPacket.kind(-50) != RitualS2CPacket.Kind.ARRIVE
                || RitualS2CPacket.kind(0) != RitualS2CPacket.Kind.END) {
            wrong.append("the ritual's packet does not tell its beginning, the arrival on Earth"
                    + " and its end apart; ");
        }
        if (!Prologues.has("namekian")) {
            wrong.append("the approved Namekian prologue is shut, or its switch does not decide"
                    + " whether a new Namekian begins it; ");
        }
        String difficulty = DifficultyChoice.probe();
        if (!difficulty.isEmpty()) wrong.append("difficulty choice: ").append(difficulty);

        wrong.append(Residents.probe());
        wrong.append(probeLanding());
        wrong.append(probeVillage());
        wrong.append(probeLack());
        String village = NamekVillage.probe();
        if (!village.isEmpty()) wrong.append("ajissa village: ").append(village);
        String guard = IslandGuard.probe();
        if (!guard.isEmpty()) wrong.append("island guard: ").append(guard).append("; ");
        String landing = EarthLanding.probe();
        if (!landing.isEmpty()) wrong.append("earth landing: ").append(landing).append("; ");

        // Worked values: 100 of 200 must fill exactly 5 cells, 0 none, and 999 of 200 all ten.
        if (!"■■■■■□□□□□".equals(bar(100, 200))
                || bar(0, 200).contains("■") || bar(999, 200).contains("□")) {
            wrong.append("the ki bar does not fill by the share held; ");
        }

        for (Step s : Step.values()) {
            String q = lessonQuest(s);
            if (q != null && lessonOf(q) != s) {
                wrong.append("lesson ").append(q).append(" is not found back to its step; ");
            }
            if ((q == null) != (teacherOf(s) == null)) {
                wrong.append("step ").append(s.id())
                        .append(" has a lesson without a teacher or a teacher without a lesson; ");
            }
        }

        Set<String> ids = new HashSet<>();
        for (Step s : Step.values()) {
            if (!ids.add(s.id()) || !s.id().startsWith(ORIGIN + ".")) {
                wrong.append("step ").append(s.id()).append(" twice or not a Namekian step; ");
            }
            if (Step.of(s.id()) != s) {
                wrong.append("step ").append(s.id()).append(" is not found by its id; ");
            }
            if (s.next() != null && s.next().retired()) {
                wrong.append("step ").append(s.id()).append(" moves on to a retired step; ");
            }
        }
        if (Step.values()[0] != Step.ERWACHEN
                || Step.AUFBRUCH.next() != null
                || Step.ERWACHEN.next() != Step.AELTESTER
                || Step.AELTESTER.next() != Step.SCHWIERIGKEIT
                || Step.SCHWIERIGKEIT.next() != Step.SPARRING
                || Step.SPARRING.next() != Step.AUFTRAG
                || Step.AUFTRAG.next() != Step.AUFBRUCH) {
            wrong.append("the order does not run from waking over the elder, the difficulty, the"
                    + " spar and the trial to the ritual; ");
        }
        if (!Step.KI.retired() || !Step.FLUG.retired()
                || Step.SPARRING.retired() || Step.AUFTRAG.retired()) {
            wrong.append("the retired steps are not exactly the ki-hold and the flight; ");
        }
        if (Step.of("") != null || Step.of("vegeta.erwachen") != null) {
            wrong.append("a foreign step reads as Namekian; ");
        }
        if (!"trainingsplatz".equals(Step.SPARRING.checkpoint())
                || !"dorfplatz".equals(Step.ERWACHEN.checkpoint())) {
            wrong.append("the checkpoints are not the island's anchors; ");
        }
        if (Step.AUFTRAG.ordinal() <= Step.SPARRING.ordinal()
                || Step.SCHWIERIGKEIT.ordinal() >= Step.SPARRING.ordinal()) {
            wrong.append("the spar's place in the order moved; ");
        }
        return wrong.toString();
    }

    static String probeVillage() {
        StringBuilder wrong = new StringBuilder();

        // Each scratch record starts at from. Only KI and FLUG are expected to move, both to
        // SCHWIERIGKEIT. Each tag carries one earned skill, LESSON_DONE and FLUG, so the checks
        // show that migration keeps EARNED, drops a retired step's half-done lesson, and leaves a
        // live step's LESSON_DONE alone.
        Object[][] rows = {
                { Step.ERWACHEN, null },
                { Step.AELTESTER, null },
                { Step.KI, Step.SCHWIERIGKEIT },
                { Step.FLUG, Step.SCHWIERIGKEIT },
                { Step.SCHWIERIGKEIT, null },
                { Step.SPARRING, null },
                { Step.AUFTRAG, null },
                { Step.AUFBRUCH, null },
        };
        for (Object[] o : rows) {
            Step from = (Step) o[0];
            Step want = o[1] == null ? from : (Step) o[1];
            CompoundTag t = new CompoundTag();
            PrologueState.begin(t, "namekian", ORIGIN, PrologueState.Variant.NATIVE, from.id());
            ListTag earned = new ListTag();
            earned.add(StringTag.m_129297_("kicontrol:1"));
            t.m_128365_(EARNED, earned);
            t.m_128359_(LESSON_DONE, from.id());
            t.m_128405_(FLUG, 1);

            Step to = retire(t);
            Step now = Step.of(PrologueState.step(t));
            if (to != o[1] || now != want
                    || t.m_128437_(EARNED, Tag.TAG_STRING).size() != 1
                    || PrologueState.stage(t) != PrologueState.Stage.ACTIVE) {
                wrong.append("an old record at ").append(from.id())
                        .append(" is carried to ").append(now).append(" instead of ").append(want)
                        .append(", or loses what it earned; ");
            }
            if (o[1] != null && (t.m_128441_(LESSON_DONE) || t.m_128441_(FLUG))) {
                wrong.append("a retired step's half-done lesson is carried along; ");
            }
            if (o[1] == null && !t.m_128441_(LESSON_DONE)) {
                wrong.append("a live step's progress is taken by the migration; ");
            }
        }
        CompoundTag finished = new CompoundTag();
        PrologueState.begin(finished, "namekian", ORIGIN, PrologueState.Variant.NATIVE, Step.KI.id());
        PrologueState.finish(finished);
        if (retire(finished) != null || PrologueState.stage(finished) != PrologueState.Stage.DONE) {
            wrong.append("a finished prologue is begun again by the migration; ");
        }
        if (retire(null) != null || retire(new CompoundTag()) != null) {
            wrong.append("a missing record is migrated; ");
        }

        // The spar counts as taken by its LEHRE id or by its quest, but not for another step, not
        // with neither, and not for steps without a lesson.
        if (!taken(Step.SPARRING.id(), Step.SPARRING, false)
                || !taken("", Step.SPARRING, true)
                || taken(Step.SPARRING.id(), Step.AUFTRAG, false)
                || taken("", Step.SPARRING, false)
                || taken(Step.KI.id(), Step.KI, true)
                || taken(Step.AELTESTER.id(), Step.AELTESTER, true)) {
            wrong.append("a lesson counts as taken up without its talk, for another step, or for a step without a lesson; ");
        }

        // 193 lies just beyond VILLAGE_AWAY and 40 well inside it; the atMark cases sit on and
        // just past its edges.
        if (!setsDown(false, true, true, 0.0) || !setsDown(true, false, true, 0.0)
                || !setsDown(true, true, false, 0.0) || !setsDown(true, true, true, 193.0)
                || setsDown(true, true, true, 40.0)) {
            wrong.append("a player out of the village is not set down in it, or one in it is set down again; ");
        }
        if (!atMark(4.0, 0.0) || atMark(4.5, 0.0) || atMark(1.0, 25.0) || !atMark(0.0, -24.0)) {
            wrong.append("standing at the trial's mark is not told from standing beside or far above it; ");
        }
        if (!ritualDue(false, 0) || ritualDue(true, 0) || ritualDue(false, 1)) {
            wrong.append("the ritual begins by itself past a failed landing, or not at all; ");
        }

        CompoundTag t = new CompoundTag();
        PrologueState.begin(t, "namekian", ORIGIN, PrologueState.Variant.NATIVE,
                Step.SPARRING.id());
        t.m_128359_(LEHRE, Step.SPARRING.id());
        t.m_128359_(LESSON_DONE, Step.SPARRING.id());
        t.m_128405_(FLUG, 1);
        stepOn(t, Step.SPARRING);
        if (Step.of(PrologueState.step(t)) != Step.AUFTRAG
                || t.m_128441_(LEHRE) || t.m_128441_(LESSON_DONE) || t.m_128441_(FLUG)) {
            wrong.append("a step's move leaves its lesson or its taken-up mark behind; ");
        }

        // Every per-run field is filled, plus a start spot, so clearForTest must leave the tag
        // empty.
        CompoundTag old = new CompoundTag();
        for (String f : new String[] { GESETZT, LEHRE, LESSON_DONE, LANDING, EARNED }) {
            old.m_128359_(f, "x");
        }
        old.m_128379_(ZIEL, true);
        old.m_128405_(FLUG, 1);
        writeStart(old, new Vec3(1, 2, 3));
        clearForTest(old);
        if (!old.m_128456_()) {
            wrong.append("a test start keeps a previous run's fields: ").append(old.m_128431_()).append("; ");
        }
        if (startOf(new CompoundTag()) != null) {
            wrong.append("a record without its set-down spot has one; ");
        }

        // Only the AUFBRUCH case in the marked dimension with a mark proves; each other
        // combination, a null step included, does nothing.
        if (loginAction(Step.AUFBRUCH, true, true) != LoginAction.PROVE
                || loginAction(Step.AUFBRUCH, true, false) != LoginAction.NONE
                || loginAction(Step.AUFBRUCH, false, true) != LoginAction.NONE
                || loginAction(Step.SPARRING, true, true) != LoginAction.NONE
                || loginAction(null, true, true) != LoginAction.NONE) {
            wrong.append("a login proves a landing that is not the ritual's on Earth,"
                    + " or not the one that is; ");
        }

        if (!"namek".equals(VILLAGE) || DmzArrival.Place.of(VILLAGE) != DmzArrival.Place.NAMEK) {
            wrong.append("the village's place id is not DmzArrival's; ");
        }
        return wrong.toString();
    }

    /**
     * Every lack with 0 to 4 failures must yield a message under "lack." and an act. Then the
     * specific table values are checked, including the switch from RETRY at 2 searches to CONCLUDE
     * at 3.
     */
    static String probeLack() {
        StringBuilder wrong = new StringBuilder();

        for (Lack lack : Lack.values()) {
            for (int fails = 0; fails <= 4; fails++) {
                Recovery r = recovery(lack, fails);
                if (r == null || r.act() == null || r.message() == null
                        || !r.message().startsWith("lack.")) {
                    wrong.append(lack).append(" after ").append(fails)
                            .append(" failure(s) has no message or no way on; ");
                }
            }
        }
        if (recovery(Lack.VILLAGE_SEARCH, 1).act() != Act.RETRY
                || recovery(Lack.VILLAGE_SEARCH, 2).act() != Act.RETRY) {
            wrong.append("a failed search for the village is not tried again; ");
        }
        if (recovery(Lack.VILLAGE_SEARCH, 3).act() != Act.CONCLUDE
                || recovery(Lack.VILLAGE_NONE, 0).act() != Act.CONCLUDE) {
            wrong.append("a village that cannot be reached holds the prologue for ever instead"
                    + " of ending it in order; ");
        }
        if (recovery(Lack.FIGURE, 0).act() != Act.SPOT
                || recovery(Lack.STONE, 0).act() != Act.SPOT
                || recovery(Lack.PARTNER, 0).act() != Act.RESTART) {
            wrong.append("a missing figure or stone is not replaced by its spot, or a lost partner"
                    + " does not begin the spar again; ");
        }
        return wrong.toString();
    }

    /**
     * Walks a scratch record through the landing. Marking must not end the prologue and must read
     * back exactly. Concluding a copy without a spot must keep step, trial flag and village.
     * Concluding with the spot must write arrival and end together and drop the village fields.
     * Marks in another dimension or without y must not read as landings.
     */
    static String probeLanding() {
        StringBuilder wrong = new StringBuilder();
        CompoundTag t = new CompoundTag();
        PrologueState.begin(t, "namekian", ORIGIN, PrologueState.Variant.NATIVE,
                Step.AUFBRUCH.id());
        t.m_128359_(GESETZT, VILLAGE);
        t.m_128379_(ZIEL, true);
        writeStart(t, new Vec3(1, 70, 1));
        Vec3 spot = new Vec3(8.5, 70, -3.5);
        markLanding(t, spot, 1200L);
        if (PrologueState.done(t) || PrologueState.arrived(t)
                || PrologueState.stage(t) != PrologueState.Stage.ACTIVE
                || Step.of(PrologueState.step(t)) != Step.AUFBRUCH) {
            wrong.append("the landing's mark wrote the prologue's end before the proof; ");
        }
        if (!spot.equals(landingSpot(t)) || landingAt(t) != 1200L) {
            wrong.append("the landing's mark is not read back as written; ");
        }
        CompoundTag gone = t.m_6426_();
        conclude(gone, null, 0L);
        if (PrologueState.done(gone) || PrologueState.arrived(gone) || landingSpot(gone) != null
                || PrologueState.stage(gone) != PrologueState.Stage.ACTIVE
                || Step.of(PrologueState.step(gone)) != Step.AUFBRUCH
                || !gone.m_128471_(ZIEL) || !VILLAGE.equals(gone.m_128461_(GESETZT))) {
            wrong.append("a landing without its proof wrote the end, kept its mark, or lost the village's fields; ");
        }
        conclude(t, spot, 1200L);
        if (!PrologueState.done(t) || PrologueState.stage(t) != PrologueState.Stage.DONE
                || !PrologueState.arrived(t) || !"ritual".equals(PrologueState.arrivalKind(t))
                || landingSpot(t) != null) {
            wrong.append("a proven landing did not write arrival and end together, or kept its mark; ");
        }
        if (t.m_128441_(GESETZT) || t.m_128441_(START) || t.m_128441_(ZIEL)) {
            wrong.append("a finished prologue keeps the village's fields; ");
        }
        CompoundTag wrongDim = new CompoundTag();
        markLanding(wrongDim, spot, 5L);
        wrongDim.m_128469_(LANDING).m_128359_("dimension", "minecraft:the_nether");
        CompoundTag halfLanding = new CompoundTag();
        markLanding(halfLanding, spot, 5L);
        halfLanding.m_128469_(LANDING).m_128473_("y");
        if (landingSpot(wrongDim) != null || landingSpot(halfLanding) != null
                || landingSpot(new CompoundTag()) != null || landingSpot(null) != null) {
            wrong.append("a broken or missing landing mark reads as a landing; ");
        }
        return wrong.toString();
    }

    /**
     * The player's profile name, used in every log line and player-facing message here.
     */
    private static String name(ServerPlayer p) {
        return p.m_36316_().getName();
    }
}
