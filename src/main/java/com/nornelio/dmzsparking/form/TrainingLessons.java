/*
 * Runs scripted training lessons for server players against a sparring teacher, keeping one Run
 * per player in a static map keyed by the player's id. start asks the sparring service to open a
 * bout, then builds and stores a Run set up for the lesson kind. The end-of-tick handler drives
 * the kind's own logic: target practice, a four-leg exam, telegraphed attack patterns, the ego
 * lessons or the final bout. It also fails the run once errors pass the budget and refreshes a HUD
 * line every fifth tick. The damage and target-hit hooks feed hits back into the run; pass and
 * fail only mark it and hand off to the sparring service, while ended removes the run, despawns
 * its targets and reports a score.
 */
package com.nornelio.dmzsparking.form;

import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.TriggerAnimationS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.arena.ArenaSpawnGuard;
import com.nornelio.dmzsparking.divine.UltraEgoFuel;
import com.nornelio.dmzsparking.divine.UltraInstinctEvasion;
import com.nornelio.dmzsparking.hud.StatusBoard;
import com.nornelio.dmzsparking.sparring.SparringArena;
import com.nornelio.dmzsparking.sparring.SparringService;
import com.nornelio.dmzsparking.sparring.SparringStats;
import com.nornelio.dmzsparking.story.OverhaulQuests;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Vector3f;

/**
 * Scripted training lessons run against a sparring teacher: Whis' lessons, the Ultra Ego
 * lessons and Beerus' final bout. One run at a time per player; the sparring service owns
 * the bout and leaving it.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class TrainingLessons {

    /** Persistent-data key tying a summoned target to the player who owns it. */
    static final String TARGET = "dmzsparking_training_target";

    /**
     * The lesson kinds; step is the module number handed to the result reporters. whis() compares
     * declaration order, so TARGETS through MASTERED spar against Whis and use the Whis HUD, and
     * moving a constant across MASTERED changes that. instinct() marks the three attack-pattern
     * lessons.
     */
    public enum Kind {
        TARGETS(7), EXAM(3),
        DODGE(0), SIGN(1), MASTERED(2),
        UE_TARGETS(0), UE_READING(1), UE_MASTERY(2), FINAL(6);

        /**
         * Steps repeat across kinds (DODGE and UE_TARGETS are both 0), so a step alone does not
         * name a lesson; ended and hud pick the reporter by the kind itself.
         */
        final int step;

        Kind(int step) {
            this.step = step;
        }

        boolean whis() {
            return ordinal() <= MASTERED.ordinal();
        }

        boolean instinct() {
            return this == DODGE || this == SIGN || this == MASTERED;
        }
    }

    /**
     * Entity type spawned for every target and pillar; when the registry has no such type, spawn
     * returns null and the lesson fails with the ground message.
     */
    private static final ResourceLocation MACHINE =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "punch_machine");

    /**
     * Role codes kept in Run.roles: only a RED target may be struck, and hitting a BLUE or a
     * PILLAR counts as an error.
     */
    private static final int RED = 0;
    private static final int BLUE = 1;
    private static final int PILLAR = 2;

    /**
     * Mutable state of one lesson, shared by all the kind-specific handlers; each kind reads only
     * the fields it needs and leaves the rest at their defaults.
     */
    private static final class Run {
        final Kind kind;
        final UUID player;
        final UUID opponent;
        /**
         * World tick at which the lesson goes live; start sets it 80 ticks ahead, and tick returns
         * early until then.
         */
        final long begins;
        /**
         * Seeded once from the player's random source; it drives colour swaps, combo lengths,
         * pattern choice and attack variants.
         */
        final Random random;

        TrainingPatterns.Plan plan;
        /**
         * Total mistakes, compared with budget on every tick; the run fails once errors exceed
         * budget, so a budget of 2 tolerates two mistakes and fails on the third, which is why the
         * HUD shows budget + 1 as the limit.
         */
        int errors;
        int sectionErrors;
        int section;
        int combo;
        int counters;
        int done;
        int needed;
        int budget;
        int phase;
        int round;
        int roundOpenings;
        /**
         * Last pattern drawn, -1 before the first draw so the first pick is unrestricted; it
         * carries over between combos.
         */
        int lastPattern = -1;
        /**
         * Pattern kinds (0 to 2) still waiting in the current combo, drained by one windup at a
         * time.
         */
        final ArrayDeque<Integer> queue = new ArrayDeque<>();

        TrainingPatterns.Attack attack;
        /**
         * Tick on which the pending attack resolves; nextAt is the earliest tick for the next
         * windup.
         */
        long strikeAt;
        long nextAt;
        /**
         * Bounds of the counter window, -1 while no window is open; patterns waits out windowUntil
         * before counting the combo.
         */
        long windowFrom = -1;
        long windowUntil = -1;
        /**
         * Starts at -40 so the first counter punishment in the final bout is never held back by
         * the half-second throttle.
         */
        long lastError = -40;
        boolean windowUsed;

        /**
         * Membership in roles is what makes a target belong to this run; hitTarget and join remove
         * or refuse any tagged entity missing from it.
         */
        final Map<UUID, Integer> roles = new HashMap<>();
        /**
         * Ultra Ego marker id mapped to its pillar id, so the pillars can be despawned together
         * once the last marker breaks.
         */
        final Map<UUID, UUID> pillarOf = new HashMap<>();
        /**
         * Tick of the last counted touch on each target, used to merge multi-hit moves into one.
         */
        final Map<UUID, Long> lastHitOn = new HashMap<>();

        /**
         * Target id mapped to the tick until which hits on it are ignored after its colour
         * changed.
         */
        final Map<UUID, Long> grace = new HashMap<>();
        long swapAt;
        /**
         * Source id of the first technique that broke an Ultra Ego marker; null until then, when
         * any technique is accepted.
         */
        String technique;
        boolean placed;

        /**
         * 2 while Beerus holds his counter stance, otherwise 1 (0 before the final bout first sets
         * it); counterAt 0 means no stance is scheduled yet.
         */
        int stance;
        long stanceEnds;
        long counterAt;
        boolean counterTold;
        boolean comboHit;

        /**
         * Ego level built by the teacher's hits and lowered by retreat and venting; barTarget
         * stays -1 until a full ego fixes the health bar to reach.
         */
        double ego;
        double barTarget = -1;
        /**
         * Consecutive ticks spent away from the teacher, reset to 0 on each tick spent close.
         */
        int far;
        int held;
        /**
         * Power release seen on the previous tick, -1 until the first reading, so venting never
         * triggers on the first tick.
         */
        int lastRelease = -1;
        boolean frenzy;

        /**
         * The exam's current leg; null between legs, which makes exam build the next one.
         */
        GodKiTraining.Exercise drill;
        /**
         * Control points for the exam's second leg, found around the teacher at start.
         */
        List<Vec3> marks = List.of();

        /**
         * True by default so the teacher stands still; only the two reading and mastery lessons
         * and the final bout set it false.
         */
        boolean frozen = true;
        boolean passed;
        Component why;

        Run(Kind kind, UUID player, UUID opponent, long begins, long seed) {
            this.kind = kind;
            this.player = player;
            this.opponent = opponent;
            this.begins = begins;
            this.random = new Random(seed);
        }
    }

    /**
     * One run per player id, touched only from server-side handlers and emptied when the server
     * stops.
     */
    private static final Map<UUID, Run> RUNS = new HashMap<>();

    private TrainingLessons() {
    }

    public static boolean running(ServerPlayer p) {
        return RUNS.containsKey(p.m_20148_());
    }

    /** True when {@code body} is the teacher of the player's running lesson. */
    public static boolean opposes(UUID player, UUID body) {
        Run r = RUNS.get(player);
        return r != null && body.equals(r.opponent);
    }

    /** The player is in a lesson, in a spar, or inside a sparring arena. */
    static boolean room(ServerPlayer p) {
        return running(p) || SparringService.isSparring(p.m_20148_())
                || SparringArena.findCentre(p.m_284548_(), p) != null;
    }

    /** Module number of the running lesson; {@code -1} while none runs. */
    static int module(ServerPlayer p) {
        // EXAM reports 3 and TARGETS 7, the same values as their steps; every other kind reports
        // its step.
        Run r = RUNS.get(p.m_20148_());
        return r == null ? -1 : r.kind == Kind.EXAM ? 3 : r.kind == Kind.TARGETS ? 7 : r.kind.step;
    }

    /**
     * Null when the player has no stats capability; tick then skips the lesson logic for that
     * tick.
     */
    private static StatsData data(ServerPlayer p) {
        return StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
    }

    /**
     * Every message and HUD line uses a translation key under the training.dmzsparking prefix.
     */
    private static MutableComponent lesson(String key, Object... args) {
        return Component.m_237110_("training.dmzsparking." + key, args);
    }

    /** Returns a refusal, or null once the bout is set up and the run begins. */
    public static Component start(ServerPlayer p, Kind kind) {
        // Refuses before touching the sparring service, so a second start cannot open a second
        // bout.
        if (RUNS.containsKey(p.m_20148_())) {
            return Component.m_237115_("message.dmzsparking.sparring.busy");
        }
        // Whis kinds spar against the "whis" opponent and the rest against "beerus", each with its
        // own saga key.
        Component why = SparringService.start(p, kind.whis() ? "whis" : "beerus",
                kind.whis() ? "saga_whis" : "saga_beerus");
        if (why != null) {
            return why;
        }
        // The trial mark returns the teacher's id; when it fails, the bout just opened is left
        // again so the service does not keep a spar with no run behind it.
        UUID enemy = kind.whis()
                ? SparringService.markInstinctTrial(p) : SparringService.markCareerTrial(p);
        if (enemy == null) {
            SparringService.playerLeft(p);
            return lesson("start_failed");
        }
        // Lead-in of 60 + 20 = 80 ticks, about four seconds at twenty ticks a second, before tick
        // starts driving the run.
        long now = p.m_284548_().m_46467_();
        Run r = new Run(kind, p.m_20148_(), enemy,
                now + 60 + 20,
                p.m_217043_().m_188505_());
        // Per-kind setup. TARGETS wants four reds broken out of six targets with three reds
        // placed, so one spare must turn red along the way, and it tolerates two errors.
        switch (kind) {
            case TARGETS -> {
                r.needed = 4;
                r.budget = 2;
            }
            case EXAM -> {
                // Control points are looked up only when the teacher is a Mob; otherwise the list
                // stays empty and examRefusal judges that count.
                r.budget = 3;
                r.marks = p.m_284548_().m_8791_(enemy) instanceof Mob m
                        ? GodKiTraining.controlPoints(p, m) : List.of();
                String refused = DivineTrainingRules.examRefusal(r.marks.size());
                if (refused != null) {
                    SparringService.playerLeft(p);
                    return lesson(refused);
                }
                // Leg to resume from saved progress; leg 3 is the target leg, which exam itself
                // never announces on entry, so the board is shown here.
                r.phase = GodKiTraining.examPhase(p);
                if (r.phase > 0) {
                    // A resumed exam names the leg it picks up at.
                    p.m_5661_(lesson("exam.resume", r.phase + 1,
                            4).m_130940_(ChatFormatting.YELLOW), false);
                    if (r.phase == 3) {
                        board(p, lesson("exam.phase.3"));
                    }
                }
            }
            case DODGE, SIGN, MASTERED -> {
                // The plan's windups run from the configured first value to the configured last
                // one across its sections.
                r.plan = InstinctRules.plan(kind.step,
                        TrainingConfig.get(TrainingConfig.WINDUP_FIRST),
                        TrainingConfig.get(TrainingConfig.WINDUP_LAST));
                r.budget = Integer.MAX_VALUE;  // the plan decides these, not errors
            }
            case UE_TARGETS -> {
                // Four markers are placed per set, each with a pillar, so eight broken markers
                // means clearing two full sets.
                r.needed = 8;
                r.budget = 2;
            }
            case UE_READING -> {
                r.budget = Integer.MAX_VALUE;
                r.frozen = false;           // the teacher moves and fights here
            }
            case UE_MASTERY -> {
                r.budget = Integer.MAX_VALUE;
                r.frozen = false;
            }
            case FINAL -> {
                r.budget = Integer.MAX_VALUE;
                r.frozen = false;
            }
        }
        // Beerus' health, melee and ki come from the configured factor; OverhaulQuests.defend
        // receives the melee figure after any film scaling.
        if (kind == Kind.FINAL && p.m_284548_().m_8791_(enemy) instanceof LivingEntity beerus) {
            double[] stats = TrainingPatterns.beerus(TrainingConfig.get(TrainingConfig.BEERUS_FACTOR));
            OverhaulQuests.Reference scale = OverhaulQuests.films();
            if (scale != null) {
                // Scale health, melee and ki to the films' reference when one is set.
                stats = new double[] {
                        stats[0] * scale.health(), stats[1] * scale.melee(), stats[2] * scale.ki()};
            }
            SparringStats.apply(beerus, stats[0], stats[1], stats[2]);
            OverhaulQuests.defend(beerus, stats[1]);
            DMZSparking.LOGGER.info("[Training] Beerus' final bout for {}: health {}, melee {}, "
                            + "ki {} (factor {} x Jiren ToP 35); set max {}", p.m_36316_().getName(),
                    stats[0], stats[1], stats[2], TrainingConfig.get(TrainingConfig.BEERUS_FACTOR),
                    beerus.m_21233_());
        }
        // Stored only after every refusal has returned, so a refused start leaves no run behind.
        RUNS.put(p.m_20148_(), r);
        return null;
    }
    // --- the heartbeat ---------------------------------------------------------

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Works once per player tick, at its end, and only for server players.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer p)) {
            return;
        }
        Run r = RUNS.get(p.m_20148_());
        if (r == null) {
            return;
        }
        // Ending from here passes goal false, so this path never reports a success.
        if (!SparringService.isSparring(p.m_20148_())) {   // the service ended the bout
            ended(p, false);
            return;
        }
        ServerLevel level = p.m_284548_();
        // While the teacher's entity cannot be found the tick is skipped, but the run stays open.
        if (!(level.m_8791_(r.opponent) instanceof Mob teacher)) {
            return;
        }
        long now = level.m_46467_();
        // Nothing moves during the lead-in set by start.
        if (now < r.begins) {
            return;
        }
        // A frozen teacher stands still and watches the player; otherwise he targets the player.
        if (r.frozen) {
            teacher.m_21557_(true);
            teacher.m_21563_().m_148051_(p);
        } else if (teacher.m_21525_()) {
            teacher.m_21557_(false);
            teacher.m_6710_(p);
        }
        if (r.kind == Kind.FINAL) {
            GodKiTraining.snapshotTrial(p, teacher);
        }

        StatsData d = data(p);
        if (d == null) {
            return;
        }
        // Dispatch by kind. UE_TARGETS checks for a pass before calling targets, so no fresh
        // marker set is spawned after the eighth marker breaks.
        switch (r.kind) {
            case TARGETS -> {
                targets(p, r, now, 6, 3, false);
                if (r.done >= r.needed) {
                    pass(p, r);
                }
            }
            case EXAM -> exam(p, d, r, teacher, now);
            case DODGE, SIGN, MASTERED -> patterns(p, r, teacher, now);
            case UE_TARGETS -> {
                if (r.done >= r.needed) {
                    pass(p, r);
                } else {
                    targets(p, r, now, 4, 4, true);
                }
            }
            case UE_READING, UE_MASTERY -> ego(p, d, r, teacher);
            case FINAL -> finalBout(p, r, teacher, now);
        }
        // A handler may have failed the run, and the service call inside fail can remove it, so
        // stop before judging errors or drawing the HUD.
        if (!RUNS.containsKey(p.m_20148_())) {
            return;
        }
        // why is already set once fail has run, so this check keeps the budget failure from firing
        // a second time.
        if (r.errors > r.budget && r.why == null) {
            fail(p, r, r.kind == Kind.EXAM ? "exam_budget" : "budget");
            return;
        }
        // The HUD line is rebuilt every fifth tick, four times a second.
        if (now % 5 == 0) {
            hud(p, r, teacher);
        }
    }

    /** Holds a line on the training status board for thirty seconds. */
    private static void board(ServerPlayer p, Component line) {
        // 30 * 20 = 600 ticks at twenty ticks a second.
        StatusBoard.show(p, StatusBoard.steps(StatusBoard.title("training"),
                line, "", 0, 0).hold(30 * 20));
    }

    /**
     * Only marks the run; it stays in RUNS until ended removes it and reports the result.
     */
    private static void pass(ServerPlayer p, Run r) {
        r.passed = true;
        SparringService.completeTrainingTrial(p);
    }

    /**
     * The reason is kept on the run and shown by ended, which prints it only when the run did not
     * succeed.
     */
    private static void fail(ServerPlayer p, Run r, String key) {
        r.why = lesson("failed." + key);
        SparringService.playerLeft(p);   // the service ends the bout
    }

    /**
     * Each error counts toward both the whole run and the current section, and stamps lastError.
     */
    private static void error(ServerPlayer p, Run r, long now, String key) {
        r.errors++;
        r.sectionErrors++;
        r.lastError = now;
        p.m_5661_(lesson("mistake." + key).m_130940_(ChatFormatting.RED), true);
    }
    // --- targets ------------------------------------------------------------------

    /**
     * Places the targets once; without pillars, every ten seconds a red and a blue trade
     * colours. Dust above each target shows its colour.
     */
    private static void targets(ServerPlayer p, Run r, long now, int total, int reds,
                                boolean pillars) {
        // Runs every tick of a target lesson; placement happens once per set, while the swap and
        // the dust repeat.
        ServerLevel level = p.m_284548_();
        if (!r.placed) {
            r.placed = true;
            // With pillars, twice the spots are needed: markers take the even indices and pillars
            // the odd ones, so four markers use spots 0, 2, 4 and 6 and their pillars spots 1, 3,
            // 5 and 7.
            List<BlockPos> spots = spots(p, pillars ? total * 2 : total);
            // Too few standable spots around the player fails the lesson instead of placing a
            // partial set.
            if (spots.size() < (pillars ? total * 2 : total)) {
                fail(p, r, "ground");
                return;
            }
            for (int i = 0; i < total; i++) {
                BlockPos at = spots.get(pillars ? i * 2 : i);
                // With pillars every marker is RED; without, the first reds targets are RED and
                // the rest BLUE, so six targets with three reds give indices 0 to 2 red and 3 to 5
                // blue.
                UUID id = spawn(level, at, p, pillars ? RED : (i < reds ? RED : BLUE), r);
                if (id == null) {
                    fail(p, r, "ground");
                    return;
                }
                if (pillars) {
                    UUID pillar = spawn(level, spots.get(i * 2 + 1), p, PILLAR, r);
                    if (pillar == null) {
                        fail(p, r, "ground");
                        return;
                    }
                    r.pillarOf.put(id, pillar);
                }
            }
            // The first swap comes 200 ticks, ten seconds, after placement.
            r.swapAt = now + 200;
        }
        // Without pillars, a red and a blue trade colours on a timer.
        if (!pillars && now >= r.swapAt) {
            r.swapAt = now + 200;
            List<UUID> red = byRole(r, RED);
            List<UUID> blue = byRole(r, BLUE);
            if (!red.isEmpty() && !blue.isEmpty()) {
                UUID a = red.get(r.random.nextInt(red.size()));
                UUID b = blue.get(r.random.nextInt(blue.size()));
                role(level, r, a, BLUE);
                role(level, r, b, RED);
                // Fifteen ticks, three quarters of a second, during which hitTarget ignores hits
                // on the two swapped targets.
                r.grace.put(a, now + 15);       // a short grace while the colours change
                r.grace.put(b, now + 15);
                level.m_5594_(null, p.m_20183_(), SoundEvents.f_12211_.m_203334_(),
                        SoundSource.NEUTRAL, 1.0F, 1.5F);
            }
        }
        // Every half second, dust above each target shows its colour.
        if (now % 10 == 0) {
            for (Map.Entry<UUID, Integer> e : r.roles.entrySet()) {
                Entity body = level.m_8791_(e.getKey());
                if (body == null) {
                    continue;
                }
                level.m_8767_(dust(e.getValue()), body.m_20185_(), body.m_20186_() + body.m_20206_()
                        + 0.4, body.m_20189_(), 4, 0.2, 0.1, 0.2, 0.0);
            }
        }
    }

    /**
     * Returns a new list, so callers may change roles while walking the result.
     */
    private static List<UUID> byRole(Run r, int role) {
        List<UUID> out = new ArrayList<>();
        r.roles.forEach((id, v) -> {
            if (v == role) {
                out.add(id);
            }
        });
        return out;
    }

    /**
     * Red for RED, blue for BLUE, and teal for anything else, which here means PILLAR.
     */
    private static ParticleOptions dust(int role) {
        return new DustParticleOptions(role == RED ? new Vector3f(1.0F, 0.15F, 0.1F)
                : role == BLUE ? new Vector3f(0.2F, 0.45F, 1.0F)
                : new Vector3f(0.3F, 1.0F, 0.9F), 1.6F);
    }

    /**
     * The map entry changes even when the entity is not loaded; the name tag is updated only when
     * the entity can be found.
     */
    private static void role(ServerLevel level, Run r, UUID id, int role) {
        r.roles.put(id, role);
        Entity e = level.m_8791_(id);
        if (e != null) {
            e.m_6593_(name(role));
        }
    }

    /**
     * The name tag tells the player what to do with the target, coloured to match its dust.
     */
    private static Component name(int role) {
        return role == RED ? lesson("target.hit").m_130940_(ChatFormatting.RED)
                : role == BLUE ? lesson("target.spare").m_130940_(ChatFormatting.BLUE)
                : lesson("target.pillar").m_130940_(ChatFormatting.AQUA);
    }

    /**
     * Candidate spots on up to three rings around the player, each ring a little wider and
     * turned; a spot needs solid ground below, room at feet and head, and two blocks to any
     * other spot.
     */
    private static List<BlockPos> spots(ServerPlayer p, int count) {
        // Example for count 6: spots 0 to 5 lie on radius 5 at multiples of 60 degrees, spots 6 to
        // 11 on radius 6 turned by 0.3 radians, and 12 to 17 on radius 7 turned by 0.6, stopping
        // early once six spots pass.
        ServerLevel level = p.m_284548_();
        BlockPos centre = p.m_20183_();
        List<BlockPos> out = new ArrayList<>();
        for (int i = 0; i < count * 3 && out.size() < count; i++) {
            // Integer division i / count gives the ring index, which widens the radius by one
            // block and turns the ring by 0.3 radians per ring.
            double a = Math.PI * 2.0 * i / count + (i >= count ? 0.3 * (i / count) : 0.0);
            double radius = 5 + i / count;
            BlockPos feet = centre.m_7918_((int) Math.round(Math.cos(a) * radius), 0,
                    (int) Math.round(Math.sin(a) * radius));
            // Below must have a non-empty collision shape, feet and head empty ones, and the
            // squared distance to each spot already chosen must be at least 4, the square of two
            // blocks.
            boolean ok = !level.m_8055_(feet.m_7495_()).m_60812_(level, feet.m_7495_()).m_83281_()
                    && level.m_8055_(feet).m_60812_(level, feet).m_83281_()
                    && level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_()
                    && out.stream().noneMatch(o -> o.m_123331_(feet) < 4);
            DMZSparking.LOGGER.info("[Training] target spot for {}: feet={}, below={}, atFeet={}, head={}, playerY={}, onGround={}, rule=standable:{}", p.m_36316_().getName(), feet, level.m_8055_(feet.m_7495_()).m_60734_(), level.m_8055_(feet).m_60734_(), level.m_8055_(feet.m_7494_()).m_60734_(), p.m_20186_(), p.m_20096_(), ok);
            if (ok) {
                out.add(feet);
            }
        }
        return out;
    }

    /**
     * Spawns one target for the run and returns its id, or null when the type is missing, is not a
     * Mob, or the level refuses it.
     */
    private static UUID spawn(ServerLevel level, BlockPos at, ServerPlayer owner, int role, Run r) {
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(MACHINE);
        Entity e = type == null ? null : type.m_20615_(level);
        if (!(e instanceof Mob mob)) {
            return null;
        }
        // Centred on the block and turned to face opposite the owner's facing.
        mob.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, owner.m_146908_() + 180.0F, 0.0F);
        mob.m_21557_(true);
        mob.m_21530_();
        // The owner tag is what hitTarget and join use to find the run that owns this target.
        mob.getPersistentData().m_128362_(TARGET, owner.m_20148_());
        mob.m_6593_(name(role));
        mob.m_20340_(true);
        ArenaSpawnGuard.ours(mob);
        // The role goes in before the entity joins the level, because join cancels any tagged
        // entity its run does not list; it is taken out again if adding fails.
        r.roles.put(mob.m_20148_(), role);
        if (!level.m_7967_(mob)) {
            r.roles.remove(mob.m_20148_());
            return null;
        }
        return mob.m_20148_();
    }

    /**
     * Despawns every target still listed, tolerating a null level, and resets the set so a later
     * targets call would place a new one.
     */
    private static void clear(ServerLevel level, Run r) {
        for (UUID id : r.roles.keySet()) {
            Entity body = level == null ? null : level.m_8791_(id);
            if (body != null) {
                body.m_146870_();
            }
        }
        r.roles.clear();
        r.pillarOf.clear();
        r.placed = false;
    }

    /**
     * Handles a hit on a training target: true for any target, false for anything else. A
     * target no run knows is removed, and only its owner's hits count.
     */
    public static boolean hitTarget(Entity machine, DamageSource source) {
        if (machine == null || !machine.getPersistentData().m_128403_(TARGET)) {
            return false;
        }
        // On the client a target hit is claimed but never counted.
        if (machine.m_9236_().f_46443_) {
            return true;
        }
        UUID owner = machine.getPersistentData().m_128342_(TARGET);
        Run r = RUNS.get(owner);
        // A target whose run is gone or no longer lists it is despawned on touch.
        if (r == null || !r.roles.containsKey(machine.m_20148_())) {
            machine.m_146870_();
            return true;
        }
        if (!(source.m_7639_() instanceof ServerPlayer p) || !p.m_20148_().equals(owner)) {
            return true;                        // someone else's swing -- not counted
        }
        long now = p.m_284548_().m_46467_();
        Long last = r.lastHitOn.get(machine.m_20148_());
        // Touches within 10 ticks of the last counted one are ignored.
        if (last != null && now - last < 10) {
            return true;                        // multi-hit moves land one counted touch
        }
        // The touch is stamped before the grace check, so a hit during grace also restarts the
        // ten-tick debounce.
        r.lastHitOn.put(machine.m_20148_(), now);
        Long grace = r.grace.get(machine.m_20148_());
        if (grace != null && now < grace) {
            return true;                        // the target just changed colour
        }
        int role = r.roles.get(machine.m_20148_());
        ServerLevel level = p.m_284548_();

        // On the Ultra Ego markers, the first technique that breaks one must break them all.
        if (role == RED && r.kind == Kind.UE_TARGETS) {
            String used = technique(source, p);
            if (!TrainingPatterns.techniqueOk(r.technique, used)) {
                error(p, r, now, "technique");
                return true;
            }
            if (r.technique == null) {
                r.technique = used;             // the first right one holds for the whole run
            }
        }

        // A red is removed from roles before it is discarded, then counted in done.
        if (role == RED) {
            r.roles.remove(machine.m_20148_());
            level.m_8767_(ParticleTypes.f_123759_, machine.m_20185_(), machine.m_20186_() + 0.8,
                    machine.m_20189_(), 16, 0.3, 0.5, 0.3, 0.02);
            level.m_5594_(null, machine.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 1.0F, 1.4F);
            machine.m_146870_();
            r.done++;
            if (r.kind == Kind.UE_TARGETS) {
                // After the last marker of a set breaks, its pillars are despawned and forgotten,
                // and placed is reset so the next targets call spawns a new set.
                if (byRole(r, RED).isEmpty()) {
                    r.pillarOf.values().forEach(id -> {
                        Entity body = level.m_8791_(id);
                        if (body != null) {
                            body.m_146870_();
                        }
                        r.roles.remove(id);
                    });
                    r.pillarOf.clear();
                    r.placed = false;      // the pillars go with the last marker; a fresh set follows
                }
            } else {
                // While more reds are needed than remain, a spare turns red.
                List<UUID> red = byRole(r, RED);
                List<UUID> blue = byRole(r, BLUE);
                // Example for TARGETS (needed 4, three reds): after the first red breaks, done is
                // 1 and two reds remain, so 4 - 1 = 3 > 2 turns a spare red; in exam leg 3, with
                // needed 3, that test never passes.
                if (r.needed - r.done > red.size() && !blue.isEmpty()) {
                    UUID turn = blue.get(r.random.nextInt(blue.size()));
                    role(level, r, turn, RED);
                    r.grace.put(turn, now + 15);
                }
            }
        } else {
            // A wrong hit costs an error but leaves the target standing with its role.
            error(p, r, now, role == PILLAR ? "pillar" : "spared");
            level.m_5594_(null, machine.m_20183_(), SoundEvents.f_12346_, SoundSource.PLAYERS, 1.0F, 0.8F);
        }
        return true;
    }

    /**
     * Names what struck a target: the direct entity's registry id (or class name when it has
     * none) for anything other than the player, otherwise melee.
     */
    private static String technique(DamageSource source, ServerPlayer p) {
        // An indirect attack is named by its projectile or other direct entity, so ki blasts and
        // melee count as different techniques.
        Entity direct = source.m_7640_();
        if (direct == null || direct == p) {
            return "melee";
        }
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(direct.m_6095_());
        return key == null ? direct.getClass().getSimpleName() : key.toString();
    }
    // --- the exam: four legs ------------------------------------------------------

    private static void exam(ServerPlayer p, StatsData d, Run r, Mob teacher, long now) {
        // The last leg places six targets with three reds and needs three broken. Before placement
        // it checks only on whole seconds and waits until the player is on the ground and six
        // spots are free.
        if (r.phase == 3) {       // the last leg: the targets
            r.needed = 3;
            if (!r.placed) {
                if (now % 20 != 0L) {
                    return;
                }
                if (!p.m_20096_() || spots(p, 6).size() < 6) {
                    p.m_5661_(lesson("exam.phase.3.wait")
                            .m_130940_(ChatFormatting.YELLOW), true);
                    return;
                }
            }
            targets(p, r, now, 6, 3, false);
            if (r.done >= r.needed) {
                pass(p, r);
            }
            return;
        }
        // The drill legs advance on every fifth tick.
        if (now % 5 != 0L) {
            return;
        }
        // Legs 0 and 1 run four items and leg 2 runs eight; only leg 1 uses the control points and
        // the configured gravity.
        if (r.drill == null) {
            int module = r.phase == 0 ? 0
                    : r.phase == 1 ? 1 : 2;
            r.drill = new GodKiTraining.Exercise(teacher.m_20148_(), module,
                    module == 1 ? r.marks : List.of());
            r.drill.total = r.phase == 0 ? 4
                    : r.phase == 1 ? 4 : 8;
            r.drill.budget = 3;
            // The drill starts from the run's running error count, so mistakes carry from leg to
            // leg.
            r.drill.errors = r.errors;
            if (module == 1) {
                GodKiTraining.gravity(p.m_20148_(), TrainingConfig.get(TrainingConfig.RUN_GRAVITY));
            }
            board(p, lesson("exam.phase." + r.phase, GodKiTraining.releaseKeys()));
            p.m_5661_(lesson("exam.phase." + r.phase, GodKiTraining.releaseKeys())
                    .m_130940_(ChatFormatting.AQUA), false);
        }
        // A negative result fails the exam, a positive one ends the leg, resets gravity and moves
        // on, and zero means the leg is still in progress.
        int result = GodKiTraining.drill(p, d, r.drill, teacher);
        r.errors = r.drill.errors;
        if (result < 0) {
            fail(p, r, "exam_budget");
        } else if (result > 0) {
            GodKiTraining.gravity(p.m_20148_(), 0.0);
            r.drill = null;
            r.phase++;
            r.done = 0;
            if (r.phase == 3) {
                board(p, lesson("exam.phase.3"));
                p.m_5661_(lesson("exam.phase.3").m_130940_(ChatFormatting.AQUA), false);
            }
        }
    }
    // --- the patterns: dodge, sign, mastered ----------------------------------------

    private static TrainingPatterns.P body(Entity e) {
        // The point tested by attacks sits at half the entity's height.
        return new TrainingPatterns.P(e.m_20185_(), e.m_20186_() + e.m_20206_() * 0.5, e.m_20189_());
    }

    /**
     * Steps through one lesson tick in order: resolve a pending attack, wait out an open counter
     * window, wait for nextAt, then start the next combo or section and wind up the next attack.
     */
    private static void patterns(ServerPlayer p, Run r, Mob teacher, long now) {
        TrainingPatterns.Plan plan = r.plan;
        if (r.attack != null) {
            strike(p, r, teacher, now, 0.06F);
            return;
        }
        if (r.windowUntil >= 0) {
            if (now <= r.windowUntil) {
                return;    // the counter window is still open
            }
            r.windowUntil = -1;
            // Once the window closes, the combo counts only if the plan accepts it.
            if (plan.counted(false, r.windowUsed)) {
                r.combo++;
            } else {
                p.m_5661_(lesson("uncounted.counter").m_130940_(ChatFormatting.GOLD), true);
            }
        }
        if (now < r.nextAt) {
            return;
        }
        if (r.queue.isEmpty()) {
            // With the queue empty and enough combos counted, the section ends and its error and
            // counter counts reset; after the last section the lesson passes.
            if (r.combo >= plan.combos()) {
                r.section++;
                r.combo = 0;
                r.sectionErrors = 0;
                r.counters = 0;
                if (r.section >= plan.sections()) {
                    pass(p, r);
                    return;
                }
                // Two seconds of rest before the next section's first combo.
                r.nextAt = now + 40;
                board(p, lesson("section", r.section + 1, plan.sections()));
                return;
            }
            r.comboHit = false;
            // Combo length is uniform between minLength and maxLength inclusive, and the redraw
            // loop keeps any two attacks in a row from sharing a pattern, across combo boundaries
            // too.
            int length = plan.minLength() + r.random.nextInt(plan.maxLength() - plan.minLength() + 1);
            for (int i = 0; i < length; i++) {
                int next;
                do {
                    next = r.random.nextInt(3);
                } while (next == r.lastPattern);
                r.lastPattern = next;
                r.queue.add(next);
            }
        }
        windup(p, r, teacher, r.queue.poll(), now, plan.windup(r.section));
    }

    /**
     * Fixes the attack's aim at the player's body when it is wound up, so moving away before
     * strikeAt is how it is dodged; the variant is drawn from 0 to 5.
     */
    private static void windup(ServerPlayer p, Run r, Entity teacher, int kind, long now, int ticks) {
        r.attack = new TrainingPatterns.Attack(kind, new TrainingPatterns.P(teacher.m_20185_(),
                teacher.m_20188_(), teacher.m_20189_()), body(p), r.random.nextInt(6));
        r.strikeAt = now + ticks;
        // Kinds 0, 1 and 2 each get their own sound and any other kind a fourth; the pitch is high
        // for kind 0, low for kind 1 and neutral otherwise.
        SoundEvent sound = kind == 0 ? SoundEvents.f_12210_.m_203334_()
                : kind == 1 ? SoundEvents.f_12317_ : kind == 2
                ? SoundEvents.f_276532_ : SoundEvents.f_11736_;
        p.m_284548_().m_6263_(null, teacher.m_20185_(), teacher.m_20186_(), teacher.m_20189_(), sound,
                SoundSource.HOSTILE, 1.2F, kind == 0 ? 1.6F
                        : kind == 1 ? 0.6F : 1.0F);
        p.m_5661_(lesson("attack." + kind).m_130940_(ChatFormatting.YELLOW), true);
    }

    /**
     * Telegraphs the pending attack every third tick and resolves it on its tick: by the
     * player's position, or as an automatic evasion when the plan counts counters.
     */
    private static void strike(ServerPlayer p, Run r, Mob teacher, long now, float share) {
        ServerLevel level = p.m_284548_();
        // Counted back from strikeAt, so the telegraph also shows on the strike tick itself.
        if ((now - r.strikeAt) % 3 == 0) {
            telegraph(level, r.attack);
        }
        if (now < r.strikeAt) {
            return;
        }
        TrainingPatterns.Attack a = r.attack;
        r.attack = null;
        // When the plan counts counters, every attack is evaded automatically.
        boolean auto = r.plan != null && r.plan.counters();
        // Without automatic evasion, the attack hits when the player's body point is inside its
        // area at resolution.
        boolean hit = !auto && a.hits(body(p));
        if (auto) {
            level.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(), MainSounds.EVASION1.get(),
                    SoundSource.PLAYERS, 1.0F, 1.2F);
            NetworkHandler.sendToTrackingEntityAndSelf(
                    new TriggerAnimationS2C(p.m_20148_(),
                            TriggerAnimationS2C.AnimationType.EVASION,
                            UltraInstinctEvasion.variant(p, teacher)), p);
        }
        if (hit) {
            r.comboHit = true;
            error(p, r, now, "hit");
            level.m_8767_(ParticleTypes.f_123797_, p.m_20185_(), p.m_20186_() + 1.0, p.m_20189_(), 20, 0.4, 0.5, 0.4, 0.2);
            level.m_5594_(null, p.m_20183_(), SoundEvents.f_12316_, SoundSource.HOSTILE, 1.0F, 0.9F);
            // Damage is a share of the player's max health, at least 1; with 20 max health and a
            // share of 0.06 that is 1.2.
            p.m_6469_(p.m_269291_().m_269333_(teacher), Math.max(1.0F, p.m_21233_() * share));
        } else {
            r.done++;
            level.m_8767_(ParticleTypes.f_123766_, a.spot().x(), a.spot().y(), a.spot().z(), 3, 0.5, 0.2, 0.5, 0.0);
            level.m_5594_(null, p.m_20183_(), SoundEvents.f_12317_, SoundSource.HOSTILE, 0.7F, 1.3F);
        }
        // Only the pattern lessons chain combos and open windows; in the final bout finalBout sets
        // the pace instead.
        if (r.kind.instinct()) {
            if (!r.queue.isEmpty()) {
                // The rest of the combo follows quickly.
                r.nextAt = now + 6;
                return;
            }
            // The counter window opens 2 ticks after the combo's last strike and stays open until
            // 60 ticks after it; the next combo waits 10 ticks more.
            if (r.plan.counters()) {
                r.windowFrom = now + 2;
                r.windowUntil = now + 60;
                r.windowUsed = false;
                r.nextAt = r.windowUntil + 10;
                level.m_5594_(null, teacher.m_20183_(), SoundEvents.f_12211_.m_203334_(),
                        SoundSource.NEUTRAL, 1.2F, 2.0F);
                level.m_8767_(ParticleTypes.f_175828_, teacher.m_20185_(), teacher.m_20186_() + 1.0,
                        teacher.m_20189_(), 20, 0.4, 0.6, 0.4, 0.05);
                p.m_5661_(lesson("counter.now").m_130940_(ChatFormatting.GOLD), true);
            } else {
                // Without counters, the plan decides whether a combo that landed a hit still
                // counts; the next combo follows a second later.
                if (r.plan.counted(r.comboHit, false)) {
                    r.combo++;
                } else {
                    p.m_5661_(lesson("uncounted.hit").m_130940_(ChatFormatting.GOLD), true);
                }
                r.nextAt = now + 20;
            }
        }
    }

    /** Draws an attack's warning: a line, a ring, or a volley with its gap. */
    private static void telegraph(ServerLevel level, TrainingPatterns.Attack a) {
        // Kind 0 draws a line from origin through the spot and 4 blocks past it, one particle
        // every 0.7 blocks; kinds 1 and 3 draw rings of radius 2.6 and 6.0 with 14 and 28
        // particles; kind 2 draws the volley and marks its gap.
        TrainingPatterns.P o = a.origin();
        TrainingPatterns.P s = a.spot();
        switch (a.kind()) {
            case 0 -> {
                TrainingPatterns.P axis = s.minus(o);
                double reach = axis.length();
                // A spot on top of the origin has no direction, so no line is drawn.
                if (reach < 1.0E-6) {
                    return;
                }
                for (double t = 0; t <= reach + 4; t += 0.7) {
                    level.m_8767_(ParticleTypes.f_123797_, o.x() + axis.x() / reach * t,
                            o.y() + axis.y() / reach * t, o.z() + axis.z() / reach * t, 1, 0, 0, 0, 0);
                }
            }
            case 1, 3 -> {
                double radius = a.kind() == 1 ? 2.6 : 6.0;
                SimpleParticleType particle = a.kind() == 1 ? ParticleTypes.f_123796_
                        : ParticleTypes.f_123745_;
                int n = a.kind() == 1 ? 14 : 28;
                for (int i = 0; i < n; i++) {
                    double ang = Math.PI * 2 * i / n;
                    level.m_8767_(particle,
                            s.x() + Math.cos(ang) * radius, s.y() - 0.5, s.z() + Math.sin(ang) * radius,
                            1, 0, 0.4, 0, 0);
                }
            }
            case 2 -> {
                for (TrainingPatterns.P c : TrainingPatterns.volley(s, a.gap())) {
                    level.m_8767_(ParticleTypes.f_175830_, c.x(), c.y(), c.z(), 3, 0.4, 0.4, 0.4, 0.0);
                }
                TrainingPatterns.P gap = TrainingPatterns.gapPoint(s, a.gap());
                level.m_8767_(ParticleTypes.f_175827_, gap.x(), gap.y(), gap.z(), 2, 0.1, 0.3, 0.1, 0.0);
            }
            default -> {
            }
        }
    }

    // --- the Ultra Ego lessons ----------------------------------------------------

    /** Aura colours: violet while the ego builds, brighter once full or in frenzy. */
    private static final float[] EGO_COLOUR = {0.56F, 0.25F, 0.82F};
    private static final float[] EGO_FULL = {0.85F, 0.42F, 1.0F};

    /**
     * Staying away from Beerus cools the ego. Reading: a full ego sets the health bar to
     * bring him down to. Mastery: power released vents the ego, and holding it near him
     * long enough passes.
     */
    private static void ego(ServerPlayer p, StatsData d, Run r, Mob beerus) {
        // The squared distance is compared with 36, so close means within six blocks.
        boolean close = p.m_20280_(beerus) <= 36.0;
        r.far = close ? 0 : r.far + 1;
        // Fires on exactly the 61st tick away, so the retreat warning shows once, about three
        // seconds into each retreat.
        if (r.far == 61) {
            p.m_5661_(lesson("ego.retreat").m_130940_(ChatFormatting.GOLD), true);
        }
        r.ego = TrainingPatterns.egoRetreat(r.ego, r.far);

        if (r.kind == Kind.UE_READING) {
            // A full ego sets the bar; losing it drops the bar again.
            double bar = TrainingPatterns.bar(beerus.m_21223_(), beerus.m_21233_());
            // The bar target is fixed once when the ego reaches 100, from the health bar at that
            // moment, and is dropped when the ego falls below 100 again.
            if (r.barTarget < 0 && r.ego >= 100) {
                r.barTarget = TrainingPatterns.egoTarget(bar);
                p.m_284548_().m_5594_(null, p.m_20183_(), MainSounds.KI_EXPLOSION_CHARGE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
                board(p, lesson("ego.full", (int) Math.round(100.0 * r.barTarget)));
            } else if (r.barTarget >= 0 && r.ego < 100) {
                r.barTarget = -1;
                board(p, lesson("ego.lost"));
            }
        } else { // UE_MASTERY
            // Only a drop in power release vents the ego, by the size of the drop; raising it does
            // nothing.
            int release = d.getResources().getPowerRelease();
            if (r.lastRelease >= 0 && release < r.lastRelease) {
                // Lowering the power release vents the ego.
                r.ego = TrainingPatterns.egoVent(r.ego, r.lastRelease - release);
            }
            r.lastRelease = release;
            r.held = TrainingPatterns.egoHold(r.held, r.ego, close);
            // Frenzy starts above 85 ego, and the board is updated only when frenzy switches on or
            // off.
            boolean frenzy = r.ego > 85.0;
            if (frenzy != r.frenzy) {
                r.frenzy = frenzy;
                board(p, lesson(frenzy ? "ego.frenzy" : "ego.calm"));
            }
            // 400 held ticks, shown on the HUD as 20 seconds.
            if (r.held >= 400) {
                pass(p, r);
                return;
            }
        }
        // The ego level is sent on each tick; ended sends -1 once the run is over.
        UltraEgoFuel.lesson(p, r.ego);
        // Aura motes are drawn every fourth tick of the player.
        if (p.f_19797_ % 4 == 0) {
            egoAura(p, r);
        }
    }

    /** Aura motes around the player, more as the ego grows. */
    private static void egoAura(ServerPlayer p, Run r) {
        // One mote plus one per 20 ego: 0 ego gives 1 and 100 gives 6.
        int n = 1 + (int) (r.ego / 20.0);
        float[] c = (r.ego >= 100.0 || r.frenzy) ? EGO_FULL : EGO_COLOUR;
        for (int i = 0; i < n; i++) {
            double a = p.m_217043_().m_188500_() * Math.PI * 2.0;
            double rad = 0.35 + p.m_217043_().m_188500_() * 0.25;
            p.m_284548_().m_8767_(MainParticles.AURA.get(),
                    p.m_20185_() + Math.cos(a) * rad, p.m_20186_() + 0.2 + p.m_217043_().m_188500_() * 1.6,
                    p.m_20189_() + Math.sin(a) * rad, 0, c[0], c[1], c[2], 1.0);
        }
    }

    /**
     * Beerus' final bout: his attacks follow his health phase, from phase two on he takes a
     * counter stance on a timer, and a hit that would bring him under 15% of his health
     * passes the lesson (see {@link #damage}).
     */
    private static void finalBout(ServerPlayer p, Run r, Mob beerus, long now) {
        // A phase change announces the new phase and delays the next attack by at least 40 ticks.
        double bar = TrainingPatterns.bar(beerus.m_21223_(), beerus.m_21233_());
        int phase = TrainingPatterns.phase(bar);
        if (phase != r.phase) {
            r.phase = phase;
            r.nextAt = Math.max(r.nextAt, now + 40);
            p.m_5661_(lesson("final.phase." + phase).m_130940_(ChatFormatting.LIGHT_PURPLE), false);
        }
        if (r.attack != null) {
            // The heavy kind 3 deals 40% of max health, kind 0 deals 12%, the rest 15%.
            strike(p, r, beerus, now, r.attack.kind() == 3 ? 0.40F
                    : r.attack.kind() == 0 ? 0.12F : 0.15F);
            return;
        }
        // The counter stance comes every ten seconds, announced two seconds early, and
        // lasts two seconds.
        if (phase >= 2) {
            if (r.stance == 2) {
                if (now >= r.stanceEnds) {
                    r.stance = 1;
                    r.counterAt = now + 200;
                }
            } else {
                if (r.counterAt == 0) {
                    r.counterAt = now + 200;
                }
                if (!r.counterTold && now >= r.counterAt - 40) {
                    r.counterTold = true;
                    p.m_284548_().m_5594_(null, beerus.m_20183_(),
                            SoundEvents.f_12210_.m_203334_(), SoundSource.HOSTILE, 1.0F, 0.5F);
                    board(p, lesson("stance.coming", lesson("stance.2")));
                } else if (r.counterTold && now >= r.counterAt) {
                    r.counterTold = false;
                    r.stance = 2;
                    r.stanceEnds = now + 40;
                    board(p, lesson("stance.2"));
                }
            }
            if (r.stance == 2 && now % 4 == 0) {
                p.m_284548_().m_8767_(ParticleTypes.f_123744_, beerus.m_20185_(),
                        beerus.m_20186_() + 1.2, beerus.m_20189_(), 6, 0.5, 0.7, 0.5, 0.01);
            }
        } else {
            // Below phase 2 no stance is held.
            r.stance = 1;
        }
        if (now < r.nextAt) {
            return;
        }
        // Each phase has its own attacks and a faster pace.
        int kind = phase == 1 ? 0
                : phase == 2 ? ((r.round++ % 2 == 0) ? 1 : 2)
                : ((r.round++ % 2 == 0) ? 3 : 0);
        // Kind 3 winds up for 40 ticks and the others for 30; attacks come every 160, 140 or 120
        // ticks in phases 1, 2 and 3.
        windup(p, r, beerus, kind, now, kind == 3 ? 40 : 30);
        r.nextAt = now + (phase == 1 ? 160 : phase == 2 ? 140 : 120);
    }

    // --- damage hooks ---------------------------------------------------------------

    /**
     * Hits the teacher lands on a player fill the ego; hits the player lands on the teacher
     * are judged by the running lesson.
     */
    public static void damage(LivingDamageEvent event) {
        // Hits already cancelled by another handler are ignored.
        if (event.isCanceled()) {
            return;
        }
        // In the two ego lessons, a hit by the player's own teacher on the player fills the ego
        // and is not judged further.
        Run ego = event.getEntity() instanceof ServerPlayer hurt ? RUNS.get(hurt.m_20148_()) : null;
        if (ego != null && (ego.kind == Kind.UE_READING || ego.kind == Kind.UE_MASTERY)
                && event.getSource().m_7639_() != null
                && ego.opponent.equals(event.getSource().m_7639_().m_20148_())) {
            ego.ego = TrainingPatterns.egoHit(ego.ego, event.getAmount(),
                    event.getEntity().m_21233_());
            return;
        }
        if (!(event.getSource().m_7639_() instanceof ServerPlayer p)) {
            return;
        }
        Run r = RUNS.get(p.m_20148_());
        // Only the run's player hitting the run's own teacher is judged below.
        if (r == null || !r.opponent.equals(event.getEntity().m_20148_())) {
            return;
        }
        long now = p.m_284548_().m_46467_();
        LivingEntity teacher = event.getEntity();
        switch (r.kind) {
            case MASTERED -> {
                event.setCanceled(true);  // hits never hurt him; the open window counts one
                // Only the first hit inside an open window counts as a counter; hits outside it do
                // nothing.
                if (now >= r.windowFrom && now <= r.windowUntil && !r.windowUsed) {
                    r.windowUsed = true;
                    r.counters++;
                    p.m_284548_().m_5594_(null, teacher.m_20183_(), SoundEvents.f_12313_,
                            SoundSource.PLAYERS, 1.0F, 1.2F);
                }
            }
            // The bar after the hit is compared with the target with a tiny tolerance; the passing
            // hit is cancelled, so his health stays as it was.
            case UE_READING -> {
                // A hit that brings him down to the set bar passes the lesson.
                if (r.barTarget >= 0
                        && TrainingPatterns.bar(teacher.m_21223_() - event.getAmount(),
                                teacher.m_21233_()) <= r.barTarget + 1.0E-9) {
                    event.setCanceled(true);
                    pass(p, r);
                }
            }
            case UE_MASTERY -> {
                // Hits land normally here.
            }
            case FINAL -> {
                if (r.stance == 2) {
                    // Nothing lands during the stance; the hit is countered at most every
                    // half second.
                    event.setCanceled(true);
                    if (now - r.lastError >= 10) {
                        r.lastError = now;
                        p.m_5661_(lesson("mistake.counter")
                                .m_130940_(ChatFormatting.RED), true);
                        p.m_6469_(p.m_269291_().m_269333_(teacher), Math.max(1.0F, p.m_21233_() * 0.15F));
                    }
                } else if (event.getAmount() >= teacher.m_21223_() - teacher.m_21233_() * 0.15F) {
                    event.setCanceled(true);
                    pass(p, r);
                }
            }
            // TARGETS, EXAM, DODGE, SIGN and UE_TARGETS cancel every hit on the teacher.
            default -> event.setCanceled(true);
        }
    }

    /**
     * Ends the player's run: clears its targets and effects, shows why it failed and reports
     * the result. False when no run was active.
     */
    public static boolean ended(ServerPlayer p, boolean goal) {
        // The status board is cleared even when no run exists.
        StatusBoard.clear(p, false);
        Run r = RUNS.remove(p.m_20148_());
        if (r == null) {
            return false;
        }
        clear(p.m_284548_(), r);
        GodKiTraining.gravity(p.m_20148_(), 0.0);
        UltraEgoFuel.lesson(p, -1);
        // Success needs both the caller's goal flag and a pass recorded on the run.
        boolean success = goal && r.passed;
        // The ego lessons and the final bout score the player's remaining health as a percentage,
        // so 14 of 20 gives 70; the others score errors against twice the plan's sections, or
        // against the budget when there is no plan.
        int score = r.kind == Kind.FINAL || r.kind == Kind.UE_READING || r.kind == Kind.UE_MASTERY
                ? Math.round(100 * p.m_21223_() / Math.max(1.0F, p.m_21233_()))
                : DivineTrainingRules.score(r.errors,
                r.plan != null ? r.plan.sections() * 2 : r.budget);
        if (!success && r.why != null) {
            p.m_5661_(r.why, false);
        }
        // TARGETS reports as module 7; EXAM also saves its leg before reporting as module 3; the
        // pattern lessons report by step; and the Ultra Ego lessons and the final bout go to
        // DestroyerCareer.
        switch (r.kind) {
            case TARGETS -> GodKiTraining.lessonResult(p, 7, success, score);
            case EXAM -> {
                GodKiTraining.examEnded(p, success, r.phase);
                GodKiTraining.lessonResult(p, 3, success, score);
            }
            case DODGE, SIGN, MASTERED ->
                    InstinctTraining.lessonResult(p, r.kind.step, success, score);
            default -> DestroyerCareer.lessonResult(p, r.kind.step, success, score);
        }
        return true;
    }
    // --- the live HUD and the guards ---------------------------------------------

    private static Component examCue(ServerPlayer p, Run r) {
        // While a leg is running the cue comes from the drill; otherwise it shows the leg and the
        // error count against the limit.
        StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        if (r.drill != null && d != null) {
            return lesson("live.exam_cue", r.phase + 1, 4,
                    GodKiTraining.live(p, d, r.drill));
        }
        return lesson("live.exam", r.phase + 1, 4, 0, 0,
                r.errors, r.budget + 1);
    }

    private static void hud(ServerPlayer p, Run r, Mob teacher) {
        // Builds one line per kind; the exam's target leg reuses the target line.
        Component line = switch (r.kind) {
            case TARGETS -> lesson("live.targets", r.done, r.needed, r.errors, r.budget + 1);
            case EXAM -> r.phase < 3
                    ? examCue(p, r)
                    : lesson("live.targets", r.done, r.needed, r.errors, r.budget + 1);
            case DODGE, SIGN, MASTERED -> lesson(r.plan.counters() ? "live.mastered" : "live.dodge",
                    r.section + 1, r.plan.sections(), r.combo, r.plan.combos(), r.errors, r.counters);
            case UE_TARGETS -> lesson("live.ue_targets", r.done, r.needed, r.errors, r.budget + 1,
                    r.technique == null ? lesson("technique.free") : Component.m_237113_(r.technique));
            case UE_READING -> r.barTarget < 0
                    ? lesson("live.ego", (int) r.ego)
                    : lesson("live.ego_full", (int) Math.round(100.0
                    * TrainingPatterns.bar(teacher.m_21223_(), teacher.m_21233_())),
                    (int) Math.round(100.0 * r.barTarget));
            // Shows the ego with its marks at 50 and 85, and the held time in seconds out of 20.
            case UE_MASTERY -> lesson("live.ego_mastery", (int) r.ego, 50,
                    85, r.held / 20,
                    20);
            case FINAL -> lesson("live.final",
                    (int) Math.round(100.0 * TrainingPatterns.bar(teacher.m_21223_(), teacher.m_21233_())), r.phase);
        };
        // The line goes to the instinct HUD for the pattern lessons, the Whis HUD for TARGETS and
        // EXAM, and the destroyer HUD for the rest.
        if (r.kind.instinct()) {
            InstinctTraining.hud(p, line);
        } else if (r.kind.whis()) {
            GodKiTraining.hud(p, line);
        } else {
            DestroyerCareer.hud(p, line);
        }
    }

    /** Targets whose run no longer knows them never rejoin the world. */
    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        Entity e = event.getEntity();
        // Only server-side joins of tagged targets are checked.
        if (event.getLevel().m_5776_() || !e.getPersistentData().m_128403_(TARGET)) {
            return;
        }
        Run r = RUNS.get(e.getPersistentData().m_128342_(TARGET));
        // A target left over from a run that is gone, or no longer listed by it, is kept out of
        // the level.
        if (r == null || !r.roles.containsKey(e.m_20148_())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // The service is told first, then the run is ended with goal false whether or not one was
        // found.
        if (event.getEntity() instanceof ServerPlayer p && RUNS.containsKey(p.m_20148_())) {
            SparringService.playerLeft(p);
        }
        if (event.getEntity() instanceof ServerPlayer p1) {
            ended(p1, false);
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Runs are dropped without calling ended, so no results are reported when the server
        // stops.
        RUNS.clear();
    }
}
