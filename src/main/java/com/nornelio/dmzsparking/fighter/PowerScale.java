package com.nornelio.dmzsparking.fighter;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.compat.OverhaulGate;
import com.nornelio.dmzsparking.story.Era;
import com.nornelio.dmzsparking.story.OverhaulQuests;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The common battle power scale. When Overhaul is loaded, DMZ:S' era anchors are mapped onto
 * the battle power DragonMineZ computes for reference sheets at the matching Overhaul level -
 * piecewise logarithmically between the eight anchors. When Overhaul is not loaded, values pass
 * through unchanged.
 */
public final class PowerScale {

    /** The era anchors of DMZ:S' own scale. */
    static final long[] TABLE = {300L, 1_500L, 6_000L, 20_000L, 50_000L, 120_000L, 200_000L, 400_000L};

    /** The allocated points whose reference sheets stand for the anchors, one per anchor. */
    static final int[] POINTS = {40, 151, 479, 1_306, 2_803, 5_814, 8_899, 15_857};

    /** The race whose sheet the anchors are measured against. */
    static final String RACE = "human";

    /** The initial points and the points per level. */
    static final int INITIAL = 20;
    static final int PER_LEVEL = 6;

    /** An even spread over all six stats. */
    private static final int[] EVEN = {1, 1, 1, 1, 1, 1};

    /** The anchors on Overhaul's scale, computed once and cached until {@link #reset()}. */
    private static volatile double[] converted;

    /**
     * Failure marker kept in the cache, so a failed conversion is not retried on every lookup. It
     * is compared by identity, and anchors() reports it as null.
     */
    private static final double[] UNUSABLE = new double[0];

    private PowerScale() {}

    /** What a fighter's table value means in the current world: on Overhaul's scale, otherwise unchanged. */
    public static long effective(long table) {
        var to = anchors();
        // Zero and negative values pass through unchanged. The floor of 1 keeps a positive value
        // from rounding down to 0.
        return to == null || table <= 0
                ? table : Math.max(1, Math.round(map(table, toDoubles(TABLE), to)));
    }

    /** The inverse - a power value of the current world as a table value for the stored data. */
    public static long table(long effective) {
        var from = anchors();
        // This uses the same guard as effective() with the anchor arrays swapped, so
        // table(effective(x)) gives back x up to rounding.
        return from == null || effective <= 0
                ? effective : Math.max(1, Math.round(map(effective, from, toDoubles(TABLE))));
    }

    /** Drops the cached anchors so the next lookup converts them again. */
    public static void reset() {
        converted = null;
    }

    /**
     * The anchors on Overhaul's scale, or `null` when Overhaul is not loaded or the conversion
     * was unusable.
     */
    private static double[] anchors() {
        if (!OverhaulGate.loaded()) {
            return null;
        }
        // The volatile field is read once. Concurrent first lookups may each convert and store,
        // and the last store stands.
        var c = converted;
        if (c == null) {
            c = convert();
            converted = c;
            if (c != UNUSABLE) {
                DMZSparking.LOGGER.info("[Fighters] Overhaul's battle power scale: era anchors {} read as {}.",
                        Arrays.toString(TABLE),
                        Arrays.toString(Arrays.stream(c).mapToLong(Math::round).toArray()));
            }
        }
        return c == UNUSABLE ? null : c;
    }

    /**
     * Computes the anchors from the reference sheets. If the battle power does not rise
     * strictly from sheet to sheet, the conversion is unusable and the anchors stay unconverted.
     */
    private static double[] convert() {
        var out = new double[POINTS.length];
        for (int i = 0; i < POINTS.length; i++) {
            out[i] = DmzStats.powerAt(RACE, DmzStats.spread(overhaulPoints(POINTS[i]), EVEN), 100);
            // The !(x > 0) test also rejects NaN. Equal neighbours would make the log ratio in
            // map() zero and divide by it, so each anchor must exceed the one before.
            if (!(out[i] > 0) || (i > 0 && out[i] <= out[i - 1])) {
                DMZSparking.LOGGER.error("[Fighters] Overhaul is loaded but DragonMineZ' battle power of the "
                        + "reference sheets does not rise ({} at {} points) - fighters keep the era anchors "
                        + "unconverted.", out[i], POINTS[i]);
                return UNUSABLE;
            }
        }
        return out;
    }

    /** The points at the start of the Overhaul level that corresponds to the level of these points. */
    static int overhaulPoints(int points) {
        // Levels start at 1 and advance every PER_LEVEL points above INITIAL, and points below
        // INITIAL count as level 1. Example: 40 points give (40 - 20) / 6 + 1 = 4, and 151 give
        // 22.
        int level = Math.max(0, points - INITIAL) / PER_LEVEL + 1;
        return INITIAL + PER_LEVEL * (OverhaulQuests.overhaulLevel(level) - 1);
    }

    private static double[] toDoubles(long[] a) {
        var d = new double[a.length];
        for (int i = 0; i < a.length; i++) {
            d[i] = a[i];
        }
        return d;
    }

    /**
     * Piecewise logarithmic mapping: one exponent per anchor segment, so every anchor of `from`
     * lands exactly on its partner in `to`. Outside the range the edge segment is extended.
     */
    static double map(double x, double[] from, double[] to) {
        int i = 0;
        // The search stops at the last segment, so x above the top anchor uses the top segment and
        // x below the first uses the first. It needs at least two anchors, all of them positive,
        // and x > 0 for the logarithms.
        while (i < from.length - 2 && x > from[i + 1]) {
            i++;
        }
        // This is the segment's exponent, so y = to[i] * (x / from[i])^slope. With the check's
        // pairs 300 -> 10 and 1,500 -> 900 it is ln(90) / ln(5) ≈ 2.80.
        var slope = Math.log(to[i + 1] / to[i]) / Math.log(from[i + 1] / from[i]);
        return to[i] * Math.exp(slope * Math.log(x / from[i]));
    }

    // ===== THE GATE ============================================================================

    /**
     * Self-test of the table, the level points and the map. Without Overhaul it also warns when
     * the reference sheets no longer land on the anchors in this pack.
     */
    static List<String> check() {
        var wrong = new ArrayList<String>();
        if (TABLE.length != POINTS.length) {
            wrong.add("the power scale's table and points differ in length");
            return wrong;
        }
        // The table has to match the era anchors.
        int i = 0;
        // These eras must stay in the same order as TABLE.
        for (var e : new Era[] { Era.PROLOGUE, Era.SAIYAN_INVASION, Era.NAMEK_CONFLICT, Era.ANDROID_CRISIS,
                Era.CELL_GAMES, Era.BUU_ERA, Era.POST_BUU, Era.GOD_ERA }) {
            if (FighterRules.anchor(e) != TABLE[i++]) {
                wrong.add("the power scale's table no longer matches the era anchor of " + e);
            }
        }
        // Every Overhaul sheet has at least its points, and the sheets rise.
        for (int k = 0; k < POINTS.length; k++) {
            if (overhaulPoints(POINTS[k]) < POINTS[k]
                    || (k > 0 && overhaulPoints(POINTS[k]) <= overhaulPoints(POINTS[k - 1]))) {
                wrong.add("the power scale's Overhaul sheet of " + TABLE[k]
                        + " has fewer points than its level asks, or does not rise");
            }
        }
        // Fixed values pin the saga level mapping: 40 points are level 4, and that sheet must come
        // back as 236 points.
        if (overhaulPoints(40) != 236 || overhaulPoints(15_857) != 146_228) {
            wrong.add("the power scale's Overhaul sheets are not carried by the saga level gates");
        }
        // The map itself: rises, turns back exactly, meets every anchor.
        double[] a = toDoubles(TABLE);
        double[] b = {10, 900, 9_000, 80_000, 400_000, 2_000_000, 5_000_000, 20_000_000};
        double prev = 0;
        for (long x : new long[] { 1, 150, 300, 1_150, 1_500, 33_000, 400_000, 900_000 }) {
            double y = map(x, a, b);
            if (y <= prev) {
                wrong.add("the power scale does not rise at " + x);
            }
            prev = y;
            // The tolerance is relative 1e-6, but never below 1 for small values.
            if (Math.abs(map(y, b, a) - x) > Math.max(1, x * 1e-6)) {
                wrong.add("the power scale's way back does not undo " + x);
            }
        }
        for (int k = 0; k < a.length; k++) {
            if (Math.abs(map(a[k], a, b) - b[k]) > b[k] * 1e-9) {
                wrong.add("the power scale misses its own pair at " + TABLE[k]);
            }
        }
        if (!OverhaulGate.loaded()) {
            // Without Overhaul the reference sheets should still land on the anchors; a deviation
            // of more than 5% is only warned about, since the conversion does not run here.
            double first;
            // Any failure of the first lookup skips the pack comparison and returns the findings
            // so far.
            try {
                first = DmzStats.powerAt(RACE, DmzStats.spread(POINTS[1], EVEN), 100);
            } catch (Throwable notLoaded) {
                return wrong;
            }
            if (first > 0) {
                var off = new ArrayList<String>();
                // This starts at the second anchor. Without Overhaul the raw POINTS are spread,
                // not overhaulPoints().
                for (int k = 1; k < POINTS.length; k++) {
                    double p = DmzStats.powerAt(RACE, DmzStats.spread(POINTS[k], EVEN), 100);
                    // The tolerance is 5% of the anchor, so 1,500 accepts 1,425 to 1,575.
                    if (Math.abs(p - TABLE[k]) > TABLE[k] * 0.05) {
                        off.add(TABLE[k] + " -> " + Math.round(p));
                    }
                }
                if (!off.isEmpty()) {
                    DMZSparking.LOGGER.warn("[Fighters] the power scale's reference sheets answer "
                            + "differently in this pack ({}) - with Overhaul the converted anchors "
                            + "would be off by as much.", off);
                }
            }
        }
        return wrong;
    }
}
