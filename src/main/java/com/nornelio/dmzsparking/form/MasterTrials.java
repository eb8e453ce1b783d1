/*
 * Runs the form trials that NPC masters offer: it checks each trial's requirements, builds the
 * master's trial window, starts a trial, watches it and grants the skill level it ends in. A
 * dialogue choice or a window action leads through needs() and ready() to start(). start() then
 * either opens an arena duel through SparringService, hands the Limit Breaker to the Saiyan
 * circle, or grants Kibito-Kai at once. A Run per player in RUNS holds the score: onTick every 5
 * ticks and onDamage on each hit update it, and finish() removes it and calls grant(). The wiki
 * view, the skill purchase refusals and the Orange outcome reuse the same requirement and grant
 * helpers.
 */
package com.nornelio.dmzsparking.form;

import com.dragonminez.common.alignment.NpcDispositionService;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.network.C2S.UpdateSkillC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.skills.Skills;
import com.dragonminez.common.util.FormRequisites;
import com.dragonminez.server.storage.StorageManager;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.farworld.YardratTrial;
import com.nornelio.dmzsparking.fighter.SaiyanCircle;
import com.nornelio.dmzsparking.hud.StatusBoard;
import com.nornelio.dmzsparking.quest.QuestProgress;
import com.nornelio.dmzsparking.quest.TravelDestinations;
import com.nornelio.dmzsparking.sparring.SparringService;
import com.nornelio.dmzsparking.story.Present;
import com.nornelio.dmzsparking.vampa.VampaFigure;
import com.nornelio.dmzsparking.wiki.WikiStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Form trials taught by masters: their requirements, the masters' windows, the running watches
 * and the grants they end in.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class MasterTrials {
    public static final String NODE = "dmzsparking:form_trial";
    /**
     * Persistent-data key of the boolean flag that mark() sets and marked() reads on an arena
     * double.
     */
    private static final String MARK = "dmzsparking_form_trial";

    /**
     * Each constant pairs a trial with its teacher key, and kinds() must list a constant only
     * under that same key, which windowCheck() verifies. The ordinal is what window rows carry and
     * what action() and group() turn back into a constant, so reordering or inserting constants
     * changes which trial a client's number asks for.
     */
    public enum Kind {
        /**
         * sparring() is false only for GOLDEN, BLACK, LB and KIBITO: the two frost kinds are
         * watched by control(), LB is handed to the Saiyan circle and KIBITO is granted at once,
         * while every other kind opens a duel in start().
         */
        BEAST("gohan"), GOLDEN("frieza"), BLACK("frieza"), MAJUUB("goku"),
        SSJ5("goku"), LB("goku"),
        POTENTIAL("oldkai"),
        CELL_NAMEK("cell"), CELL_FROST("cell"),
        XFACTOR3("broly"), XFACTOR4("broly"),
        BLADE("zamasu"),
        KIBITO("oldkai"),
        SUPER17("gero");

        /** The master whose window holds this trial - and the ONLY master whose window does. */
        final String teacher;

        Kind(String teacher) { this.teacher = teacher; }

        /**
         * Lower-cased constant name; for example CELL_NAMEK gives cell_namek. It builds the
         * translation keys for names, pages, HUD lines and rules, so renaming a constant needs
         * matching language entries.
         */
        String key() { return name().toLowerCase(Locale.ROOT); }

        /** Sparring ends read an arena duel; the rest are score-keepers or watched tasks. */
        boolean sparring() { return this != GOLDEN && this != BLACK && this != LB && this != KIBITO; }

        /** Cell's two sample evolutions. */
        boolean cell() { return this == CELL_NAMEK || this == CELL_FROST; }

        /** The trials won by weakening the opponent to a floor and then absorbing it. */
        boolean absorbs() { return cell() || this == SUPER17; }

        /** Bouts scored by total hits and by hits landed while at low health. */
        boolean edgeBout() { return this == BEAST || this == POTENTIAL || this == XFACTOR3 || this == XFACTOR4; }
    }

    /**
     * Per-player state of one running trial, created in start() and removed by finish(), by
     * forget(), or by the watch once the bout is gone. Each kind reads only its own fields: the
     * frost watch uses task, held, cued, hold and errors; Majuub uses stance, coming, stanceEnds,
     * openUsed and errors; the absorbing kinds use opponent, stage, weakened and absorbed.
     */
    private static final class Run {
        final Kind kind;
        final UUID teacher;
        final long start;
        /**
         * elapsed counts ticks and grows by 5 per watch step. The bouts close once it passes 4800,
         * and control() sets it back to 0 after each cue is held.
         */
        int hits, edgeHits, held, task, errors, elapsed;
        /**
         * Starting at -20 lets the very first hit pass the 10-tick spacing check: at game time 0
         * the gap is already 20.
         */
        long lastHit = -20L; // Game time of the last counted hit.
        int cued = -1; // The release cue the watch is currently held for.
        final DivineTrainingRules.ReleaseHold hold = new DivineTrainingRules.ReleaseHold();
        UUID opponent; // The arena double; the absorbing trials read its health.
        int stance = 0, coming = -1; // Majuub Style: the current guard and the announced next one.
        long stanceEnds; // The game time the current stance breaks.
        long lastError = -20L; // Wrong guards wound once per beat, like the strikes.
        boolean openUsed; // The counter window's one opening is spent.
        int stage; // The evolution stage the trial grants (Cell / Super 17).
        boolean weakened;
        int absorbed;  // Ticks spent absorbing at the floor.
        int bladeHits; // Hits landed with the Divine Blade drawn.

        Run(Kind kind, UUID teacher, long start) {
            this.kind = kind;
            this.teacher = teacher;
            this.start = start;
        }
    }

    /**
     * At most one run per player UUID. It is emptied per player on logout and wholly when the
     * server stops, and while an entry exists needs() passes a busy flag to the shared training
     * conditions.
     */
    private static final Map<UUID, Run> RUNS = new HashMap<>();

    private MasterTrials() {}

    private static StatsData data(ServerPlayer p) {
        // Null when the player has no stats capability; every caller in this class checks for null
        // before reading.
        return StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
    }

    private static Component text(String key, Object... args) {
        // All trial strings are translatable keys under the formtrial.dmzsparking. prefix, so
        // text("refused") reads formtrial.dmzsparking.refused; line() depends on this prefix to
        // find hints.
        return Component.m_237110_("formtrial.dmzsparking." + key, args);
    }

    private static void hud(ServerPlayer p, Component line) {
        // Each watch redraws a single-line board under the trial title; finish() and ended() clear
        // it.
        StatusBoard.show(p, StatusBoard.steps(StatusBoard.title("trial"), line, "", 0, 0));
    }

    private static Object run(ServerPlayer p) {
        // Typed as Object so callers can bind it with instanceof Run r inside one condition; a
        // missing run is null and fails that test.
        return RUNS.get(p.m_20148_());
    }

    /** Tags or reads the double every trial is fought against. */
    public static void mark(Entity e) { e.getPersistentData().m_128379_(MARK, true); }

    /**
     * False for null, so onDamage can pass any hurt entity straight in.
     */
    public static boolean marked(Entity e) { return e != null && e.getPersistentData().m_128471_(MARK); }

    /** A real NPC of that key, alive and unmarked - never a double wearing its teacher's face. */
    private static boolean teacher(Entity e, String key) {
        // Dead or non-living entities and any marked double are rejected first, so an arena copy
        // that looks like the master can neither open nor keep a window. Broly also matches a
        // VampaFigure of the BROLY kind, whis is decided by TravelDestinations, and every other
        // key must equal the resolved NPC key.
        if (!(e instanceof LivingEntity living && living.m_6084_()) || marked(e)) return false;
        if ("broly".equals(key) && e instanceof VampaFigure f && f.kind() == VampaFigure.Kind.BROLY) return true;
        return "whis".equals(key) ? TravelDestinations.isWhis(e) : key.equals(NpcDispositionService.resolveNpcKey(e));
    }

    /**
     * One requirement row: whether it is met, and the line shown for it. A trial is ready only
     * when every row is ok.
     */
    private record Need(boolean ok, Component line) {
    }

    // ===== Requirement helpers =====

    private static double mastery(StatsData d, String group, String form) {
        // Native-form mastery. stackMastery() below reads the separate stack-form table, and the
        // frost and Cell checks choose between the two.
        return d.getCharacter().getFormMasteries().getMastery(group, form);
    }

    private static double stackMastery(StatsData d, String group, String form) {
        return d.getCharacter().getStackFormMasteries().getMastery(group, form);
    }

    /** The form's own configured requisites; a missing form counts as unmet. */
    private static Need nativeLock(StatsData d, FormConfig.FormData form) {
        // With form null the row reads need.config and is unmet. Otherwise the lock is computed
        // once, and the row shows the lock's inline description while it is locked and need.native
        // once it is open. The null test comes before lock.isLocked() in both expressions, so a
        // missing form never reaches the null lock.
        FormRequisites.Lock lock = form == null ? null : FormRequisites.check(d, form, false);
        return new Need(form != null && !lock.isLocked(), form == null ? text("need.config")
                : lock.isLocked() ? FormRequisites.describeInline(lock, false) : text("need.native"));
    }

    /**
     * The configured superform wired to a skill level - Majuub's stage is read from the level it
     * unlocks on, so a pack swapping the superforms tree still finds its threshold.
     */
    private static FormConfig.FormData superForm(StatsData d, int level) {
        // Scans this race's superforms group and returns the first form whose unlock level equals
        // level; for level 3 that is whichever form unlocks at 3. It returns null when the group,
        // its forms or a match is missing, which leaves the Majuub mastery row unmet and shows it
        // with ?.
        FormConfig config = ConfigManager.getFormGroup(d.getCharacter().getRaceName(), "superforms");
        if (config == null || config.getForms() == null) return null;
        return config.getForms().values().stream()
                .filter(f -> f.getUnlockOnSkillLevel() != null && f.getUnlockOnSkillLevel() == level)
                .findFirst().orElse(null);
    }

    /** The superform level the player is currently transformed into, or 0 when not in one. */
    private static int activeSuperLevel(StatsData d) {
        com.dragonminez.common.stats.character.Character c = d.getCharacter();
        // Only the superforms group counts. In any other group, or with an unknown form or no
        // unlock level, the result is 0, and majuubStance() compares it with the configured Majuub
        // level.
        FormConfig.FormData form = "superforms".equals(c.getActiveFormGroup())
                ? raceForm(d, "superforms", c.getActiveForm()) : null;
        return form == null || form.getUnlockOnSkillLevel() == null ? 0 : form.getUnlockOnSkillLevel();
    }

    private static boolean majuubStance(StatsData d) {
        return FormPathRules.majuubStance(d.getCharacter().getActiveFormGroup(), activeSuperLevel(d),
                TrainingConfig.get(TrainingConfig.MAJUUB_LEVEL));
    }

    /** The GT story step that introduces Majuub. */
    private static boolean gtMajuubSeen(StatsData d) {
        // False without quest data. fromDialogue() and action() keep Goku's window shut for every
        // race until this step is done, so Saiyans asking for SSJ5 or LB need it too.
        return d.getPlayerQuestData() != null
                && d.getPlayerQuestData().isQuestCompleted("gt_saga:17");
    }

    // ===== Story and level reads =====

    /** The Full Power SSJ4 level the Limit Breaker climbs up from (9 when the config lacks it). */
    static int fpLevel() {
        // Read from the Saiyan oozaru group on every call. For example, an unlock level of 9, or
        // none configured, means LB needs superforms at exactly 9 and grants 10. The wiki,
        // earned(), finish() and the purchase rules all compare against this same value.
        FormConfig oozaru = ConfigManager.getFormGroup("saiyan", "oozaru");
        FormConfig.FormData fp = oozaru == null ? null : oozaru.getForm("supersaiyan4fp");
        return fp == null || fp.getUnlockOnSkillLevel() == null ? 9 : fp.getUnlockOnSkillLevel();
    }

    /** A quest counts under its current id or its legacy id. */
    static boolean questDone(StatsData d, String quest) {
        // When a legacy id exists for the quest, completing only the old id still counts; without
        // quest data the result is false.
        String old = FormPathRules.legacy(quest);
        return d.getPlayerQuestData() != null
                && (d.getPlayerQuestData().isQuestCompleted(quest)
                    || old != null && d.getPlayerQuestData().isQuestCompleted(old));
    }

    /** The sample evolution Cell is offered next, or null when both are done. */
    static Kind cellKind(ServerPlayer p, StatsData d) {
        // Stage 0 means that sample has nothing left to prove. Trace: Namekian at stage 2 and
        // Frost at stage 1 skip the first two returns. If the Namekian stage-2 story is done,
        // Namek is offered; otherwise Frost is offered when its stage-1 story is done, and Namek
        // is offered when neither story is done.
        int namek = FormPathRules.sampleStage(d.getSkills().getSkillLevel("piccolobiodata"));
        int frost = FormPathRules.sampleStage(d.getSkills().getSkillLevel("friezabiodata"));
        if (namek == 0 && frost == 0) return null;
        if (namek == 0) return Kind.CELL_FROST;
        if (frost == 0 || cellStory(p, d, Kind.CELL_NAMEK, namek)) return Kind.CELL_NAMEK;
        return cellStory(p, d, Kind.CELL_FROST, frost) ? Kind.CELL_FROST : Kind.CELL_NAMEK; // Prefer the sample whose story is done.
    }

    private static boolean cellStory(ServerPlayer p, StatsData d, Kind kind, int stage) {
        // Stage 1 asks for a whole saga, checked under its current id and its legacy id. Any later
        // stage asks for one quest step through questDone(), which also accepts a legacy id.
        if (stage == 1) {
            String saga = kind == Kind.CELL_NAMEK ? "buu_saga" : "dmzsparking_s2_rof";
            String old = FormPathRules.legacy(saga);
            return QuestProgress.sagaCompleted(p, saga)
                    || old != null && QuestProgress.sagaCompleted(p, old);
        }
        return questDone(d, kind == Kind.CELL_NAMEK ? "dmzsparking_s7_superhero:5" : "dmzsparking_s2_rof:8");
    }

    // ===== Cell samples =====

    private static String sample(Kind kind) {
        // The skill holding each sample's stage; FormPathRules.sampleStage reads it and finish()
        // raises it.
        return kind == Kind.CELL_NAMEK ? "piccolobiodata" : "friezabiodata";
    }

    private static String firstSample(Kind kind) {
        // The stack form whose mastery gates each sample's second stage in needs().
        return kind == Kind.CELL_NAMEK ? "orangebioandroid" : "goldenbioandroid";
    }

    /** The double under each sample trial: Piccolo for the Namekian sample, Frieza's stage form for the Frost one. */
    static String cellOpponent(Kind kind, int stage) {
        // Stage 2 of the Frost sample uses the golden double and any other stage the full-power
        // one; the Namekian sample always uses the same Piccolo double.
        if (kind == Kind.CELL_NAMEK) return "saga_piccolo_kami";
        return stage == 2 ? "saga_rof_golden_frieza" : "saga_frieza_fp";
    }

    public static final int ORANGE_PICCOLO_VARIANT = 109;

    /** Dresses the Piccolo double in orange, with the aura colour of the configured Namekian golden divine form. */
    private static void orangePiccolo(Entity body) {
        // The config is read before the entity test, but the entity test comes first.
        FormConfig divine = ConfigManager.getFormGroup("namekian", "divineforms");
        FormConfig.FormData orange = divine == null ? null : divine.getForm("golden");
        // Non-saga bodies, including a failed UUID lookup that gives null, return before the
        // config check, so the log line appears only for a real double.
        if (!(body instanceof DBSagasEntity piccolo)) return;
        if (orange == null) {
            DMZSparking.LOGGER.info("[FormTrial] no namekian divineforms.golden in this config - Cell's stage 2 sets the usual Piccolo.");
            return;
        }
        // The variant and aura are set only when the golden divine form exists in the config.
        piccolo.setTextureVariant(ORANGE_PICCOLO_VARIANT);
        float[] aura = orange.getRgbAuraColor();
        // Packs the configured 0..1 floats into 0xRRGGBB: for example (1.0, 0.5, 0.0) gives
        // 255<<16 | 128<<8 | 0, which is 0xFF8000. An array of any other length leaves the aura
        // unchanged.
        if (aura != null && aura.length == 3) {
            piccolo.setAuraColor(Math.round(aura[0] * 255f) << 16 | Math.round(aura[1] * 255f) << 8 | Math.round(aura[2] * 255f));
        }
    }

    /** One of THIS race's native forms; null when the pack drops it. */
    private static FormConfig.FormData raceForm(StatsData d, String group, String form) {
        // Null when the race has no such group or the group lacks the form; nativeLock() turns
        // that null into an unmet need.config row.
        FormConfig config = ConfigManager.getFormGroup(d.getCharacter().getRaceName(), group);
        return config == null ? null : config.getForm(form);
    }

    private static List<Need> needs(ServerPlayer p, StatsData d, Kind kind) {
        // Rows are built in display order: the shared training conditions first, then the kind's
        // own checks. With no stats only the shared rows come back. The teacher passed to the
        // shared conditions is null for the frost and Cell kinds, and the busy flag is true while
        // the player is sparring or has any run.
        List<Need> out = new ArrayList<>();
        // The shared training conditions; the Frost and Cell trials name no teacher here.
        GodKiTraining.conditions(p, d, kind == Kind.GOLDEN || kind == Kind.BLACK || kind.cell() ? null : kind.teacher,
                        SparringService.isSparring(p.m_20148_()) || RUNS.containsKey(p.m_20148_()))
                .forEach((key, met) -> out.add(new Need(met, net.minecraft.network.chat.Component.m_237115_(
                        "training.dmzsparking." + key))));
        if (d == null) return out;
        com.dragonminez.common.stats.character.Character c = d.getCharacter();
        Skills s = d.getSkills();
        String race = c.getRaceName();
        // ready() needs every row ok, so adding a row adds a requirement. A row whose key is not
        // in HINTS shows without a hint.
        switch (kind) {
            case BEAST -> {
                out.add(new Need("saiyan".equals(race), text("need.saiyan")));
                out.add(new Need(s.getSkillLevel("potentialunlock") >= 11,
                        text("need.guru", s.getSkillLevel("potentialunlock"))));
                out.add(new Need(s.getSkillLevel("ultimate") >= 1, text("need.ultimate")));
                // This row is met only while beastforms is still 0, so once the trial is earned it
                // reads unmet here; window() and wiki() skip the rows for earned trials instead.
                out.add(new Need(s.getSkillLevel("beastforms") < 1, text("need.not_yet")));
                out.add(nativeLock(d, raceForm(d, "beastforms", "beast")));
                out.add(new Need(d.getResources().getPowerRelease() >= 100, text("need.release")));
            }
            case GOLDEN, BLACK -> {
                // The frost ladder climbs one rung at a time.
                int target = FormPathRules.frostTarget(race, s.getSkillLevel("frostgodforms"));
                out.add(new Need(target == (kind == Kind.GOLDEN ? 1 : 2), text("need.frost_order")));
                // Golden reads the mastery of whatever form is active; Black reads the mastery of
                // the golden stack form. The same value is passed twice to frostStance().
                double stance = kind == Kind.GOLDEN ? mastery(d, c.getActiveFormGroup(), c.getActiveForm())
                        : stackMastery(d, "frostgodforms", "golden");
                out.add(new Need(FormPathRules.frostStance(kind == Kind.GOLDEN ? 1 : 2, c.getActiveFormGroup(), stance,
                        c.getActiveStackFormGroup(), c.getActiveStackForm(), stance),
                        text("need." + kind.key() + "_stance", fmt(stance))));
                out.add(nativeLock(d, ConfigManager.getStackForm("frostgodforms",
                        kind == Kind.GOLDEN ? "golden" : "black")));
            }
            case SSJ5 -> {
                double peak = mastery(d, "oozaru", "supersaiyan4lb");
                out.add(new Need("saiyan".equals(race), text("need.saiyan")));
                out.add(new Need(c.isHasSaiyanTail(), text("need.ssj5_tail")));
                out.add(new Need(Double.isFinite(peak) && peak >= 100.0, text("need.ssj5_mastery", fmt(peak))));
                out.add(new Need(QuestProgress.sagaCompleted(p, "gt_saga"), text("need.gt_done")));
                out.add(new Need(s.getSkillLevel("dmzsparking_af") < 1, text("need.ssj5_not_yet")));
                out.add(nativeLock(d, raceForm(d, "dmzsparking_af", "ssj5")));
                out.add(new Need(FormPathRules.ssj5Stance(c.getActiveFormGroup(), c.getActiveForm()),
                        text("need.ssj5_stance")));
                out.add(new Need(d.getResources().getPowerRelease() >= 100, text("need.release")));
            }
            case LB -> {
                // Full Power mastery is taken from whichever tree holds more, matching the stance
                // row below, which accepts the form in either tree.
                double fp = Math.max(mastery(d, "oozaru", "supersaiyan4fp"),
                        mastery(d, "supersaiyan", "supersaiyan4fp")); // Full Power SSJ4 may sit in either tree.
                out.add(new Need("saiyan".equals(race), text("need.saiyan")));
                out.add(new Need(c.isHasSaiyanTail(), text("need.ssj5_tail")));
                // The superforms level must sit exactly on the Full Power rung.
                out.add(new Need(s.getSkillLevel("superforms") == fpLevel(), text("need.lb_order")));
                out.add(new Need(Double.isFinite(fp) && fp >= 100.0, text("need.lb_mastery", fmt(fp))));
                String story = TrainingConfig.lbStory();
                // An empty configured story makes this row met without any quest.
                out.add(new Need(story.isEmpty() || questDone(d, story), text("need.lb_story")));
                out.add(new Need("oozaru".equals(c.getActiveFormGroup()) && "supersaiyan4fp".equals(c.getActiveForm())
                        || "supersaiyan".equals(c.getActiveFormGroup()) && "supersaiyan4fp".equals(c.getActiveForm()),
                        text("need.lb_stance")));
                out.add(new Need(d.getResources().getPowerRelease() >= 100, text("need.release")));
            }
            case POTENTIAL -> {
                double sn = mastery(d, "superforms", "supernamekian");
                out.add(new Need("namekian".equals(race), text("need.namekian")));
                out.add(new Need(s.getSkillLevel("potentialunlock") >= 11,
                        text("need.guru", s.getSkillLevel("potentialunlock"))));
                out.add(new Need(Double.isFinite(sn) && sn >= 100.0, text("need.supernamekian", fmt(sn))));
                out.add(new Need(QuestProgress.sagaCompleted(p, "buu_saga"), text("need.buu_done")));
                out.add(new Need(s.getSkillLevel("godforms") < 1, text("need.potential_not_yet")));
                out.add(new Need(d.getResources().getPowerRelease() >= 100, text("need.release")));
            }
            case CELL_NAMEK, CELL_FROST -> {
                // Stage 0 or 1 checks Ultra Perfect mastery and the stage-1 saga; stage 2 or more
                // checks the first sample's stack mastery and a single quest step. At stage 0 the
                // sample_not_yet row is unmet, so the trial cannot start.
                int stage = FormPathRules.sampleStage(s.getSkillLevel(sample(kind)));
                double up = mastery(d, "bioevolution", "ultraperfect");
                double first = stackMastery(d, sample(kind), firstSample(kind));
                out.add(new Need("bioandroid".equals(race), text("need.bioandroid")));
                out.add(new Need(stage > 0, text("need.sample_not_yet")));
                if (stage <= 1) {
                    out.add(new Need(Double.isFinite(up) && up >= 100.0, text("need.ultraperfect", fmt(up))));
                    out.add(new Need(cellStory(p, d, kind, 1),
                            text(kind == Kind.CELL_NAMEK ? "need.buu_done" : "need.rof_done")));
                } else {
                    out.add(new Need(Double.isFinite(first) && first >= 100.0,
                            text("need.sample_mastery", net.minecraft.network.chat.Component.m_237115_(
                                    "race.dragonminez.stack.form." + sample(kind) + "." + firstSample(kind)),
                                    fmt(first))));
                    out.add(new Need(cellStory(p, d, kind, 2),
                            text(kind == Kind.CELL_NAMEK ? "need.super_hero" : "need.golden_frieza")));
                }
                out.add(new Need(d.getResources().getPowerRelease() >= 100, text("need.release")));
            }
            case XFACTOR3 -> {
                double fp = mastery(d, "legendaryforms", "ssjfullpower");
                out.add(new Need("saiyan".equals(race), text("need.saiyan")));
                out.add(new Need(s.getSkillLevel("legendaryforms") == 3, text("need.xfactor_order")));
                out.add(new Need(Double.isFinite(fp) && fp >= 100.0, text("need.xfactor3_mastery", fmt(fp))));
                out.add(new Need(questDone(d, "dmzsparking_s6_broly:5"), text("need.broly_film")));
                out.add(new Need("legendaryforms".equals(c.getActiveFormGroup()) && "ssjfullpower".equals(c.getActiveForm()),
                        text("need.xfactor3_stance")));
                out.add(new Need(d.getResources().getPowerRelease() >= 100, text("need.release")));
            }
            case XFACTOR4 -> {
                double l3 = mastery(d, "legendaryforms", "ssjlegendary3");
                out.add(new Need("saiyan".equals(race), text("need.saiyan")));
                out.add(new Need(s.getSkillLevel("legendaryforms") == 4, text("need.xfactor_order")));
                out.add(new Need(Double.isFinite(l3) && l3 >= 100.0, text("need.xfactor4_mastery", fmt(l3))));
                out.add(new Need(c.isHasSaiyanTail(), text("need.ssj5_tail")));
                out.add(new Need(QuestProgress.sagaCompleted(p, "gt_saga"), text("need.gt_done")));
                out.add(new Need("legendaryforms".equals(c.getActiveFormGroup()) && "ssjlegendary3".equals(c.getActiveForm()),
                        text("need.xfactor4_stance")));
                out.add(new Need(d.getResources().getPowerRelease() >= 100, text("need.release")));
            }
            case BLADE -> {
                // Divine ki learned, or the glind race, opens this row. Unlike the bout trials
                // there is no power-release row, but the blade must be drawn when the trial is
                // asked for.
                out.add(new Need(GodKiRules.learned(d) || "glind".equals(race), text("need.divine_ki")));
                out.add(new Need(s.getSkillLevel("kimanipulation") >= 1, text("need.kimanipulation")));
                out.add(new Need(s.getSkillLevel("divineblade") < 1, text("need.blade_not_yet")));
                out.add(new Need(DivineBlade.drawn(p, d), text("need.blade_drawn")));
            }
            case KIBITO -> {
                // Kibito-Kai needs Consecrated at 50 rather than 100, and godforms at exactly 1,
                // since the not-yet row fails at 2. There is no release row because start() grants
                // it without a bout.
                double weihe = mastery(d, "kaioshinforms", "consecrated");
                out.add(new Need("glind".equals(race), text("need.glind")));
                out.add(new Need(s.getSkillLevel("godforms") >= 1, text("need.consecrated")));
                out.add(new Need(Double.isFinite(weihe) && weihe >= 50.0,
                        text("need.consecrated_mastery", fmt(weihe))));
                out.add(new Need(QuestProgress.sagaCompleted(p, "buu_saga"), text("need.buu_done")));
                out.add(new Need(s.getSkillLevel("godforms") < 2, text("need.kibito_not_yet")));
                out.add(nativeLock(d, raceForm(d, "kaioshinforms", "kibitokai")));
            }
            case SUPER17 -> {
                // hellStage reads the stage on offer from the hellfusion skill; 0 means none is
                // left.
                int stage = AndroidLines.hellStage(s.getSkillLevel("hellfusion"));
                out.add(new Need("human".equals(race) && d.getStatus().isAndroidUpgraded(), text("need.android")));
                out.add(new Need(stage > 0, text("need.super17_not_yet")));
                if (stage <= 1) {
                    double fused = mastery(d, "androidforms", "fusedandroid");
                    double needed = TrainingConfig.get(TrainingConfig.SUPER17_MASTERY);
                    out.add(new Need(s.getSkillLevel("androidforms") >= 2, text("need.fused_android")));
                    out.add(new Need(Double.isFinite(fused) && fused >= needed,
                            text("need.fused_mastery", fmt(needed), fmt(fused))));
                    out.add(new Need(questDone(d, "gt_saga:30"), text("need.super17_story")));
                } else {
                    // The previous hell fusion stage must be held at 50 mastery before the next opens.
                    String before = AndroidLines.hellForm(stage - 1);
                    // For example, offering stage 3 needs stage 2's hell form at 50 mastery plus
                    // the s5 quest step; offering stage 2 needs stage 1's form plus the s4 step.
                    double had = mastery(d, "hellfusion", before);
                    out.add(new Need(Double.isFinite(had) && had >= 50.0,
                            text("need.hell_mastery", net.minecraft.network.chat.Component.m_237115_(
                                    "race.dragonminez.human.form.hellfusion." + before), fmt(50.0), fmt(had))));
                    out.add(new Need(questDone(d, stage == 2 ? "dmzsparking_s4_black:12" : "dmzsparking_s5_top:35"),
                            text(stage == 2 ? "need.black_done" : "need.top_done")));
                }
                out.add(new Need(d.getResources().getPowerRelease() >= 100, text("need.release")));
            }
            case MAJUUB -> {
                // Both the level and the mastery come from TrainingConfig. stageMastery falls back
                // to 0.0 when no superform unlocks at that level, and the mastery row also
                // requires the form to exist.
                int level = TrainingConfig.get(TrainingConfig.MAJUUB_LEVEL);
                double needed = TrainingConfig.get(TrainingConfig.MAJUUB_MASTERY);
                // The superform at the configured level is found by scanning the race's tree.
                FormConfig.FormData stage = superForm(d, level);
                double stageMastery = stage == null ? 0.0 : mastery(d, "superforms", stage.getName());
                // Humans only, and not android-upgraded: the inverse of SUPER17's android row, so
                // a human sees only one of the two trials at a time as possible.
                out.add(new Need("human".equals(race) && !d.getStatus().isAndroidUpgraded(), text("need.human")));
                out.add(new Need(gtMajuubSeen(d), text("need.gt_majuub")));
                out.add(new Need(s.getSkillLevel("superforms") >= level,
                        text("need.super_level", level, s.getSkillLevel("superforms"))));
                out.add(new Need(stage != null && stageMastery >= needed,
                        text("need.super_mastery",
                                stage == null ? "?" : net.minecraft.network.chat.Component.m_237115_(
                                        "race.dragonminez.human.form.superforms." + stage.getName()),
                                fmt(needed), fmt(stageMastery))));
                out.add(new Need(s.getSkillLevel("majuubstyle") < 1, text("need.majuub_not_yet")));
                out.add(new Need(majuubStance(d), text("need.majuub_stance", level)));
                out.add(new Need(d.getResources().getPowerRelease() >= 100, text("need.release")));
            }
        }
        return out;
    }

    private static String fmt(double v) {
        // Locale.ROOT keeps a dot as the decimal mark, and non-finite values print as 0.0; for
        // example 99.96 prints 100.0 and NaN prints 0.0.
        return String.format(Locale.ROOT, "%.1f", Double.isFinite(v) ? v : 0.0);
    }

    private static boolean ready(List<Need> needs) {
        // An empty list counts as ready, since allMatch over no rows is true.
        return needs.stream().allMatch(Need::ok);
    }

    /** The wiki's view of a form topic: wrong race, learned, ready or locked with its requirement rows. */
    public static WikiStatus.Status wiki(ServerPlayer p, String topic) {
        // Null for a player without stats or for a topic not listed here. The verdict is chosen in
        // order: wrong race, learned, then ready or locked, so only an unlearned form of the right
        // race shows its requirement rows.
        StatsData d = data(p);
        if (d == null) return null;
        Skills s = d.getSkills();
        String race = d.getCharacter().getRaceName();
        Kind kind;
        boolean raceOk;
        boolean learned;
        switch (topic) {
            case "beast" -> {
                kind = Kind.BEAST;
                raceOk = "saiyan".equals(race);
                learned = s.getSkillLevel("beastforms") >= 1;
            }
            case "frost" -> {
                int level = s.getSkillLevel("frostgodforms");
                // The skill level picks which rung the topic shows: target 2 shows Black and
                // anything else shows Golden. The form counts as learned from level 2.
                kind = FormPathRules.frostTarget(race, level) == 2 ? Kind.BLACK : Kind.GOLDEN;
                raceOk = "frostdemon".equals(race);
                learned = level >= 2;
            }
            case "ssj5" -> {
                kind = Kind.SSJ5;
                raceOk = "saiyan".equals(race);
                learned = s.getSkillLevel("dmzsparking_af") >= 1;
            }
            case "lb" -> {
                kind = Kind.LB;
                raceOk = "saiyan".equals(race);
                // Learned once superforms is above the Full Power rung, the same test earned()
                // uses.
                learned = s.getSkillLevel("superforms") > fpLevel();
            }
            case "potential" -> {
                kind = Kind.POTENTIAL;
                raceOk = "namekian".equals(race);
                learned = s.getSkillLevel("godforms") >= 1;
            }
            case "cell" -> {
                Kind next = cellKind(p, d);
                // When cellKind() gives null, learned is true and the method returns LEARNED
                // before the placeholder kind is read.
                kind = next == null ? Kind.CELL_NAMEK : next;
                raceOk = "bioandroid".equals(race);
                learned = next == null;
            }
            case "majuub" -> {
                kind = Kind.MAJUUB;
                raceOk = "human".equals(race) && !d.getStatus().isAndroidUpgraded();
                learned = s.getSkillLevel("majuubstyle") >= 1;
            }
            default -> {
                return null;
            }
        }
        if (!raceOk) return new WikiStatus.Status(WikiStatus.Verdict.WRONG_RACE, List.of());
        if (learned) return new WikiStatus.Status(WikiStatus.Verdict.LEARNED, List.of());
        List<Need> needs = needs(p, d, kind);
        return new WikiStatus.Status(ready(needs) ? WikiStatus.Verdict.READY : WikiStatus.Verdict.LOCKED,
                needs.stream().map(n -> WikiStatus.Row.step(n.ok(), n.line())).toList());
    }

    // ===== Masters' windows =====

    /** Opens a master's trial window from the first dialogue choice, when that master holds a trial for the player. */
    public static void fromDialogue(ServerPlayer p, String npcId, int entityId, int choice) {
        // Only the first dialogue choice opens the window, and nothing happens while the player's
        // stored data is still loading.
        if (p == null || choice != 0 || StorageManager.isLoadPending(p)) return;
        Entity npc = p.m_284548_().m_6815_(entityId);
        // The NPC key must be one of the masters and the entity must pass teacher(). The 36.0
        // bound is compared with the squared distance, so the player must be within 6 blocks.
        if (npc == null || !TEACHERS.contains(npcId) || !teacher(npc, npcId) || p.m_20280_(npc) > 36.0) return;
        StatsData d = data(p);
        if (d == null) return;
        if ("goku".equals(npcId) && !gtMajuubSeen(d)) return;
        // A master with nothing for this race sends no window.
        if (kinds(npcId, d.getCharacter().getRaceName()).isEmpty()) return;
        MasterTrialNet.send(p, window(p, d, npc, npcId, true, Component.m_237119_()));
    }

    /** Every NPC key that can hold a trial window. */
    private static final List<String> TEACHERS = List.of("gohan", "frieza", "goku", "oldkai", "cell", "broly", "zamasu", "gero");

    /** Whether this master offers the player's race any trial. */
    public static boolean holdsTrial(ServerPlayer p, String npcId) {
        StatsData d = data(p);
        // Checks only the race, without the Goku story gate or the distance test that
        // fromDialogue() adds.
        return d != null && !kinds(npcId, d.getCharacter().getRaceName()).isEmpty();
    }

    static List<Kind> kinds(String npc, String race) {
        // The list order is the row order in the window. Cell lists both samples for bioandroids;
        // zamasu answers every race string, and an unknown NPC key gets an empty list.
        return switch (npc) {
            case "gohan" -> "saiyan".equals(race) ? List.of(Kind.BEAST) : List.of();
            case "frieza" -> "frostdemon".equals(race) ? List.of(Kind.GOLDEN, Kind.BLACK) : List.of();
            case "goku" -> "saiyan".equals(race) ? List.of(Kind.LB, Kind.SSJ5)
                    : "human".equals(race) ? List.of(Kind.MAJUUB) : List.of();
            case "oldkai" -> "namekian".equals(race) ? List.of(Kind.POTENTIAL)
                    : "glind".equals(race) ? List.of(Kind.KIBITO) : List.of();
            case "gero" -> "human".equals(race) ? List.of(Kind.SUPER17) : List.of();
            case "cell" -> "bioandroid".equals(race) ? List.of(Kind.CELL_NAMEK, Kind.CELL_FROST) : List.of();
            case "broly" -> "saiyan".equals(race) ? List.of(Kind.XFACTOR3, Kind.XFACTOR4) : List.of();
            case "zamasu" -> List.of(Kind.BLADE); // Open to every race.
            default -> List.of();
        };
    }

    /** The translation key of the group title a trial kind is shown under. */
    public static String group(int kind) {
        // The switch covers every constant, so a new Kind needs a case here to compile. An int
        // outside the enum's range throws in Kind.values()[kind].
        String g = switch (Kind.values()[kind]) {
            case BEAST, POTENTIAL -> "potential";
            case GOLDEN, BLACK -> "frost";
            case SSJ5, LB -> "limit";
            case CELL_NAMEK -> "sample_namek";
            case CELL_FROST -> "sample_frost";
            case XFACTOR3, XFACTOR4 -> "xfactor";
            case BLADE -> "divine_blade";
            case KIBITO -> "kaioshin";
            case SUPER17 -> "android";
            case MAJUUB -> "majuub";
        };
        return "gui.dmzsparking.master.group." + g;
    }

    /** Maps an unmet requirement's key to the hint that explains how to meet it. */
    private static final Map<String, String> HINTS = Map.ofEntries(
            Map.entry("guru", "guru"),
            Map.entry("ultimate", "ultimate"),
            Map.entry("release", "release"),
            Map.entry("golden_stance", "mastery_stance"),
            Map.entry("black_stance", "mastery_stance"),
            Map.entry("ssj5_mastery", "mastery"),
            Map.entry("lb_mastery", "mastery"),
            Map.entry("supernamekian", "mastery"),
            Map.entry("ultraperfect", "mastery"),
            Map.entry("sample_mastery", "mastery"),
            Map.entry("super_mastery", "mastery"),
            Map.entry("ssj5_stance", "stance"),
            Map.entry("lb_stance", "stance"),
            Map.entry("majuub_stance", "stance"),
            Map.entry("gt_done", "story"),
            Map.entry("lb_story", "story"),
            Map.entry("buu_done", "story"),
            Map.entry("rof_done", "story"),
            Map.entry("super_hero", "story"),
            Map.entry("golden_frieza", "story"),
            Map.entry("gt_majuub", "story"),
            Map.entry("super_level", "super_level"),
            Map.entry("xfactor3_mastery", "mastery"),
            Map.entry("xfactor4_mastery", "mastery"),
            Map.entry("broly_film", "story"),
            Map.entry("xfactor3_stance", "stance"),
            Map.entry("xfactor4_stance", "stance"),
            Map.entry("divine_ki", "divine_ki"),
            Map.entry("kimanipulation", "kimanipulation"),
            Map.entry("blade_drawn", "blade_drawn"),
            Map.entry("lb_order", "lb_order"),
            Map.entry("frost_order", "frost_order"),
            Map.entry("ssj5_tail", "ssj5_tail"),
            Map.entry("xfactor_order", "xfactor_order"),
            Map.entry("consecrated", "consecrated"),
            Map.entry("consecrated_mastery", "mastery"),
            Map.entry("fused_android", "fused_android"),
            Map.entry("fused_mastery", "mastery"),
            Map.entry("super17_story", "story"),
            Map.entry("android", "android"),
            Map.entry("glind", "glind"),
            Map.entry("hell_mastery", "mastery"),
            Map.entry("black_done", "story"),
            Map.entry("top_done", "story")
    );

    /** A requirement row; unmet rows with a known hint get it appended. */
    private static net.minecraft.network.chat.Component line(Need n) {
        // Met rows, and rows whose content is not a translatable key under the need. prefix,
        // return unchanged. This covers the shared training rows and the lock descriptions. For
        // example, an unmet need.lb_mastery row maps to the mastery hint.
        if (n.ok() || !(n.line().m_214077_() instanceof net.minecraft.network.chat.contents.TranslatableContents t)
                || !t.m_237508_().startsWith("formtrial.dmzsparking.need.")) return n.line();
        String hint = HINTS.get(t.m_237508_().substring("formtrial.dmzsparking.need.".length()));
        if (hint == null) return n.line();
        // The release hint names the player's own ki-charge key binding.
        net.minecraft.network.chat.Component how = "release".equals(hint)
                ? text("hint.release", net.minecraft.network.chat.Component.m_237117_("key.dragonminez.ki_charge"))
                : text("hint." + hint);
        // The row's line is followed by " - " and the hint text.
        return n.line().m_6881_().m_130946_(" - ").m_7220_(how);
    }

    /** Whether the player already holds what the trial grants. */
    private static boolean earned(StatsData d, Kind kind) {
        // Mirrors the grants in finish(): XFACTOR3 grants legendaryforms 4, so it is earned above
        // 3. For the Cell samples and SUPER17, stage 0 means no stage is left to prove.
        Skills s = d.getSkills();
        return switch (kind) {
            case BEAST -> s.getSkillLevel("beastforms") >= 1;
            case GOLDEN -> s.getSkillLevel("frostgodforms") >= 1;
            case BLACK -> s.getSkillLevel("frostgodforms") >= 2;
            case SSJ5 -> s.getSkillLevel("dmzsparking_af") >= 1;
            case LB -> s.getSkillLevel("superforms") > fpLevel(); // Above the Full Power rung = earned.
            case POTENTIAL -> s.getSkillLevel("godforms") >= 1;
            case CELL_NAMEK, CELL_FROST -> FormPathRules.sampleStage(s.getSkillLevel(sample(kind))) == 0;
            case XFACTOR3 -> s.getSkillLevel("legendaryforms") > 3;
            case XFACTOR4 -> s.getSkillLevel("legendaryforms") > 4;
            case BLADE -> s.getSkillLevel("divineblade") >= 1;
            case KIBITO -> s.getSkillLevel("godforms") >= 2;
            case SUPER17 -> AndroidLines.hellStage(s.getSkillLevel("hellfusion")) == 0;
            case MAJUUB -> s.getSkillLevel("majuubstyle") >= 1;
        };
    }

    private static MasterTrialNet.State window(ServerPlayer p, StatsData d, Entity npc, String npcId, boolean open,
                                               net.minecraft.network.chat.Component notice) {
        // rows, offers and rules are filled in step, one entry per offered kind, so index i of
        // each list describes the same trial.
        List<TrainingRow> rows = new ArrayList<>();
        List<net.minecraft.network.chat.Component> offers = new ArrayList<>();
        List<net.minecraft.network.chat.Component> rules = new ArrayList<>();
        for (Kind kind : kinds(npcId, d.getCharacter().getRaceName())) {
            boolean have = earned(d, kind);
            List<Need> needs = needs(p, d, kind);
            List<TrainingRow.Req> reqs = have ? List.of()
                    : needs.stream().map(n -> new TrainingRow.Req(n.ok(), line(n))).toList();
            // Status 3 marks earned, 1 ready and 0 locked; earned trials carry no requirement
            // rows.
            int status = have ? 3 : ready(needs) ? 1 : 0;
            rows.add(new TrainingRow(kind.ordinal(), "formtrial.dmzsparking." + kind.key() + ".name",
                    status, 0, Component.m_237119_(), reqs));
            // Staged trials read the page of the stage currently on offer.
            String page = kind.cell()
                    ? kind.key() + "." + FormPathRules.sampleStage(d.getSkills().getSkillLevel(sample(kind)))
                    : kind == Kind.SUPER17
                    ? kind.key() + "." + AndroidLines.hellStage(d.getSkills().getSkillLevel("hellfusion"))
                    : kind.key();
            offers.add(text(have ? kind.key() + ".earned" : page + ".offer"));
            // Both Cell samples share one rules text; Super 17 has a rules text per stage; earned
            // trials get an empty line.
            rules.add(have ? Component.m_237119_()
                    : text(kind.cell() ? "cell.rules" : kind == Kind.SUPER17 ? page + ".rules" : kind.key() + ".rules"));
        }
        // The window is titled with the NPC's display name and keyed to its entity id, which
        // action() receives back.
        return new MasterTrialNet.State(open, false, npc.m_19879_(), text("window", npc.m_5446_()),
                notice, TrainingRow.markCurrent(rows), offers, rules);
    }

    /** A negative ask refreshes the window; otherwise the kind's ordinal asks to start that trial. */
    static void action(ServerPlayer p, int entityId, int asked) {
        // Each request re-runs every check on the server; any failed guard sends a closed window
        // instead of a stale one.
        if (StorageManager.isLoadPending(p)) return;
        Entity npc = p.m_284548_().m_6815_(entityId);
        StatsData d = data(p);
        // The NPC key is found by testing the entity against each master key in order, and the
        // first match wins. A null entity fails teacher() for every key.
        String npcId = TEACHERS.stream().filter(key -> teacher(npc, key)).findFirst().orElse(null);
        if (d == null || npc == null || npcId == null || p.m_20280_(npc) > 36.0
                || ("goku".equals(npcId) && !gtMajuubSeen(d))) {
            MasterTrialNet.send(p, MasterTrialNet.State.closed());
            return;
        }
        List<Kind> offered = kinds(npcId, d.getCharacter().getRaceName());
        // A negative ask only redraws the window, with no notice.
        if (asked < 0) {
            MasterTrialNet.send(p, window(p, d, npc, npcId, false, Component.m_237119_()));
            return;
        }
        // An ask at or above the constant count gives null, and it is then refused with the window
        // kept open like any other refusal.
        Kind kind = asked < Kind.values().length ? Kind.values()[asked] : null;
        // The offer, earned and readiness checks are repeated here, so a client cannot start a
        // trial its window showed as locked or already earned.
        if (kind == null || !offered.contains(kind) || earned(d, kind) || !ready(needs(p, d, kind))) {
            MasterTrialNet.send(p, window(p, d, npc, npcId, false, TrainingRow.refusal(text("refused"))));
            return;
        }
        MasterTrialNet.send(p, MasterTrialNet.State.closed()); // Beginning a trial closes the window.
        start(p, kind, npc.m_20148_());
    }

    /** Self-check of the tab facts and of which master offers which trials to which race. */
    public static List<String> windowCheck() {
        // Returns problem lines, starting with MasterTabs' own; an empty list means every check
        // held.
        List<String> out = new ArrayList<>(MasterTabs.selfTest());
        if (kinds("gohan", "saiyan").size() != 1
                || !kinds("gohan", "human").isEmpty()
                || kinds("frieza", "frostdemon").size() != 2
                || !kinds("frieza", "saiyan").isEmpty()
                || kinds("goku", "saiyan").size() != 2
                || !kinds("goku", "human").contains(Kind.MAJUUB)
                || !kinds("whis", "saiyan").isEmpty()
                || !kinds("broly", "saiyan").equals(List.of(Kind.XFACTOR3, Kind.XFACTOR4))
                || !kinds("broly", "human").isEmpty()
                || !kinds("zamasu", "glind").equals(List.of(Kind.BLADE))
                || !kinds("zamasu", "saiyan").equals(List.of(Kind.BLADE))) {
            out.add("master windows: a master offers the wrong trials");
        }
        if (!kinds("oldkai", "glind").equals(List.of(Kind.KIBITO))
                || !kinds("oldkai", "namekian").equals(List.of(Kind.POTENTIAL))
                || !kinds("gero", "human").equals(List.of(Kind.SUPER17))
                || !kinds("gero", "majin").isEmpty()
                || Kind.KIBITO.sparring() || !Kind.SUPER17.absorbs()
                || Kind.SUPER17.cell() || !Kind.SUPER17.sparring()) {
            out.add("master windows: Kibito-Kai or Super 17 sits with the wrong master, race or trial kind");
        }
        // For every master and listed race, each kind must name that master as its teacher; a
        // mismatch would let a second master open the same trial.
        for (String npc : TEACHERS) for (String race : List.of("saiyan", "human", "namekian", "frostdemon", "bioandroid", "majin", "glind"))
            for (Kind k : kinds(npc, race)) if (!k.teacher.equals(npc)) // A kind under the wrong master = a second seat.
                out.add("master windows: " + k + " sits with " + npc + ", its teacher is " + k.teacher);
        return out;
    }

    private static void start(ServerPlayer p, Kind kind, UUID teacherId) {
        // The teacher is looked up again by UUID. This 10-block bound is looser than the window's
        // 6, so a small step back between window and start still works. Every requirement is
        // checked once more before anything opens.
        StatsData d = data(p);
        Entity npc = p.m_284548_().m_8791_(teacherId);
        if (d == null || npc == null || !teacher(npc, kind.teacher) || p.m_20280_(npc) > 100.0
                || !ready(needs(p, d, kind))) {
            Present.line(p, npc, text(kind.key() + ".name"), text("refused"));
            return;
        }
        // LB never creates a run; the circle ritual later calls grantLimitBreaker().
        if (kind == Kind.LB) { // The Limit Breaker is granted through the Saiyan circle ritual.
            SaiyanCircle.offerLimitBreaker(p);
            return;
        }
        long now = p.m_284548_().m_46467_();
        if (kind.sparring()) {
            // SparringService.start returns null when the duel opened, or the reason it could not.
            // The double chosen depends on the kind and, for the staged trials, on the stage now
            // on offer.
            net.minecraft.network.chat.Component why = kind == Kind.MAJUUB ? SparringService.start(p, "uub", "saga_majuub")
                    : kind == Kind.SSJ5 ? SparringService.start(p, "goku_ssj5_trial", "saga_goku_gt_ssj4")
                    : kind == Kind.POTENTIAL ? SparringService.start(p, "form_path_trial", "saga_gohan_end_ultimate")
                    : kind == Kind.XFACTOR3 || kind == Kind.XFACTOR4
                        ? SparringService.start(p, "form_path_trial", "saga_super_broly_lssj")
                    : kind == Kind.BLADE ? SparringService.start(p, "form_path_trial", "saga_zamasu")
                    : kind == Kind.SUPER17 ? SparringService.start(p, "form_path_trial",
                            AndroidLines.hellOpponent(AndroidLines.hellStage(d.getSkills().getSkillLevel("hellfusion"))))
                    : kind.cell() ? SparringService.start(p, "form_path_trial",
                            cellOpponent(kind, FormPathRules.sampleStage(d.getSkills().getSkillLevel(sample(kind)))))
                    : SparringService.start(p, kind.teacher, kind == Kind.BEAST ? "saga_gohan_end_ultimate"
                            : "saga_whis");
            if (why != null) { // The duel could not open.
                Present.line(p, npc, text(kind.key() + ".name"), why);
                return;
            }
        }
        // The marked double's UUID becomes the run's opponent, which the absorbing trials read for
        // health and the Majuub watch uses for particles and sounds.
        UUID opponent = kind.sparring() ? SparringService.markFormTrial(p) : null;
        if (kind.sparring() && opponent == null) { // The double could not be marked - leave no orphan bout.
            SparringService.playerLeft(p);
            Present.line(p, npc, text(kind.key() + ".name"), text("refused"));
            return;
        }
        // KIBITO goes through finish() so it shares the fusion guard, the grant, the chapter and
        // the location line with every other trial.
        if (kind == Kind.KIBITO) {
            // No bout: Kibito-Kai is granted as soon as the requirements are met.
            RUNS.put(p.m_20148_(), new Run(kind, teacherId, now));
            finish(p, true);
            return;
        }
        if (kind == Kind.MAJUUB) {
            Present.line(p, net.minecraft.network.chat.Component.m_237113_("Uub"), text("majuub.greeting"));
        }
        Run run = new Run(kind, teacherId, now);
        run.opponent = opponent;
        // The stage is fixed at start, so finish() grants exactly the stage fought even if the
        // skill level changes during the bout.
        if (kind.cell()) run.stage = FormPathRules.sampleStage(d.getSkills().getSkillLevel(sample(kind)));
        if (kind == Kind.SUPER17) run.stage = AndroidLines.hellStage(d.getSkills().getSkillLevel("hellfusion"));
        // The second Namekian sample is fought against an orange Piccolo.
        if (kind == Kind.CELL_NAMEK && run.stage == 2) orangePiccolo(p.m_284548_().m_8791_(opponent));
        // The run is stored only after every refusal path, so a failed start leaves no entry
        // behind.
        RUNS.put(p.m_20148_(), run);
        DMZSparking.LOGGER.info("[FormTrial] {} started {} (teacher {}).", p.m_36316_().getName(), kind, kind.teacher);
        // Super 17's begin text is per stage, for example super17.2.begin; every other kind has
        // one begin text.
        Present.line(p, null, text(kind == Kind.SUPER17 ? kind.key() + "." + run.stage + ".begin"
                : kind.key() + ".begin"));
    }

    // ===== Watches =====

    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        // The watch runs on the server at the end of the tick, and only every 5th tick, which is
        // why elapsed and absorbed grow by 5 per step.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer p)) return;
        if (p.f_19797_ % 5 != 0) return;
        StatsData d = data(p);
        if (d == null || !d.getStatus().isHasCreatedCharacter()) return;
        Run r = RUNS.get(p.m_20148_());
        if (r == null) return;
        r.elapsed += 5;
        // Null when the teacher is unloaded or in another level; only control() reads it.
        Entity master = p.m_284548_().m_8791_(r.teacher);
        switch (r.kind) {
            case BEAST -> {
                // Once the bout is gone the run is dropped without finish(), so this path sends no
                // grant or failure message.
                if (!SparringService.isSparring(p.m_20148_())) { RUNS.remove(p.m_20148_()); return; }
                // A pass or a timeout only ends the bout here; the grant itself comes when the
                // bout's end reaches ended(). 4800 ticks are 4 minutes at 20 ticks a second.
                if (FormPathRules.beastPassed(r.hits, r.edgeHits)) SparringService.completeTrainingTrial(p);
                else if (r.elapsed > 4800) SparringService.playerLeft(p); // 4 minutes - close the bout.
                else if (p.f_19797_ % 20 == 0) hud(p, text("beast.hud", r.hits, 15, r.edgeHits, 6));
            }
            case GOLDEN, BLACK -> control(p, d, r, master);
            case SSJ5 -> {
                if (!SparringService.isSparring(p.m_20148_())) { RUNS.remove(p.m_20148_()); return; }
                if (FormPathRules.ssj5Passed(r.hits, r.edgeHits)) SparringService.completeTrainingTrial(p);
                else if (r.elapsed > 4800) SparringService.playerLeft(p);
                else if (p.f_19797_ % 20 == 0) hud(p, text("ssj5.hud", r.hits, 20, r.edgeHits, 8));
            }
            // The HUD targets 15 and 6 are written here, apart from the FormPathRules pass checks,
            // so changing one does not change the other.
            case POTENTIAL, XFACTOR3, XFACTOR4 -> {
                if (!SparringService.isSparring(p.m_20148_())) { RUNS.remove(p.m_20148_()); return; }
                if (FormPathRules.beastPassed(r.hits, r.edgeHits)) SparringService.completeTrainingTrial(p);
                else if (r.elapsed > 4800) SparringService.playerLeft(p);
                else if (p.f_19797_ % 20 == 0) hud(p, text(r.kind.key() + ".hud", r.hits, 15, r.edgeHits, 6));
            }
            case CELL_NAMEK, CELL_FROST, SUPER17 -> { // Weaken the double to the floor, then crouch 2s at its side.
                if (!SparringService.isSparring(p.m_20148_())) { RUNS.remove(p.m_20148_()); return; }
                Entity body = r.opponent == null ? null : p.m_284548_().m_8791_(r.opponent);
                // For example, crouching within 4 blocks of the weakened double adds 5 each step,
                // so 8 steps in a row reach 40 ticks, 2 seconds. Standing up, stepping away or a
                // missing body resets the count to 0.
                boolean absorbing = r.weakened && body != null && p.m_6144_() && p.m_20270_(body) <= 4.0;
                r.absorbed = absorbing ? r.absorbed + 5 : 0;
                if (r.absorbed >= 40) SparringService.completeTrainingTrial(p);
                else if (r.elapsed > 4800) SparringService.playerLeft(p);
                else if (p.f_19797_ % 20 == 0) hud(p, r.weakened
                        ? text("cell.hud_absorb", r.absorbed / 20, 2)
                        : text("cell.hud", Math.round(body instanceof LivingEntity lb
                        ? 100f * lb.m_21223_() / Math.max(1f, lb.m_21233_()) : 100f)));
            }
            case BLADE -> {
                if (!SparringService.isSparring(p.m_20148_())) { RUNS.remove(p.m_20148_()); return; }
                if (FormPathRules.bladePassed(r.bladeHits)) SparringService.completeTrainingTrial(p);
                else if (r.elapsed > 4800) SparringService.playerLeft(p);
                else if (p.f_19797_ % 20 == 0) hud(p, text("blade.hud", r.bladeHits, 12));
            }
            case MAJUUB -> { // The counter game - read the guard, strike the opening, keep your ki.
                if (!SparringService.isSparring(p.m_20148_())) { RUNS.remove(p.m_20148_()); return; }
                // The order settles ties in a single step: running out of ki, then too many
                // errors, then a pass, then the timeout. A player who is spent in the same step
                // they pass still fails.
                if (FormPathRules.majuubSpent(d.getResources().getCurrentEnergy(), d.getMaxEnergy())) {
                    Present.line(p, null, text("majuub.spent"));
                    SparringService.playerLeft(p);
                } else if (FormPathRules.majuubFailed(r.errors)) {
                    Present.line(p, null, text("majuub.too_many"));
                    SparringService.playerLeft(p);
                } else if (FormPathRules.majuubPassed(r.hits, r.errors)) SparringService.completeTrainingTrial(p);
                else if (r.elapsed > 4800) SparringService.playerLeft(p);
                else {
                    // The HUD redraws when the guard changes and otherwise once a second.
                    if (majuubStances(p, r) || p.f_19797_ % 20 == 0) {
                        Component stance = Component.m_237115_("training.dmzsparking.stance." + r.stance);
                        // The seconds left round up: 25 ticks remaining show 2.
                        if (r.coming >= 0) stance = text("majuub.next", stance,
                                Component.m_237115_("training.dmzsparking.stance." + r.coming),
                                Math.max(0, (int) Math.ceil((r.stanceEnds - p.m_284548_().m_46467_()) / 20.0)));
                        hud(p, text("majuub.hud", stance, r.hits, 8,
                                r.errors, 4,
                                Math.round((100f * d.getResources().getCurrentEnergy()) / Math.max(1f, d.getMaxEnergy())),
                                20));
                    }
                }
            }
        }
    }

    /** The guard cycle: particles show the current guard, a sound announces the next. */
    private static boolean majuubStances(ServerPlayer p, Run r) {
        // A new run has stanceEnds at 0, so the first call schedules the opening guard. The return
        // value tells onTick that the HUD needs a redraw.
        long now = p.m_284548_().m_46467_();
        Entity body = r.opponent == null ? null : p.m_284548_().m_8791_(r.opponent);
        boolean changed = false;
        if (r.stanceEnds == 0L) { r.stanceEnds = now + TrainingPatterns.stanceTicks(r.stance); changed = true; }
        // For example, with stanceEnds at 1000, the next guard is chosen and sounded from game
        // time 960, two seconds before the change.
        if (r.coming < 0 && now >= r.stanceEnds - 40L) { // 2s count-in before the guard changes.
            r.coming = TrainingPatterns.nextStance(r.stance, p.m_217043_().m_188500_());
            changed = true;
            if (body != null) p.m_284548_().m_5594_(null, body.m_20183_(),
                    SoundEvents.f_12210_.m_203334_(), SoundSource.HOSTILE, 0.9f,
                    r.coming == 1 ? 1.8f : r.coming == 2 ? 0.5f : 1.0f); // The pitch tells the next guard.
        }
        if (now >= r.stanceEnds) {
            // If no guard was announced, for instance when a step jumped past the count-in, the
            // next one is drawn now.
            r.stance = r.coming >= 0 ? r.coming : TrainingPatterns.nextStance(r.stance, p.m_217043_().m_188500_());
            r.coming = -1;
            r.stanceEnds = now + TrainingPatterns.stanceTicks(r.stance);
            r.openUsed = false; // Each guard's opening can be used once.
            changed = true;
        }
        // Particles are sent on every watch step, so the current guard stays visible above the
        // double.
        if (body != null) {
            int shown = r.stance;
            net.minecraft.core.particles.SimpleParticleType particle = shown == 1 ? net.minecraft.core.particles.ParticleTypes.f_175828_
                    : shown == 2 ? net.minecraft.core.particles.ParticleTypes.f_123744_
                    : net.minecraft.core.particles.ParticleTypes.f_175821_;
            p.m_284548_().m_8767_(particle, body.m_20185_(), body.m_20186_() + body.m_20206_() * 0.6,
                    body.m_20189_(), 6, 0.5, 0.7, 0.5, 0.01);
        }
        return changed;
    }

    /** Counts a wrong read at most once every 10 ticks. */
    private static void majuubError(ServerPlayer p, Run r, long now, String key) {
        // Errors within 10 ticks of the last one are ignored, so one held swing into a closed
        // guard costs a single error.
        if (now - r.lastError < 10L) return;
        r.lastError = now;
        r.errors++;
        Present.line(p, null, text(key).m_6881_().m_130940_(net.minecraft.ChatFormatting.RED));
    }

    private static void control(ServerPlayer p, StatsData d, Run r, Entity master) {
        com.dragonminez.common.stats.character.Character c = d.getCharacter();
        // Golden needs the first rung of the stance check, Black the second, with the same mastery
        // reads as needs() uses.
        int target = r.kind == Kind.GOLDEN ? 1 : 2;
        double stance = target == 1 ? mastery(d, c.getActiveFormGroup(), c.getActiveForm())
                : stackMastery(d, "frostgodforms", "golden");
        boolean inStance = FormPathRules.frostStance(target, c.getActiveFormGroup(), stance,
                c.getActiveStackFormGroup(), c.getActiveStackForm(), stance);
        // Frieza must stay near and the player must keep the stance, or the trial fails.
        if (master == null || !teacher(master, "frieza") || p.m_20280_(master) > 144.0
                || !inStance || !GodKiTraining.mayTrain(p, d, null)) {
            finish(p, false);
            return;
        }
        // The cue index is clamped to the last release, so reading it after the final task is
        // still in range.
        int cue = DivineTrainingRules.RELEASES[Math.min(r.task, DivineTrainingRules.RELEASES.length - 1)];
        int release = d.getResources().getPowerRelease();
        boolean inside = DivineTrainingRules.controlled(release, cue, true, p.m_20096_());
        // The hold is re-cued only when the task changes, so progress inside one cue is kept
        // between steps.
        if (r.cued != r.task) { r.cued = r.task; r.hold.cue(DivineTrainingRules.settle(release, cue)); }
        // held counts ticks spent inside the window without a break; a single step outside resets
        // it to 0.
        r.held = inside ? r.held + 5 : 0;
        // Each slip counts one error and re-cues the hold from the current release.
        if (r.hold.slipped(inside, 5, TrainingConfig.releaseGrace())) { r.errors++; r.hold.cue(DivineTrainingRules.settle(release, cue)); }
        // Holding long enough moves to the next cue and resets both held and elapsed.
        if (r.held >= TrainingConfig.releaseHold()) {
            r.task++;
            r.held = 0;
            r.elapsed = 0;
        }
        // The fourth error fails the trial; clearing the last cue passes it. The fail check comes
        // first.
        if (r.errors > 3) { finish(p, false); return; }
        if (r.task >= DivineTrainingRules.RELEASES.length) { finish(p, true); return; }
        // The HUD redraws every 10 ticks, twice a second.
        if (p.f_19797_ % 10 == 0) {
            hud(p, text("frost.hud_window", cue, TrainingConfig.releaseTolerance(),
                    GodKiTraining.releaseState(release, cue, p.m_20096_(), r.hold),
                    r.task + 1, DivineTrainingRules.RELEASES.length, r.errors, 3));
        }
    }

    /** Called when a sparring bout ends; the trial passes only if the bout's goal and the trial's score both hold. */
    public static void ended(ServerPlayer p, boolean goal) {
        // The board is cleared for every bout end, even with no trial running.
        StatusBoard.clear(p, false);
        Run r = RUNS.get(p.m_20148_());
        // The watched trials end only through control(), onHurt and onWorld. Here the bout's goal
        // and the trial's own score must both hold, and MAJUUB reaches the last branch.
        if (r == null || !r.kind.sparring()) return;
        boolean success = goal && (r.kind.edgeBout() ? FormPathRules.beastPassed(r.hits, r.edgeHits)
                : r.kind.absorbs() ? r.absorbed >= 40
                : r.kind == Kind.SSJ5 ? FormPathRules.ssj5Passed(r.hits, r.edgeHits)
                : r.kind == Kind.BLADE ? FormPathRules.bladePassed(r.bladeHits)
                : FormPathRules.majuubPassed(r.hits, r.errors));
        finish(p, success);
    }

    private static void finish(ServerPlayer p, boolean success) {
        StatusBoard.clear(p, false);
        // The run is removed before any grant, so a second event arriving in the same tick finds
        // nothing to finish.
        Run r = RUNS.remove(p.m_20148_());
        if (r == null) return;
        StatsData d = data(p);
        // A fused player, or one with a fusion partner, gets nothing; even a success then shows
        // the failed message.
        if (success && d != null && !d.getStatus().isFused() && d.getStatus().getFusionPartnerUUID() == null) {
            switch (r.kind) {
                case BEAST -> grant(p, d, "beastforms", 1);
                case GOLDEN -> grant(p, d, "frostgodforms", 1);
                case BLACK -> grant(p, d, "frostgodforms", 2);
                case SSJ5 -> grant(p, d, "dmzsparking_af", 1);
                case LB -> grant(p, d, "superforms", fpLevel() + 1); // Right above Full Power.
                case POTENTIAL -> grant(p, d, "godforms", 1);
                // The Cell samples and Super 17 grant the stage stored at start, not a fixed
                // level.
                case CELL_NAMEK, CELL_FROST -> grant(p, d, sample(r.kind), r.stage); // The stage just proven.
                case XFACTOR3 -> grant(p, d, "legendaryforms", 4);
                case XFACTOR4 -> grant(p, d, "legendaryforms", 5);
                case BLADE -> grant(p, d, "divineblade", 1);
                case KIBITO -> grant(p, d, "godforms", 2);
                case SUPER17 -> grant(p, d, "hellfusion", r.stage);
                case MAJUUB -> grant(p, d, "majuubstyle", 1);
            }
            String page = r.kind == Kind.SUPER17 ? r.kind.key() + "." + r.stage : r.kind.key();
            Present.chapter(p, text("kicker"), text(page + ".name"), text(page + ".earned"));
            if (r.kind != Kind.BLADE) { // The Divine Blade is no form group, so there is nothing to locate.
                String s = switch (r.kind) {
                    case BEAST -> "beastforms";
                    case GOLDEN, BLACK -> "frostgodforms";
                    case SSJ5 -> "dmzsparking_af";
                    case LB -> "oozaru";
                    case POTENTIAL -> "divineforms";
                    case XFACTOR3, XFACTOR4 -> "legendaryforms";
                    case KIBITO -> "kaioshinforms";
                    case SUPER17 -> "hellfusion";
                    case MAJUUB -> "majuubstyle";
                    // Only the Cell samples reach the default branch, which names the sample's
                    // stack group.
                    default -> sample(r.kind);
                };
                where(p, d, s);
            }
        } else p.m_5661_(text("failed"), false);
        DMZSparking.LOGGER.info("[FormTrial] {} {} {}.", p.m_36316_().getName(), r.kind,
                success ? "passed" : "ended without a grant");
    }

    /** Stack groups are named without the race; native groups sit under the race's name. */
    private static final java.util.Set<String> STACK_GROUPS = java.util.Set.of("frostgodforms",
            "piccolobiodata", "friezabiodata", "kaioken", "giant", "mimicry", "overclock");

    /** Tells the player which form group now holds what was granted. */
    static void where(ServerPlayer p, StatsData d, String group) {
        // Stack groups use the race-free translation key and native groups the race's own, for
        // example race.dragonminez.saiyan.group.beastforms.
        boolean stack = STACK_GROUPS.contains(group);
        Component name = Component.m_237115_(stack
                ? "race.dragonminez.stack.group." + group
                : "race.dragonminez." + d.getCharacter().getRaceName() + ".group." + group);
        p.m_213846_(text(stack ? "where.stack" : "where.form", name).m_6881_()
                .m_130940_(net.minecraft.ChatFormatting.AQUA));
    }

    public static boolean limitBreakerReady(ServerPlayer p) {
        StatsData d = data(p);
        // Uses the same earned() and needs() checks as the window.
        return d != null && !earned(d, Kind.LB) && ready(needs(p, d, Kind.LB));
    }

    public static void grantLimitBreaker(ServerPlayer p) {
        StatsData d = data(p);
        // Repeats finish()'s fusion guard and its LB grant and messages, without needing a Run.
        if (d == null || d.getStatus().isFused() || d.getStatus().getFusionPartnerUUID() != null) return;
        grant(p, d, "superforms", fpLevel() + 1);
        Present.chapter(p, text("kicker"), text("lb.name"), text("lb.earned"));
        where(p, d, "oozaru");
        DMZSparking.LOGGER.info("[FormTrial] {} LB passed (ritual).", p.m_36316_().getName());
    }

    /** Raises a skill to the level, widening its maximum if needed, and syncs progression. */
    static void grant(ServerPlayer p, StatsData d, String skill, int level) {
        // Never lowers a skill. For example, at level 1 with a maximum of 1, granting 2 raises the
        // maximum, sets the level to 2 and syncs; granting 1 again does nothing.
        if (d.getSkills().getSkillLevel(skill) >= level) return;
        if (d.getSkills().getMaxSkillLevel(skill) < level) {
            d.getSkills().registerDefaultSkill(skill, level);
        }
        d.getSkills().setSkillLevel(skill, level);
        // The progression sync goes to the player and to everyone tracking them.
        NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(p), p);
    }

    // ===== Combat reads =====

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDamage(LivingDamageEvent event) {
        // Runs at low priority and ignores zero, negative and non-finite amounts. The attacker
        // must be a player with a run, and the target must be a marked double.
        if (event.getAmount() <= 0.0F || !Float.isFinite(event.getAmount())) return;
        if (!(event.getSource().m_7639_() instanceof ServerPlayer p) || !(run(p) instanceof Run r)
                || !marked(event.getEntity())) return;
        long now = p.m_284548_().m_46467_();
        if (r.kind == Kind.MAJUUB) {
            // The guard's outcome decides the hit: 0 opens, 2 counters, and any other value
            // blocks.
            switch (TrainingPatterns.outcome(r.stance)) {
                case 0 -> { // An open guard: the first hit counts.
                    // Only the first hit in each open guard scores; openUsed is cleared when the
                    // guard changes.
                    if (!r.openUsed) {
                        r.openUsed = true;
                        r.hits++;
                        p.m_284548_().m_5594_(null, event.getEntity().m_20183_(), SoundEvents.f_12313_,
                                SoundSource.PLAYERS, 1.0F, 1.0F);
                    }
                }
                case 2 -> { // A counter guard: the strike is turned back on the player.
                    event.setCanceled(true);
                    // The recoil check reads lastError before majuubError() updates it; the other
                    // order would always block the recoil. The recoil deals at least 1, or 12% of
                    // max health: 2.4 at 20 health.
                    if (now - r.lastError >= 10L) {
                        p.m_6469_(p.m_269291_().m_269333_(event.getEntity()), Math.max(1.0F, p.m_21233_() * 0.12F));
                    }
                    majuubError(p, r, now, "majuub.mistake.counter");
                }
                default -> { // A closed guard: blocked.
                    event.setCanceled(true);
                    p.m_284548_().m_5594_(null, event.getEntity().m_20183_(), SoundEvents.f_12346_,
                            SoundSource.HOSTILE, 0.8F, 1.0F);
                }
            }
        } else if (r.kind.absorbs()) {
            // The double's health is held at 15% of its maximum; reaching it makes it absorbable.
            LivingEntity body = event.getEntity();
            // For example, at 200 max health the floor is 30: a double at 40 taking 15 would fall
            // to 25, so its health is set to 30 and it becomes absorbable.
            float floor = (float) (0.15 * body.m_21233_());
            if (body.m_21223_() - event.getAmount() <= floor) {
                body.m_21153_(floor);
                // The weakened message is sent once, on the first time the floor is reached.
                if (!r.weakened) {
                    p.m_5661_(text("cell.weakened").m_6881_().m_130940_(ChatFormatting.GREEN), false);
                }
                r.weakened = true;
            }
        } else if (r.kind == Kind.BLADE && event.getSource().m_7640_() == p) {
            // A blade hit counts only when the player is the direct source, the hit is at least 10
            // ticks after the last counted one, and the blade is drawn at that moment.
            StatsData d = data(p);
            if (now - r.lastHit >= 10L && d != null && DivineBlade.drawn(p, d)) {
                r.bladeHits++;
                r.lastHit = now;
            }
        } else if (r.kind.edgeBout() || r.kind == Kind.SSJ5) {
            // Hits closer than 10 ticks apart are not counted, so a fast flurry scores at most one
            // hit per half second.
            if (now - r.lastHit >= 10L) {
                r.hits++;
                // At 20 max health, a hit landed with 10 health or less also counts as an edge
                // hit.
                if (p.m_21223_() <= 0.5 * p.m_21233_()) { // Hits landed at half health or less.
                    r.edgeHits++;
                }
                r.lastHit = now;
            }
        }
    }

    /** Being hit by anything during a non-sparring trial ends it. */
    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        // Any positive damage from a source with an entity ends a watched trial; damage without a
        // source entity, such as a fall, leaves it running. Duels are left to the bout.
        if (event.getEntity() instanceof ServerPlayer p && event.getAmount() > 0.0F && run(p) instanceof Run r
                && !r.kind.sparring() && event.getSource().m_7639_() != null) {
            finish(p, false);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Drops the run without finish(), so no grant or failure message is sent.
        forget(e.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onWorld(PlayerEvent.PlayerChangedDimensionEvent e) {
        // A dimension change fails a watched trial; a sparring run is left for the bout to end.
        if (e.getEntity() instanceof ServerPlayer p
                && RUNS.containsKey(p.m_20148_()) && !RUNS.get(p.m_20148_()).kind.sparring()) {
            finish(p, false);
        }
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent e) {
        // Runs do not survive a server stop.
        RUNS.clear();
    }

    private static void forget(UUID id) {
        RUNS.remove(id);
    }

    // ===== Skill purchases =====

    /** The refusal shown when a skill purchase or upgrade must be earned another way; null lets it through. */
    public static net.minecraft.network.chat.Component purchaseRefusal(UpdateSkillC2S.SkillAction action,
                                                                       StatsData d, String skill) {
        // Only purchases and upgrades are judged; any other action, a null skill or missing stats
        // lets the request through.
        if (d == null || skill == null || action != UpdateSkillC2S.SkillAction.PURCHASE
                && action != UpdateSkillC2S.SkillAction.UPGRADE) return null;
        String s = skill.toLowerCase(Locale.ROOT);
        // The Yardrat rules are checked first, so their refusal wins over every rule below.
        net.minecraft.network.chat.Component yardrat = YardratTrial.purchaseRefusal(action, s);
        if (yardrat != null) return yardrat;
        if ("beastforms".equals(s)) return text("refuse.beast");
        if ("frostgodforms".equals(s)) return text("refuse.frost");
        if ("majuubstyle".equals(s)) return text("refuse.majuub");
        if ("dmzsparking_af".equals(s)) return text("refuse.ssj5");
        if ("shapeup".equals(s)) return text("refuse.shapeup");
        if ("mimicry".equals(s)) return text("refuse.mimicry");
        if ("overclock".equals(s)) return text("refuse.overclock");
        if ("god".equals(s) || AndroidLines.isLine(s)) return text("refuse.android_line");
        String race = d.getCharacter().getRaceName();
        // The level being bought is the current level plus one; for example Kaioken at 2 is judged
        // as target 3.
        int target = d.getSkills().getSkillLevel(s) + 1;
        // Namekian godforms is judged by its own ladder: each named outcome gets its own refusal,
        // and any other outcome lets it through.
        if ("godforms".equals(s) && "namekian".equals(race))
            return switch (FormPathRules.namekPurchase(target)) {
                case OLD_KAI -> text("refuse.potential");
                case WISH_ONLY -> text("refuse.orange");
                case BREAKTHROUGH -> text("refuse.orange_giant");
                default -> null;
            };
        // The general race, skill and level rules come next; a non-null result names its refusal
        // key, lower-cased.
        FormPathRules.Earned earned = FormPathRules.earned(race, s, target, fpLevel());
        if (earned != null) return text("refuse." + earned.name().toLowerCase(Locale.ROOT));
        String quest = "kaioken".equals(s) ? FormPathRules.kaiokenQuest(target) : null;
        if (quest != null && !questDone(d, quest)) {
            // The label is the Kaioken stack form that unlocks at the target level, found by
            // scanning the group; without the group or a match the level shows as x?.
            FormConfig.FormData level = ConfigManager.getStackFormGroup("kaioken") == null ? null
                    : ConfigManager.getStackFormGroup("kaioken").getForms().values().stream()
                    .filter(f -> f.getUnlockOnSkillLevel() != null && f.getUnlockOnSkillLevel() == target)
                    .findFirst().orElse(null);
            return text("refuse.kaioken", level == null ? Component.m_237113_("x?")
                            : Component.m_237115_("race.dragonminez.stack.form.kaioken." + level.getName()),
                    Component.m_237115_(FormPathRules.questName(quest)));
        }
        return null;
    }

    // ===== Orange =====

    /** Decides the Orange outcome for the player and grants godforms level 2 when it is granted. */
    public static FormPathRules.Orange orange(ServerPlayer p) {
        StatsData d = data(p);
        // Without a created character, the defaults are passed (not fused, empty race, level 0,
        // mastery 0.0), and FormPathRules decides the outcome from them.
        boolean character = d != null && d.getCharacter() != null && d.getStatus().isHasCreatedCharacter();
        FormPathRules.Orange outcome = FormPathRules.orange(character,
                character && (d.getStatus().isFused() || d.getStatus().getFusionPartnerUUID() != null),
                character ? d.getCharacter().getRaceName() : "",
                character ? d.getSkills().getSkillLevel("godforms") : 0,
                character ? d.getCharacter().getFormMasteries().getMastery("divineforms", "potentialunleashed") : 0.0);
        // Only GRANTED changes anything here: it raises godforms to 2 and names the divineforms
        // group to the player.
        if (outcome == FormPathRules.Orange.GRANTED) {
            grant(p, d, "godforms", 2);
            where(p, d, "divineforms");
        }
        return outcome;
    }

}
