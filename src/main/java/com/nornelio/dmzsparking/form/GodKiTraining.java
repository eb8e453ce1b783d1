/*
 * Runs a player's divine ki training with a teacher NPC, entirely on the server. Opening the
 * dialogue stores a panel with a random token and an expiry. Each button press must echo that
 * token and pass a cooldown, a teacher-range check and the training gates. It is then handed to
 * another trainer (instinct, lessons, spars, the form trial) or starts an Exercise kept in ACTIVE.
 * The player tick handler advances that exercise every five ticks, records completions and
 * personal bests in an NBT record under the prologue story tag, and pushes the full panel state
 * through send. All per-player state sits in static maps keyed by UUID, which logout, death and
 * server stop clear.
 */
package com.nornelio.dmzsparking.form;

import com.dragonminez.common.alignment.NpcDispositionService;
import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.racial.impl.GlindDivinity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Status;
import com.dragonminez.server.storage.StorageManager;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.arena.ArenaEvent;
import com.nornelio.dmzsparking.galaxy.PrologueState;
import com.nornelio.dmzsparking.quest.TravelDestinations;
import com.nornelio.dmzsparking.sparring.SparringService;
import com.nornelio.dmzsparking.story.StoryProgress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Server-side Whis Divine Ki lessons and trial handoff. */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class GodKiTraining {
    /**
     * Key of the compound inside the prologue story tag that holds this training's data: the
     * completed-module mask under "module", the bests, the dinner wish counter, the exam phase,
     * the stored trial kind and one-time flags.
     */
    private static final String RECORD = "godki_ausbildung";
    /**
     * Flag in an opponent entity's persistent data; markTrial sets it and trial reads it.
     */
    private static final String TRIAL = "dmzsparking_godki_trial";
    /**
     * Sub-compound of the record that maps each lesson key to its highest stored score.
     */
    private static final String BEST = "bestwerte";
    /**
     * Counter of served dishes; taken modulo DISHES.length, it selects the current wish.
     */
    private static final String WISH = "hausarbeit_wunsch";

    /**
     * Record key for the exam phase a reload may continue from; examEnded writes it and examPhase
     * reads it.
     */
    private static final String EXAM_PHASE = "pruefung_phase";

    public static final String DIALOGUE_NODE = "dmzsparking:godki_training";

    /**
     * Four cardinal directions. controlPoints uses only their signs, scaled by a radius, and the
     * array length is the number of control points a placed exercise needs. The drill picks its
     * current point with task % 4.
     */
    private static final int[][] POINTS = {{6, 0}, {0, 6}, {-6, 0}, {0, -6}};

    /** Dinner wishes; the current one advances with every served errand. */
    static final net.minecraft.world.item.Item[] DISHES = {
            net.minecraft.world.item.Items.f_42687_,
            net.minecraft.world.item.Items.f_42699_,
            net.minecraft.world.item.Items.f_42502_,
            net.minecraft.world.item.Items.f_42400_};

    /** The release the tea chore asks to hold at the kettle. */
    private static final int TEA_RELEASE = 35;
    /** Ticks the release must stay steady at the kettle before serving. */
    private static final int TEA_HOLD = 100;

    /**
     * An open panel: the teacher it was opened with, the token the client must send back, and the
     * server tick after which action rejects it. Each accepted action or inspect pushes the expiry
     * 1200 ticks forward.
     */
    private record Panel(UUID teacher, UUID token, long expires) {
    }

    /**
     * At most one panel per player; opening the dialogue again replaces it and its token.
     */
    private static final Map<UUID, Panel> PANELS = new HashMap<>();
    /**
     * Server tick of the last accepted dialogue open or button action per player; anything less
     * than 2 ticks later is dropped.
     */
    private static final Map<UUID, Long> LAST_ACTION = new HashMap<>();
    /**
     * A separate clock for refresh requests (module -1), so a refresh does not eat the cooldown of
     * a real click.
     */
    private static final Map<UUID, Long> REFRESHED = new HashMap<>();
    /**
     * The running exercise per player. While an entry exists, action refuses to start another one.
     */
    private static final Map<UUID, Exercise> ACTIVE = new HashMap<>();
    /** Per-player gravity override while an exercise asks for one. */
    private static final java.util.Map<UUID, Double> GRAVITY = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Mutable state of one running exercise, advanced by onTick every five ticks. Modules reuse
     * the fields differently: task/total give the progress, held counts time in position, elapsed
     * times the current task or cue, and errors fail the exercise once they pass budget.
     */
    static final class Exercise {
        UUID teacher;
        int module;
        int task;
        int held;
        int elapsed;
        int errors;
        int total;
        int budget;
        List<Vec3> points;
        /**
         * -1 means no hold cue is set. The drill stores the task index the cue belongs to; the tea
         * chore uses 1 once the kettle hold has begun.
         */
        int cued = -1;
        final DivineTrainingRules.ReleaseHold hold = new DivineTrainingRules.ReleaseHold();
        Vec3 lastPosition;
        /**
         * -1 while no signal is shown; otherwise the cue index 0 to 3 that the player must answer.
         */
        int signal = -1;
        /** The previous cue; the next never repeats it. */
        int lastSignal = -1;
        /** Release at cue time; the signal check measures the change from it. */
        int cueRelease;
        /** How long the active cue waits, fixed when it is shown. */
        int window;
        /** Player position when the signal is shown. */
        Vec3 cuePos;
        /**
         * Key suffix for the last mistake. drill shows it and resets it, and an empty value is
         * shown as "release".
         */
        String mistake = "";
        /**
         * Release when the exercise started; -1 until action sets it. stop restores it for the
         * meditation modules.
         */
        int originalRelease = -1;
        /**
         * Release when the player sat down; a surge must be brought back to within tolerance of
         * this value.
         */
        int calm;
        /**
         * Meditation progress in ticks, as returned by TrainingPatterns.meditated.
         */
        int progress;
        /**
         * Progress value at which the next surge starts.
         */
        int nextSurge;
        /**
         * -1 while no surge is running; otherwise ticks since the surge began, counted in steps of
         * 5.
         */
        int surgeAge = -1;
        int gross;
        /**
         * Whether the player has sat down in a meditation lesson; until then only the 400-tick
         * sit-down timer runs.
         */
        boolean seated;
        /**
         * Tea chore stage: 0 holds the release at the kettle, 1 carries the cup to the teacher.
         */
        int step;
        /** Teacher out of range: the lesson holds instead of failing. */
        boolean away;

        /**
         * total and budget come from the module's rules. The meditation and tea paths later
         * overwrite total, and tea also overwrites budget, on every tick.
         */
        Exercise(UUID teacher, int module, List<Vec3> points) {
            this.teacher = teacher;
            this.module = module;
            this.points = points;
            this.total = DivineTrainingRules.total(module);
            this.budget = DivineTrainingRules.budget(module);
        }
    }

    private GodKiTraining() {
    }

    /**
     * Null when the player has no stats capability; every caller checks for null before use.
     */
    private static StatsData data(ServerPlayer p) {
        return StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
    }

    /**
     * Returns this training's compound from the prologue story tag. When the entry is missing, an
     * empty compound is put first, so the lookup after it yields a stored compound and writes
     * through it stay in the story tag.
     */
    static CompoundTag record(ServerPlayer p) {
        CompoundTag story = PrologueState.tag(p);
        if (!story.m_128425_(RECORD, 10)) {
            story.m_128365_(RECORD, new CompoundTag());
        }
        return story.m_128469_(RECORD);
    }

    /** The exam phase a reload may continue from. */
    static int examPhase(ServerPlayer p) {
        // A player with no stored phase reads the tag default, which resumePhase then maps.
        return DivineTrainingRules.resumePhase(record(p).m_128451_(EXAM_PHASE));
    }

    /** Store (or clear) the exam phase to resume from after a reload. */
    static void examEnded(ServerPlayer p, boolean passed, int phase) {
        // keptPhase decides what survives the exam. A result of 0 removes the key, so the next
        // examPhase reads the default again.
        int keep = DivineTrainingRules.keptPhase(passed, phase);
        if (keep == 0) {
            record(p).m_128473_(EXAM_PHASE);
        } else {
            record(p).m_128405_(EXAM_PHASE, keep);
        }
    }

    /** @return the player's gravity override, or 0 when none is set. */
    public static double gravity(java.util.UUID player) {
        // Players without an entry read 0.0, meaning no override.
        Double g = GRAVITY.get(player);
        return g == null ? 0.0 : g;
    }

    /** Set the gravity override; values of 1 or less clear it. */
    static void gravity(java.util.UUID player, double value) {
        // Passing 0.0, as the away handler does, removes the override.
        if (value > 1.0) GRAVITY.put(player, value);
        else GRAVITY.remove(player);
    }

    /**
     * The entity counts as the teacher only when it is the Whis NPC, alive, in the player's level,
     * within a squared distance of 36 (six blocks), and no dialogue blocker applies.
     */
    static boolean teacher(ServerPlayer p, Entity npc) {
        return npc != null && TravelDestinations.isWhis(npc) && npc.m_6084_()
                && p.m_9236_() == npc.m_9236_() && p.m_20280_(npc) <= 36.0
                && NpcDispositionService.getDialogueBlocker(p, npc) == null;
    }

    static boolean mayTrain(ServerPlayer p, StatsData data) {
        // The panel's own gate check always uses the "whis" instructor.
        return mayTrain(p, data, "whis");
    }

    /** Whether every training gate for {@code instructor} is met. */
    static boolean mayTrain(ServerPlayer p, StatsData data, String instructor) {
        // Uses busy = false, so only a real fight, queue or match closes the no_fight and no_queue
        // gates.
        return ready(conditions(p, data, instructor, false));
    }

    /** Gate keys in {@link #gates} order. The labels live in the language files. */
    static final String[] GATES = {"req.created", "req.kicontrol",
            "req.max_release", "req.origin", "req.survival", "req.unfused",
            "req.standing", "req.no_fight", "req.no_queue", "req.teacher"};

    /** Build the gate map from positional flags - the order IS {@link #GATES}. */
    static Map<String, Boolean> gates(boolean... met) {
        // LinkedHashMap keeps GATES order for the rows. Fewer flags than GATES give a prefix map;
        // more would run past the end of GATES.
        Map<String, Boolean> out = new java.util.LinkedHashMap<>();
        for (int i = 0; i < met.length; i++) out.put(GATES[i], met[i]);
        return out;
    }

    /** Ready only when every gate is met. */
    static boolean ready(Map<String, Boolean> gates) {
        // An empty map is never ready, so calling gates() with no flags cannot open training.
        return !gates.isEmpty() && !gates.containsValue(false);
    }

    /**
     * Builds one flag per gate, in GATES order. Missing stats data give a single false
     * "req.created" entry. busy forces the no_fight flag to false.
     */
    public static Map<String, Boolean> conditions(ServerPlayer p, StatsData data,
            String instructor, boolean busy) {
        if (data == null) return gates(false);
        Status status = data.getStatus();
        // The active arena match is read once and used for the no_fight gate.
        com.nornelio.dmzsparking.arena.v2.Match active = com.nornelio.dmzsparking.arena.v2.Guard.active();
        // This array's order must match GATES exactly, since gates pairs them by position.
        boolean[] met = {
                status.isHasCreatedCharacter() && !StorageManager.isLoadPending(p),
                data.getSkills().getSkillLevel("kicontrol") >= 1,
                data.getMaxPowerRelease() >= 100,
                !inPrologue(PrologueState.record(p)),
                !p.m_7500_() && !p.m_5833_() && p.m_6084_(),
                !status.isFused() && status.getFusionPartnerUUID() == null,
                !status.isKnockedDown(),
                !busy && (ArenaEvent.free(p) || SparringService.isTrainingTrial(p))
                        && (active == null || !active.involves(p.m_20148_())),
                com.nornelio.dmzsparking.arena.v2.Guard.queue().of(p.m_20148_()) == null,
                // A null instructor drops the teacher gate.
                instructor == null || NpcDispositionService.getServiceBlocker(p, instructor) == null };
        // With a null instructor the last flag is cut off, so the map has nine entries and no
        // "req.teacher" key.
        return gates(instructor == null ? java.util.Arrays.copyOf(met, met.length - 1) : met);
    }

    /** Self-check of the gate table: all gates met opens, an empty list does not,
     * and each single missing gate is reported alone. */
    public static List<String> conditionsCheck() {
        // Returns one description per broken rule; an empty list means the gate table behaves.
        List<String> wrong = new ArrayList<>();
        boolean[] all = new boolean[GATES.length];
        java.util.Arrays.fill(all, true);
        // Three rules: all ten flags true must be ready, an empty map must not be, and all ten
        // flags must give ten entries.
        if (!ready(gates(all)) || ready(gates()) || gates(all).size() != GATES.length) {
            wrong.add("all gates met does not open, or an empty list does");
        }
        for (int i = 0; i < GATES.length; i++) {
            // Each pass clones the all-true array and turns off one gate. For i = 3 the map must
            // report exactly ["req.origin"] and not be ready.
            boolean[] met = all.clone();
            met[i] = false;
            Map<String, Boolean> g = gates(met);
            java.util.List<String> missing = g.entrySet().stream()
                    .filter(e -> !e.getValue()).map(Map.Entry::getKey).toList();
            // One reason, and it is the right one.
            if (ready(g) || !missing.equals(java.util.List.of(GATES[i]))) {
                wrong.add(GATES[i] + " off: reported " + missing + ", ready=" + ready(g));
            }
        }
        return wrong;
    }

    /** The ki control and max release rows, then either a single "free" row or
     * one row per unmet remaining gate. */
    static List<TrainingRow.Req> basics(ServerPlayer p, StatsData data, String instructor) {
        // A mutable copy of the gates, so the two basic rows can be removed from it. What remains
        // decides between the single "free" row and one row per unmet gate. Example: only
        // req.origin unmet gives kicontrol, max_release, then origin (false).
        Map<String, Boolean> free = new java.util.LinkedHashMap<>(conditions(p, data, instructor, false));
        List<TrainingRow.Req> out = new ArrayList<>(List.of(
                new TrainingRow.Req(free.remove("req.kicontrol"), lesson("req.kicontrol")),
                new TrainingRow.Req(free.remove("req.max_release"), lesson("req.max_release"))));
        // ready on the remaining gates; when they are all met, they collapse into the one "free"
        // row.
        if (ready(free)) out.add(new TrainingRow.Req(true, lesson("req.free")));
        else free.forEach((k, met) -> { if (!met) out.add(new TrainingRow.Req(false, lesson(k))); });
        return out;
    }

    /** True while a stored prologue is still running; no record, a BESTAND start
     * or an opened story all count as outside it. */
    static boolean inPrologue(CompoundTag record) {
        // The record counts as in the prologue only when it exists, its story is not open, and its
        // stored start is not BESTAND.
        return record != null
                && !PrologueState.storyOpen(record)
                && StoryProgress.stored(record) != StoryProgress.Start.BESTAND;
    }

    /**
     * Self-check of inPrologue on three built records. The BESTAND and finished ones are copies of
     * the waiting record, so changing them leaves it untouched, and only the waiting one may count
     * as in the prologue.
     */
    public static List<String> inPrologueCheck() {
        List<String> wrong = new ArrayList<>();
        CompoundTag waiting = new CompoundTag();
        PrologueState.waitForContent(waiting, "saiyan", "vegeta");
        CompoundTag bestand = waiting.m_6426_();
        bestand.m_128359_("storyStart", StoryProgress.Start.BESTAND.name());
        CompoundTag done = waiting.m_6426_();
        PrologueState.finish(done);
        if (inPrologue(null) || inPrologue(bestand) || inPrologue(done) || !inPrologue(waiting)) {
            wrong.add("the training gate holds a character with no record, a BESTAND record or a finished prologue - or lets a waiting prologue train");
        }
        return wrong;
    }

    /**
     * Only the first choice of the "whis" dialogue opens the panel, and never while the character
     * load is pending.
     */
    public static void fromDialogue(ServerPlayer p, String npcId, int entityId,
                                    int choiceIndex) {
        if (p == null || choiceIndex != 0 || !"whis".equals(npcId)
                || StorageManager.isLoadPending(p)) {
            return;
        }
        // The entity id from the client is looked up in the player's own level; teacher rejects
        // nulls and anything out of range.
        Entity npc = p.m_284548_().m_6815_(entityId);
        if (!teacher(p, npc)) return;

        // Server tick count; the cooldown and panel expiry are measured in it.
        long now = p.m_20194_().m_129921_();
        Long last = LAST_ACTION.get(p.m_20148_());
        // Example: a click at tick 101 after one at tick 100 is dropped; one at tick 102 passes.
        if (last != null && now - last < 2L) return;
        LAST_ACTION.put(p.m_20148_(), now);
        // Stored-data migrations run before the panel is built, so the rows show their result.
        migrate(p, data(p));

        // A fresh random token on every open, so buttons from an older panel stop matching.
        PANELS.put(p.m_20148_(), new Panel(npc.m_20148_(), UUID.randomUUID(), now + 1_200L));
        // Opens the panel with an empty notice, or with "unavailable" when a gate is unmet.
        send(p, true, mayTrain(p, data(p)) ? Component.m_237119_() : text("unavailable"));
    }

    /**
     * Module codes: -2 leaves, -1 refreshes, 0 to 11 are Whis modules, 100 to 102 are instinct
     * modules and 200 is Rosé. The token, the expiry and the cooldown are checked before anything
     * else.
     */
    public static void action(ServerPlayer p, int entityId, UUID token, int module) {
        Panel panel = PANELS.get(p.m_20148_());
        long now = p.m_20194_().m_129921_();
        // Instinct ids map to InstinctTraining modules 0 to 2 by subtracting 100.
        boolean instinct = module >= 100 && module < 103;
        boolean rose = module == 200;
        // Drops the request without a reply when there is no panel, the token does not match, the
        // panel has expired, or the id is below -2 or outside the allowed ranges.
        if (panel == null || !panel.token().equals(token) || now > panel.expires()
                || module < -2
                // Ids from 12 up are only valid as instinct (100-102) or Rosé (200) modules.
                || (module >= 12 && !instinct && !rose)) return;

        // Refresh and real actions use separate cooldown clocks.
        Map<UUID, Long> clock = module == -1 ? REFRESHED : LAST_ACTION;
        Long last = clock.get(p.m_20148_());
        if (last != null && now - last < 2L) return;
        clock.put(p.m_20148_(), now);

        Entity npc = p.m_284548_().m_6815_(entityId);
        // Leaving needs neither the teacher nor the gates, so a player who walked away can still
        // stop.
        if (module == -2) {
            // Leave training: stop the exercise and any running trial or lesson.
            stop(p, false);
            if (SparringService.isGodKiTrial(p) || TrainingLessons.running(p)) {
                SparringService.playerLeft(p);
            }
            send(p, true, text("paused"));
            return;
        }

        // The teacher must be the same entity the panel was opened with. A failing refresh stays
        // silent; any other module gets a refusal.
        if (!teacher(p, npc) || !npc.m_20148_().equals(panel.teacher())) {
            if (module != -1) send(p, true, TrainingRow.refusal(lesson("refused.teacher")));
            return;
        }

        // Each accepted request keeps the panel alive for another 1200 ticks from now.
        PANELS.put(p.m_20148_(), new Panel(panel.teacher(), panel.token(), now + 1_200L));
        if (module == -1) {
            send(p, true, Component.m_237119_());
            return;
        }

        if (rose) {
            // Rosé is not taught from this panel.
            send(p, true, TrainingRow.refusal(lesson("rose.no_teacher")));
            return;
        }
        if (instinct) {
            // InstinctTraining owns the instinct modules from here on.
            net.minecraft.network.chat.Component why = InstinctTraining.begin(p, npc, module - 100);
            send(p, why != null, why != null ? TrainingRow.refusal(why) : lesson("started.spar"));
            return;
        }

        // Besides the gates, an ongoing spar or an already running exercise blocks any new start.
        StatsData d = data(p);
        if (!mayTrain(p, d) || SparringService.isSparring(p.m_20148_())
                || ACTIVE.containsKey(p.m_20148_())) {
            send(p, true, TrainingRow.refusal(text("unavailable")));
            return;
        }
        // These three values, plus the instinct dodge state, decide in mayStart which module is
        // open.
        boolean divine = GodKiRules.learned(d);
        boolean application = d.getSkills().getSkillLevel("godkienhancement") > 0;
        // Bit mask of completed modules from the record; 0 when nothing is stored yet.
        int mask = record(p).m_128451_("module");
        // The whole sequence lives in one rule so button and panel cannot disagree.
        if (!DivineTrainingRules.mayStart(module, mask, divine, application,
                InstinctTraining.dodged(p))) {
            send(p, true, TrainingRow.refusal(text("previous")));
            return;
        }
        // Module 11 is the dinner errand, served in one click.
        if (module == 11) {
            errand(p);
            return;
        }
        // Divine form: full release, then the form trial.
        if (module == 4) {
            if (d.getResources().getPowerRelease() < 100) {
                send(p, true, TrainingRow.refusal(text("full_release")));
                return;
            }
            // startTrial returns null on success and a refusal reason otherwise.
            Component why = GodKiForms.startTrial(p);
            if (why != null) {
                send(p, true, TrainingRow.refusal(why));
            } else {
                // Any leftover exercise is dropped, so the tick handler does not run it during the
                // trial.
                ACTIVE.remove(p.m_20148_());
                send(p, false, text("combat"));
            }
            return;
        }
        // Application: full release, an eligible form with mastery 50, then a spar with Whis.
        if (module == 5) {
            if (d.getResources().getPowerRelease() < 100) {
                send(p, true, TrainingRow.refusal(text("full_release")));
                return;
            }
            // The active form must be one GodKiRules accepts, with a mastery of at least 50 in
            // that form.
            boolean qualified = GodKiRules.eligible(d.getCharacter().getActiveFormGroup(),
                    d.getCharacter().getActiveForm())
                    && !(d.getCharacter().getFormMasteries().getMastery(d.getCharacter().getActiveFormGroup(),
                    d.getCharacter().getActiveForm()) < 50.0);
            if (!qualified) {
                send(p, true, TrainingRow.refusal(text("application_requirements")));
                return;
            }
            // Null means the spar with Whis started; otherwise the reason is shown as a refusal.
            Component why = SparringService.start(p, "whis", "saga_whis");
            if (why != null) {
                send(p, true, TrainingRow.refusal(why));
                return;
            }
            ACTIVE.remove(p.m_20148_());
            // Stores 5 as the trial kind, so completed grants the application skill after a won
            // fight.
            record(p).m_128405_("pruefung", module);
            SparringService.markGodKiTrial(p);
            send(p, false, text("combat"));
            return;
        }

        // The remaining modules need the base form and the player standing on the ground.
        if (!base(d) || !p.m_20096_()) {
            send(p, true, TrainingRow.refusal(text("base")));
            return;
        }

        // The exam (3) and the target lesson (7) run in TrainingLessons, not as an Exercise here.
        if (module == 3 || module == 7) {
            Component why = TrainingLessons.start(p,
                    module == 3 ? TrainingLessons.Kind.EXAM : TrainingLessons.Kind.TARGETS);
            send(p, why != null, why != null ? TrainingRow.refusal(why) : lesson("started.spar"));
            return;
        }

        // Every module still left here other than 0, 8 and 9 needs four control points around the
        // teacher.
        boolean placed = module != 0 && module != 8 && module != 9;
        List<Vec3> points = placed ? controlPoints(p, npc) : List.of();
        // Fewer than four standing spots found around the teacher refuses the exercise.
        if (placed && points.size() != POINTS.length) {
            send(p, true, TrainingRow.refusal(text("ground")));
            return;
        }
        Exercise e = new Exercise(npc.m_20148_(), module, points);
        // Recorded for every module, but stop only restores it for the meditation lessons.
        e.originalRelease = d.getResources().getPowerRelease();
        // Water is taken only after every other check passes and before the exercise is
        // registered, so a refusal leaves nothing running.
        if (module == 10 && !takeWater(p)) {
            send(p, true, TrainingRow.refusal(lesson("tea.water")));
            return;
        }
        ACTIVE.put(p.m_20148_(), e);
        if (module == 1) {
            // Module 1 runs under the configured extra gravity until stop or the away pause clears
            // it.
            gravity(p.m_20148_(), TrainingConfig.get(TrainingConfig.RUN_GRAVITY));
        }
        send(p, false,
                module == 8 || module == 9 ? lesson("meditate.sit")
                        : module == 10 ? lesson("tea.kettle") : text("started"));
    }

    // ---- Kitchen Labor -------------------------------------------------------

    /** Consume clean water from the main hand: a water bucket or a water bottle. */
    private static boolean takeWater(ServerPlayer p) {
        // Reads the main-hand stack. A bucket is replaced outright; a bottle must hold the checked
        // potion and loses one item.
        net.minecraft.world.item.ItemStack hand = p.m_21120_(net.minecraft.world.InteractionHand.MAIN_HAND);
        if (hand.m_150930_(net.minecraft.world.item.Items.f_42447_)) {
            // The whole main-hand stack is replaced with a new single-item stack.
            p.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND,
                    new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42446_));
            return true;
        }
        // One bottle is consumed. Its returned item goes to the inventory, or through the fallback
        // call when adding fails.
        if (hand.m_150930_(net.minecraft.world.item.Items.f_42589_)
                && PotionUtils.m_43579_(hand) == Potions.f_43599_) {
            hand.m_41774_(1);
            if (!p.m_150109_().m_36054_(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42590_))) {
                p.m_36176_(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42590_), false);
            }
            return true;
        }
        return false;
    }

    /** Serve the current dinner wish from the main hand. The wish rotates with every
     * served dish. */
    private static void errand(ServerPlayer p) {
        // The wish counter lives in the record, so the current dish survives reloads and rotates
        // through DISHES in order.
        CompoundTag saved = record(p);
        // floorMod keeps the index in 0 to 3 even for a negative stored counter. Example: counter
        // 5 picks DISHES[1].
        net.minecraft.world.item.Item dish = DISHES[Math.floorMod(
                saved.m_128451_(WISH), DISHES.length)];
        net.minecraft.world.item.ItemStack hand = p.m_21120_(net.minecraft.world.InteractionHand.MAIN_HAND);
        // A wrong item refuses and names the current dish; nothing is consumed and the counter
        // stays.
        if (!hand.m_150930_(dish)) {
            send(p, true, TrainingRow.refusal(Component.m_237110_(
                    "training.dmzsparking.errand.wish", dish.m_41466_())));
            return;
        }
        // One item is taken, the wish moves on, module 11 is marked done and its best is set to
        // 100.
        hand.m_41774_(1);
        saved.m_128405_(WISH, saved.m_128451_(WISH) + 1);
        saved.m_128405_("module", DivineTrainingRules.completed(saved.m_128451_("module"), 11, true));
        best(saved, 11, 100);
        p.m_284548_().m_5594_(null, p.m_20183_(),
                net.minecraft.sounds.SoundEvents.f_12321_,
                net.minecraft.sounds.SoundSource.NEUTRAL, 0.6F, 1.2F);
        send(p, true, lesson("errand.thanks"));
    }

    private static boolean base(StatsData d) {
        // Base form means neither a regular active form nor a stack form.
        return !d.getCharacter().hasActiveForm() && !d.getCharacter().hasActiveStackForm();
    }

    /** Interrupt the running exercise without announcing it. */
    public static void pauseExercise(ServerPlayer p) {
        stop(p, false);
    }

    /**
     * The exercise and the gravity override are both removed first, so a leftover override is
     * cleared even when no exercise is running.
     */
    private static void stop(ServerPlayer p, boolean announce) {
        Exercise e = ACTIVE.remove(p.m_20148_());
        GRAVITY.remove(p.m_20148_());
        if (e == null) return;
        StatsData d = data(p);
        // Meditation lessons restore the release held when they started.
        if (d != null && e.originalRelease >= 0 && (e.module == 8 || e.module == 9)
                && d.getResources().getPowerRelease() != e.originalRelease) {
            // The release is written back only when it differs, and every tracking client is
            // synced.
            d.getResources().setPowerRelease(e.originalRelease);
            NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(p), p);
        }
        if (announce) announce(p, "divine.training.paused");
    }

    /** Extend the open panel and send it again. */
    public static void inspectAssessment(ServerPlayer p) {
        // Without an open panel nothing is extended or sent.
        Panel panel = PANELS.get(p.m_20148_());
        if (panel == null) return;
        PANELS.put(p.m_20148_(), new Panel(panel.teacher(), panel.token(),
                p.m_20194_().m_129921_() + 1_200));
        send(p, true, Component.m_237119_());
    }

    public static void assessmentNotice(ServerPlayer p, int hits, int hitsGoal,
            int pressure, int pressureGoal, int taken) {
        // Sends the assessment numbers as a notice, without opening the panel.
        send(p, false, Component.m_237110_("divine.training.performance",
                hits, hitsGoal, pressure, pressureGoal, taken));
    }

    /** Apply the stored-data migrations, but only once the character load has
     * finished. */
    static void migrate(ServerPlayer p, StatsData d) {
        // Runs nothing while the character load is pending, so migrations never work on stats
        // about to be replaced.
        if (StorageManager.isLoadPending(p)) return;
        // Syncs the clients when DivineRemoval reports a change.
        if (DivineRemoval.player(p, d)) sync(p);
        if (!migrateQualification(d)) return;
        // Marks the record once Divine Ki was granted through this migration.
        record(p).m_128379_("altstand_divineki", true);
        sync(p);
    }

    /** Grants Divine Ki to an unfused character that already has God Ki enhancement
     * but not Divine Ki. @return whether it was granted. */
    public static boolean migrateQualification(StatsData d) {
        // Fused characters, and characters with a fusion partner, are never migrated.
        if (d == null || d.getStatus().isFused()
                || d.getStatus().getFusionPartnerUUID() != null) return false;
        if (d.getSkills().getSkillLevel("godkienhancement") < 1
                || d.getSkills().getSkillLevel("divineki") > 0) return false;
        grant(d, "divineki");
        return true;
    }

    private static void grant(StatsData d, String skill) {
        // Registers the skill with level 1 when its max level is below 1, then sets the level, so
        // the level can always be set.
        if (d.getSkills().getMaxSkillLevel(skill) < 1) d.getSkills().registerDefaultSkill(skill, 1);
        d.getSkills().setSkillLevel(skill, 1);
    }

    private static void sync(ServerPlayer p) {
        NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(p), p);
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(p), p);
    }

    /** Store a lesson's personal best when the new value beats it. */
    static void best(CompoundTag saved, int lesson, int value) {
        // Reads the best table. An empty key from DivineTrainingRules.key skips storing. Only a
        // higher value is written, and the table is put back into the record. Example: stored 70,
        // new 85 writes 85; new 60 changes nothing.
        CompoundTag best = saved.m_128469_(BEST);
        String key = DivineTrainingRules.key(lesson);
        if (key.isEmpty()) return;
        if (value > best.m_128451_(key)) {
            best.m_128405_(key, value);
            saved.m_128365_(BEST, best);
        }
    }

    /** Being in a god ritual form grants a one-time head start on the divine
     * lessons, pinned in the record. Fused characters earn nothing. */
    private static void noteRitual(ServerPlayer p, StatsData d) {
        // Only an unfused character in an active god ritual form group qualifies.
        com.dragonminez.common.stats.character.Character c = d.getCharacter();
        if (d.getStatus().isFused() || !c.hasActiveForm()
                || !com.dragonminez.common.util.TransformationsHelper.isGodRitualGroup(
                        c.getRaceName(), c.getActiveFormGroup())) return;
        CompoundTag saved = record(p);
        // The "ritual" flag makes the head start a one-time grant.
        if (saved.m_128471_("ritual")) return;
        saved.m_128379_("ritual", true);
        saved.m_128405_("module", DivineTrainingRules.ritualHeadStart(saved.m_128451_("module")));
        com.nornelio.dmzsparking.story.Present.line(p, null,
                net.minecraft.network.chat.Component.m_237115_("divine.training.ritual"));
    }

    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        // Runs at the end of each player tick for server players, and only on ticks divisible by
        // 5, so all exercise timers advance 5 per call.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer p) || p.f_19797_ % 5 != 0) return;
        StatsData d = data(p);
        if (d == null || !d.getStatus().isHasCreatedCharacter()) return;
        // Migrations are retried on each handled tick until the load has finished.
        migrate(p, d);

        CompoundTag saved;
        com.dragonminez.common.stats.character.Character c = d.getCharacter();
        noteRitual(p, d);
        // A God Ki stack form that GodKiRules no longer allows is cleared, its effect removed and
        // the clients synced.
        if ("godkienhancement".equals(c.getActiveStackFormGroup()) && !GodKiRules.allowed(d)) {
            c.clearActiveStackForm(p);
            p.m_21195_(com.dragonminez.common.init.MainEffects.STACK_TRANSFORMED.get());
            sync(p);
            p.m_5661_(Component.m_237115_("godki.dmzsparking.incompatible"), true);
        } else if (GodKiRules.active(d)) {
            saved = record(p).m_128469_("entdeckungen");
            // Example discovery key: "saiyan:group.stage". The message appears once per race,
            // group and form combination.
            String key = c.getRaceName() + ":" + c.getActiveFormGroup() + "." + c.getActiveForm();
            if (!saved.m_128471_(key)) {
                saved.m_128379_(key, true);
                record(p).m_128365_("entdeckungen", saved);
                p.m_5661_(Component.m_237115_("godki.dmzsparking.discovered"), true);
            }
        }

        Exercise e = ACTIVE.get(p.m_20148_());
        if (e == null) return;
        // The teacher is looked up by UUID. A missing entity does not stop the exercise; only a
        // dead teacher, a closed gate or a form change does.
        Entity npc = p.m_284548_().m_8791_(e.teacher);
        if (!mayTrain(p, d) || (npc != null && !npc.m_6084_()) || !base(d)) {
            stop(p, true);
            return;
        }
        // Too far from the teacher pauses the exercise; coming back resumes it with a
        // fresh prompt.
        boolean out = DivineTrainingRules.away(npc != null, npc == null ? 0.0 : p.m_20280_(npc));
        // The away pause starts only on the transition: gravity is cleared and the notice is sent
        // once.
        if (out) {
            if (!e.away) { e.away = true; gravity(p.m_20148_(), 0.0);
                           announce(p, "divine.training.away"); }
            return;
        }
        if (e.away) {
            // Coming back resets the cue, hold and timer state, so the player gets a fresh prompt
            // instead of a penalty for time spent away.
            e.away = false; e.cued = -1; e.held = 0; e.elapsed = 0; e.signal = -1;
            e.lastPosition = null;
            if (e.module == 1) gravity(p.m_20148_(), TrainingConfig.get(TrainingConfig.RUN_GRAVITY));
            announce(p, "divine.training.resumed");
        }

        // Modules 8 and 9 meditate, 10 is the tea chore, and everything else is a drill. Each
        // returns -1 for fail, 0 to continue and 1 for pass.
        int result = e.module == 8 || e.module == 9
                ? meditate(p, d, e)
                : e.module == 10 ? tea(p, d, e, npc) : drill(p, d, e, npc);
        if (result < 0) {
            stop(p, false);
            announce(p, "divine.training.retry");
            return;
        }
        // A pass sets the module bit and stores the best: 100 for meditation, otherwise the score
        // from the error count and the budget.
        if (result > 0) {
            saved = record(p);
            saved.m_128405_("module",
                    DivineTrainingRules.completed(saved.m_128451_("module"), e.module, true));
            best(saved, e.module, e.module == 8 || e.module == 9
                    ? 100 : DivineTrainingRules.score(e.errors, e.budget));
            // Taken before stop, which removes the exercise from ACTIVE.
            boolean chore = e.module == 10;
            stop(p, false);
            // The tea chore ends with a sound and thanks instead of the pass message.
            if (chore) p.m_284548_().m_5594_(null, p.m_20183_(),
                    net.minecraft.sounds.SoundEvents.f_12275_,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.4F, 1.6F);
            send(p, false, chore ? lesson("tea.thanks") : text("passed"));
        } else if (p.f_19797_ % 10 == 0) {
            send(p, false, Component.m_237119_());
        }
    }

    /**
     * Wraps drillStep and reports each new error in the action bar.
     */
    static int drill(ServerPlayer p, StatsData d, Exercise e, Entity npc) {
        int before = e.errors;
        int result = drillStep(p, d, e, npc);
        // Name each new mistake in the action bar, with the error count.
        if (e.errors > before) {
            String why = e.mistake.isEmpty() ? "release" : e.mistake;
            // Shows errors against budget + 1, the count at which drillStep fails. Example: budget
            // 3 shows "(2/4)".
            p.m_5661_(lesson("mistake." + why).m_6881_()
                    .m_130946_(" (" + e.errors + "/" + (e.budget + 1) + ")")
                    .m_130940_(net.minecraft.ChatFormatting.RED), true);
            e.mistake = "";
        }
        return result;
    }

    private static int drillStep(ServerPlayer p, StatsData d, Exercise e, Entity npc) {
        // Each call advances the task timer by 5 ticks.
        e.elapsed += 5;
        double release = d.getResources().getPowerRelease();
        e.lastPosition = p.m_20182_();
        // Module 0 holds a release target; the target cycles through RELEASES by task.
        if (e.module == 0) {
            int target = DivineTrainingRules.RELEASES[e.task % DivineTrainingRules.RELEASES.length];
            boolean correct = DivineTrainingRules.controlled(release, target, true, p.m_20096_());
            // A new hold cue starts only when the task changes, with the settle time computed from
            // the current distance to the target.
            if (e.cued != e.task) {
                e.cued = e.task;
                e.hold.cue(DivineTrainingRules.settle(release, target));
            }
            // held counts ticks inside the window and drops to 0 on any tick outside it.
            e.held = correct ? e.held + 5 : 0;
            // When the hold slips past the grace period, that is one error and a new settling cue.
            if (e.hold.slipped(correct, 5, TrainingConfig.releaseGrace())) {
                e.errors++;
                e.hold.cue(DivineTrainingRules.settle(release, target));
            }
            // Holding long enough moves on to the next target and restarts both counters.
            if (e.held >= TrainingConfig.releaseHold()) {
                e.task++;
                e.held = 0;
                e.elapsed = 0;
            }
        } else if (e.module == 2) {
            signal(p, e, npc, release);
        } else {
            // Movement drills walk the four control points in turn while keeping a release target
            // from MOVE_RELEASES.
            Vec3 target = e.points.get(e.task % POINTS.length);
            mark(p, target);
            int releaseTarget = DivineTrainingRules.MOVE_RELEASES[e.task % DivineTrainingRules.MOVE_RELEASES.length];
            boolean held = DivineTrainingRules.controlled(release, releaseTarget, true, true);
            if (e.cued != e.task) {
                e.cued = e.task;
                e.hold.cue(DivineTrainingRules.settle(release, releaseTarget));
            }
            if (e.hold.slipped(held, 5, TrainingConfig.releaseGrace())) {
                e.errors++;
                e.hold.cue(DivineTrainingRules.settle(release, releaseTarget));
            }
            // Correct means the release is held, the player is on the ground, and the player is
            // within a squared distance of 2.25 (1.5 blocks) of the point.
            boolean correct = held && p.m_20096_() && p.m_20182_().m_82557_(target) <= 2.25;
            // Two correct calls in a row (10 ticks) complete the point; any incorrect call resets
            // the count.
            if (correct && ++e.held >= 2) {
                e.task++;
                e.elapsed = 0;
                e.held = 0;
            } else if (!correct) e.held = 0;
            // More than 140 ticks on one point counts as a "slow" error and restarts the timer,
            // but the task does not advance.
            if (e.elapsed > 140) {
                e.errors++;
                e.mistake = "slow";
                e.elapsed = 0;
                e.held = 0;
            }
        }
        // The error after the budget is used up fails the exercise. Example: budget 3 fails on the
        // fourth error.
        if (e.errors > e.budget) return -1;
        return e.task >= e.total ? 1 : 0;
    }

    private static void mark(ServerPlayer p, Vec3 at) {
        SimpleParticleType aura = MainParticles.AURA.get();
        // Three particles on a 0.6-block circle around the point, 120 degrees apart, turning 0.15
        // radians per tick.
        double turn = p.f_19797_ * 0.15;
        for (int i = 0; i < 3; i++) {
            double a = turn + Math.PI * 2.0 * i / 3.0;
            p.m_284548_().m_8624_(p, aura, false, at.f_82479_ + Math.cos(a) * 0.6,
                    at.f_82480_ + 0.1, at.f_82481_ + Math.sin(a) * 0.6, 0, 0.55, 0.8, 1.0, 1.0);
        }
    }

    private static void signal(ServerPlayer p, Exercise e, Entity npc, double release) {
        if (e.signal < 0) {
            // A 20-tick pause follows each cue before the next is shown.
            if (e.elapsed < 20) return;
            // Seeded from the player's random source, so the cue sequence is tied to it.
            Random random = new Random(p.m_217043_().m_188505_());
            // One of four cues, never the same twice in a row, and no cue 3 above 80 release.
            int next;
            do { next = random.nextInt(4); }
            while (next == e.lastSignal || (next == 3 && release > 80.0));
            e.signal = next;
            e.lastSignal = next;
            e.cuePos = p.m_20182_();
            // Release at cue time, truncated to an int; signalDone compares the change against it.
            e.cueRelease = (int) release;
            e.elapsed = 0;
            // The answer window depends on progress through the lesson.
            e.window = TrainingPatterns.signalWindow(e.task, e.total,
                    TrainingConfig.get(TrainingConfig.SIGNAL_FIRST),
                    TrainingConfig.get(TrainingConfig.SIGNAL_LAST));
            ServerLevel level = p.m_284548_();
            // Each cue has its own particle and its own sound pitch (indices 0 to 3), so the
            // player can tell the four apart.
            SimpleParticleType particle = switch (next) {
                case 0 -> ParticleTypes.f_123810_;
                case 1 -> ParticleTypes.f_175821_;
                case 2 -> ParticleTypes.f_123766_;
                default -> ParticleTypes.f_123744_;
            };
            level.m_8767_(particle, npc.m_20185_(), npc.m_20186_() + npc.m_20206_() * 0.7,
                    npc.m_20189_(), 12, 0.4, 0.4, 0.4, 0.02);
            level.m_6263_(null, npc.m_20185_(), npc.m_20186_(), npc.m_20189_(),
                    SoundEvents.f_12210_.m_203334_(), net.minecraft.sounds.SoundSource.NEUTRAL, 1.0F,
                    new float[]{1.4F, 0.7F, 1.0F, 1.8F}[next]);
            send(p, false, Component.m_237119_());
            return;
        }
        // For signal 1 the reference position follows the player for the first five ticks.
        if (e.signal == 1 && e.elapsed <= 5) {
            e.cuePos = p.m_20182_();
            return;
        }
        // dx and dz are the movement since the cue; tx and tz are the cue position's offset from
        // the teacher.
        double dx = p.m_20185_() - e.cuePos.f_82479_;
        double dz = p.m_20189_() - e.cuePos.f_82481_;
        double tx = e.cuePos.f_82479_ - npc.m_20185_();
        double tz = e.cuePos.f_82481_ - npc.m_20189_();
        boolean done = TrainingPatterns.signalDone(e.signal, dx, dz, tx, tz, release - e.cueRelease);
        // Moving in a way the signal forbids counts as a mistake.
        if (TrainingPatterns.signalBroken(e.signal, dx, dz)) {
            e.errors++;
            e.mistake = "signal_moved";
            e.signal = -1;
            e.elapsed = 0;
            return;
        }
        // Signal 1 never completes early; it is only judged when its window ends.
        if (done && e.signal != 1) {
            e.task++;
            e.signal = -1;
            e.elapsed = 0;
            return;
        }
        // When the window ends, a met answer counts. A missed one shows a late notice but no
        // error.
        if (e.elapsed >= e.window) {
            if (done) e.task++;
            else p.m_5661_(lesson("uncounted.signal_late." + e.signal).m_6881_()
                    .m_130940_(net.minecraft.ChatFormatting.GOLD), true);
            e.signal = -1;
            e.elapsed = 0;
        }
    }

    private static int meditate(ServerPlayer p, StatsData d, Exercise e) {
        boolean heavy = e.module == 9;
        // Lesson length in ticks from configured seconds. Example: 60 seconds gives 1200 ticks.
        int total = TrainingConfig.get(heavy
                ? TrainingConfig.GRAVITY_MEDITATION_SECONDS
                : TrainingConfig.MEDITATION_SECONDS) * 20;
        // Sitting means actually meditating; not sitting down within 400 ticks fails.
        boolean sitting = com.nornelio.dmzsparking.meditation.Meditation.meditating(p.m_20148_());
        // Until the player sits, elapsed rises 5 per call; more than 400 ticks without sitting
        // fails.
        if (!e.seated) {
            if (sitting) {
                e.seated = true;
                // The release at sit-down becomes the calm value; the first surge is scheduled
                // from the player's random.
                e.calm = d.getResources().getPowerRelease();
                e.nextSurge = TrainingPatterns.surgeGap(p.m_217043_().m_188500_(), heavy);
            } else if ((e.elapsed += 5) > 400) {
                return -1;
            }
            return 0;
        }
        // Standing up ends the lesson and keeps the partial best.
        if (!sitting) {
            // Standing up stores a partial best below 100 and stops without a fail notice.
            recordMeditation(p, e, total);
            stop(p, false);
            send(p, false, lesson("meditate.stood"));
            return 0;
        }
        // Under gravity, energy below 15% ends the lesson, keeping the partial best.
        if (heavy && d.getMaxEnergy() > 0F
                && d.getResources().getCurrentEnergy() / d.getMaxEnergy() < 0.15F) {
            recordMeditation(p, e, total);
            stop(p, false);
            send(p, false, lesson("meditate.spent"));
            return 0;
        }
        // Progress advances through TrainingPatterns, which is told whether a surge is running.
        e.progress = TrainingPatterns.meditated(e.progress, e.surgeAge >= 0);
        // In module 9 the gravity override follows the stage reached in the lesson.
        if (heavy) gravity(p.m_20148_(), TrainingConfig.meditationGravity(
                TrainingPatterns.gravityStage(e.progress, total)));

        int release = d.getResources().getPowerRelease();
        // A surge begins when progress reaches the scheduled point and no surge is running.
        if (e.surgeAge < 0 && e.progress >= e.nextSurge) {
            // The surge moves release by 20, upward if that stays within the maximum.
            int max = d.getMaxPowerRelease();
            // Example: calm 90, max 100 gives 70, since 110 would pass the max; calm 10, max 100
            // gives 30.
            int surge = e.calm + 20 <= max ? e.calm + 20 : Math.max(0, e.calm - 20);
            d.getResources().setPowerRelease(surge);
            NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(p), p);
            e.surgeAge = 0;
            p.m_284548_().m_8767_(ParticleTypes.f_175830_, p.m_20185_(), p.m_20186_() + 1,
                    p.m_20189_(), 20, 0.5, 0.6, 0.5, 0.05);
            p.m_284548_().m_5594_(null, p.m_20183_(), net.minecraft.sounds.SoundEvents.f_276532_,
                    net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 0.8F);
        } else if (e.surgeAge >= 0) {
            e.surgeAge += 5;
            // Returning to within tolerance of calm ends the surge and schedules the next one from
            // the current progress.
            if (Math.abs(release - e.calm) <= TrainingConfig.releaseTolerance()) {
                e.surgeAge = -1;
                e.nextSurge = e.progress + TrainingPatterns.surgeGap(p.m_217043_().m_188500_(), heavy);
                p.m_284548_().m_5594_(null, p.m_20183_(), net.minecraft.sounds.SoundEvents.f_144243_,
                        net.minecraft.sounds.SoundSource.PLAYERS, 0.8F, 1.2F);
            } else if (e.surgeAge % 60 == 0) {
                p.m_5661_(lesson("meditate.surge_wait")
                        .m_6881_().m_130940_(net.minecraft.ChatFormatting.GOLD), true);
            }
        }
        // task becomes a percentage and total is fixed at 100 for the panel. Example: progress 600
        // of 1200 gives 50.
        e.task = e.progress * 100 / Math.max(1, total);
        e.total = 100;
        return e.progress >= total ? 1 : 0;
    }

    /** Best partial mastery after leaving the meditation early: the score
    can never reach 100 before the full duration, so a short sit is never a pass. */
    private static void recordMeditation(ServerPlayer p, Exercise e, int total) {
        // Example: 1190 of 1200 ticks gives 99, and even a full count is capped at 99.
        best(record(p), e.module, Math.min(99, e.progress * 100 / Math.max(1, total)));
    }

    /**
     * The tea chore. Two steps: hold the release steady at the kettle, then carry
     * the cup back to the teacher without sprinting, leaving the ground or
     * moving too fast.
     */
    private static int tea(ServerPlayer p, StatsData d, Exercise e, Entity npc) {
        // The kettle is the first control point found around the teacher.
        Vec3 kettle = e.points.get(0);
        // Movement since the previous call (5 ticks earlier); zero on the first call.
        Vec3 moved = e.lastPosition == null ? Vec3.f_82478_ : p.m_20182_().m_82546_(e.lastPosition);
        e.lastPosition = p.m_20182_();
        if (e.step == 0) {
            p.m_284548_().m_8624_(p, ParticleTypes.f_123796_, false,
                    kettle.f_82479_, kettle.f_82480_ + 0.5, kettle.f_82481_, 2, 0.1, 0.1, 0.1, 0.01);
            // The kettle counts as reached within a squared distance of 2.25.
            boolean at = p.m_20182_().m_82557_(kettle) <= 2.25; // within 1.5 of the kettle
            boolean steady = at && DivineTrainingRules.controlled(
                    d.getResources().getPowerRelease(), TEA_RELEASE, true, p.m_20096_());
            if (steady) {
                e.held += 5;
                // cued = 1 marks that a hold has begun, so slips are only counted after that.
                if (e.cued != 1) e.cued = 1;
            } else {
                e.held = 0;
            }
            if (e.cued == 1 && e.hold.slipped(steady, 5, TrainingConfig.releaseGrace())) {
                // Slipping out of the window after holding counts as a mistake.
                e.errors++;
                e.cued = -1;
            }
            // TEA_HOLD of 100 ticks means 20 steady calls in a row; any unsteady call resets the
            // count.
            if (e.held >= TEA_HOLD) {
                e.step = 1;
                e.held = 0;
                send(p, false, lesson("tea.serve"));
            }
        } else {
            // Spilling means sprinting, leaving the ground, or a horizontal move per call larger
            // than 1.3 (compared squared).
            boolean failed = p.m_20142_() || !p.m_20096_() || moved.m_165925_() > 1.3 * 1.3;
            if (failed) {
                // Spilled: back to the kettle.
                e.step = 0;
                e.errors++;
                e.cued = -1;
                send(p, false, lesson("tea.spilled"));
            } else if (p.m_20280_(npc) <= 6.25) {
                return 1;
            }
        }
        // Progress for the panel: kettle, then serving.
        e.task = e.step;
        e.total = 2;
        e.budget = 99; // spills never fail the chore
        return 0;
    }

    /** Find four dry standing spots around the teacher, trying radii 4 to 10 in each
     * cardinal direction. */
    static List<Vec3> controlPoints(ServerPlayer player, Entity npc) {
        // Searches outward: for each radius from 4 to 10, one spot is tried per direction. The
        // list stops growing once four are found.
        List<Vec3> found = new ArrayList<>();
        ServerLevel level = player.m_284548_();
        for (int radius : new int[]{4, 6, 8, 10}) {
            for (int[] direction : POINTS) {
                // Only the direction's sign is used, so the offset is the radius along one axis.
                BlockPos raw = npc.m_20183_().m_7918_(Integer.signum(direction[0]) * radius,
                        0, Integer.signum(direction[1]) * radius);
                // Skips positions that the level or its border check rejects.
                if (!level.m_46805_(raw) || !level.m_6857_().m_61937_(raw)) continue;
                BlockPos top = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, raw);
                // Two candidates per spot, in order: at the teacher's height, then at the
                // heightmap top. The first that passes wins.
                for (BlockPos feet : List.of(raw, top)) {
                    // A candidate passes when it is within 6 blocks of the teacher's height, has
                    // no fluid below, at the feet or at the head, has a solid collision shape
                    // below, and has an empty collision at the feet and the head.
                    if (Math.abs(feet.m_123342_() - npc.m_20186_()) > 6.0
                            || !level.m_6425_(feet.m_7495_()).m_76178_()
                            || !level.m_6425_(feet).m_76178_()
                            || !level.m_6425_(feet.m_7494_()).m_76178_()
                            || level.m_8055_(feet.m_7495_()).m_60812_(level, feet.m_7495_()).m_83281_()
                            || !level.m_8055_(feet).m_60812_(level, feet).m_83281_()
                            || !level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_()) continue;
                    Vec3 target = Vec3.m_82539_(feet);
                    // Each spot must be at least 2 blocks (squared 4) from those already found, so
                    // points never stack.
                    if (found.stream().anyMatch(other -> other.m_82557_(target) < 4.0)) continue;
                    DMZSparking.LOGGER.info(
                            "[GodKi] control point for {}: feet={}, below={}, atFeet={}, head={}, playerY={}, onGround={}, rule=standingAndDry:true",
                            player.m_36316_().getName(), feet,
                            level.m_8055_(feet.m_7495_()).m_60734_(), level.m_8055_(feet).m_60734_(),
                            level.m_8055_(feet.m_7494_()).m_60734_(), player.m_20186_(), player.m_20096_());
                    found.add(target);
                    // Only one candidate per direction and radius is accepted.
                    break;
                }
                if (found.size() == POINTS.length) return found;
            }
        }
        // Fewer than four spots are returned as is; action refuses when the count is short.
        return found;
    }

    public static void markTrial(Entity opponent) {
        opponent.getPersistentData().m_128379_(TRIAL, true);
    }

    /** Active form and stack form of the character, as one string. */
    private static String stance(StatsData d) {
        // Example result: "groupA:stage1|stackGroup:stage2".
        var c = d.getCharacter();
        return c.getActiveFormGroup() + ":" + c.getActiveForm() + "|"
                + c.getActiveStackFormGroup() + ":" + c.getActiveStackForm();
    }

    /** Remember the player's forms on the trial opponent, so a change during the
     * fight can be detected afterwards. */
    public static void snapshotTrial(ServerPlayer p, Entity opponent) {
        StatsData d = data(p);
        // Stored on the opponent, so trialChanged can compare after the fight.
        if (d != null) opponent.getPersistentData().m_128359_(
                "dmzsparking_divine_stance", stance(d));
    }

    public static boolean trialChanged(ServerPlayer p, Entity opponent) {
        StatsData d = data(p);
        // Missing stats count as a change.
        return d == null || !opponent.getPersistentData()
                .m_128461_("dmzsparking_divine_stance").equals(stance(d));
    }

    public static boolean trial(Entity opponent) {
        // Null opponents are never trials.
        return opponent != null && opponent.getPersistentData().m_128471_(TRIAL);
    }

    /** Finish a stored trial fight: a victory by an unfused player completes the form
     * trial (4) or grants the application skill (5); anything else asks to retry. */
    public static void completed(ServerPlayer p, boolean victory) {
        CompoundTag saved = record(p);
        // Runs only when the record holds a stored trial kind.
        if (!saved.m_128425_("pruefung", 3)) return;
        int kind = saved.m_128451_("pruefung");
        // The kind is removed before the outcome is judged, so one fight yields at most one reward
        // or retry.
        saved.m_128473_("pruefung");
        StatsData d = data(p);
        if (!victory || d == null || d.getStatus().isFused()
                || d.getStatus().getFusionPartnerUUID() != null) {
            announce(p, "divine.training.retry");
            return;
        }
        // Kind 4 finishes the form trial; kind 5 grants the application skill, but only when
        // Divine Ki is learned.
        if (kind == 4) {
            GodKiForms.complete(p);
        } else if (kind == 5 && GodKiRules.learned(d)) {
            grant(d, "godkienhancement");
            sync(p);
            announce(p, "divine.training.application_earned");
        } else {
            announce(p, "divine.training.retry");
        }
    }

    /**
     * Called when a lesson ends. A failure or missing stats gives "retry"; a success sets the
     * module bit and stores the score as a best.
     */
    static void lessonResult(ServerPlayer p, int module, boolean success, int score) {
        StatsData d = data(p);
        if (!success || d == null) {
            send(p, false, text("retry"));
            return;
        }
        CompoundTag saved = record(p);
        saved.m_128405_("module", DivineTrainingRules.completed(saved.m_128451_("module"), module, true));
        best(saved, module, score);
        // The exam (3) grants Divine Ki the first time an unfused player passes it; other modules
        // just report a pass.
        if (module == 3 && !GodKiRules.learned(d) && !d.getStatus().isFused()
                && d.getStatus().getFusionPartnerUUID() == null) {
            grant(d, "divineki");
            sync(p);
            announce(p, "divine.training.earned");
            com.nornelio.dmzsparking.story.Present.chapter(p, text("notification"),
                    Component.m_237115_("skill.dragonminez.divineki"), text("earned"));
        } else {
            send(p, false, text("passed"));
        }
    }

    private static Component text(String key) {
        return Component.m_237115_("divine.training." + key);
    }

    /** Whether the player is in one of the seated meditation lessons. */
    public static boolean releaseSitting(java.util.UUID player) {
        // True only for modules 8 and 9 while their exercise is in ACTIVE.
        Exercise e = ACTIVE.get(player);
        return e != null && (e.module == 8 || e.module == 9);
    }

    /** The ki charge and lower release key names, in that order. */
    static Object[] releaseKeys() {
        // Key-name components used as the last two arguments of the surge status line.
        return new Object[]{
                Component.m_237117_("key.dragonminez.ki_charge"),
                Component.m_237117_("key.dragonminez.lower_release")};
    }

    /**
     * Keys under "training.dmzsparking."; text uses "divine.training." instead.
     */
    static Component lesson(String key) {
        return Component.m_237115_("training.dmzsparking." + key);
    }

    public static void announce(ServerPlayer p, String key) {
        send(p, false, Component.m_237115_(key));
    }

    /** Send a live line to the panel without a notice. */
    static void hud(ServerPlayer p, Component line) {
        // An empty notice together with an explicit live line.
        send(p, false, Component.m_237119_(), line);
    }

    private static void send(ServerPlayer p, boolean open, Component notice) {
        send(p, open, notice, null);
    }

    private static List<TrainingRow> rows(ServerPlayer p, StatsData d, GodKiForms.View form) {
        // One row per module in DivineTrainingRules.ORDER, then instinct rows, then the Rosé row
        // for Saiyans; markCurrent picks the highlighted one.
        CompoundTag saved = record(p);
        CompoundTag best = saved.m_128469_(BEST);
        int mask = saved.m_128451_("module");
        boolean divine = GodKiRules.learned(d);
        boolean application = d.getSkills().getSkillLevel("godkienhancement") > 0;
        boolean dodged = InstinctTraining.dodged(p);
        java.util.List<TrainingRow> rows = new ArrayList<>();
        List<TrainingRow.Req> basics = basics(p, d, "whis");
        for (int l : DivineTrainingRules.ORDER) {
            boolean chore = l == 10 || l == 11;
            // The exam and application rows count as done from their skills. The form row (4) is
            // never marked done here. Every other row reads its bit from the mask.
            boolean done = l == 3 ? divine : l == 5 ? application
                    : l == 4 ? false : DivineTrainingRules.has(mask, l);
            // A row is open when mayStart allows it; the form row also needs the form trial to be
            // ready.
            boolean open = DivineTrainingRules.mayStart(l, mask, divine, application, dodged)
                    && (l != 4 || form.ready());
            // Chores are never locked: status 4 until done once.
            int status = chore ? (done ? 3 : 4) : done ? 3 : open ? 1 : 0;
            rows.add(new TrainingRow(l, "training.dmzsparking.whis." + DivineTrainingRules.key(l),
                    status, best.m_128451_(DivineTrainingRules.key(l)), Component.m_237119_(),
                    reqs(p, d, l, form, basics,
                            DivineTrainingRules.prerequisites(l, mask, divine, application, dodged))));
        }
        rows.addAll(InstinctTraining.whisRows(p, d));
        if ("saiyan".equals(d.getCharacter().getRaceName())) rows.add(roseRow(d));
        return TrainingRow.markCurrent(rows);
    }

    /** The Rosé row: its requirements are listed, but this panel cannot start it. */
    private static TrainingRow roseRow(StatsData d) {
        // Three listed requirements: Divine Ki learned, the quest step done, and an EVIL alignment
        // band, with the alignment value shown.
        int alignment = d.getResources().getAlignment();
        List<TrainingRow.Req> reqs = List.of(
                new TrainingRow.Req(GodKiRules.learned(d), lesson("req.divine")),
                new TrainingRow.Req(MasterTrials.questDone(d,
                        "dmzsparking_s4_black:12"), lesson("req.rose_black")),
                new TrainingRow.Req(com.dragonminez.common.alignment.AlignmentBand.fromValue(alignment)
                        == com.dragonminez.common.alignment.AlignmentBand.EVIL, Component.m_237110_(
                        "training.dmzsparking.req.rose_evil", alignment)));
        // Marked done (3) once the evil divine forms skill is learned, otherwise locked (0). The
        // panel never makes it startable.
        int status = d.getSkills().getSkillLevel("evildivineforms") > 0 ? 3 : 0;
        return new TrainingRow(200, "training.dmzsparking.whis.rose",
                status, 0, lesson("rose.no_teacher"), reqs);
    }

    private static List<TrainingRow.Req> reqs(ServerPlayer p, StatsData d, int l, GodKiForms.View form,
                                              List<TrainingRow.Req> basics, java.util.Map<String, Boolean> rules) {
        // Each row starts with the shared basics, then the prerequisite rules, then
        // module-specific needs.
        List<TrainingRow.Req> out = new ArrayList<>(basics);
        out.addAll(TrainingRow.reqs(rules));
        boolean full = d.getResources().getPowerRelease() >= 100;
        if (l == 4) {
            out.add(new TrainingRow.Req(form.ready(), form.requirements()));
            out.add(new TrainingRow.Req(full, lesson("req.release")));
        } else if (l == 5) {
            // The application lesson checks the form currently active.
            String group = d.getCharacter().getActiveFormGroup();
            String stage = d.getCharacter().getActiveForm();
            out.add(new TrainingRow.Req(GodKiRules.eligible(group, stage)
                    && d.getCharacter().getFormMasteries().getMastery(group, stage) >= 50.0,
                    lesson("req.application_form")));
            out.add(new TrainingRow.Req(full, lesson("req.release")));
        } else if (l == 11) {
            // Shows the current dinner wish, met when it is in the main hand.
            var dish = DISHES[Math.floorMod(record(p).m_128451_("hausarbeit_wunsch"),
                    DISHES.length)];
            out.add(new TrainingRow.Req(p.m_21120_(net.minecraft.world.InteractionHand.MAIN_HAND)
                    .m_150930_(dish),
                    Component.m_237110_("training.dmzsparking.req.dish", dish.m_41466_())));
        } else {
            // Drills and chores other than 4, 5 and 11 show the base-form-on-ground requirement
            // that action enforces.
            out.add(new TrainingRow.Req(base(d) && p.m_20096_(), lesson("req.base")));
            // The exam needs its room.
            if (l == 3) {
                out.add(new TrainingRow.Req(TrainingLessons.room(p), lesson("req.exam_room")));
            }
            // The tea chore needs clean water in the main hand.
            if (l == 10) {
                out.add(new TrainingRow.Req(holdsWater(p), lesson("req.water")));
            }
        }
        return out;
    }

    private static boolean holdsWater(ServerPlayer p) {
        net.minecraft.world.item.ItemStack hand = p.m_21120_(
                net.minecraft.world.InteractionHand.MAIN_HAND);
        // Mirrors takeWater without consuming anything. && binds tighter than ||, so a bucket
        // alone is enough, while a bottle also needs the potion check.
        return hand.m_150930_(net.minecraft.world.item.Items.f_42447_)
                || hand.m_150930_(net.minecraft.world.item.Items.f_42589_)
                && PotionUtils.m_43579_(hand) == Potions.f_43599_;
    }

    /** Sends the panel state; {@code liveLine}, when given, replaces the live line
     *  computed from the running exercise. */
    private static void send(ServerPlayer p, boolean open, Component notice, Component liveLine) {
        // Builds the whole panel state from the record, the exercise and the other trainers, and
        // sends it to the player.
        Panel panel = PANELS.get(p.m_20148_());
        StatsData d = data(p);
        // Without stats data nothing is sent.
        if (d == null) return;
        Entity npc = panel == null ? null : p.m_284548_().m_8791_(panel.teacher());
        Exercise e = ACTIVE.get(p.m_20148_());
        GodKiForms.View form = GodKiForms.view(d);
        boolean assessing = InstinctTraining.assessing(p);
        boolean lessonRunning = TrainingLessons.running(p);
        // While an assessment or a lesson runs, the panel points at the sparring figure instead of
        // the panel's teacher.
        if (assessing || lessonRunning) npc = SparringService.trainingFigure(p);
        Component live = liveLine != null ? liveLine
                : e == null ? Component.m_237119_() : live(p, d, e);
        // The active module is the stored trial kind during an assessment, the lesson's module
        // during a lesson, the exercise module otherwise, or -1.
        int active = assessing ? record(p).m_128451_("pruefung")
                : lessonRunning ? TrainingLessons.module(p)
                : e == null ? -1 : e.module;
        // Without a panel, a zero UUID stands in for the token and -1 for the NPC id.
        DivineTrainingNet.send(p, new DivineTrainingNet.State(open,
                npc == null ? -1 : npc.m_19879_(), panel == null ? new UUID(0, 0) : panel.token(),
                GodKiRules.learned(d), GlindDivinity.hasDivineKi(d),
                d.getSkills().getSkillLevel("godkienhancement") > 0,
                record(p).m_128451_("module"), active,
                assessing ? InstinctTraining.assessmentHits(p)
                        : e == null ? 0 : e.task,
                assessing ? 10 : (e == null ? 0 : e.total), assessing ? InstinctTraining.assessmentPressure(p) : 0,
                assessing ? InstinctTraining.assessmentTaken(p) : (e == null ? 0 : e.errors),
                notice, form.name(), form.requirements(), form.ready(),
                rows(p, d, form), live));
    }

    /** One status line for the running exercise. */
    static Component live(ServerPlayer p, StatsData d, Exercise e) {
        // Chooses the status line by module; modules 8, 9 and any unlisted module fall to the
        // meditation lines.
        int release = d.getResources().getPowerRelease();
        return switch (e.module) {
            case 0 -> {
                int target = DivineTrainingRules.RELEASES[e.task % DivineTrainingRules.RELEASES.length];
                yield Component.m_237110_("training.dmzsparking.live.hold_window",
                        target, TrainingConfig.releaseTolerance(),
                        releaseState(release, target, p.m_20096_(), e.hold),
                        e.task, e.total, e.errors, e.budget + 1);
            }
            case 1 -> {
                int target = DivineTrainingRules.MOVE_RELEASES[e.task % DivineTrainingRules.MOVE_RELEASES.length];
                yield Component.m_237110_("training.dmzsparking.live.run_window",
                        target, TrainingConfig.releaseTolerance(),
                        releaseState(release, target, true, e.hold),
                        e.task, e.total, e.errors, e.budget + 1);
            }
            case 2 -> Component.m_237110_("training.dmzsparking.live.signal",
                    e.signal < 0 ? lesson("signal.wait") : lesson("signal." + e.signal), e.task, e.total, e.errors, e.budget + 1);
            case 10 -> e.step == 0
                    ? Component.m_237110_("training.dmzsparking.live.tea_window", lesson("tea.kettle"),
                            TEA_RELEASE, TrainingConfig.releaseTolerance(),
                            releaseState(release, 35, p.m_20096_(), e.hold))
                    : lesson("tea.serve");
            default -> !e.seated ? lesson("meditate.sit")
                    : e.surgeAge >= 0
                    ? Component.m_237110_("training.dmzsparking.live.surge", e.calm, release,
                            releaseKeys()[0], releaseKeys()[1])
                    : Component.m_237110_("training.dmzsparking.live.calm", e.task, e.gross);
        };
    }

    /** Colour-coded release status: inside the window, inside but needing to land,
     *  still settling, or outside with the remaining grace in seconds. */
    static Component releaseState(int release, int target, boolean grounded,
                                          DivineTrainingRules.ReleaseHold hold) {
        // Checks run in order: inside the window, inside but airborne, still settling, and
        // otherwise outside with the grace left.
        if (DivineTrainingRules.controlled(release, target, true, grounded)) {
            return Component.m_237110_("training.dmzsparking.live.inside", release)
                    .m_130940_(net.minecraft.ChatFormatting.GREEN);
        }
        if (!grounded && DivineTrainingRules.controlled(release, target, true, true)) {
            return Component.m_237110_("training.dmzsparking.live.land", release)
                    .m_130940_(net.minecraft.ChatFormatting.YELLOW);
        }
        if (hold.settling() > 0) {
            // (ticks + 19) / 20 rounds up to whole seconds. Example: 21 ticks shows 2 and 20 shows
            // 1.
            return Component.m_237110_("training.dmzsparking.live.adjust",
                            release, (hold.settling() + 19) / 20)
                    .m_130940_(net.minecraft.ChatFormatting.YELLOW);
        }
        // The grace left cannot go below 0, so the shown seconds never turn negative.
        int left = Math.max(0, TrainingConfig.releaseGrace() - hold.outside());
        return Component.m_237110_("training.dmzsparking.live.outside",
                        release, (left + 19) / 20)
                .m_130940_(net.minecraft.ChatFormatting.RED);
    }

    /**
     * Removes every per-player entry.
     */
    private static void forget(UUID id) {
        ACTIVE.remove(id);
        PANELS.remove(id);
        LAST_ACTION.remove(id);
        REFRESHED.remove(id);
        GRAVITY.remove(id);
    }

    @SubscribeEvent
    public static void interrupted(LivingHurtEvent e) {
        // Any positive damage during an exercise stops it with the paused notice.
        if (e.getEntity() instanceof ServerPlayer p && e.getAmount() > 0F
                && ACTIVE.containsKey(p.m_20148_())) {
            stop(p, true);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Stop runs first so meditation restores the release, then every map entry for the player
        // is removed.
        if (e.getEntity() instanceof ServerPlayer p) stop(p, false);
        forget(e.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void died(LivingDeathEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) stop(p, false);
        forget(e.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void world(PlayerEvent.PlayerChangedDimensionEvent e) {
        // A dimension change stops the exercise but keeps the panel and the cooldown clocks.
        if (e.getEntity() instanceof ServerPlayer p) stop(p, false);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        // Clears every static map when the server stops, so nothing carries over to the next run
        // in the same process.
        ACTIVE.clear();
        PANELS.clear();
        LAST_ACTION.clear();
        REFRESHED.clear();
        GRAVITY.clear();
    }
}
