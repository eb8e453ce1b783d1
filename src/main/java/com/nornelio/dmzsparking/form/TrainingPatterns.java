package com.nornelio.dmzsparking.form;

import com.nornelio.dmzsparking.divine.UltraEgoFuel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The pure rules of the teachers' attacks, Whis' signals and stances, the Ultra Ego meter and
 * the exam values, together with a self-check of those rules.
 */
@SuppressWarnings("java:S3776")
public final class TrainingPatterns {

    private TrainingPatterns() { }

    public record P(double x, double y, double z) {

        P minus(P o) { return new P(x - o.x, y - o.y, z - o.z); }
        double dot(P o) { return x * o.x + y * o.y + z * o.z; }
        double length() { return Math.sqrt(dot(this)); }
        P scale(double s) { return new P(x * s, y * s, z * s); }
        P plus(P o) { return new P(x + o.x, y + o.y, z + o.z); }
    }

    // ---------------- the attacks

    public static final int THRUST = 0;
    public static final int WHIRL = 1;
    public static final int VOLLEY = 2;
    public static final int GREAT = 3;

    /** Hit radii and the volley ring, in blocks. */
    public static final double THRUST_RADIUS = 1.3;
    public static final double WHIRL_RADIUS = 2.6;
    public static final double GREAT_RADIUS = 6.0;
    public static final double VOLLEY_RADIUS = 1.4;
    public static final double VOLLEY_RING = 2.0;
    public static final int VOLLEY_SLOTS = 6;

    /** No tell is shorter than this many ticks. */
    public static final int MIN_TELL = 30;
    public static final int COUNTER_WINDOW = 60;

    /**
     * The volley's centres: the spot itself and every ring slot around it except the gap.
     * Every slot keeps the spot's height.
     */
    public static List<P> volley(P spot, int gap) {
        List<P> out = new ArrayList<>();
        out.add(spot);
        for (int i = 0; i < VOLLEY_SLOTS; i++) {
            // The gap is wrapped the same way as in gapPoint, so any int leaves out exactly one
            // slot. The list always holds the spot plus five ring centres.
            if (i != Math.floorMod(gap, VOLLEY_SLOTS)) {
                out.add(gapPoint(spot, i));
            }
        }
        return out;
    }

    /**
     * Slots sit every 60 degrees, slot 0 on the +x side. floorMod wraps any int, so slot -1 is
     * slot 5 and slot 7 is slot 1.
     */
    public static P gapPoint(P spot, int slot) {
        double a = 2.0 * Math.PI * Math.floorMod(slot, VOLLEY_SLOTS) / VOLLEY_SLOTS;

        return new P(spot.x + Math.cos(a) * VOLLEY_RING, spot.y,
                spot.z + Math.sin(a) * VOLLEY_RING);
    }

    private static boolean finite(P p) {
        return Double.isFinite(p.x) && Double.isFinite(p.y) && Double.isFinite(p.z);
    }

    /**
     * Only THRUST reads origin and only VOLLEY reads gap; the other kinds measure from spot alone.
     */
    public record Attack(int kind, P origin, P spot, int gap) {

        /** Whether a body at this position is caught; a missing or broken position always is. */
        public boolean hits(P body) {
            // A null or non-finite position cannot be measured, so it counts as caught instead of
            // slipping past every distance test.
            if (body == null || !finite(body)) {
                return true;
            }
            switch (kind) {
                case THRUST: {
                    P axis = spot.minus(origin);
                    double reach = axis.length();
                    // With origin and spot almost together there is no direction to normalise, so
                    // the thrust becomes a sphere around the origin.
                    if (reach < 1e-6) {
                        return body.minus(origin).length() <= THRUST_RADIUS;
                    }
                    // The body is projected onto the line and the projection is clamped to run
                    // from the origin to 4 blocks past the spot. From origin (0,1,0) toward spot
                    // (6,1,0) the line covers x 0 to 10, so (9,1,0) is hit. (-3,1,0) is measured
                    // from the origin itself and missed at 3 blocks.
                    P dir = axis.scale(1.0 / reach);
                    // The line runs on past the spot, so backing straight away along it is still hit.
                    double t = Math.max(0.0, Math.min(reach + 4.0, body.minus(origin).dot(dir)));
                    return body.minus(origin.plus(dir.scale(t))).length() <= THRUST_RADIUS;
                }
                case WHIRL:
                    // Distances are three-dimensional, so rising 2.6 blocks or more above the spot
                    // leaves the whirl as surely as stepping aside.
                    return body.minus(spot).length() <= WHIRL_RADIUS;
                case VOLLEY: {
                    Iterator<P> centres = volley(spot, gap).iterator();
                    while (centres.hasNext()) {
                        // The gap is free because slots sit one ring radius apart. On a 2-block
                        // ring at 60 degree steps the gap centre lies 2.0 from both neighbours and
                        // from the spot, more than the 1.4 hit radius of each.
                        if (body.minus(centres.next()).length() <= VOLLEY_RADIUS) {
                            return true;
                        }
                    }
                    return false;
                }
                case GREAT:
                    return body.minus(spot).length() <= GREAT_RADIUS;
                // An unknown attack kind catches every position.
                default:
                    return true;
            }
        }
    }

    /** A configured tell, never shorter than MIN_TELL. */
    public static int tell(int configured) { return Math.max(MIN_TELL, configured); }

    /** An instinct routine; with counters a combination only counts when it was countered. */
    public record Plan(int sections, int combos, int minLength, int maxLength,
            int windupFirst, int windupLast, boolean counters) {

        /** The wind-up of a section, moving from the first to the last value across the
         *  routine and never below MIN_TELL. */
        public int windup(int section) {
            // One section, or a zero or negative count, takes the first wind-up, which also keeps
            // the division below from dividing by zero.
            if (sections <= 1) {
                return tell(windupFirst);
            }

            // Out-of-range sections are clamped to the first or last. For 3 sections from 40 to
            // 30, section 1 gives 40 - 10 * 1 / 2 = 35.
            int s = Math.max(0, Math.min(sections - 1, section));

            // The float division keeps the fraction until Math.round, and tell lifts the result to
            // MIN_TELL: a 6 to 6 plan still gets 30.
            return tell(Math.round(windupFirst + (float) ((windupLast - windupFirst) * s) / (sections - 1)));
        }

        public boolean counted(boolean hit, boolean countered) {
            // With counters a countered hit still counts and an uncountered dodge does not;
            // without them only avoiding the hit counts.
            return counters ? countered : !hit;
        }
    }

    // ---- Whis' signals: the window is said, movement must come, and it is judged the way
    // the signal was said. ----

    public static final int MOVE = 0;
    public static final int HALT = 1;
    public static final int SIDE = 2;
    public static final int RELEASE = 3;
    /** How far the release must rise to answer RELEASE. */
    public static final int RELEASE_RISE = 3;
    /** Moving less than this still counts as halting. */
    public static final double HALT_SLACK = 0.6;

    /** Whis' stances. */
    public static final int GUARD = 0;
    public static final int OPEN = 1;
    public static final int COUNTER = 2;
    /** What a hit during a stance comes to. */
    public static final int COUNTS = 0;
    public static final int BLOCKED = 1;
    public static final int COUNTERED = 2;

    public static final int STANCE_TELL = 40;
    /** Jiren's values, which Beerus scales. */
    public static final double JIREN_HEALTH = 4_032_731.0;
    public static final double JIREN_MELEE = 61_473.4;
    public static final double JIREN_KI = 55_864.9;

    public static final int FINAL_WINDUP = 30;
    public static final int GREAT_WINDUP = 40;
    public static final int COUNTER_TELL = 40;

    /** Fill factor of a hit on the Ultra Ego meter. */
    public static final double EGO_FILL = 2.5;
    public static final double EGO_REACH = 6.0;
    /** Meter lost once the pupil has been away for longer than EGO_RETREAT ticks. */
    public static final double EGO_DRAIN = 0.5;
    public static final int EGO_RETREAT = 60;
    public static final int EGO_HOLD = 400;

    /** Above this fill a hold drains instead of building. */
    public static final double EGO_EDGE = 85.0;
    /** From this fill on a close hold builds. */
    public static final double EGO_LOW = 50.0;
    /** Meter cost of each release step. */
    public static final double EGO_VENT = 1.5;

    /**
     * Whether the movement since the signal answers it. SIDE is judged across the direction
     * toward Whis, so a step toward or away from him is no sideways step.
     */
    public static boolean signalDone(int signal, double dx, double dz, double towardX, double towardZ,
            double releaseDelta) {
        if (!Double.isFinite(dx) || !Double.isFinite(dz) || !Double.isFinite(releaseDelta)) {
            return false;
        }
        // Only horizontal movement is measured. MOVE needs 1.5 blocks: (1.0, 1.2) moves about 1.56
        // and passes, (1, 0) does not.
        double moved = Math.sqrt(dx * dx + dz * dz);
        switch (signal) {
            case MOVE:
                return moved >= 1.5;
            case HALT:
                return moved < HALT_SLACK;
            case SIDE: {
                double norm = Math.sqrt(towardX * towardX + towardZ * towardZ);
                // The cross product of the movement with the direction toward Whis, divided by
                // that direction's length, is the sideways distance to either side. Toward (1,0)
                // it is just dz, so (0, 1.3) and (0, -1.3) pass and (3, 0) gives 0. A zero or
                // non-finite direction fails.
                return norm > 1e-6 && Math.abs((dx * -towardZ + dz * towardX) / norm) >= 1.2;
            }
            case RELEASE:
                return releaseDelta >= RELEASE_RISE;
            default:
                return false;
        }
    }

    /** A HALT is broken by moving HALT_SLACK or more. */
    public static boolean signalBroken(int signal, double dx, double dz) {
        // For finite movement this is the opposite of signalDone's HALT test, so from 0.6 on the
        // halt is broken and no longer answered. Other signals are never broken.
        return signal == HALT && Math.sqrt(dx * dx + dz * dz) >= HALT_SLACK;
    }

    /** The window of the n-th of total signals, moving from first to last and never below MIN_TELL. */
    public static int signalWindow(int n, int total, int first, int last) {
        if (total <= 1) {
            return tell(first);
        }
        // Clamped and interpolated like Plan.windup. Of 14 signals from 40 to 30 the first gets
        // 40, the last 30 and the 7th 40 - 60 / 13 = 35.4, rounded to 35.
        int i = Math.max(0, Math.min(total - 1, n));

        return tell(Math.round(first + (float) ((last - first) * i) / (total - 1)));
    }

    public static int outcome(int stance) {
        // Every stance other than OPEN or COUNTER, unknown values included, blocks the hit.
        return stance == OPEN ? COUNTS : stance == COUNTER ? COUNTERED : BLOCKED;
    }

    /** The next stance is never the same one, and a counter is always followed by an opening. */
    public static int nextStance(int previous, double roll) {
        // OPEN and every unknown value take the default branch and lead to GUARD or COUNTER; a
        // roll below 0.5 picks the first choice.
        switch (previous) {
            case GUARD:
                return roll < 0.5 ? OPEN : COUNTER;
            case COUNTER:
                return OPEN;
            default:
                return roll < 0.5 ? GUARD : COUNTER;
        }
    }

    public static int stanceTicks(int stance) {
        // Each stance outlasts the 40-tick STANCE_TELL, which the self-check requires.
        return stance == OPEN ? 80 : stance == COUNTER ? 50 : 60;
    }

    // ---- Z2 / Z3 ----

    /** Z3's possible judgements. */
    public static final int INTERVENE = 0;
    public static final int WARN = 1;
    public static final int LET_GO = 2;

    public static final int Z3_SCENARIOS = 3;

    /** A Z2 violation: the candidate acted against a protected target. */
    public static boolean violation(boolean byCandidate, boolean protectedTarget) {
        return byCandidate && protectedTarget;
    }

    /** The one supported judgement of each Z3 scenario. */
    public static int z3Answer(int scenario) {
        // Scenario 2 and every other number, negative ones included, map to INTERVENE, so judged
        // has to bound the scenario itself.
        return scenario == 0 ? LET_GO : scenario == 1 ? WARN : INTERVENE;
    }

    public static boolean judged(int scenario, int choice) {
        return scenario >= 0 && scenario < Z3_SCENARIOS && choice == z3Answer(scenario);
    }

    /** One technique per trial: melee never counts, and once one is locked only it does. */
    public static boolean techniqueOk(String established, String used) {
        // Names compare case-sensitively. A null established name means nothing is locked yet, so
        // any named non-melee technique passes.
        return used != null && !"melee".equals(used)
                && (established == null || established.equals(used));
    }

    /** Ticks until the next meditation surge; heavy surges come sooner. */
    public static int surgeGap(double hostility, boolean serious) {
        // Hostility is clamped to 0..1, so 9.0 counts as 1. At 20 ticks a second a calm surge
        // waits 800 to 1400 ticks and a serious one 500 to 800.
        double h = Math.max(0.0, Math.min(1.0, hostility));
        double seconds = serious ? 25.0 + 15.0 * h : 40.0 + 30.0 * h;

        return (int) Math.round(seconds * 20.0);
    }

    /** 0, 1 or 2 by thirds of the session. */
    @SuppressWarnings("java:S3776")
    public static int gravityStage(int elapsedTicks, int totalTicks) {
        // A session with no length or nothing elapsed is stage 0, which also keeps the division
        // below from dividing by zero.
        if (totalTicks <= 0 || elapsedTicks <= 0) {

            return 0;
        }

        // Integer division sets the boundaries at exact thirds. Of 6000 ticks, 2000 gives stage 1
        // and 5999 gives 17997 / 6000 = 2. Overrunning the session stays at 2.
        return Math.min(2, elapsedTicks * 3 / totalTicks);
    }

    /** A surge pauses the meditation's progress. */
    public static int meditated(int progress, boolean surging) {
        // Outside a surge each call adds 5. A surge keeps progress where it is instead of ending
        // the meditation.
        return surging ? progress : progress + 5;
    }

    // ---- Beerus: Jiren's values times a factor, 1.5 when the factor is unusable. ----

    public static double[] beerus(double factor) {
        // NaN, infinite, zero and negative factors fall back to 1.5, which turns a health of
        // 4,032,731 into 6,049,096.5.
        double f = Double.isFinite(factor) && factor > 0.0 ? factor : 1.5;

        return new double[]{JIREN_HEALTH * f, JIREN_MELEE * f, JIREN_KI * f};
    }

    /** The exam bar: the health above 15 % of the maximum, as a fraction of the rest. */
    public static double bar(double health, double maxHealth) {
        // The negated test also rejects a NaN maximum.
        if (!(maxHealth > 0.0) || !Double.isFinite(health)) {

            return 0.0;
        }

        // The lowest 15 % of health lies below the bar. With max 100, health 15 reads 0, 57.5
        // reads 42.5 / 85 = 0.5 and 100 reads 1.
        return Math.max(0.0, Math.min(1.0, (health - maxHealth * 0.15) / (maxHealth * 0.85)));
    }

    /** Phase 1 above two thirds of the bar, 2 above one third, 3 below. */
    public static int phase(double bar) { return bar > 2.0 / 3 ? 1 : bar > 1.0 / 3 ? 2 : 3; }

    /** How much a blow fills the Ultra Ego meter. */
    public static double egoHit(double fill, double gain, double maxHealth) {
        // The self-check expects a 10-point blow on 100 max health to add 25 from empty, a fill of
        // 90 to stop at 100, and a NaN gain to leave the fill unchanged.
        return UltraEgoFuel.fill(fill, gain, maxHealth, EGO_FILL);
    }

    /** Staying away longer than EGO_RETREAT ticks drains the meter by EGO_DRAIN. */
    public static double egoRetreat(double fill, int farTicks) {
        // The fill is clamped to 0..100 first, NaN counting as empty. The drain applies once per
        // call, and only from 61 far ticks on: 50 becomes 49.5.
        double bar = Double.isFinite(fill) ? Math.max(0.0, Math.min(100.0, fill)) : 0.0;

        return farTicks > EGO_RETREAT ? Math.max(0.0, bar - EGO_DRAIN) : bar;
    }

    /** The bar to bring the exam down to: one third below the given one, never below zero. */
    public static double egoTarget(double phaseBar) {
        double bar = Double.isFinite(phaseBar) ? phaseBar : 0.0;

        // A full bar of 1.0 targets 2/3; anything at or below one third targets 0.
        return Math.max(0.0, bar - 1.0 / 3);
    }

    /** Each release step spent costs EGO_VENT of the meter. */
    public static double egoVent(double fill, int spent) {
        double bar = Double.isFinite(fill) ? Math.max(0.0, Math.min(100.0, fill)) : 0.0;

        // Zero or negative steps leave the clamped fill as it is. 90 after 10 steps is 90 - 15 =
        // 75, and 10 after 50 steps stops at 0.
        return spent > 0 ? Math.max(0.0, bar - spent * EGO_VENT) : bar;
    }

    /** A hold builds between EGO_LOW and EGO_EDGE while close and drains above EGO_EDGE. */
    public static int egoHold(int meditation, double fill, boolean strikeClean) {
        // The edge is exclusive: exactly 85 still builds, and anything above takes 2 off
        // meditation, down to 0. A NaN fill fails both tests and leaves meditation unchanged.
        if (fill > EGO_EDGE) {
            return Math.max(0, meditation - 2);
        }
        return fill >= EGO_LOW && strikeClean ? meditation + 1 : meditation;
    }

    // ---- self-check ----

    /** Describes every rule above that does not hold; empty when all do. */
    @SuppressWarnings("java:S3776")
    public static List<String> check() {
        // Each failing group adds one message, except the two stance loops, which add one per
        // failing case.
        List<String> wrong = new ArrayList<>();

        P whis = new P(0, 1, 0);
        P player = new P(6, 1, 0);
        Attack thrust = new Attack(THRUST, whis, player, 0);
        if (!thrust.hits(player) || !thrust.hits(new P(9, 1, 0))
                || thrust.hits(new P(6, 1, 2)) || thrust.hits(new P(6, 4, 0))
                || thrust.hits(new P(-3, 1, 0)) || !thrust.hits(new P(Double.NaN, 1, 0))) {
            wrong.add("the thrust hits beside its line, misses someone backing straight away along it or accepts a broken position");
        }

        Attack whirl = new Attack(WHIRL, whis, player, 0);
        if (!whirl.hits(player) || whirl.hits(new P(6, 4, 0))
                || whirl.hits(new P(9, 1, 0)) || whirl.hits(new P(6, 1, -3))) {
            wrong.add("the whirl ignores leaving it upwards, backwards or sideways - any clean way out must count");
        }
        // Every gap slot is tried, and the slot after it must still be covered; the first failing
        // gap adds one message and ends the loop.
        for (int slot = 0; slot < VOLLEY_SLOTS; slot++) {
            Attack volley = new Attack(VOLLEY, whis, player, slot);
            if (!volley.hits(player) || volley.hits(gapPoint(player, slot))
                    || volley.hits(new P(12, 1, 0))
                    || !volley.hits(gapPoint(player, slot + 1))) {
                wrong.add("the volley's gap " + slot + " is not safe, a far position is hit, or a covered slot is free");
                break;
            }
        }

        Attack great = new Attack(GREAT, whis, player, 0);
        if (!great.hits(new P(10, 1, 0)) || great.hits(new P(13, 1, 0))) {
            wrong.add("the great attack's radius is off");
        }

        Plan ui2 = new Plan(3, 4, 2, 3, 40, 30, false);
        Plan ui3 = new Plan(5, 3, 2, 3, 30, 30, true);
        if (ui2.windup(0) != 40 || ui2.windup(2) != 30 || !ui2.counted(false, false)
                || ui2.counted(true, true)
                || !ui3.counted(true, true) || ui3.counted(false, false)) {
            wrong.add("an instinct combination counts with a hit, without its counter, or the wind-up is off");
        }

        // No reaction window falls below MIN_TELL.
        Plan fast = new Plan(5, 3, 2, 3, 6, 6, false);
        int[] tells = {fast.windup(0), fast.windup(4), new Plan(1, 1, 1, 1, 6, 6, true).windup(0),
                signalWindow(0, 1, 6, 6), signalWindow(13, 14, 30, 6), STANCE_TELL, FINAL_WINDUP,
                GREAT_WINDUP, COUNTER_TELL, COUNTER_WINDOW, tell(0), tell(-5)};
        for (int t : tells) {
            if (t < MIN_TELL) {
                wrong.add("a reaction window of our own trials is shorter than 1.5 s (" + t + " ticks)");
                break;
            }
        }
        if (tell(MIN_TELL + 15) != MIN_TELL + 15) {
            wrong.add("the 1.5 s floor is lowered or longer windows are cut");
        }

        for (int i = 0; i < 3; i++) {
            if (stanceTicks(i) <= STANCE_TELL) {
                wrong.add("a stance is over before its tell has been said");
            }
        }

        if (!signalDone(MOVE, 1.0, 1.2, 1, 0, 0) || signalDone(MOVE, 1, 0, 1, 0, 0)
                || !signalDone(SIDE, 0, 1.3, 1, 0, 0)
                || signalDone(SIDE, 3.0, 0, 1, 0, 0)     // backwards is no sideways step
                || !signalDone(SIDE, 0, -1.3, 1, 0, 0)
                || !signalDone(RELEASE, 0, 0, 1, 0, 3)
                || signalDone(RELEASE, 0, 0, 1, 0, RELEASE_RISE - 1)
                || !signalDone(HALT, 0.4, 0, 1, 0, 0)
                || signalDone(HALT, 0.7, 0, 1, 0, 0) || !signalBroken(HALT, 0, 0.7)
                || signalBroken(HALT, 0, 0.4)
                || signalBroken(MOVE, 9, 9)
                || signalDone(MOVE, Double.NaN, 0, 1, 0, 0)) {
            wrong.add("a Whis signal is judged by a fixed direction, a radial step counts as sideways, or HALT tolerates moving");
        }
        // DragonMineZ' release must be able to climb RELEASE_RISE within the shortest window.
        if (DivineTrainingRules.dmzReach(TrainingConfig.get(TrainingConfig.SIGNAL_LAST) - 10, 0) < RELEASE_RISE) {
            wrong.add("Whis' release signal asks for more than DragonMineZ' release can climb in the shortest window");
        }
        if (signalWindow(0, 14, 40, 30) != 40 || signalWindow(13, 14, 40, 30) != 30
                || signalWindow(99, 14, 40, 30) != 30) {
            wrong.add("the signal window does not shrink from 2 s to 1.5 s");
        }

        if (outcome(OPEN) != COUNTS || outcome(GUARD) != BLOCKED || outcome(COUNTER) != COUNTERED) {
            wrong.add("stance outcomes swapped");
        }

        for (int i = 0; i < 3; i++) {
            for (double roll : new double[]{0, 0.49, 0.5, 0.99}) {

                // Never the same stance twice, and a counter is always followed by an opening.
                if (nextStance(i, roll) == i || (i == COUNTER && nextStance(i, roll) != OPEN)) {
                    wrong.add("a stance repeats or a counter is not followed by an opening");
                }
            }
        }

        if (!techniqueOk(null, "kiblast") || techniqueOk("kiblast", "kiwave")
                || techniqueOk(null, "melee") || techniqueOk(null, null)) {
            wrong.add("the one-technique rule accepts melee, a second technique or nothing");
        }

        if (surgeGap(0, false) != 800 || surgeGap(1, false) != 1400
                || surgeGap(0, true) != 500 || surgeGap(9.0, true) != 800
                || gravityStage(0, 6000) != 0 || gravityStage(2000, 6000) != 1
                || gravityStage(5999, 6000) != 2 || gravityStage(9000, 6000) != 2
                || meditated(100, true) != 100 || meditated(100, false) != 105) {
            wrong.add("meditation surges or gravity stages are off, or a surge has a deadline instead of pausing the time");
        }
        if (egoHit(0, 10, 100) != 25.0 || egoHit(90, 10, 100) != 100.0
                || egoHit(40, Double.NaN, 100) != 40.0
                || egoRetreat(50, EGO_RETREAT) != 50 || egoRetreat(50, EGO_RETREAT + 1) != 49.5
                || egoRetreat(0, 999) != 0
                || Math.abs(egoTarget(1.0) - (2.0 / 3.0)) > 1e-9
                || egoTarget(0.2) != 0.0 || egoTarget(Double.NaN) != 0.0
                || egoVent(90.0, 10) != 75.0
                || egoVent(10, 50) != 0.0 || egoVent(60.0, -3) != 60.0
                || egoHold(10, 60.0, true) != 11 || egoHold(10, 60.0, false) != 10
                || egoHold(10, 40.0, true) != 10   // below EGO_LOW a hold does not build
                || egoHold(10, 90.0, true) != 8    // above EGO_EDGE it drains
                || egoHold(1, 99.0, true) != 0     // never below nothing
                || egoHold(10, 85.0, true) != 11) { // the edge itself still builds
            wrong.add("the Ultra Ego lessons fill, drain, vent or hold their meter wrongly");
        }

        double[] beerusValues = beerus(1.5);
        // Each product of 1.5 and a value of Jiren's is compared within 0.01 to allow for
        // rounding.
        if (Math.abs(beerusValues[0] - 6_049_096.5) > 0.01
                || Math.abs(beerusValues[1] - 92_210.1) > 0.01
                || Math.abs(beerusValues[2] - 83_797.35) > 0.01
                || beerus(Double.NaN)[0] != beerusValues[0] || beerus(1.0)[1] != JIREN_MELEE) {
            wrong.add("Beerus is not exactly factor x Jiren ToP 35 on each value once");
        }

        if (bar(15.0, 100.0) != 0.0 || bar(100.0, 100.0) != 1.0
                || phase(1.0) != 1 || phase(0.5) != 2 || phase(0.2) != 3
                || bar(Double.NaN, 100.0) != 0.0) {
            wrong.add("the exam bar or its phases are off");
        }

        if (!violation(true, true) || violation(false, true) || violation(true, false)) {
            wrong.add("Z2 counts what the candidate did not do");
        }

        // Z3: every scenario has exactly one supported answer, and no two share one.
        Set<Integer> answers = new HashSet<>();

        // Counts how many of the three choices judged accepts for this scenario; exactly one must.
        for (int s = 0; s < Z3_SCENARIOS; s++) {
            answers.add(z3Answer(s));
            int right = 0;

            for (int c = 0; c < Z3_SCENARIOS; c++) {
                if (judged(s, c)) {
                    right++;
                }
            }

            if (right != 1) {
                wrong.add("Z3 scenario " + s + " has not exactly one supported answer");
            }
        }

        // Three distinct answers that include LET_GO mean each judgement is used once. judged(-1,
        // ...) confirms that an out-of-range scenario is refused.
        if (answers.size() != Z3_SCENARIOS || !answers.contains(LET_GO) || judged(-1, LET_GO)) {
            wrong.add("Z3 does not offer leaving alone as a correct judgement, or two scenarios share an answer");
        }

        return wrong;
    }
}
