package com.nornelio.dmzsparking.origin;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.galaxy.Planets;
import com.nornelio.dmzsparking.galaxy.PrologueState;
import com.nornelio.dmzsparking.galaxy.Prologues;
import com.nornelio.dmzsparking.galaxy.RaceHook;
import com.nornelio.dmzsparking.hud.StatusBoard;
import com.nornelio.dmzsparking.story.Present;
import com.nornelio.dmzsparking.story.QuestMark;
import com.nornelio.dmzsparking.story.StoryPause;
import com.nornelio.dmzsparking.story.StoryProgress;
import com.nornelio.dmzsparking.story.StoryTracker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * Skipping and resetting the origin prologue: the operator's {@code skip} and {@code reset} and the
 * player's own skip of his stuck prologue. A skip gives the regular Classic&nbsp;1 start, a reset lets the
 * start question be asked again for the current race.
 */
public final class PrologueReset {

    static final String SEEN_STEP = "skipStep";
    static final String SEEN_SINCE = "skipSince";

    public enum Verdict {
        /** The player has no prologue record. */
        NO_RECORD,

        /** The prologue is over or the story has been decided. */
        STORY_RUNS,

        /** A waiting or running prologue that may be skipped or reset. */
        ACT
    }

    /** Whether the player's own skip is offered. */
    public enum Offer {
        /** No stuck prologue to skip. */
        HIDDEN,
        /** The skip can be used now. */
        READY,
        /** Held back while the player fights. */
        FIGHT,
        /** Held back while a scene is playing. */
        SCENE
    }

    private PrologueReset() {
    }

    /** Whether there is a prologue to act on. */
    public static Verdict judge(CompoundTag record) {
        if (record == null) {
            return Verdict.NO_RECORD;
        }
        return !PrologueState.storyOpen(record) && !StoryProgress.decided(record) ? Verdict.ACT : Verdict.STORY_RUNS;
    }

    // --- the unstick offer ----------------------------------------------------------------------------------
    /** Active ticks one step must stand before the player may skip it. */
    public static final long STUCK_TICKS = 18000L;

    /**
     * Remembers the current step and the active time at which it was first seen, so the stall is counted
     * from that moment. Only a running prologue is watched.
     */
    public static void watch(CompoundTag record) {
        if (PrologueState.stage(record) != PrologueState.Stage.ACTIVE) {
            return;
        }
        String step = PrologueState.step(record);
        if (!record.m_128441_(SEEN_SINCE) || !step.equals(record.m_128461_(SEEN_STEP))) {
            record.m_128359_(SEEN_STEP, step);
            record.m_128356_(SEEN_SINCE, PrologueState.activeTicks(record));
        }
    }

    /** Active ticks the current step has stood; 0 if it was never watched. Never negative. */
    static long stalled(CompoundTag record) {
        if (!record.m_128441_(SEEN_SINCE) || !PrologueState.step(record).equals(record.m_128461_(SEEN_STEP))) {
            return 0L;
        }
        return Math.max(0L, PrologueState.activeTicks(record) - record.m_128454_(SEEN_SINCE));
    }

    /** The skip for a running prologue stalled on one step; held back during a fight, then during a scene. */
    public static Offer offer(CompoundTag record, boolean personal, boolean world) {
        if (record == null || judge(record) != Verdict.ACT || PrologueState.stage(record) != PrologueState.Stage.ACTIVE) {
            return Offer.HIDDEN;
        }
        if (stalled(record) < STUCK_TICKS) {
            return Offer.HIDDEN;
        }
        if (personal) {
            return Offer.FIGHT;
        }
        return world ? Offer.SCENE : Offer.READY;
    }

    /** In a spar or hurt within the last 100 ticks. */
    static boolean fighting(ServerPlayer player) {
        int hurtAt = player.m_21213_();
        return DojoSpar.inSpar(player) || IslandSpar.inSpar(player) || FrostSpar.inSpar(player)
                || GlindSpar.inSpar(player)
                || hurtAt != 0 && player.f_19797_ - hurtAt < 100;
    }

    /** A talk, the islanders' ritual, a landing, the arrival or the Saiyan journey is playing. */
    static boolean inScene(ServerPlayer player) {
        return Present.holding(player.m_20148_()) || Ritual.running(player) || EarthLanding.runs(player)
                || DmzArrival.busy(player) || SaiyanPrologue.onJourney(player);
    }

    /** The offer for the live player. */
    public static Offer offer(ServerPlayer player) {
        CompoundTag record = PrologueState.record(player);
        if (record == null || offer(record, false, false) == Offer.HIDDEN) {
            return Offer.HIDDEN;
        }
        return offer(record, fighting(player), inScene(player));
    }

    /** The player skips his own stuck prologue for the regular start; returns the message for him. */
    public static String skipOwn(ServerPlayer player) {
        return switch (offer(player)) {
            case SCENE -> "Not while a scene is playing - wait until it ends.";
            case FIGHT -> "Not during a fight - finish it first.";
            case READY -> {
                String[] line = new String[1];
                boolean ok = apply(player, player, true, l -> line[0] = l);
                yield ok ? "Prologue skipped. Your story begins now." : "The prologue could not be skipped.";
            }
            default -> "There is no stuck prologue to skip.";
        };
    }

    // --- the record -----------------------------------------------------------------------------------------
    /** Every field a prologue writes into the record, the skip-stall clock included. */
    static final List<String> PROLOGUE_FIELDS = List.of(
            "variant", "arrival", "homeLost",
            "lessonDone", "earnedSkills", "mission",
            "landing", "evacuate", "launchAsked",
            "voyage", "einschlag", "einschlag_gegraben",
            "einschlag_von", "einschlag_nach", "kapsel",
            "flugmarke", "crash", "pod", "gesetzt",
            "startpunkt", "lehre", "flug",
            "zielpruefung", "reise", "angebot",
            "spur", "kisinn", "palast", "kampf",
            "grundtraining", "erbe", "start",
            // the skip-stall clock
            SEEN_STEP, SEEN_SINCE);

    static void strip(CompoundTag record) {
        for (String field : PROLOGUE_FIELDS) {
            record.m_128473_(field);
        }
    }

    public static final String SKIP_WHY = "an operator skipped the origin prologue (regular start)";

    /** Skips with the operator's reason. */
    static boolean skipRecord(CompoundTag record, String race, long now, String jar) {
        return skipRecord(record, race, now, jar, SKIP_WHY);
    }

    /**
     * Strips the prologue and gives the regular start for the race with {@code why} as the story-start reason;
     * changes nothing and returns {@code false} when there is no prologue to act on.
     */
    static boolean skipRecord(CompoundTag record, String race, long now, String jar, String why) {
        if (judge(record) != Verdict.ACT) {
            return false;
        }
        strip(record);
        record.m_128359_("start", "regulaer");
        return PrologueState.beginInterim(record, race, Planets.homeOf(race).id(), now, jar, why);
    }

    /**
     * Strips the prologue and lets it wait for the start question again for the current race; changes nothing
     * and returns {@code false} when there is no prologue to act on.
     */
    static boolean resetRecord(CompoundTag record, String race) {
        if (judge(record) != Verdict.ACT) {
            return false;
        }
        strip(record);
        PrologueState.waitForContent(record, race, Prologues.originOf(race, Planets.homeOf(race).id()));
        return true;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("prologue")
                .then(branch("skip", true, "ends the running or waiting prologue and gives the regular start (Classic 1)"))
                .then(branch("reset", false, "clears the prologue so the start question is asked again for the current race"));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> branch(String word, boolean skip, String what) {
        // Without the confirmation word the command only says what it would do.
        return Commands.m_82127_(word)
                .then(Commands.m_82129_("players", EntityArgument.m_91470_())
                        .executes(c -> {
                            c.getSource().m_81352_(Component.m_237113_("Add 'confirm': this " + what + " - logged."));
                            return 0;
                        })
                        .then(Commands.m_82127_(CONFIRM).executes(c -> {
                    Collection<ServerPlayer> targets = EntityArgument.m_91477_(c, "players");
                    int affected = 0;
                    for (ServerPlayer target : targets) {
                        String[] line = new String[1];
                        boolean done = apply(target, c.getSource().m_230896_(), skip, l -> line[0] = l);
                        if (done) {
                            affected++;
                            c.getSource().m_288197_(() -> Component.m_237113_(line[0]).m_130940_(net.minecraft.ChatFormatting.GOLD), true);
                        } else {
                            c.getSource().m_81352_(Component.m_237113_(line[0]));
                        }
                    }
                    return affected;
                })));
    }

    /**
     * Skips or resets the target's prologue. {@code by} is the acting player, {@code null} for the console and
     * the target himself for his own skip. Ends the live prologue first, then writes the record, then brings
     * the player out; {@code say} gets the result line.
     */
    static boolean apply(ServerPlayer target, ServerPlayer by, boolean skip, Consumer<String> say) {
        String who = target.m_36316_().getName();
        boolean self = by == target;
        String actor = by == null ? "operator the console"
                : self ? "the player himself (NOW)" : "operator " + by.m_36316_().getName();
        String act = skip ? "skipped" : "reset";

        CompoundTag record = PrologueState.record(target);
        Verdict verdict = judge(record);
        if (verdict != Verdict.ACT) {
            String nothing = verdict == Verdict.NO_RECORD ? "no prologue record"
                    : "the prologue is over and the story runs (" + PrologueState.stage(record) + ")";
            say.accept(who + ": " + nothing + " - nothing to do.");
            return false;
        }

        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, target).orElse(null);
        if (data == null || data.getCharacter() == null || !data.getStatus().isHasCreatedCharacter()) {
            say.accept(who + " has no DragonMineZ character yet - nothing changed.");
            return false;
        }
        if (!skip && !StoryPause.mayTouchPrologue(target)) {
            say.accept(who + ": origin prologues are off for this character - nothing reset; use 'skip' for the regular start.");
            return false;
        }

        String race = data.getCharacter().getRaceName();
        boolean wasActive = PrologueState.stage(record) == PrologueState.Stage.ACTIVE;
        String before = PrologueState.describe(record) + " step=" + PrologueState.step(record)
                + " origin=" + PrologueState.origin(record);
        letGo(target);
        boolean done = skip
                ? skipRecord(record, race, System.currentTimeMillis(), RaceHook.ourVersion(),
                self ? SELF_SKIP_WHY : SKIP_WHY)
                : resetRecord(record, race);
        String stranded = bringOut(target, wasActive, "prologue " + act + (self ? " by the player" : " by an operator"));

        DMZSparking.LOGGER.info("[Prologue] {} {} by {} (race now {}{}). before: {} | after: {}",
                who, act, actor, race, stranded.isEmpty() ? "" : ", " + stranded,
                before, PrologueState.describe(record));
        target.m_213846_(Component.m_237115_("message.dmzsparking.prologue_reset." + act + (self ? "_self" : ""))
                .m_130940_(net.minecraft.ChatFormatting.GOLD));
        say.accept(who + ": prologue " + act + (done ? "" : " (record unchanged)")
                + (skip ? " - regular start at Classic 1" : " - asked again for " + race)
                + (stranded.isEmpty() ? "" : "; " + stranded) + ".");
        return true;
    }

    /**
     * Ends everything live of the prologue: guides and HUD are cleared, then every prologue's logout cleanup
     * runs; a failing cleanup is logged and the others still run.
     */
    private static void letGo(ServerPlayer player) {
        SparkingNetwork.sendGuideBeam(player, GuideBeamS2CPacket.OFF);
        StoryTracker.guide(player, null);
        QuestMark.guide(player, false, null);
        LessonHud.clear(player);
        StatusBoard.clear(player);
        Present.endTalk(player);
        StartChoice.placed(player);
        PlayerEvent.PlayerLoggedOutEvent logout = new PlayerEvent.PlayerLoggedOutEvent(player);
        for (Consumer<PlayerEvent.PlayerLoggedOutEvent> take : List.<Consumer<PlayerEvent.PlayerLoggedOutEvent>>of(
                DojoSpar::onLogout, IslandSpar::onLogout, FrostSpar::onLogout, GlindSpar::onLogout, StartTraining::onLogout,
                FirstClearance::onLogout, SaiyanPrologue::onLogout, EscapePod::onLogout,
                HumanPrologue::onLogout, HumanGuide::onLogout, NamekPrologue::onLogout, NamekVillage::onLogout,
                Ritual::onLogout, FrostPrologue::onLogout, GlindPrologue::onLogout,
                PlacePrologue::onLogout, DmzArrival::onLogout, EarthLanding::onLogout, HalfSaiyan::onLogout,
                StartChoice::onLogout, HudTutorialHold::onLogout, PrologueGuide::onLogout)) {
            try {
                take.accept(logout);
            } catch (RuntimeException failure) {
                DMZSparking.LOGGER.warn("[Prologue] letting {} go: one prologue's cleanup failed - {}", player.m_36316_().getName(), failure.toString());
            }
        }
    }

    /**
     * Takes the player out of a prologue world, ends his set-down at DragonMineZ' place or, for a running
     * prologue, takes him from Vegeta to Earth; returns what was done, empty if nothing.
     */
    private static String bringOut(ServerPlayer player, boolean wasActive, String reason) {
        if (OriginBuilder.worldOf(player.m_9236_().m_46472_()) != null) {
            String from = player.m_9236_().m_46472_().m_135782_().toString();
            OriginPassage.leave(player, reason);
            return "taken out of " + from + " to Earth";
        }
        else if (DmzArrival.leaveForEarth(player, reason)) {
            return "his set-down at DragonMineZ' place ended";
        }
        else if (wasActive && SaiyanPrologue.onVegeta(player)) {
            EarthLanding.begin(player, EarthLanding.Purpose.LEAVE, reason);
            return "taken from Vegeta to Earth";
        }
        return "";
    }

    // --- check ----------------------------------------------------------------------------------------------
    /**
     * Self-test of skip and reset on built records.
     *
     * @return the rules that do not hold (empty = all fine)
     */
    public static List<String> check() {
        List<String> failures = new ArrayList<>();

        // 1. a skip from a running prologue: regular start for the current race, prologue fields gone, others kept
        CompoundTag live = new CompoundTag();
        PrologueState.begin(live, "saiyan", "vegeta", PrologueState.Variant.NATIVE, "vegeta.erwachen");
        live.m_128359_("lessonDone", "x");
        live.m_128379_("voyage", true);
        live.m_128359_("start", "prolog");
        live.m_128359_("godKi", "kept");
        CompoundTag skipped = live.m_6426_();
        if (!skipRecord(skipped, "human", 1L, "probe") || !PrologueState.storyOpen(skipped)
                || !PrologueState.interim(skipped) || PrologueState.mayWake(skipped)
                || StartChoice.state(skipped) != StartChoice.State.REGULAR
                || PrologueState.stage(skipped) != PrologueState.Stage.WAITING_FOR_CONTENT
                || !"human".equals(PrologueState.race(skipped))
                || skipped.m_128441_("lessonDone")
                || skipped.m_128441_("voyage")
                || !SKIP_WHY.equals(skipped.m_128461_("storyStartWhy"))
                || !"kept".equals(skipped.m_128461_("godKi"))) {
            failures.add("a skipped prologue is not the regular start for the current race with the prologue's fields gone and others kept");
        }

        // 2. a skipped record is left alone by both routes
        CompoundTag again = skipped.m_6426_();
        if (skipRecord(again, "human", 2L, "probe") || resetRecord(again, "human") || !again.equals(skipped)) {
            failures.add("a second skip or a reset after a skip changed the record");
        }

        // 3. a reset waits unasked for the current race and its origin
        CompoundTag reset = live.m_6426_();
        if (!resetRecord(reset, "namekian") || !PrologueState.mayWake(reset) || PrologueState.storyOpen(reset)
                || StartChoice.state(reset) != StartChoice.State.NONE
                || !"namekian".equals(PrologueState.race(reset))
                || !"namek".equals(PrologueState.origin(reset))
                || reset.m_128441_("voyage")
                || !"kept".equals(reset.m_128461_("godKi"))) {
            failures.add("a reset prologue does not wait unasked for the current race with the prologue's fields gone and others kept");
        }

        // 4. a reset half-Saiyan is asked his heritage again
        CompoundTag half = new CompoundTag();
        PrologueState.waitForContent(half, "saiyan", "earth");
        half.m_128359_("erbe", "halbsaiyajin");
        PrologueState.activate(half, PrologueState.Variant.NATIVE, "mensch.erwachen");
        if (!resetRecord(half, "saiyan") || HalfSaiyan.heritage(half) != HalfSaiyan.Heritage.NONE
                || !HalfSaiyan.askable(half) || !"vegeta".equals(PrologueState.origin(half))) {
            failures.add("a reset half-Saiyan is not asked his heritage again like a new Saiyan");
        }

        // 5. a record waiting at the start question is given the regular start by a skip
        CompoundTag asked = new CompoundTag();
        StartChoice.open(asked, "majin");
        if (!skipRecord(asked, "majin", 1L, "probe") || !PrologueState.storyOpen(asked)) {
            failures.add("a record waiting at the start question is not given the regular start by a skip");
        }

        // 6. a record whose story runs is left alone
        CompoundTag legacy = new CompoundTag();
        PrologueState.beginLegacy(legacy, "saiyan");
        CompoundTag done = new CompoundTag();
        PrologueState.begin(done, "namekian", "namek", PrologueState.Variant.NATIVE, "namek.erwachen");
        PrologueState.finish(done);
        for (CompoundTag over : List.of(legacy, done, skipped)) {
            CompoundTag copy = over.m_6426_();
            if (judge(over) == Verdict.STORY_RUNS && !skipRecord(copy, "saiyan", 1L, "") && !resetRecord(copy, "saiyan") && copy.equals(over)) {
                continue;
            }
            failures.add("a record whose story runs (" + PrologueState.stage(over) + ") is not 'nothing to do'");
        }
        if (judge(null) != Verdict.NO_RECORD) {
            failures.add("no record is not 'nothing to do'");
        }
        return failures;
    }

    /**
     * Self-test of the unstick offer ({@link #offer} / {@link #watch}).
     *
     * @return the rules that do not hold (empty = all fine)
     */
    public static List<String> offerCheck() {
        List<String> failures = new ArrayList<>();

        CompoundTag old = new CompoundTag();
        PrologueState.begin(old, "saiyan", "vegeta", PrologueState.Variant.NATIVE, "vegeta.erwachen");
        PrologueState.tickActive(old, 180000L);
        if (offer(old, false, false) != Offer.HIDDEN) {
            failures.add("a record without the stall clock is read as stuck instead of 'since now'");
        }
        watch(old); // 'since now', counted from here
        PrologueState.tickActive(old, STUCK_TICKS - 1L);
        watch(old);
        if (offer(old, false, false) != Offer.HIDDEN) {
            failures.add("the skip shows before " + STUCK_TICKS + " active ticks on one step");
        }
        PrologueState.tickActive(old, 1L);
        watch(old);
        if (offer(old, false, false) != Offer.READY || offer(old, true, true) != Offer.FIGHT || offer(old, false, true) != Offer.SCENE) {
            failures.add("a prologue stuck for " + STUCK_TICKS + " active ticks is not offered, or not held back during a fight or a scene");
        }
        CompoundTag moved = old.m_6426_();
        PrologueState.setStep(moved, "vegeta.next");
        watch(moved);
        if (offer(moved, false, false) != Offer.HIDDEN || stalled(moved) != 0L) {
            failures.add("a new step does not restart the stall clock");
        }

        CompoundTag waiting = new CompoundTag();
        PrologueState.waitForContent(waiting, "majin", "earth");
        PrologueState.tickActive(waiting, 180000L);
        CompoundTag waitingBefore = waiting.m_6426_();
        watch(waiting);
        if (!waiting.equals(waitingBefore) || offer(waiting, false, false) != Offer.HIDDEN) {
            failures.add("a prologue that does not run is watched or offered the skip");
        }

        CompoundTag skipped = old.m_6426_();
        if (!skipRecord(skipped, "human", 1L, "probe", SELF_SKIP_WHY)
                || offer(skipped, false, false) != Offer.HIDDEN
                || skipped.m_128441_(SEEN_STEP) || skipped.m_128441_(SEEN_SINCE)
                || !PrologueState.storyOpen(skipped) || !SELF_SKIP_WHY.equals(skipped.m_128461_("storyStartWhy"))) {
            failures.add("the player's own skip is not the regular start with the stall clock gone");
        }
        CompoundTag twice = skipped.m_6426_();
        if (skipRecord(twice, "human", 2L, "probe", SELF_SKIP_WHY) || !twice.equals(skipped)) {
            failures.add("a second press of the skip changed the record");
        }

        if (offer((CompoundTag) null, false, false) != Offer.HIDDEN) {
            failures.add("no record is offered the skip");
        }
        return failures;
    }

    /** The confirmation word for a destructive command. */
    private static final String CONFIRM = "confirm";

    /** The story-start reason of the player's own skip. */
    public static final String SELF_SKIP_WHY = "the player skipped his stuck origin prologue from NOW (regular start)";
}
