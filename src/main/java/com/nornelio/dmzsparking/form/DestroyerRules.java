package com.nornelio.dmzsparking.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Pure rules of the destroyer career, with a self-check. */
public final class DestroyerRules {
    /** Training steps in order; APPOINTED means the career is finished. */
    public static final int TARGETS = 0, READING = 1, MASTERY = 2, OBSERVE = 3;
    public static final int INTERVENE = 4, JUDGE = 5, FINAL = 6, APPOINTED = 7;
    public static final int TARGET_COUNT = 8;
    public static final int TARGET_ERRORS = 2;
    public static final int OPENINGS = 8;
    public static final int ERRORS = 3;
    public static final int ROUNDS = 3;
    public static final int ROUND_TARGETS = 4;
    public static final int ROUND_OPENINGS = 3;
    public static final int MISSION_ERRORS = 2;

    private DestroyerRules() {
    }

    /**
     * Maps an old completed count to a stage: up to two keep their step,
     * three and four land on the first judgment, anything higher is appointed.
     */
    public static int migrate(int completed) {
        // Example: 0, 1, 2 stay; 3 and 4 become OBSERVE (3); 5 and up become APPOINTED (7);
        // negatives become TARGETS.
        return completed <= 0 ? 0
                : completed <= MASTERY ? completed
                        : completed <= INTERVENE ? OBSERVE : APPOINTED;
    }

    /**
     * The saved stage when there is one, reset to the first step if out of
     * range; otherwise the stage migrated from the old completed count.
     */
    public static int stage(boolean hasStage, int stage, int oldCompleted) {
        if (hasStage) {
            // An out-of-range saved stage, such as -1 or 99, restarts at TARGETS instead of being
            // read as appointed.
            return stage < TARGETS || stage > APPOINTED ? TARGETS : stage;
        }
        return migrate(oldCompleted);
    }

    /** The Ultra Ego level a lesson grants: reading the sign, mastery the mastered form. */
    public static int grants(int step) {
        return step == READING ? 1 : step == MASTERY ? 2 : 0;
    }

    /**
     * Caps the stage by the Ultra Ego held: without it only the first step
     * counts, the sign allows up to mastery, the mastered form everything.
     */
    public static int held(int stage, int ego) {
        // Example: held(APPOINTED, 0) is 1 and held(APPOINTED, 1) is 2; ego above 2 acts as 2, and
        // below 1 as 0.
        return Math.min(stage, ego >= 2 ? APPOINTED : ego == 1 ? MASTERY : READING);
    }

    /**
     * Candidacy needs Divine Ki and both Ultra Ego lessons behind, i.e. stage at least OBSERVE.
     */
    public static boolean candidate(int completed, boolean divine) {
        return divine && completed >= OBSERVE;
    }

    public static boolean available(int step, int completed, boolean divine, int ego,
                                    double signMastery, double masteredMastery) {
        // Only the current step may start, and never APPOINTED, which is not a step.
        if (!divine || step != completed || step < TARGETS || step > FINAL) {
            return false;
        }
        return switch (step) {
            case TARGETS, READING -> true;
            // The 50.0 threshold is inclusive; a NaN mastery never passes.
            case MASTERY -> ego >= 1 && signMastery >= 50.0D;
            default -> ego >= 2 && masteredMastery >= 50.0D;
        };
    }

    /**
     * Returns one message per broken rule; an empty list means every rule holds. Nothing is
     * thrown.
     */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();

        /* Old completed counts map onto the right stage. */
        if (migrate(0) != TARGETS || migrate(1) != READING || migrate(2) != MASTERY
                || migrate(3) != OBSERVE || migrate(4) != OBSERVE || migrate(5) != APPOINTED
                || migrate(-2) != TARGETS) {
            wrong.add("an old destroyer record loses an earned stage or skips the missions");
        }

        /* A broken saved stage resets, a valid one wins, and without one the old count is used. */
        if (stage(true, 99, 5) != TARGETS || stage(true, INTERVENE, 0) != INTERVENE
                || stage(false, TARGETS, 5) != APPOINTED || stage(true, -1, 5) != TARGETS) {
            wrong.add("a broken stage is read as appointed, or a saved stage loses to the old record");
        }

        /* Steps open only in order, with Divine Ki and the needed Ultra Ego mastery. */
        if (!available(TARGETS, TARGETS, true, 0, 0.0D, 0.0D)
                || available(TARGETS, TARGETS, false, 0, 0.0D, 0.0D)
                || available(READING, TARGETS, true, 0, 0.0D, 0.0D)
                || !available(READING, READING, true, 0, 0.0D, 0.0D)
                || available(MASTERY, MASTERY, true, 0, 100.0D, 100.0D)
                || available(MASTERY, MASTERY, true, 1, 49.9D, 0.0D)
                || !available(MASTERY, MASTERY, true, 1, 50.0D, 0.0D)
                || available(OBSERVE, OBSERVE, true, 1, 100.0D, 100.0D)
                || available(FINAL, FINAL, true, 2, 100.0D, 49.0D)
                || !available(FINAL, FINAL, true, 2, 0.0D, 50.0D)
                || available(APPOINTED, APPOINTED, true, 2, 100.0D, 100.0D)
                || available(FINAL, APPOINTED, true, 2, 100.0D, 100.0D)) {
            wrong.add("a destroyer step opens out of order, without Divine Ki or before Ultra Ego's mastery");
        }
        if (finish(TARGETS, TARGETS, true) != READING || finish(TARGETS, TARGETS, false) != TARGETS
                || finish(READING, TARGETS, true) != READING || finish(FINAL, FINAL, true) != APPOINTED
                || finish(APPOINTED, APPOINTED, true) != APPOINTED) {
            wrong.add("a destroyer step is counted twice, out of order or past the appointment");
        }
        if (candidate(MASTERY, true) || !candidate(OBSERVE, true) || candidate(APPOINTED, false)) {
            wrong.add("candidacy without Divine Ki or UE mastery");
        }

        /* Judgments fall on their own steps and a passed one skips ahead. */
        if (!judgment(OBSERVE) || !judgment(JUDGE) || judgment(INTERVENE) || judgment(FINAL)
                || next(OBSERVE, OBSERVE, true, true) != INTERVENE
                || next(INTERVENE, INTERVENE, true, true) != FINAL
                || next(INTERVENE, INTERVENE, true, false) != JUDGE
                || next(JUDGE, JUDGE, true, true) != FINAL
                || next(INTERVENE, INTERVENE, false, true) != INTERVENE
                || next(TARGETS, TARGETS, true, true) != READING) {
            wrong.add("the judgment is skipped, asked twice, or a mid-way record lands on the wrong step");
        }

        /* Lessons grant their Ultra Ego level, and a lost level caps the stage. */
        if (grants(READING) != 1 || grants(MASTERY) != 2 || grants(FINAL) != 0) {
            wrong.add("a destroyer lesson grants the wrong Ultra Ego stage");
        }
        if (held(APPOINTED, 0) != 1 || held(APPOINTED, 1) != 2
                || held(APPOINTED, 2) != APPOINTED || held(JUDGE, 0) != 1
                || held(TARGETS, 0) != TARGETS || held(READING, 0) != READING
                || held(MASTERY, 1) != 2 || held(OBSERVE, 2) != OBSERVE
                || held(finish(READING, READING, true), grants(READING)) != 2
                || held(finish(MASTERY, MASTERY, true), grants(MASTERY)) != 3) {
            wrong.add("a destroyer lesson whose Ultra Ego was reset is not offered again, or a normal stage is held back");
        }

        /* The list names exactly what is missing. */
        if (!missing(FINAL, FINAL, true, 2, 0.0D, 50.0D).isEmpty()
                || missing(OBSERVE, OBSERVE, true, 1, 0.0D, 0.0D).isEmpty()) {
            wrong.add("the destroyer list names a met prerequisite or misses a missing one");
        }
        // Checks every stage, ego level and mastery, NaN included, so prerequisites and available
        // must agree case by case.
        for (int completed = TARGETS; completed <= APPOINTED; completed++) {
            for (int ego = 0; ego <= 2; ego++) {
                for (double mastery : new double[]{0.0D, 49.9D, 50.0D, Double.NaN}) {
                    for (boolean gods : new boolean[]{false, true}) {
                        boolean linesHold = !prerequisites(completed, completed, gods, ego,
                                mastery, mastery).containsValue(false);
                        // APPOINTED is left out: prerequisites are empty there while available is
                        // false.
                        if (completed <= FINAL && linesHold != available(completed, completed, gods,
                                ego, mastery, mastery)) {
                            wrong.add("destroyer prerequisite lines disagree with the start rule at stage " + completed);
                        }
                    }
                }
            }
        }

        /* A passed step lists nothing, and a later one shows as not open. */
        if (!prerequisites(TARGETS, MASTERY, true, 2, 100.0D, 100.0D).isEmpty()
                || !prerequisites(FINAL, APPOINTED, true, 2, 100.0D, 100.0D).isEmpty()
                || !prerequisites(FINAL, TARGETS, true, 2, 100.0D, 100.0D).containsValue(false)) {
            wrong.add("a passed destroyer step still lists prerequisites, or a later one shows as open");
        }
        return wrong;
    }

    public static boolean judgment(int step) {
        return step == OBSERVE || step == JUDGE;
    }

    /** Advances the stage by one when the current step succeeds. */
    public static int finish(int completed, int step, boolean success) {
        // Only success on the current step advances, and never past APPOINTED; e.g. finish(FINAL,
        // FINAL, true) is 7, finish(APPOINTED, APPOINTED, true) stays 7.
        return success && step == completed && completed >= TARGETS && completed < APPOINTED
                ? completed + 1 : completed;
    }

    public static int next(int completed, int step, boolean success, boolean learnt) {
        int after = finish(completed, step, success);
        // A passed INTERVENE with learnt skips the second judgment: next(INTERVENE, INTERVENE,
        // true, true) is FINAL (6), with learnt false it is JUDGE (5).
        return after == JUDGE && step == INTERVENE && learnt ? FINAL : after;
    }

    /**
     * Gives the first unmet key in this order, or "" when nothing is missing. It does not check
     * that step is the current one. The negated comparisons make a NaN mastery count as missing.
     */
    public static String missing(int step, int completed, boolean divine, int ego,
                                 double signMastery, double masteredMastery) {
        if (completed >= APPOINTED) {
            return "need.done";
        }
        if (!divine) {
            return "need.divine";
        }
        if (step == MASTERY && ego < 1) {
            return "need.ue_sign";
        }
        if (step == MASTERY && !(signMastery >= 50.0D)) {
            return "need.ue_sign_mastery";
        }
        if (step >= OBSERVE && ego < 2) {
            return "need.ue_mastered";
        }
        if (step >= OBSERVE && !(masteredMastery >= 50.0D)) {
            return "need.ue_mastered_mastery";
        }
        return "";
    }

    /**
     * The LinkedHashMap keeps keys in insertion order. A later step lists only Divine Ki and a
     * false req.previous. Out-of-range steps give an empty map.
     */
    public static Map<String, Boolean> prerequisites(int step, int completed, boolean divine,
                                                     int ego, double signMastery, double masteredMastery) {
        Map<String, Boolean> checks = new LinkedHashMap<>();
        /* A passed step, or a finished career, has nothing left to be ready for. */
        if (step < completed || completed >= APPOINTED || step < TARGETS || step > FINAL) {
            return checks;
        }

        checks.put("req.divine", divine);
        if (step > completed) {
            checks.put("req.previous", false);
            return checks;
        }
        if (step == MASTERY) {
            checks.put("req.ue_sign", ego >= 1);
            checks.put("req.ue_sign_mastery", signMastery >= 50.0D);
        }
        if (step >= OBSERVE) {
            checks.put("req.ue_mastered", ego >= 2);
            checks.put("req.ue_mastered_mastery", masteredMastery >= 50.0D);
        }
        return checks;
    }
}
