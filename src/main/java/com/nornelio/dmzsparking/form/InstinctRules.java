package com.nornelio.dmzsparking.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Rules of the Ultra Instinct lessons: how a stored record maps to a lesson,
 * what each lesson needs, its training plan, the dodge chance and ki cost of
 * the stages, and a self-check of all of it.
 */
public final class InstinctRules {

    /** The dodge lesson. */
    public static final int DODGE = 0;
    /** The Sign lesson. */
    public static final int SIGN = 1;
    /** The Mastered lesson. */
    public static final int MASTERED = 2;
    /** Nothing left to teach. */
    public static final int DONE = 3;

    private InstinctRules() {}

    /** The lesson a stored record stands at; 0 and below is the first lesson,
     *  4 and above means all are done. */
    public static int lesson(int completed) {
        // Records 2 and 3 both read as Mastered, so only 4 and above means done; that is why
        // after() writes 4 for Mastered.
        return completed <= 0 ? DODGE : completed == 1 ? SIGN : completed <= 3 ? MASTERED : DONE;
    }

    /** The lesson a visit resumes at - never past the recorded lesson, and
     *  never more than one past the stage the pupil holds now (so one who has
     *  lost a stage is taught it again before anything after it). */
    public static int held(int lesson, int ui) {
        // A pupil with no stage caps at Sign, not Dodge, because Dodge grants no stage and ui 0
        // cannot show whether it was passed. For example, record DONE with ui 0 resumes at Sign,
        // and record Mastered with ui 1 stays at Mastered.
        return Math.min(lesson, ui >= 2 ? DONE : ui == 1 ? MASTERED : SIGN);
    }

    /** That record once the lesson is beaten. */
    public static int after(int lesson) {
        // Mastered must lead to 4, not 3, since lesson(3) is still Mastered. Any lesson other than
        // Dodge or Sign also yields 4.
        return lesson == DODGE ? 1 : lesson == SIGN ? 2 : 4;
    }

    /** The Ultra Instinct stage a passed lesson hands the pupil. None for Dodge. */
    public static int grants(int lesson) {
        // For Sign and Mastered the granted stage equals the lesson constant; Dodge and anything
        // else grant 0.
        return lesson == SIGN ? 1 : lesson == MASTERED ? 2 : 0;
    }

    /**
     * Whether the lesson can be started: Divine Ki is always needed, then the
     * meditation for Dodge, the heavy gravity for Sign, and the Sign with at
     * least 75 mastery for Mastered.
     */
    public static boolean available(int lesson, boolean divine, boolean meditated, boolean heavy,
                                    int ui, double signMastery) {
        // Out-of-range lessons are rejected here, so the switch default only ever sees Mastered.
        if (!divine || lesson < DODGE || lesson > MASTERED) return false;
        return switch (lesson) {
            case DODGE -> meditated;
            case SIGN -> heavy;
            // isFinite keeps NaN and +Infinity mastery from opening the gate. This must match the
            // Mastered lines in prerequisites(), which check() compares case by case.
            default -> ui >= 1 && Double.isFinite(signMastery) && signMastery >= 75.0;
        };
    }

    /** Where the pupil stands against each requirement of the lesson, keyed by
     *  translation key, in display order. Empty for a lesson outside the ladder. */
    public static Map<String, Boolean> prerequisites(int lesson, boolean divine, boolean meditated,
                                                     boolean heavy, int ui, double signMastery) {
        // A LinkedHashMap keeps the insertion order, which is the display order.
        var out = new LinkedHashMap<String, Boolean>();
        if (lesson < DODGE || lesson > MASTERED) return out;
        out.put("req.divine", divine);
        if (lesson == DODGE) out.put("req.m1", meditated);
        if (lesson == SIGN) out.put("req.m2", heavy);
        if (lesson == MASTERED) {
            out.put("req.ui_sign", ui >= 1);
            // This uses the same mastery test as available(), so a false line appears exactly when
            // the lesson cannot start.
            out.put("req.ui_sign_mastery", Double.isFinite(signMastery) && signMastery >= 75.0);
        }
        return out;
    }

    /**
     * The first thing still missing, as a translation key; empty when nothing is.
     */
    public static String missing(int lesson, boolean divine, boolean meditated, boolean heavy,
                                 int ui, double signMastery) {
        if (lesson == DONE) return "need.done";
        if (!divine) return "need.divine";
        if (lesson == DODGE && !meditated) return "need.m1";
        if (lesson == SIGN && !heavy) return "need.m2";
        if (lesson == MASTERED && ui < 1) return "need.sign";
        // Written as a negation so that a NaN mastery reads as missing.
        if (lesson == MASTERED && !(signMastery >= 75.0)) return "need.sign_mastery";
        return "";
    }

    /**
     * The training plan of a lesson; only the Mastered lesson has counter windows.
     */
    public static TrainingPatterns.Plan plan(int lesson, int windupFirst, int windupLast) {
        return switch (lesson) {
            // Dodge gets windupFirst in both wind-up slots, Sign goes from windupFirst to
            // windupLast, and Mastered (the default) uses windupLast in both.
            case DODGE -> new TrainingPatterns.Plan(1, 10, 1, 1, windupFirst, windupFirst, false);
            case SIGN -> new TrainingPatterns.Plan(3, 4, 2, 3, windupFirst, windupLast, false);
            default -> new TrainingPatterns.Plan(5, 3, 2, 3, windupLast, windupLast, true);
        };
    }

    /** Dodge tuning: the chance range of each stage, the bonus per lesson with
     *  Whis, the PvP factor, the per-streak factor of each stage and the share
     *  of max ki each stage's dodge costs. */
    public static record Dodge(double signMin, double signMax, double masteredMin, double masteredMax,
                               double whisPerLesson, double pvp,
                               double signStreak, double masteredStreak,
                               double signKi, double masteredKi) {}

    /** Chance to dodge at the given stage: the stage's range scaled by mastery,
     *  plus up to three of Whis' lessons, times the PvP factor and the streak
     *  factor, capped at 95%. Zero outside the Sign and Mastered stages. */
    public static double dodgeChance(int instinct, double mastery, int whisLessons, boolean pvp,
                                     int streak, Dodge c) {
        // A null tuning gives no dodge at all.
        if (instinct < InstinctRules.SIGN || instinct > InstinctRules.MASTERED || c == null) return 0;
        // Mastery is clamped to 0..100 and turned into a fraction; NaN counts as 0, giving the
        // stage minimum. For example, 50 gives 0.5.
        double m = Double.isFinite(mastery) ? Math.max(0, Math.min(100, mastery)) / 100.0 : 0;
        double span = instinct == InstinctRules.MASTERED
                ? c.masteredMax() - c.masteredMin() : c.signMax() - c.signMin();
        // Example: Mastered at 100 mastery with 3 lessons gives 0.40 + 0.25 × 1 + 3 × 0.02 = 0.71.
        // Lessons above 3 count as 3, and negative counts as 0.
        double base = (instinct == InstinctRules.MASTERED
                ? c.masteredMin() + span * m : c.signMin() + span * m)
                + Math.max(0, Math.min(3, whisLessons)) * c.whisPerLesson();
        // A negative streak counts as 0. Each streak step multiplies by the stage factor, so Sign
        // at 100 with streak 2 gives 0.40 × 0.75² = 0.225. PvP on Mastered at 100 gives 0.65 ×
        // 0.70 = 0.455.
        double chance = base * (pvp ? c.pvp() : 1.0)
                * Math.pow(instinct == InstinctRules.MASTERED ? c.masteredStreak() : c.signStreak(), Math.max(0, streak));
        // A non-finite result gives 0; otherwise the chance is kept within 0 and 0.95.
        return Double.isFinite(chance) ? Math.max(0, Math.min(0.95, chance)) : 0;
    }

    /** Ki a dodge costs at its stage: the stage's share of max ki, at least 1;
     *  nothing when the share or max ki is not positive. */
    public static float kiCost(int instinct, float maxKi, Dodge c) {
        // Every stage other than Mastered, including out-of-range ones, uses the Sign share.
        double share = instinct == InstinctRules.MASTERED ? c.masteredKi() : c.signKi();
        if (share > 0 && maxKi > 0) {
            // The floor of 1 applies only after the positive check, so 10 max ki × 0.025 = 0.25
            // costs 1, while 1000 × 0.05 costs 50.
            return (float) Math.max(1, maxKi * share);
        }
        return 0;
    }

    /**
     * Whether Ultra Instinct can read an attack: basic melee always; a ki blast
     * only when ki blasts are enabled and it is minor, carries no technique
     * name and is not a giant ball.
     */
    public static boolean readable(boolean basicMelee, boolean kiBlast, boolean minorKi,
                                   String technique, boolean giantBall, boolean caliberDraws) {
        // Basic melee is readable whatever the ki blast setting.
        if (basicMelee) return true;
        // A null and an empty technique both count as no technique.
        return caliberDraws && kiBlast && minorKi
                && (technique == null || technique.isEmpty()) && !giantBall;
    }

    /**
     * The tolerance absorbs rounding in sums like 0.40 + 0.25 that are not exact in binary.
     */
    private static boolean near(double a, double b) { return Math.abs(a - b) < 1e-9; }

    /** Runs the rules against known cases; returns one line per failed check,
     *  empty when all pass. */
    public static List<String> check() {
        var wrong = new ArrayList<String>();
        // the level a record is held at, away from its ends too
        if (lesson(0) != DODGE || lesson(1) != SIGN || lesson(2) != MASTERED
                || lesson(3) != MASTERED || lesson(4) != DONE
                || lesson(-3) != DODGE || lesson(9) != DONE
                || after(DODGE) != SIGN || after(SIGN) != MASTERED || after(MASTERED) != 4
                || lesson(after(DODGE)) != SIGN || lesson(after(SIGN)) != MASTERED
                || lesson(after(MASTERED)) != DONE)
            wrong.add("an old instinct record is read as a different stage, or a passed lesson does not lead to the next");
        // the stage a passed lesson grants
        if (grants(DODGE) != DODGE || grants(SIGN) != SIGN || grants(MASTERED) != MASTERED)
            wrong.add("an instinct lesson grants the wrong stage");
        // a resumed visit re-offers what the pupil lost - and never promotes one
        // past what he holds
        if (held(DONE, DODGE) != SIGN || held(DONE, SIGN) != MASTERED || held(DONE, MASTERED) != DONE
                || held(MASTERED, DODGE) != SIGN || held(DODGE, MASTERED) != DODGE
                || held(SIGN, DODGE) != SIGN || held(MASTERED, SIGN) != MASTERED
                || held(DONE, 5) != DONE
                // a passed lesson and the stage it granted lead to the next lesson
                || held(lesson(after(SIGN)), grants(SIGN)) != MASTERED
                || held(lesson(after(MASTERED)), grants(MASTERED)) != DONE)
            wrong.add("an instinct lesson whose skill was reset is not offered again, or a normal record is held back");
        // each lesson needs Divine Ki and its own prerequisite
        if (!available(DODGE, true, true, false, 0, 0)
                || available(DODGE, false, true, true, 2, 100)
                || available(DODGE, true, false, true, 2, 100)
                || available(SIGN, true, true, false, 0, 0)
                || !available(SIGN, true, true, true, 0, 0)
                || available(MASTERED, true, true, true, 0, 100)
                || available(MASTERED, true, true, true, 1, 74.9)
                || !available(MASTERED, true, true, true, 1, 75.0)
                || available(DONE, true, true, true, 2, 100.0)
                // an unknown Sign mastery never opens the gate
                || available(MASTERED, true, true, true, 1, Double.NaN))
            wrong.add("an instinct lesson opens without Divine Ki, its meditation or Sign's mastery");
        // the lists the teacher reads out agree with the gate, and name the one thing missing
        if (!missing(MASTERED, true, true, true, 1, 75.0).isEmpty()
                || missing(DODGE, false, true, true, 0, 0).isEmpty())
            wrong.add("the instinct list names a prerequisite that is met, or none that is missing");
        // the dodge lesson is a true dodge drill: a hit never counts, and no counters
        var ui1 = plan(DODGE, 40, 30);
        // The Dodge plan must come to 10 drills in all, where a hit never counts and a clean dodge
        // does.
        if (ui1.sections() * ui1.combos() != 10
                || ui1.counted(true, false) || !ui1.counted(false, false) || ui1.counters())
            wrong.add("the dodge lesson is not ten clean dodges, or a hit counts");
        // Even with 6-tick inputs, the plan must raise every wind-up to at least 30 ticks.
        if (plan(SIGN, 40, 30).counters()
                || !plan(MASTERED, 40, 30).counters()
                || plan(MASTERED, 40, 30).sections() != 5
                // no wind-up falls under 30 ticks
                || plan(SIGN, 6, 6).windup(2) < 30)
            wrong.add("Sign has counter windows, Mastered lacks them, or a wind-up falls under 1.5 s");
        // Test tuning: Sign 0.20–0.40, Mastered 0.40–0.65, 0.02 per Whis lesson, PvP × 0.70,
        // streak factors 0.75 and 0.85, ki shares 0.05 and 0.025.
        Dodge c = new Dodge(0.20, 0.40, 0.40, 0.65, 0.02, 0.70, 0.75, 0.85, 0.05, 0.025);
        // Mastered with streak 2 expects 0.65 × 0.85² = 0.469625. The all-ones tuning gives 1 + 3
        // = 4 before the cap, which must come back as 0.95.
        if (dodgeChance(DODGE, 100, 3, false, 0, c) != 0
                || dodgeChance(DONE, 100, 3, false, 0, c) != 0
                || !near(dodgeChance(SIGN, 0, 0, false, 0, c), 0.20)
                || !near(dodgeChance(SIGN, 100, 0, false, 0, c), 0.40)
                || !near(dodgeChance(MASTERED, 0, 0, false, 0, c), 0.40)
                || !near(dodgeChance(MASTERED, 100, 0, false, 0, c), 0.65)
                || !near(dodgeChance(MASTERED, 100, 3, false, 0, c), 0.71)
                // Whis' lessons count up to three
                || !near(dodgeChance(MASTERED, 100, 9, false, 0, c), 0.71)
                || !near(dodgeChance(MASTERED, 100, 0, true, 0, c), 0.455)
                || !near(dodgeChance(SIGN, 100, 0, false, 2, c), 0.225)
                || !near(dodgeChance(MASTERED, 100, 0, false, 2, c), 0.46962499999999996)
                // more mastery, more chance
                || dodgeChance(SIGN, 50, 0, false, 0, c) <= dodgeChance(SIGN, 49, 0, false, 0, c)
                || dodgeChance(MASTERED, Double.NaN, 0, false, 0, c) != 0.40
                // the 95% cap holds
                || !near(dodgeChance(MASTERED, 100, 3, false, 0,
                        new Dodge(1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 0.0, 0.0)), 0.95)
                || dodgeChance(MASTERED, 100, 0, false, 0, null) != 0)
            wrong.add("the instinct dodge chance ignores the stage, mastery, Whis' lessons, players, the row or its 95% cap");
        // each stage's dodge costs its share of max ki, at least 1
        if (!near(kiCost(SIGN, 1000, c), 50) || !near(kiCost(MASTERED, 1000, c), 25)
                || !near(kiCost(MASTERED, 10, c), 1)
                || kiCost(SIGN, 0, c) != 0
                || kiCost(MASTERED, 1000, new Dodge(0.2, 0.4, 0.4, 0.65, 0, 1.0, 1.0, 1.0, 0, 0)) != 0)
            wrong.add("the instinct dodge costs the wrong ki");
        // only plain melee or a plain minor ki blast is read
        if (!readable(true, false, false, null, false, false)
                || !readable(false, true, true, "", false, true)
                || readable(false, true, true, "", false, false)
                || readable(false, true, false, null, false, true)
                || readable(false, true, true, "kamehameha", false, true)
                || readable(false, true, true, null, true, true)
                || readable(false, false, true, null, false, true))
            wrong.add("Ultra Instinct reads a beam, a super or a technique as a ki blast, or misses a plain one");
        // the prerequisite lines agree with available() in every case
        lines:
        for (int l = 0; l <= 2; l++) for (int f = 0; f < 8; f++) for (int ui : new int[]{0, 1, 2})
            for (double m : new double[]{0, 74.9, 75.0, Double.NaN}) {
                // The three bits of f cover every combination of Divine Ki, meditation and heavy
                // gravity.
                boolean d = (f & 1) != 0, med = (f & 2) != 0, heavy = (f & 4) != 0;
                // A lesson must start exactly when none of its lines is false.
                if (!prerequisites(l, d, med, heavy, ui, m).containsValue(Boolean.FALSE)
                        != available(l, d, med, heavy, ui, m)) {
                    wrong.add("instinct prerequisite lines disagree with the start rule");
                    break lines;
                }
            }
        return wrong;
    }
}
