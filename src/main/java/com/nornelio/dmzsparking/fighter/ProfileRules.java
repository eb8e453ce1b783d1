package com.nornelio.dmzsparking.fighter;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

/**
 * The pure rules behind the fighter profile: standing badges, talent shares, the deeds missing
 * for the next rank, form marks and the journal window.
 */
public final class ProfileRules {

    private ProfileRules() {}

    // ===== STANDING BADGE =====================================================================

    /** A standing shown as a sign and a colour. */
    public enum Badge {
        ALLY("\u2605", ChatFormatting.GOLD),
        FRIENDLY("+", ChatFormatting.GREEN),
        NEUTRAL("=", ChatFormatting.GRAY),
        WARY("!", ChatFormatting.YELLOW),
        HOSTILE("\u2694", ChatFormatting.RED);

        public final String mark;
        public final ChatFormatting colour;

        Badge(String mark, ChatFormatting colour) {
            this.mark = mark;
            this.colour = colour;
        }

        /**
         * Only the exact, case-sensitive constant name matches. Anything else, null included,
         * gives NEUTRAL.
         */
        public static Badge of(String word) {
            for (var b : values()) {
                if (b.name().equals(word)) {
                    return b;
                }
            }
            return NEUTRAL;
        }
    }

    /**
     * The badge of a standing. One's own companion is always an ally; otherwise close friends
     * and trusted allies are allies, tense is wary, enemy and nemesis are hostile. An unknown
     * stage counts as neutral.
     */
    public static Badge badge(FighterRules.Stage stage, boolean mine) {
        if (mine) {
            return Badge.ALLY;
        }
        // Null is mapped before the switch, which would otherwise throw on null. The switch
        // expression has no default, so a new stage has to be added here.
        return switch (stage == null ? FighterRules.Stage.NEUTRAL : stage) {
            case TRUSTED_ALLY, CLOSE_FRIEND -> Badge.ALLY;
            case FRIEND, FAMILIAR -> Badge.FRIENDLY;
            case NEUTRAL -> Badge.NEUTRAL;
            case TENSE -> Badge.WARY;
            case ENEMY, NEMESIS -> Badge.HOSTILE;
        };
    }

    // ===== TALENT SHARE =======================================================================

    /**
     * A talent's share of the operator's weights in percent, read at `weights[talent.ordinal()]`.
     * If all weights are zero, every fighter is STANDARD.
     */
    public static int share(KernRules.Talent talent, int[] weights) {
        int sum = 0;
        // Negative weights count as zero, both in the sum and in the share.
        for (int w : weights) {
            sum += Math.max(0, w);
        }
        if (talent == null) {
            // no talent, no share
            return 0;
        }
        if (sum <= 0) {
            return talent == KernRules.Talent.STANDARD ? 100 : 0;
        }
        int i = talent.ordinal();
        // A talent past the end of weights gets 0. Each share is rounded on its own, so the shares
        // may not add up to 100: {1, 1, 1} gives 33 each.
        return i < weights.length ? Math.round(Math.max(0, weights[i]) * 100f / sum) : 0;
    }

    // ===== NEXT RANK ==========================================================================

    /** The deeds each next rank asks, up to MASTER: [minutes, fights, wins, percent of the start power]. */
    static final long[][] DEEDS = {
            {30, 3, 1, 128},
            {180, 8, 4, 165},
            {600, 20, 10, 250},
    };

    /**
     * What is still missing for the next rank: minutes, fights, wins, and the power asked
     * (0 once reached), with the percentage rounded up. `null` when no next rank exists.
     */
    public static long[] missing(long power, long start, long minutes, int fights, int wins, FighterRules.Rank held) {
        // The row is chosen by the held rank's ordinal, and no rank asks the same as ordinal 0. An
        // ordinal past the table has no next rank.
        int next = held == null ? 0 : held.ordinal();
        if (next >= DEEDS.length) {
            return null;
        }
        var d = DEEDS[next];
        // This is the ceiling of start * percent / 100, with start taken as at least 1. 300 at
        // 128% is exactly 384, while 301 gives 385.28 and so 386.
        long want = Math.max(1, start) * d[3] / 100
                + (Math.max(1, start) * d[3] % 100 == 0 ? 0 : 1);
        // The last entry is the whole power asked, not the gap to it.
        return new long[] {
                Math.max(0, d[0] - minutes),
                Math.max(0, d[1] - fights),
                Math.max(0, d[2] - wins),
                power >= want ? 0 : want };
    }

    // ===== FORM MARK ==========================================================================

    /** A form's mark on the FORMS tab. */
    public enum Mark {
        FREE, HELD_LOCKED, STUDY, LOCKED, AHEAD
    }

    /**
     * Where a form stands: held and usable, held but locked, being studied, or not held - then
     * ahead if the story already allows it, otherwise locked.
     */
    public static Mark mark(boolean held, boolean usable,
            boolean studied, boolean storyAllows) {
        // Held wins over studied, and studied wins over what the story allows.
        if (held) {
            return usable ? Mark.FREE : Mark.HELD_LOCKED;
        }
        if (studied) {
            return Mark.STUDY;
        }
        return storyAllows ? Mark.AHEAD : Mark.LOCKED;
    }

    // ===== JOURNAL ============================================================================

    /**
     * Whether a journal line falls inside the last `days` days, today included: `7` keeps today
     * and six days before, `0` or less keeps nothing. A line from the future is never kept.
     */
    public static boolean inJournal(long time, long now, int days) {
        // Days are counted by 24,000-tick day number, not as a rolling window, and floorDiv keeps
        // negative times on the right day. Example: now 240,100 is day 10 and 216,005 is day 9, a
        // difference of 1, so it is kept for 7. 72,000 is day 3, a difference of 7, so it is
        // dropped.
        return days > 0
                && time <= now
                && Math.floorDiv(now, 24_000L) - Math.floorDiv(time, 24_000L) < days;
    }

    // ===== THE GATE ===========================================================================

    public static List<String> check() {
        var wrong = new ArrayList<String>();
        if (badge(FighterRules.Stage.NEMESIS, true) != Badge.ALLY
                || badge(FighterRules.Stage.CLOSE_FRIEND, false) != Badge.ALLY
                || badge(FighterRules.Stage.FRIEND, false) != Badge.FRIENDLY
                || badge(FighterRules.Stage.NEUTRAL, false) != Badge.NEUTRAL
                || badge(FighterRules.Stage.TENSE, false) != Badge.WARY
                || badge(FighterRules.Stage.ENEMY, false) != Badge.HOSTILE
                || badge(null, false) != Badge.NEUTRAL
                || Badge.of("ALLY") != Badge.ALLY
                || Badge.of("x") != Badge.NEUTRAL) {
            wrong.add("a standing shows the wrong badge (own companion ally, close friend ally, "
                    + "tense wary, enemy hostile, unknown neutral)");
        }
        // the shares are exactly the operator's weights
        int[] w = { 8, 57, 28, 7 };
        if (share(KernRules.Talent.LOW, w) != 8
                || share(KernRules.Talent.EXCEPTIONAL, w) != 7
                || share(KernRules.Talent.STANDARD, new int[] { 0, 0, 0, 0 }) != 100
                || share(KernRules.Talent.HIGH, new int[] { 0, 0, 0, 0 }) != 0
                || share(KernRules.Talent.HIGH, new int[] { 1, 1, 1, 1 }) != 25) {
            wrong.add("a talent's rarity is not its share of the operator's weights (8/57/28/7), "
                    + "or an empty table is not all standard");
        }
        // the missing deeds agree with the rank calculation
        long[][] cases = {
                {390, 300, 30, 3, 1},
                {500, 300, 180, 8, 4},
                {750, 300, 600, 20, 10},
        };
        for (int i = 0; i < cases.length; i++) {
            var c = cases[i];
            // Case i holds rank i and exactly meets row i of DEEDS, so it must reach rank i + 1.
            var held = FighterRules.Rank.values()[i];
            var m = missing(c[0], c[1], c[2], (int) c[3], (int) c[4], held);
            boolean met = m != null && m[0] == 0 && m[1] == 0 && m[2] == 0 && m[3] == 0;
            if (!met || KernRules.rankByDeeds(c[0], c[1], c[2], (int) c[3], (int) c[4], held)
                    != FighterRules.Rank.values()[i + 1]) {
                wrong.add("the next rank's missing deeds do not match the rank by deeds at "
                        + FighterRules.Rank.values()[i + 1]);
            }
            // one win short is named as missing and does not reach the rank
            var short1 = missing(c[0], c[1], c[2], (int) c[3], (int) c[4] - 1, held);
            if (short1 == null || short1[2] != 1
                    || KernRules.rankByDeeds(c[0], c[1], c[2], (int) c[3], (int) c[4] - 1,
                            held) == FighterRules.Rank.values()[i + 1]) {
                wrong.add("a win short of " + FighterRules.Rank.values()[i + 1]
                        + " is not named as missing");
            }
        }
        // the power the next rank asks is 1.28 times the start: 300 -> 384
        var weak = missing(300, 300, 30, 3, 1, FighterRules.Rank.ROOKIE);
        if (weak == null || weak[3] != 384 || missing(1, 1, 0, 0, 0, FighterRules.Rank.MASTER) != null) {
            wrong.add("the power the next rank asks is not 1.28 times the start (300 -> 384), "
                    + "or MASTER names a next rank");
        }
        // each mark in its case
        if (mark(true, true, false, false) != Mark.FREE
                || mark(true, false, false, false) != Mark.HELD_LOCKED
                || mark(false, true, true, true) != Mark.STUDY
                || mark(false, false, false, false) != Mark.LOCKED
                || mark(false, false, false, true) != Mark.AHEAD) {
            wrong.add("a form's mark on the FORMS tab does not follow held, usable, studied and "
                    + "the story");
        }
        // the journal keeps only the last days, never the future
        if (!inJournal(216_005L, 240_100L, 7)     // one day back: kept
                || inJournal(72_000L, 240_000L, 7)    // seven days back: fallen away
                || inJournal(240_000L, 240_000L, 0)   // 0 keeps nothing, not even today
                || inJournal(264_000L, 240_000L, 7)   // a future line: never kept
                || !inJournal(96_000L, 240_000L, 7)) { // six days back: still kept
            wrong.add("the journal does not keep exactly the last days (7 = today and six before, "
                    + "0 = none, the future never)");
        }
        return wrong;
    }
}
