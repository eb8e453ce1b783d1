package com.nornelio.dmzsparking.galaxy;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.ReportOnce;
import com.nornelio.dmzsparking.form.SparkingServerConfig;
import com.nornelio.dmzsparking.origin.HalfSaiyan;
import com.nornelio.dmzsparking.origin.StartChoice;
import com.nornelio.dmzsparking.story.StoryModules;
import com.nornelio.dmzsparking.story.StoryPause;
import com.nornelio.dmzsparking.story.StoryProgress;
import com.nornelio.dmzsparking.story.StoryState;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * Decides per player whether the origin prologue is owed and writes the prologue record.
 *
 * <ul>
 *   <li><b>login</b> - never a prologue on the spot; an existing record is only checked
 *       for being broken.</li>
 *   <li><b>player tick</b> - settles new and legacy characters once their verdict is known,
 *       and wakes records that are still waiting for their prologue.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class RaceHook {

    /** Ticks between two polls of a player that already has a record. */
    static final int INTERVAL = 20;

    /** What the presence of a record means, decided in one place. */
    public enum Case {
        /** Record present - it wins before anything else is read. */
        HAS_STATE,
        /** Created at login without a record - owes nothing. */
        LEGACY,
        /** New character - gets a prologue when its race has one. */
        NEW_CHARACTER,
        /** Not created yet - nothing to write down. */
        NOT_YET
    }

    /** Players whose broken record was already reported this session. */
    private static final Set<UUID> BROKEN_REPORTED =
            ConcurrentHashMap.newKeySet();

    public static final String REPAIR_REFUSED = "Origin prologues are switched off in this build - the legacy repair would write the prologue record and mark it done, so nothing was changed.";

    private RaceHook() {}

    /**
     * The whole decision in one place so it stays testable.
     *
     * <p>A character created at login without a record is {@link Case#LEGACY}; one created
     * later is {@link Case#NEW_CHARACTER}.</p>
     */
    public static Case classify(boolean hasState, boolean createdAtLogin, boolean createdNow) {
        // A stored record wins before the creation flags are read, so a player with a record is
        // never classified as legacy or new again.
        if (hasState) {
            return Case.HAS_STATE;
        }
        // Not created yet beats created at login: classify(false, true, false) is NOT_YET, not
        // LEGACY.
        if (!createdNow) {
            return Case.NOT_YET;
        }
        // Example: classify(false, true, true) is LEGACY and classify(false, false, true) is
        // NEW_CHARACTER.
        return createdAtLogin ? Case.LEGACY : Case.NEW_CHARACTER;
    }

    /**
     * Whether a prologue may start now at all.
     *
     * <p>Returns {@code null} when there is no content; otherwise the variant for the home
     * world's state.</p>
     */
    public static PrologueState.Variant readyToBegin(boolean hasContent,
                                                     GalaxyState.PlanetState home) {
        // Callers test only for null, and null means the prologue cannot begin now. proceed also
        // meets null with content present and logs it as an unreadable home world state.
        if (!hasContent) {
            return null;
        }
        return PrologueState.variantFor(home);
    }

    // ------------------------------------------------------------------ triggers

    /**
     * Login never starts a prologue. An existing record is read (recovering the story history
     * on the way) and reported once if it is broken.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server players carry records; any other player entity is ignored.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // With records switched off, login reads nothing at all.
        if (!Classification.records()) return;
        try {
            // A player without a record gets nothing at login; the player tick settles them once a
            // verdict exists.
            if (PrologueState.present(player)) {
                // A broken record still counts as a finished prologue; it is only reported, once.
                CompoundTag state = PrologueState.tag(player);
                // Called only for its side effect of recovering the story history; the result is
                // not used.
                StoryState.history(player);
                // add returns false for a UUID already in the static set, which is never cleared
                // here, so the warning appears at most once per player while the server runs.
                if (PrologueState.broken(state)
                        && BROKEN_REPORTED.add(player.m_20148_())) {
                    DMZSparking.LOGGER.warn("[Prologue] {} carries a finished prologue without a race - the record is broken; nothing is guessed, the prologue counts as done.",
                            player.m_36316_().getName());
                }
                return;
            }
        } catch (Throwable ignored) {
            DMZSparking.LOGGER.debug("[Prologue] login check skipped for {}: {}",
                    player.m_36316_().getName(), ignored.toString());
        }
    }

    /**
     * One poll for new characters, legacy characters and waiting records.
     *
     * <p>Players without a record are polled every tick, all others every {@link #INTERVAL}
     * ticks. Only a settled verdict (BESTAND or NEW) leads to a record being written or
     * woken.</p>
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // END only; without this the poll would run twice per tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        if (!Classification.records()) return;
        // With a record, the poll runs only when the tick count is a multiple of 20: tick 40
        // polls, tick 41 returns. Without a record, every tick polls.
        if (player.f_19797_ % INTERVAL != 0 && PrologueState.present(player)) return;
        try {
            Classification.View seen = Classification.observe(player);
            // Any other verdict is still unsettled; the next poll tries again and nothing is
            // written.
            if (seen.verdict() != Classification.Verdict.BESTAND
                    && seen.verdict() != Classification.Verdict.NEW) return;

            // An existing record is never settled a second time, only woken.
            if (PrologueState.present(player)) {
                wake(player);
                return;
            }
            // The capability may be absent, which makes stats null.
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            // No character yet - try again on a later tick.
            if (stats == null || stats.getCharacter() == null) {
                return;
            }
            // The case comes from the verdict, not from classify: NEW gives NEW_CHARACTER and
            // BESTAND gives LEGACY.
            settle(player, seen.verdict() == Classification.Verdict.NEW
                            ? Case.NEW_CHARACTER : Case.LEGACY,
                    stats.getCharacter().getRaceName());
        } catch (Throwable ignored) {
            // A failure skips only this tick; the next poll repeats the whole decision.
            DMZSparking.LOGGER.debug("[Prologue] tick skipped for {}: {}",
                    player.m_36316_().getName(), ignored.toString());
        }
    }

    /**
     * Turns a created character into a legacy character by hand: prologue done, born here.
     *
     * <p>Refused while origin prologues are switched off and for players without a created
     * character. Every outcome is logged with the record before and after.</p>
     *
     * @return a sentence for the operator - always saying what was written
     */
    public static String repairLegacy(ServerPlayer target, ServerPlayer by) {
        String who = target.m_36316_().getName();
        // A null operator means the command came from the console.
        String operator = by == null ? "the console" : by.m_36316_().getName();

        // Checked before the stats are read, so a refusal leaves the record as it is and only logs
        // it.
        if (!StoryPause.mayTouchPrologue(target)) {
            DMZSparking.LOGGER.info("[Prologue] repair legacy for {} by {}: refused - origin prologues are switched off in this build; record kept: {}",
                    who, operator, PrologueState.present(target)
                            ? PrologueState.describe(PrologueState.record(target)) : "none");
            return REPAIR_REFUSED;
        }

        // Only for somebody who has actually created a character.
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, target).orElse(null);
        // A missing stats object, a missing status or no created character all give the same
        // refusal.
        if (stats == null || stats.getStatus() == null || !stats.getStatus().isHasCreatedCharacter()) {
            DMZSparking.LOGGER.info("[Prologue] repair legacy for {} by {}: refused - no character created yet.",
                    who, operator);
            return who + " has no character yet - create it first.";
        }

        CompoundTag state = PrologueState.tag(target);
        // before must be read before repairLegacy mutates the same tag; after is read from that
        // tag once it has been changed.
        String before = PrologueState.describe(state);
        PrologueState.Repair outcome =
                PrologueState.repairLegacy(state, stats.getCharacter().getRaceName());
        String after = PrologueState.describe(state);

        // Who changed which value.
        DMZSparking.LOGGER.info("[Prologue] repair legacy for {} by {}: {}. before: {} | after: {}",
                who, operator, outcome, before, after);

        // A switch expression over an enum without a default must name every constant, so a new
        // Repair value needs a sentence here or this no longer compiles.
        return switch (outcome) {
            case REPAIRED -> who + " is a legacy character now: prologue done, born here. "
                    + "Nothing else changed (logged).";
            case ALREADY_DONE -> who + " already has a finished prologue - nothing changed.";
            case NO_RACE -> who + " has no race - nothing changed.";
        };
    }

    // -- interim start ----------------------------------------------

    /**
     * Whether the interim start applies at all - answered in one place so it stays testable:
     * {@code switchOn && !raceHasPrologue}.
     */
    public static boolean interimStarts(boolean switchOn, boolean raceHasPrologue) {
        // Only (true, false) starts: the switch must be on and the race must have no prologue.
        return switchOn && !raceHasPrologue;
    }

    /** The version of this mod - empty where Forge answers nothing. */
    public static String ourVersion() {
        // Any throwable, for example when the mod list is not ready yet, gives "", and that empty
        // version is what gets written into records.
        try {
            return ModList.get()
                    .getModContainerById("dmzsparking")
                    .map(found -> found.getModInfo().getVersion().toString())
                    .orElse("");
        } catch (Throwable notReady) {
            return "";
        }
    }

    /**
     * Self-check of the interim start: the switch rule, the written record, that a second start
     * changes nothing, that an interim record never wakes or opens the prologue gate, and that
     * the check itself catches wrong wake rules.
     *
     * @return the complaints - empty when nothing has to be said
     */
    public static List<String> interimCheck() {
        // The real wake rule is judged first; its complaints head the list.
        List<String> complaints = new ArrayList<>(judgeInterim(PrologueState::mayWake));

        // All four switch and prologue combinations are checked, not just the one that should
        // start.
        if (!interimStarts(true, false) || interimStarts(true, true)
                || interimStarts(false, false) || interimStarts(false, true)) {
            complaints.add("the interim start is not exactly 'switch on and the race has no prologue'");
        }

        // Synthetic record, written on a bare tag.
        CompoundTag tag = new CompoundTag();
        // Race, home, time and version are sample values; only the shape of the written record is
        // checked.
        boolean began = PrologueState.beginInterim(tag, "saiyan", "vegeta", 1000L, "1.5.0");
        if (!began
                || PrologueState.stage(tag) != PrologueState.Stage.WAITING_FOR_CONTENT
                || PrologueState.done(tag)
                || !PrologueState.interim(tag)
                || StoryProgress.stored(tag) != StoryProgress.Start.NEW
                || !"a new character without its origin prologue (interim)"
                        .equals(tag.m_128461_("storyStartWhy"))
                || !PrologueState.storyOpen(tag)) {
            complaints.add("the interim start does not write a waiting, owing record "
                    + "with NEW and its own reason, open for the story");
        }

        // A record that holds a story start is never rewritten.
        CompoundTag before = tag.m_6426_();
        // A second start with a different time and version must return false and leave every key
        // as it was.
        if (PrologueState.beginInterim(tag, "saiyan", "vegeta", 2000L, "1.6.0")
                || !before.equals(tag)) {
            complaints.add("a second interim start changed a record that holds a story start");
        }

        // The snapshot equals the record after the second call, so the wake and gate tests see the
        // interim record.
        if (PrologueState.mayWake(before)) {
            complaints.add("an interim record may wake into its prologue");
        }
        if (Classification.mayBegin(Classification.Verdict.NEW, StoryProgress.decided(before))) {
            complaints.add("the prologue gate opens for a character that began the story through"
                    + " the interim start");
        }

        // A plain waiting record must behave as before.
        CompoundTag plain = new CompoundTag();
        // waitForContent sets no interim mark, so this record must stay locked for the story and
        // be wakeable.
        PrologueState.waitForContent(plain, "saiyan", "vegeta");
        if (PrologueState.storyOpen(plain)
                || PrologueState.interim(plain)
                || !PrologueState.mayWake(plain)) {
            complaints.add("a waiting record without the interim mark does not behave as before "
                    + "(story locked, wakes when its prologue exists)");
        }

        // The judgement must catch a wake that takes an interim record, one that never wakes,
        // and one that ignores a story start.
        Predicate<CompoundTag> wakesInterim = record ->
                PrologueState.stage(record) == PrologueState.Stage.WAITING_FOR_CONTENT;
        // Each of the three broken rules must draw at least one complaint. wakesInterim fails on
        // the interim record, neverWakes fails on the plain waiting record, and ignoresStart fails
        // on a waiting record whose story began.
        Predicate<CompoundTag> neverWakes = record -> false;
        Predicate<CompoundTag> ignoresStart = record ->
                PrologueState.stage(record) == PrologueState.Stage.WAITING_FOR_CONTENT
                        && !PrologueState.interim(record);
        if (judgeInterim(wakesInterim).isEmpty()
                || judgeInterim(neverWakes).isEmpty()
                || judgeInterim(ignoresStart).isEmpty()) {
            complaints.add("the check does not catch a wake that takes interim records, "
                    + "never wakes, or ignores a story start");
        }
        return complaints;
    }

    /**
     * Whether one wake decision treats interim, started, plain waiting and legacy records
     * correctly.
     */
    static List<String> judgeInterim(Predicate<CompoundTag> mayWake) {
        List<String> out = new ArrayList<>();
        CompoundTag interim = new CompoundTag();
        // The time is 1 and the version is empty; judgeInterim only asks the wake question.
        PrologueState.beginInterim(interim, "human", "earth", 1L, "");
        if (mayWake.test(interim)) {
            out.add("an interim start is taken into its prologue by itself");
        }
        CompoundTag decided = new CompoundTag();
        PrologueState.waitForContent(decided, "human", "earth");
        // storyStart is set by hand without the interim mark, so only a rule that reads the story
        // start refuses this record.
        decided.m_128359_("storyStart", "NEW");
        if (mayWake.test(decided)) {
            out.add("a waiting record whose story began is taken into its prologue");
        }
        CompoundTag waiting = new CompoundTag();
        PrologueState.waitForContent(waiting, "human", "earth");
        if (!mayWake.test(waiting)) {
            out.add("a plain waiting record never begins its prologue");
        }
        CompoundTag legacy = new CompoundTag();
        // A legacy record is finished and must never be taken as waiting.
        PrologueState.beginLegacy(legacy, "human");
        if (mayWake.test(legacy)) {
            out.add("a legacy record wakes");
        }
        return out;
    }

    // -- while the prologues are switched off ----------

    /** How a new character is met while origin prologues are switched off. */
    public enum Entry {
        /** Story off: DragonMineZ' quest tree takes the character. */
        QUEST_TREE,
        /** Story on, prologues off: Classic 1 opens - NEW with its own reason. */
        INTERIM,
        /** Interim switch off as well: nothing is written, the story waits. */
        WAIT
    }

    /**
     * The three-way entry for a new character while origin prologues are switched off.
     *
     * <ul>
     *   <li>story off - DragonMineZ' quest tree; the record is written as {@code BESTAND}
     *       with its own reason, regardless of the interim switch.</li>
     *   <li>story on, interim switch off - nothing is written, the story waits.</li>
     *   <li>story on, interim switch on - Classic 1; the prologue the record still owes is
     *       never started by itself.</li>
     * </ul>
     */
    public static Entry entryWithoutPrologue(boolean storyRuns, boolean interimSwitch) {
        // Story off decides on its own, whatever the interim switch says.
        if (!storyRuns) {
            return Entry.QUEST_TREE;
        }
        return interimSwitch ? Entry.INTERIM : Entry.WAIT;
    }

    /**
     * The entry above, carried out for one player. Runs only while the prologues are off and
     * only for players without a record.
     */
    static void settleWithoutPrologue(ServerPlayer player, String race) {
        // The guards return silently in this order. Records off, prologues on, an existing record,
        // or an untouchable prologue all leave the player unwritten.
        if (!Classification.records()) return;
        if (StoryPause.prologuesOn()) return;
        if (PrologueState.present(player)) return;
        if (!Classification.mayTouchPrologue(player)) return;
        // Without the loaded config there is nothing to decide yet.
        if (!SparkingServerConfig.SPEC.isLoaded()) return;

        String who = player.m_36316_().getName();
        switch (entryWithoutPrologue(StoryModules.story(), StoryPause.INTERIM_START)) {
            case QUEST_TREE -> {
                // beginStoryOff returns false when the record already holds a story start, so
                // repeated ticks log nothing further.
                boolean fresh = PrologueState.beginStoryOff(PrologueState.tag(player), race);
                // Logged only on the first write.
                if (fresh) {
                    DMZSparking.LOGGER.info("[Prologue] {} ({}) is new while the story module is off - DragonMineZ' quest tree; written as BESTAND, so a story switched on later neither sends it to its origin nor takes it into Classic.",
                            who, race);
                }
            }
            case INTERIM -> {
                Planets.Planet home = Planets.homeOf(race);
                // This overload stores its own reason, so an interim start with prologues off can
                // be told apart from a race without a prologue.
                boolean fresh = PrologueState.beginInterim(PrologueState.tag(player), race, home.id(),
                        System.currentTimeMillis(), ourVersion(),
                        "a new character while origin prologues are off (interim)");
                if (fresh) {
                    DMZSparking.LOGGER.info("[Prologue] {} ({}) is new; origin prologues are off - interim start: the story begins at DragonMineZ' Classic 1, and the prologue is never started by itself later.",
                            who, race);
                }
            }
            case WAIT -> {
                // Nothing is written; reported once per player.
                if (ReportOnce.first("prologues-off-wait:" + player.m_20148_())) {
                    DMZSparking.LOGGER.info("[Prologue] {} ({}) is new; origin prologues and the interim start are off - nothing written, the story waits.",
                            who, race);
                }
            }
        }
    }

    /**
     * Self-check of the entry matrix and of the records it writes.
     *
     * @return the complaints - empty when nothing has to be said
     */
    public static List<String> entryCheck() {
        // The real entry rule is judged against the full matrix first.
        List<String> complaints = new ArrayList<>(judgeEntry(RaceHook::entryWithoutPrologue));

        // Synthetic record, written on a bare tag.
        CompoundTag off = new CompoundTag();
        boolean written = PrologueState.beginStoryOff(off, "namekian");
        // A story-off record must be a finished LEGACY with BESTAND and its own reason, must not
        // be driven, must never wake, and must keep the prologue gate shut.
        if (!written
                || !PrologueState.done(off)
                || PrologueState.stage(off) != PrologueState.Stage.LEGACY
                || StoryProgress.stored(off) != StoryProgress.Start.BESTAND
                || StoryProgress.driven(StoryProgress.stored(off))
                || !"a new character while the story module was off - DragonMineZ' quest tree (E-2)"
                        .equals(off.m_128461_("storyStartWhy"))
                || PrologueState.mayWake(off)
                || Classification.mayBegin(Classification.Verdict.NEW,
                        StoryProgress.decided(off))) {
            complaints.add("a character met with the story off is not written as BESTAND of the "
                    + "quest tree that never wakes and shuts the prologue gate");
        }

        // A decided start is never taken back by a second write.
        CompoundTag kept = off.m_6426_();
        // Both later writes must return false and leave the record equal to its snapshot. The ||
        // stops at the first failure.
        if (PrologueState.beginStoryOff(off, "saiyan")
                || !kept.equals(off)
                || PrologueState.beginInterim(off, "saiyan", "vegeta", 1L, "",
                        "a new character while origin prologues are off (interim)")
                || !kept.equals(off)) {
            complaints.add("a second write changed a record that holds a story start");
        }

        // The interim start with prologues off: open for the story, driven, own reason, never woken.
        CompoundTag interim = new CompoundTag();
        boolean neutral = PrologueState.beginInterim(interim, "namekian", "namek", 1L,
                "1.5.0", "a new character while origin prologues are off (interim)");
        // The interim start must be driven, which is the opposite of the BESTAND record above.
        if (!neutral
                || !PrologueState.storyOpen(interim)
                || PrologueState.mayWake(interim)
                || !"a new character while origin prologues are off (interim)"
                        .equals(interim.m_128461_("storyStartWhy"))
                || !StoryProgress.driven(StoryProgress.stored(interim))) {
            complaints.add("an interim start with the prologues off is not open for the story, "
                    + "driven, with its own reason and never woken");
        }

        // The judgement must catch these three wrong rules.
        BiFunction<Boolean, Boolean, Entry> alwaysInterim =
                (storyRuns, switchOn) -> Entry.INTERIM;
        BiFunction<Boolean, Boolean, Entry> storyOffWaits =
                (storyRuns, switchOn) -> storyRuns
                        ? (switchOn ? Entry.INTERIM : Entry.WAIT) : Entry.WAIT;
        BiFunction<Boolean, Boolean, Entry> ignoresSwitch =
                (storyRuns, switchOn) -> storyRuns ? Entry.INTERIM : Entry.QUEST_TREE;
        if (judgeEntry(alwaysInterim).isEmpty()
                || judgeEntry(storyOffWaits).isEmpty()
                || judgeEntry(ignoresSwitch).isEmpty()) {
            complaints.add("the check does not catch an entry that starts Classic with the story "
                    + "off, leaves story-off characters unwritten, or ignores the interim switch");
        }
        return complaints;
    }

    /** Whether an entry rule answers the matrix of {@link #entryWithoutPrologue}. */
    static List<String> judgeEntry(BiFunction<Boolean, Boolean, Entry> rule) {
        List<String> out = new ArrayList<>();
        // Story off must give QUEST_TREE for both values of the switch.
        if (rule.apply(false, true) != Entry.QUEST_TREE
                || rule.apply(false, false) != Entry.QUEST_TREE) {
            out.add("a new character met with the story off is not left to DragonMineZ' quest "
                    + "tree as BESTAND (E-2)");
        }
        if (rule.apply(true, true) != Entry.INTERIM) {
            out.add("a new character with the story on and the prologues off does not begin "
                    + "at Classic 1 (it would wait for good)");
        }
        if (rule.apply(true, false) != Entry.WAIT) {
            out.add("the interim switch off still starts Classic for a new character");
        }
        return out;
    }

    /**
     * Wakes a record that waits for its prologue - only those, and only when the prologue can
     * begin. Pending start and half-saiyan choices are answered first.
     */
    static void wake(ServerPlayer player) {
        // While the prologue may not be touched, a waiting record stays exactly as it is.
        if (!StoryPause.mayTouchPrologue(player)) return;
        CompoundTag tag = PrologueState.tag(player);
        // Only waiting records are woken; started, finished and legacy records pass through
        // untouched.
        if (PrologueState.stage(tag) != PrologueState.Stage.WAITING_FOR_CONTENT) return;
        // Every later step reads the world or the galaxy state through the server.
        if (player.m_20194_() == null) return;
        // A story started through the interim start is never woken; reported once.
        if (!PrologueState.mayWake(tag)) {
            if (ReportOnce.first("interim-no-wake:" + player.m_20148_())) {
                DMZSparking.LOGGER.info("[Prologue] {} ({}) began the story through the interim start"
                                + " - its prologue is not started by itself; the record is kept as"
                                + " it is.",
                        player.m_36316_().getName(), PrologueState.race(tag));
            }
            return;
        }
        String race = PrologueState.race(tag);

        // A pending start choice comes first.
        if (StartChoice.waits(tag)) {
            // When remind answers false, the record goes straight on to proceed in the same poll.
            if (!StartChoice.remind(player, tag)) {
                proceed(player, tag, race);
            }
            return;
        }

        // The report runs before the half-saiyan choice is read, so a broken heritage is logged
        // even when a choice is pending.
        HalfSaiyan.reportBroken(player, tag);
        // A pending half-saiyan choice.
        if (HalfSaiyan.waitsForChoice(tag)) {
            if (!HalfSaiyan.remind(player, tag)) {
                proceed(player, tag, race);
            }
            return;
        }
        // The start choice is asked only of a record without half-saiyan heritage.
        if (HalfSaiyan.heritage(tag) == HalfSaiyan.Heritage.NONE
                && StartChoice.asksNow(tag, race, player.m_20194_())) {
            StartChoice.ask(player, tag, race);
            return;
        }
        // The half-saiyan question comes only after the player picked the prologue start.
        if (StartChoice.state(tag) == StartChoice.State.PROLOGUE
                && HalfSaiyan.askable(tag)
                && HalfSaiyan.offered(player.m_20194_())) {
            HalfSaiyan.ask(player, tag, race);
            return;
        }
        // Prologue row and home world both come from the heritage.
        String row = HalfSaiyan.row(tag, race);
        Planets.Planet home = HalfSaiyan.home(tag, race);
        GalaxyState.PlanetState state = GalaxyState.planetState(
                GalaxyState.of(player.m_20194_()).data(), home.id());

        // A prologue that is unavailable in this world: interim start instead of waiting.
        if (Prologues.unavailable(row, player.m_20194_())) {
            // beginInterim returns false for a record that already holds a story start, so the log
            // appears only on the first write.
            if (PrologueState.beginInterim(tag, race, home.id(), System.currentTimeMillis(),
                    ourVersion())) {
                DMZSparking.LOGGER.info("[Prologue] {} ({}) waited for the school, which found"
                                + " no place in this world - interim start at DragonMineZ' Classic 1;"
                                + " the record still owes the prologue.",
                        player.m_36316_().getName(), race);
            }
            return;
        }

        PrologueState.Variant variant = readyToBegin(
                Prologues.ready(row, player.m_20194_()), state);
        // Not ready yet: the record keeps waiting and is polled again 20 ticks later.
        if (variant == null) {
            return;
        }
        // activate refuses a record that is no longer waiting; the origin is written only after it.
        if (PrologueState.activate(tag, variant, Prologues.firstStep(row))) {
            // The origin is derived from the row and the origin already stored in the record.
            tag.m_128359_("origin",
                    Prologues.originOf(row, PrologueState.origin(tag)));
            DMZSparking.LOGGER.info("[Prologue] {} ({}) waited for it - begins at {} as {}, step {}.",
                    player.m_36316_().getName(), race, PrologueState.origin(tag), variant,
                    Prologues.firstStep(row));
        }
    }

    // ------------------------------------------------------------------ settling

    /**
     * Settles a verdict for a player without a record.
     *
     * <p>A legacy character gets a finished legacy record when the verdict is BESTAND. A new
     * character goes to {@link #settleWithoutPrologue} while prologues are off, is asked for
     * its start when the world offers the choice, and otherwise proceeds.</p>
     */
    static void settle(ServerPlayer player, Case what, String race) {
        // A legacy record is written only while the verdict still reads BESTAND; otherwise nothing
        // is written and a later poll decides again.
        if (what == Case.LEGACY) {
            // peek, not observe: the verdict was just taken.
            if (Classification.records()
                    && Classification.peek(player).verdict() == Classification.Verdict.BESTAND) {
                // Once written, the record is present, so the tick never settles this player
                // again.
                PrologueState.beginLegacy(PrologueState.tag(player), race);
                DMZSparking.LOGGER.info("[Prologue] {} ({}) was here before the prologue - born here, nothing owed.",
                        player.m_36316_().getName(), race);
            }
            return;
        }
        // With the prologue untouchable, the three-way entry decides instead of proceed.
        if (!StoryPause.mayTouchPrologue(player)) {
            settleWithoutPrologue(player, race);
            return;
        }
        CompoundTag tag = PrologueState.tag(player);
        // When the world offers the choice, proceed waits for the answer.
        if (StartChoice.asks(race, player.m_20194_())) {
            StartChoice.ask(player, tag, race);
            return;
        }
        proceed(player, tag, race);
    }

    /**
     * Writes the regular start the player chose - the story begins at Classic 1 and no origin
     * prologue is ever started by itself.
     */
    public static void startRegular(ServerPlayer player, CompoundTag tag, String race) {
        // The home id is the origin already stored in the record, not one looked up by race. The
        // log appears only when something was written.
        if (PrologueState.beginInterim(tag, race, PrologueState.origin(tag),
                System.currentTimeMillis(), ourVersion(),
                "a new character chose the regular start (no origin prologue)")) {
            DMZSparking.LOGGER.info("[Prologue] {} ({}) chose the regular start - the story begins at DragonMineZ' "
                            + "Classic 1 in the overworld; no prologue is started by itself.",
                    player.m_36316_().getName(), race);
        }
    }

    /**
     * Begins the prologue of a new character, starts it at Classic 1 when its race has no
     * prologue, or lets the record wait.
     */
    public static void proceed(ServerPlayer player, CompoundTag tag, String race) {
        String row = HalfSaiyan.row(tag, race);
        Planets.Planet home = HalfSaiyan.home(tag, race);
        // Without a server the home world's state is UNKNOWN, which readyToBegin turns into a
        // variant without reading any galaxy data.
        GalaxyState.PlanetState state = player.m_20194_() == null
                ? GalaxyState.PlanetState.UNKNOWN
                : GalaxyState.planetState(
                        GalaxyState.of(player.m_20194_()).data(), home.id());

        // A row that is unavailable in this world counts as no prologue, even when content exists.
        boolean hasPrologue = Prologues.has(row) && !Prologues.unavailable(row, player.m_20194_());
        PrologueState.Variant variant = readyToBegin(
                hasPrologue && Prologues.ready(row, player.m_20194_()), state);
        // No prologue for the race (or none allowed here): interim start at Classic 1.
        if (variant == null && interimStarts(true, hasPrologue)) {
            if (PrologueState.beginInterim(tag, race, home.id(),
                    System.currentTimeMillis(), ourVersion())) {
                DMZSparking.LOGGER.info("[Prologue] {} ({}) is new; no prologue for the race yet"
                                + " - interim start: the story begins at DragonMineZ' Classic 1, the"
                                + " record still owes the prologue and never starts it by itself.",
                        player.m_36316_().getName(), race);
            }
            return;
        }
        // Here the prologue exists but is not ready, or the home state gave no variant.
        if (variant == null) {
            // The prologue exists but cannot begin yet: the record waits and is woken later.
            PrologueState.waitForContent(tag, race, Prologues.originOf(race, home.id()));
            DMZSparking.LOGGER.info("[Prologue] {} ({}) is new; home {} is {} - {} - the record"
                            + " waits, the story is locked until it ran.",
                    player.m_36316_().getName(), race, home.id(), state,
                    !hasPrologue ? "no prologue for the race yet"
                            : !Prologues.ready(row, player.m_20194_()) ? "its origin is still being prepared"
                            : "the home world's state is not readable");
            return;
        }
        // The origin is derived from the row, so a half-saiyan heritage can begin elsewhere than
        // the race's home.
        PrologueState.begin(tag, race, Prologues.originOf(row, home.id()), variant,
                Prologues.firstStep(row));
        DMZSparking.LOGGER.info("[Prologue] {} ({}) begins at {} as {} - step {}.",
                player.m_36316_().getName(), race, Prologues.originOf(row, home.id()), variant,
                Prologues.firstStep(row));
    }

}
