package com.nornelio.dmzsparking.form;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;

/** Whis' divine training: which lesson may start, the saved progress bits, release control as
 *  DragonMineZ charges it, scoring, and self-checks of these rules. */
public final class DivineTrainingRules {
    /** W0 - hold the power release still. */
    public static final int CONTAIN = 0;
    /** W1 - follow the long moves between releases. */
    public static final int MOVE = 1;
    /** M1 - the first meditation. */
    public static final int MEDITATE = 8;
    /** W2 - react to release cues. */
    public static final int REACT = 2;
    /** W3 - hit the targets. */
    public static final int TARGETS = 7;
    /** W4 - the exam. */
    public static final int ASSESS = 3;
    /** The god-form trial. */
    public static final int FORM = 4;
    /** The application trial. */
    public static final int APPLICATION = 5;
    /** Never opens through these rules. */
    public static final int INSTINCT = 6;
    /** H2 - a chore. */
    public static final int TEA = 10;
    /** H3 - a chore. */
    public static final int ERRAND = 11;
    /** Number of lesson ids. */
    public static final int LESSONS = 12;
    /** The order in which Whis lists the lessons. */
    public static final int[] ORDER = {CONTAIN, MOVE, MEDITATE, REACT, TEA, TARGETS, ASSESS, FORM, APPLICATION,
            DivineTrainingRules.HEAVY, ERRAND};
    /** W0: where the power must hold still. */
    public static final int[] RELEASES = {20, 45, 30, 60, 25, 50, 35, 20};
    /** W1: release targets far apart, so the power has to travel. */
    public static final int[] MOVE_RELEASES = {40, 60, 30, 50, 45, 25, 55, 35};
    /** Ticks a release must be held to pass (three seconds). */
    public static final int HOLD = 60;
    public static final int MOVES = MOVE_RELEASES.length;
    /** W2: number of cues and mistakes forgiven. */
    public static final int REACTIONS = 14;
    public static final int REACT_ERRORS = 2;
    /** W3: number of targets and mistakes forgiven. */
    public static final int TARGET_HITS = 4;
    public static final int TARGET_ERRORS = 2;
    /** Mask of the four drill bits. */
    private static final int DRILLS = 15;

    /**
     * Largest release step per charge tick.
     */
    public static final int DMZ_MAX_STEP = 10;

    private DivineTrainingRules() {
    }

    /**
     * Saved progress masks rely on these values. The drills use 1, 2, 4 and 8 (the mask 15), with
     * the meditations and chores above them. The exam and the trials have no bit and return 0.
     */
    public static int bit(int lesson) {
        return switch (lesson) {
            case CONTAIN -> 1;
            case MOVE -> 2;
            case REACT -> 4;
            case TARGETS -> 8;
            case MEDITATE -> 16;
            case HEAVY -> 32;
            case TEA -> 64;
            case ERRAND -> 128;
            default -> 0;
        };
    }

    /** M2 - the second meditation, after M1 and the first dodge lesson. */
    public static final int HEAVY = 9;

    public static boolean has(int mask, int lesson) {
        // Lessons without a bit map to 0, and (mask & 0) == 0 always matches. The second test
        // keeps such lessons from ever counting as passed.
        return (mask & bit(lesson)) == bit(lesson) && bit(lesson) != 0;
    }

    /**
     * An unknown id gives an empty key, which check() rejects for every lesson in ORDER.
     */
    public static String key(int lesson) {
        return switch (lesson) {
            case CONTAIN -> "w0";
            case MOVE -> "w1";
            case REACT -> "w2";
            case TARGETS -> "w3";
            case ASSESS -> "w4";
            case FORM -> "gottform";
            case APPLICATION -> "anwendung";
            case MEDITATE -> "m1";
            case HEAVY -> "m2";
            case TEA -> "h2";
            case ERRAND -> "h3";
            default -> "";
        };
    }

    /** The drills open in order (W1 and M1 after W0, W2 after W1, W3 after W2, the exam after
     *  all four); Divine Ki opens them all. The god-form trial needs Divine Ki, the application
     *  trial needs it and opens only once, M2 needs M1 and the first dodge lesson. W0 and the
     *  chores are always open. */
    public static boolean mayStart(int module, int mask, boolean divine, boolean application) {
        // Without the dodge flag, M2 never opens through this overload.
        return mayStart(module, mask, divine, application, false);
    }

    public static boolean mayStart(int module, int mask, boolean divine, boolean application, boolean dodged) {
        // INSTINCT and unknown ids fall to the default and never open.
        return switch (module) {
            case CONTAIN, TEA, ERRAND -> true;
            // Only the four drill bits count here. Meditations (16, 32) and chores (64, 128) never
            // affect the exam.
            case ASSESS -> divine || (mask & 0b1111) == 0b1111;
            case MOVE, MEDITATE -> divine || has(mask, CONTAIN);
            case REACT -> divine || has(mask, MOVE);
            case TARGETS -> divine || has(mask, REACT);
            // Divine Ki does not open M2.
            case HEAVY -> has(mask, MEDITATE) && dodged;
            case FORM -> divine;
            case APPLICATION -> divine && !application;
            default -> false;
        };
    }

    /** Whis' key for what is missing before a lesson may start, empty when nothing is. */
    public static String missing(int module, int mask, boolean divine, boolean application, boolean dodged) {
        if (mayStart(module, mask, divine, application, dodged)) return "";
        return switch (module) {
            case MOVE, MEDITATE -> "need.w0";
            case REACT -> "need.w1";
            case TARGETS -> "need.w2";
            case ASSESS -> "need.drills";
            // Once M1 is passed, only the dodge lesson can be missing.
            case HEAVY -> has(mask, MEDITATE) ? "need.ui1" : "need.m1";
            case FORM -> "need.divine";
            // With Divine Ki, the only reason for a refusal is that the application was already
            // learned.
            case APPLICATION -> divine ? "need.done" : "need.divine";
            default -> "need.none";
        };
    }

    /** The requirement lines Whis shows for a lesson, one per requirement; a lesson may start
     *  exactly when none of them is false. */
    public static Map<String, Boolean> prerequisites(int module, int mask, boolean divine,
                                                     boolean application, boolean dodged) {
        // Insertion order is the order in which Whis shows the lines. Every rule added to mayStart
        // needs its line here too, or check() reports the disagreement.
        LinkedHashMap<String, Boolean> out = new LinkedHashMap<>();
        switch (module) {
            case MOVE -> out.put("req.w0", divine || has(mask, CONTAIN));
            case REACT -> out.put("req.w1", divine || has(mask, MOVE));
            case MEDITATE -> out.put("req.w0", divine || has(mask, CONTAIN));
            case TARGETS -> out.put("req.w2", divine || has(mask, REACT));
            case APPLICATION -> {
                out.put("req.divine", divine);
                out.put("req.not_learned", !application);
            }
            case HEAVY -> {
                out.put("req.m1", has(mask, MEDITATE));
                out.put("req.ui1", dodged);
            }
            case ASSESS -> {
                out.put("req.w0", divine || has(mask, CONTAIN));
                out.put("req.w1", divine || has(mask, MOVE));
                out.put("req.w2", divine || has(mask, REACT));
                out.put("req.w3", divine || has(mask, TARGETS));
            }
            case TEA, ERRAND -> {
            } //always open
            case FORM -> out.put("req.divine", divine);
            default -> {
            }
        }
        return out;
    }

    /** How far (in blocks) the player may stray from Whis before a lesson pauses. */
    public static final double AWAY = 24.0;

    /** Whether the release sits on the target, in base form and on the ground, within the
     *  configured tolerance. */
    public static boolean controlled(double release, double target, boolean base, boolean grounded) {
        return controlled(release, target, base, grounded, TrainingConfig.releaseTolerance());
    }

    /**
     * The bound is inclusive: with a tolerance of 5, 45 against 40 passes and 46 fails. NaN or
     * infinite releases never pass.
     */
    public static boolean controlled(double release, double target, boolean base, boolean grounded, int tolerance) {
        return base && grounded && Double.isFinite(release)
                && Math.abs(release - target) <= tolerance;
    }

    /** One release step of a held charge key, modelled on DragonMineZ'
     *  {@code TickHandler.chargePowerRelease}: it grows quadratically with hold time, is scaled
     *  by the potential unlock, and stays between 1 and {@link #DMZ_MAX_STEP}. */
    public static int dmzStep(int ticksHeld, int potentialUnlock) {
        // This is float division. 70 ticks gives 1.96, which truncates to a step of 1; 100 ticks
        // gives 4; 200 ticks gives 16, which the cap cuts to 10.
        float charge = (float) Math.pow(ticksHeld / 50.0f, 2);
        // The unlock is capped at DMZ_MAX_STEP, so the multiplier tops out at 2.0. For example, 50
        // ticks at unlock 10 gives 1.0 * 2.0 = 2.
        float speedMult = 1.0f + Math.min(DMZ_MAX_STEP, potentialUnlock) * 0.1f;
        // The floor of 1 makes even a short press move the release. The cast truncates after
        // clamping.
        return (int) Math.min(DMZ_MAX_STEP, Math.max(1, charge * speedMult));
    }

    /** Release distance covered from rest, one step every second tick. */
    public static int dmzReach(int ticksHeld, int potentialUnlock) {
        int total = 0;
        // Steps land on even ticks only. For 20 ticks at unlock 0, all ten steps are below 1
        // before the floor, so the reach is 10.
        for (int t = 2; t <= ticksHeld; t += 2) total += dmzStep(t, potentialUnlock);
        return total;
    }

    /** Ticks a player gets after a cue before slips count: the reaction time plus two ticks per
     *  point the release has to travel beyond the tolerance. */
    public static int settle(double release, int target) {
        return settle(release, target, TrainingConfig.releaseTolerance(), TrainingConfig.releaseReaction());
    }

    public static int settle(double release, int target, int tolerance, int reaction) {
        // A release inside the tolerance gives a negative distance and no extra time. NaN fails
        // the isFinite test and also adds nothing.
        double steps = (Math.abs(release - target) - tolerance);
        // settle(100, 20, 6, 30) leaves 80 - 6 = 74 points to travel. Twice that is 148, and the
        // reaction of 30 brings it to 178 ticks.
        return reaction + (Double.isFinite(steps) && steps > 0 ? (int) Math.ceil(steps) * 2 : 0);
    }

    /** Counts slips while a release is held: nothing counts while the player settles after a
     *  cue, and staying outside longer than the grace span costs one mistake. */
    public static final class ReleaseHold {
        int settle;
        int outside;

        /** Starts a new cue with the given settle time. */
        public void cue(int settleTicks) {
            // A negative settle time counts as none.
            this.settle = Math.max(0, settleTicks);
            this.outside = 0;
        }

        /** Settle time still left; while it is non-zero nothing counts against the player. */
        public int settling() {
            return Math.max(0, settle);
        }

        /** Ticks spent outside the target since the last reset. */
        public int outside() {
            return outside;
        }

        /** Feeds one poll; true when staying outside has just cost a mistake. */
        public boolean slipped(boolean inside, int ticks, int grace) {
            // The settle time runs down on every poll, inside the window or not. It may drop below
            // zero when a poll covers more ticks than remain, and settling() clamps it for
            // readers.
            if (settle > 0) settle -= ticks;
            if (inside) {
                outside = 0;
                return false;
            }
            //nothing counts while the player is still settling after a cue
            if (settle > 0) return false;
            outside += ticks;
            // The grace bound is inclusive. With polls of 5 ticks and a grace of 40, the mistake
            // falls on the ninth poll outside, after 45 ticks.
            if (outside <= grace) return false;
            //one mistake per grace span outside, then the count starts over
            outside = 0;
            return true;
        }
    }

    /** Simulates a player holding the W0 releases with the given display latency, potential
     *  unlock and reaction time; during task {@code pushTask} the release is pushed away from
     *  the target for {@code pushTicks} ticks. Returns the mistakes made, or -1 when the drill
     *  was not finished. */
    static int simulateHold(int latency, int potential, int react, int pushTask, int pushTicks,
                            int tolerance, int reaction, int grace) {
        int steps = RELEASES.length;
        int budget = 30000;
        int[] shown = new int[budget];
        int release = 100, doubt = 0, errors = 0, task = 0, held = 0, since = 0, push = 0;
        shown[0] = release;
        ReleaseHold beat = new ReleaseHold();
        beat.cue(settle(release, RELEASES[0], tolerance, reaction));
        for (int t = 1; t < shown.length && task < steps; t++) {
            int target = RELEASES[task];
            //until the reaction time has passed the player still aims at the previous target
            int course = ++since > react ? target : (task > 0 ? RELEASES[task - 1] : 100);
            // The player sees the release as it was latency ticks ago. Index 0 holds the starting
            // value, so early ticks read that.
            int seen = shown[Math.max(0, t - 1 - latency)];
            // The player keeps the key down until the seen release is 2 points inside the window
            // edge, not merely at it.
            int want = seen < course - tolerance + 2 ? 1 : seen > course + tolerance - 2 ? -1 : 0;
            // A push overrides the player's wish: upward for targets below 60, downward otherwise.
            if (push > 0) { push--; want = target < 60 ? 1 : -1; }
            //every second tick of a held key moves the release by a DragonMineZ step
            if (want == 0) doubt = 0;
            else if (++doubt % 2 == 0) release = Math.max(0, Math.min(100, release + want * dmzStep(doubt, potential)));
            shown[t] = release;
            // Control is read every 5 ticks, matching the 5 given to slipped and added to held.
            if (t % 5 == 0) {
                boolean reading = controlled(release, target, true, true, tolerance);
                // The push fires at most once per run, when the chosen task has been held for 30
                // of HOLD's 60 ticks by the previous poll. Clearing pushTicks stops it repeating.
                if (task == pushTask && held >= 30 && pushTicks > 0) {
                    push = pushTicks; //push the release away from the target
                    pushTicks = 0;
                }
                held = reading ? held + 5 : 0;
                // A mistake also throws away the hold so far and starts a fresh settle time from
                // where the release now is.
                if (beat.slipped(reading, 5, grace)) { errors++; held = 0; beat.cue(settle(release, target, tolerance, reaction)); }
                if (held >= HOLD) {
                    held = 0;
                    // Resetting since makes the player aim at the old target again for react ticks
                    // after each pass.
                    since = 0;
                    task++;
                    if (task < steps) beat.cue(settle(release, RELEASES[task], tolerance, reaction));
                }
            }
        }
        // The 30000-tick budget is the only way out for a player who never holds long enough, and
        // -1 marks that case.
        return task < steps ? -1 : errors;
    }

    /** Records a passed module's bit; a failure or a module without a bit changes nothing. */
    public static int completed(int mask, int module, boolean passed) {
        // A module whose bit is 0, such as the exam, leaves the mask unchanged even when passed.
        return passed ? mask | bit(module) : mask;
    }

    /** The god ritual counts as the three first drills (W0, W1, W2). */
    public static int ritualHeadStart(int mask) {
        // This gives 0b111, which opens W3 but not the exam, since W3's bit is still missing.
        return mask | bit(CONTAIN) | bit(MOVE) | bit(REACT);
    }

    /** Number of tasks in a lesson. */
    public static int total(int module) {
        return switch (module) {
            case CONTAIN -> RELEASES.length;
            case MOVE -> MOVES;
            case REACT -> REACTIONS;
            case TARGETS -> TARGET_HITS;
            // The exam and the trials count as a single task.
            default -> 1;
        };
    }

    /** Mistakes a lesson forgives. */
    public static int budget(int module) {
        // W2 has 14 cues with 2 forgiven, so 12 must land.
        return module == REACT ? 2 : module == TARGETS ? 2 : MAX_ERRORS;
    }

    /** Marks needed before the exam may start. */
    public static final int EXAM_MARKS = 4;
    /** Default error budget of a lesson. */
    public static final int MAX_ERRORS = 3;

    /** Numbers the exam's page names. */
    public static final int EXAM_CONTAIN = EXAM_MARKS;
    public static final int EXAM_MOVE = 4;
    public static final int EXAM_SIGNALS = 8;
    public static final int EXAM_TARGETS = 3;
    /** Number of exam phases. */
    public static final int EXAM_PHASES = 4;

    /** Best-value score from 0 to 100 for a run with the given mistakes and budget. */
    public static int score(int failures, int budget) {
        // Each mistake costs 100 / (budget + 1) points. With a budget of 3, three mistakes leave
        // 25, and nine go below zero and clamp to 0. Negative mistakes count as none.
        return Math.max(0, Math.min(100, 100 - Math.max(0, failures) * 100 / (Math.max(0, budget) + 1)));
    }

    /** Whether a lesson pauses: Whis is not there, or the player is farther than {@link #AWAY}. */
    public static boolean away(boolean teacherHere, double distanceSqr) {
        // Comparing squared distances avoids a square root. Exactly 24 blocks (576) still counts
        // as near.
        return !teacherHere || distanceSqr > AWAY * AWAY;
    }

    /** Self-check of the lesson rules; returns one description per broken rule. */
    public static List<String> check() {
        List<String> errors = new ArrayList<>();
        if (away(true, 0.0) || away(true, AWAY * AWAY) || !away(true, AWAY * AWAY + 1.0)
                || !away(false, 0.0))
            errors.add("a lesson pauses near Whis, or runs on far from him or without him");
        if (!mayStart(CONTAIN, 0, false, false)
                || mayStart(MOVE, 0, false, false) || !mayStart(MOVE, bit(CONTAIN), false, false)
                || mayStart(REACT, bit(CONTAIN), false, false) || !mayStart(REACT, bit(CONTAIN) | bit(MOVE), false, false)
                || mayStart(TARGETS, bit(CONTAIN) | bit(MOVE), false, false) || !mayStart(TARGETS, bit(CONTAIN) | bit(MOVE) | bit(REACT), false, false)
                || mayStart(ASSESS, bit(CONTAIN) | bit(MOVE) | bit(REACT), false, false) || !mayStart(ASSESS, 0b1111, false, false)) {
            errors.add("a drill opens before the one before it is passed");
        }
        //the trials: only with Divine Ki, the application only once
        if (mayStart(FORM, 0b1111, false, false)
                || !mayStart(FORM, 0, true, false)
                || mayStart(APPLICATION, 0b1111, false, false)
                || !mayStart(APPLICATION, 0, true, false) || mayStart(APPLICATION, 0, true, true)
                || mayStart(-1, 0b1111, true, false) || mayStart(INSTINCT, 0b1111, true, false))
            errors.add("a god-form or application trial opens without Divine Ki, or the application twice");
        for (int chore : new int[]{TEA, ERRAND}) {
            // A chore needs its own bit, and that bit must lie outside the four drill bits.
            if (!mayStart(chore, 0, false, false) || bit(chore) == 0
                    || (bit(chore) & 0b1111) != 0)
                errors.add("a chore is locked or counts towards a stage - chores are always optional");
        }
        // The 256 masks cover every combination of the eight saved bits.
        for (int m = 0; m < 256; m++) {
            if (mayStart(ASSESS, m, false, false) != ((m & 0b1111) == 0b1111)) {
                errors.add("the exam depends on a chore or a meditation, or opens without all four drills");
                break;
            }
        }
        if (mayStart(MEDITATE, 0, false, false) || !mayStart(MEDITATE, bit(CONTAIN), false, false)
                || !mayStart(MEDITATE, 0, true, false)
                || mayStart(HEAVY, bit(MEDITATE), true, false, false)
                || mayStart(HEAVY, 0, true, false, true)
                || !mayStart(HEAVY, bit(MEDITATE), false, false, true))
            errors.add("the meditations open out of order (M1 after W0, M2 after M1 and the first dodge lesson)");
        if (completed(0, CONTAIN, false) != 0 || completed(0, ASSESS, true) != 0
                || completed(bit(CONTAIN), MOVE, true) != (bit(CONTAIN) | bit(MOVE))
                || completed(bit(CONTAIN) | bit(MOVE), REACT, true) != 0b111
                || completed(0b111, TARGETS, true) != 0b1111 || completed(0b111, -1, true) != 0b111)
            errors.add("the drill record counts a failed drill, a trial or an unknown module");
        Set<Integer> bits = new HashSet<>();
        // Lessons without a bit are left out of the uniqueness test.
        for (int l = 0; l < LESSONS; l++) {
            if (bit(l) != 0 && !bits.add(bit(l)))
                errors.add("two lessons share a saved bit");
        }
        if (bit(CONTAIN) != 1 || bit(MOVE) != 2 || bit(REACT) != 4) {
            errors.add("an old drill bit changed its meaning - saved masks would lie");
        }
        if (!controlled(45, 40, true, true, 5) || controlled(46, 40, true, true, 5)
                || controlled(40, 40, false, true, 5) || controlled(40, 40, true, false, 5)
                || controlled(Double.NaN, 40, true, true, 5))
            errors.add("release control accepts a form, the air, a wrong or a broken release");
        if (ritualHeadStart(0) != 0b111
                || mayStart(FORM, ritualHeadStart(0), false, false)
                || mayStart(ASSESS, ritualHeadStart(0), false, false)
                || !mayStart(TARGETS, ritualHeadStart(0), false, false))
            errors.add("the god ritual skips the exam or the fourth drill, or does not count "
                    + "as the three first drills");
        if (total(CONTAIN) != RELEASES.length
                || total(MOVE) != MOVES
                || total(REACT) != REACTIONS
                || total(ASSESS) != 1
                || REACTIONS - budget(REACT) != 12
                || MOVE_RELEASES.length != MOVES)
            errors.add("a drill has the wrong number of tasks (W2: 12 of 14)");
        int tolerance = TrainingConfig.releaseTolerance();
        int reaction = TrainingConfig.releaseReaction();
        int grace = TrainingConfig.releaseGrace();
        // With DMZ_MAX_STEP at 10, the window of 2 * tolerance + 1 points must be at least 12.
        // That means a tolerance of at least 6, which gives a window of 13.
        if (2 * tolerance + 1 < 12)
            errors.add("the release window is narrower than DragonMineZ' step plus a buffer - a held key jumps over it");
        if (dmzStep(2, 0) != 1
                || dmzStep(70, 0) != 1 || dmzStep(100, 0) != 4
                || dmzStep(200, 0) != DMZ_MAX_STEP || dmzStep(50, 10) != 2
                || dmzReach(20, 0) != 10)
            errors.add("DragonMineZ' release step is modelled wrongly (TickHandler.chargePowerRelease)");
        //a player with good reactions and latency passes W0 without a mistake
        for (int react : new int[]{10, 20})
            for (int latency : new int[]{6, 10})
                for (int potential : new int[]{0, 10}) {
                    // A pushTask of -1 matches no task, so no push happens.
                    int lost = simulateHold(latency, potential, react, -1, 0, tolerance, reaction, grace);
                    if (lost != 0)
                        errors.add("good ki holding (react " + react + ", latency " + latency + ", unlock " + potential + ") costs "
                                + lost + " mistakes");
                }
        //a three-second slip is one mistake, a short wobble none
        if (simulateHold(8, 0, 15, 2, 60, tolerance, reaction, grace) != 1
                || simulateHold(8, 0, 15, 2, 25, tolerance, reaction, grace) != 0)
            errors.add("a real three-second slip is not exactly one mistake, or a short wobble counts");
        //staying outside costs one mistake per grace span once settled
        ReleaseHold slip = new ReleaseHold();
        // With a cue of 20 and polls of 5, three polls are spent settling. The other 77 polls, at
        // nine per mistake, give exactly 8 mistakes.
        slip.cue(20);
        int slips = 0;
        for (int t = 0; t < 400; t += 5) {
            if (slip.slipped(false, 5, 40)) slips++;
        }
        if (slips != 8 || slip.settling() != 0)
            errors.add("staying outside is not one mistake per settle-free grace span");
        //no mistake counts while the player settles after a cue
        slip.cue(40);
        // Seven polls of 5 use only 35 of the 40 settle ticks, so even a grace of 0 must not
        // produce a mistake here.
        for (int t = 0; t < 35; t += 5) {
            if (slip.slipped(false, 5, 0))
                errors.add("a mistake counts while the player is still adjusting to a cue");
        }
        if (settle(100, 20, 6, 30) != 30 + 2 * 74
                || settle(22, 20, 6, 30) != 30 || settle(Double.NaN, 20, 6, 30) != 30)
            errors.add("the adjustment time after a cue ignores the distance DragonMineZ has to travel");
        if (score(0, 3) != 100 || score(3, 3) != 25 || score(9, 3) != 0
                || score(-1, 3) != 100)
            errors.add("best value scoring is off");
        for (int l : ORDER) {
            if (key(l).isEmpty()) {
                errors.add("lesson " + l + " has no record key");
            }
        }
        //for every lesson and every progress, the requirement lines agree with the start rule
        for (int l : ORDER) {
            for (int m = 0; m < 256; m++) {
                // Three flags give 8 combinations, so with 256 masks each lesson is tried in 2048
                // states.
                for (int f = 0; f < 8; f++) {
                    boolean dd = (f & 1) != 0, ea = (f & 2) != 0, ld = (f & 4) != 0;
                    if (!(prerequisites(l, m, dd, ea, ld).containsValue(false) == !mayStart(l, m, dd, ea, ld))) {
                        errors.add("Whis' prerequisite lines disagree with the start rule for lesson " + key(l));
                        break;
                    }
                }
            }
        }
        return errors;
    }

    /** Arguments of a lesson page's text: the exam's numbers for W4. */
    public static Object[] pageArgs(int lesson) {
        // These are six arguments for %1$s to %6$s. EXAM_TARGETS fills both %4$s and %5$s.
        return lesson == ASSESS ? new Object[]{EXAM_CONTAIN, EXAM_MOVE, EXAM_SIGNALS,
                EXAM_TARGETS, EXAM_TARGETS, EXAM_PHASES} : new Object[0];
    }

    /** Why the exam may not start, or null when all marks are there. */
    public static String examRefusal(int marks) {
        // Exactly EXAM_MARKS is required, so more marks are refused too.
        return marks == EXAM_MARKS
                ? null : "exam.no_ground";
    }

    /** The exam phase to resume at: a stored phase within the exam, else 0. */
    public static int resumePhase(int phase) {
        // Phase 0, negative phases, and phases at or past EXAM_PHASES all restart at 0.
        return phase > 0 && phase < EXAM_PHASES ? phase : 0;
    }

    /** The phase kept after an exam: none when passed, else the resumable one. */
    public static int keptPhase(boolean passed, int phase) {
        return passed ? 0 : resumePhase(phase);
    }

    /** Self-check of the exam rules, W4's page texts and the best line. */
    public static List<String> examCheck() {
        List<String> errors = new ArrayList<>();
        // The loop runs from 0 to 5 marks, so both too few and too many are tested.
        for (int p = 0; p <= EXAM_MARKS + 1; p++) {
            if ((examRefusal(p) == null) != (p == EXAM_MARKS))
                errors.add("the exam's pre-check with " + p + " marks: " + examRefusal(p));
        }
        // -1 and EXAM_PHASES are the out-of-range edges on either side.
        for (int stored = -1; stored <= EXAM_PHASES; stored++) {
            int start = stored > 0 && stored < EXAM_PHASES ? stored : 0;
            if (resumePhase(stored) != start)
                errors.add("the exam resumes stored phase " + stored + " at " + resumePhase(stored));
            if (keptPhase(true, stored) != 0)
                errors.add("a passed exam keeps phase " + keptPhase(true, stored));
            if (keptPhase(false, stored) != start)
                errors.add("a failed exam in phase " + stored + " keeps " + keptPhase(false, stored));
        }
        //W4's page must name every exam number through a placeholder, write none by hand,
        //and the refusal texts must exist
        try (InputStream in = DivineTrainingRules.class.getResourceAsStream(
                "/assets/dmzsparking/lang/en_us.json")) {
            // Without the resource, the check runs on an empty object. Every key is then reported
            // missing instead of the check throwing.
            JsonObject lang = in == null ? new JsonObject()
                    : JsonParser.parseReader(new InputStreamReader(in,
                    StandardCharsets.UTF_8)).getAsJsonObject();
            Object[] args = pageArgs(ASSESS);
            String spoken = "";
            String node = "training.dmzsparking.desc.whis." + key(ASSESS);
            for (String part : new String[]{".task", ".fail"}) {
                if (!lang.has(node + part)) {
                    errors.add("no text for " + node + part);
                    continue;
                }
                String prose = lang.get(node + part).getAsString();
                // Positional placeholders such as %1$s, lesson names such as W4, and "phase N" are
                // removed first. Any digit left over was typed by hand.
                if (prose.replaceAll("(?i)%\\d\\$s|W\\d|phase \\d", "").matches(".*\\d.*"))
                    errors.add(node + part + " writes a number by hand: " + prose);
                // A placeholder above %6$s throws a format exception here, which the catch below
                // reports as an unreadable file.
                spoken += String.format(prose, args) + " ";
            }
            for (int i = 1; i <= args.length; i++) {
                if ((!lang.has(node + ".task") || !lang.get(node + ".task").getAsString().contains("%" + i + "$s"))
                        && (!lang.has(node + ".fail") || !lang.get(node + ".fail").getAsString().contains("%" + i + "$s")))
                    errors.add("W4's page never names %" + i + "$s");
            }
            // A "%" left after formatting means a placeholder was not filled.
            if (spoken.contains("%"))
                errors.add("W4's page keeps a placeholder: " + spoken);
            for (String k : new String[]{"training.dmzsparking.exam.no_ground",
                    "training.dmzsparking.exam.phase.3.wait", "training.dmzsparking.exam.resume",
                    "training.dmzsparking.failed.exam_budget",
                    "training.dmzsparking.req.exam_room", "training.dmzsparking.best.earned"}) {
                if (!lang.has(k))
                    errors.add("no text for " + k);
            }
        } catch (Exception cannotRead) {
            errors.add("the language file cannot be read: " + cannotRead);
        }
        //the best line's three states: mastered without a score, open, scored
        TrainingRow mine = new TrainingRow(ASSESS, "", 3, 0, Component.m_237119_());
        TrainingRow none = new TrainingRow(ASSESS, "", 1, 0, Component.m_237119_());
        TrainingRow won = new TrainingRow(ASSESS, "", 3, 75, Component.m_237119_());
        if (!"best.earned".equals(mine.bestKey()) || !"best.none".equals(none.bestKey())
                || !"best".equals(won.bestKey()))
            errors.add("the best line: mastered without a score " + mine.bestKey() + ", open "
                    + none.bestKey() + ", scored " + won.bestKey());
        return errors;
    }
}
