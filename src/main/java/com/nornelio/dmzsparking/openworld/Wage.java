package com.nornelio.dmzsparking.openworld;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The price of effort, in one pure place.
 *
 * <p>Effort uses the same graph as the price. The rate scales what that effort delivers. After the
 * daily budget is spent, only a share of the points is kept.
 *
 * <p>The curve is a power curve ({@code points per minute = coefficient * price ^ exponent}), so the
 * more expensive minigames pay more, but not linearly more.
 */
public final class Wage {
    /**
     * Same value as the factor literal that verify passes to every call.
     */
    public static final double DMZ_COEF = 62.0;
    /**
     * Same value as the exponent literal that verify passes to every call.
     */
    public static final double DMZ_EXP = 0.6;

    private Wage() {
    }

    public record Paid(double points, double tp, double effortPoints) {
        static final Paid NONE = new Paid(0, 0, 0);

    }

    /**
     * The terms a player pays under, assembled by the caller; {@code pay} reads nothing else.
     *
     * @param rate              minigame minutes credited per real minute
     * @param budget            the daily budget in points; 0 turns the budget off
     * @param afterBudgetPercent what is paid after the budget
     * @param capped            whether the payout is cut further (story switch)
     * @param capPercent        how much is paid while capped
     */
    public record Terms(double rate, double minutes, double paidToday, double budget, double afterBudgetPercent,
                        boolean capped, double capPercent) {
    }

    /** Minigame TP credited per real minute at the base rate. */
    public static double minigamePerMinute(int cost, double factor, double exponent) {
        // The floor of 1 keeps pow off a zero or negative base; the outer max keeps a negative
        // factor from paying below zero. At 641, 62 * 641^0.6 is about 2995.8 TP per minute.
        return Math.max(0, factor * Math.pow(Math.max(1, cost), exponent));
    }

    /**
     * What effort is worth.
     *
     * <p>Effort is paid in full up to what is left of the daily budget after what was already paid
     * today; the rest is paid at the after-budget percentage. The story cap then scales the result.
     *
     * <p>A budget of 0 means off.
     */
    public static Paid pay(int cost, double factor, double exponent, Terms t) {
        if (cost <= 0 || t.minutes() <= 0 || t.rate() <= 0 || !Double.isFinite(t.minutes()))
            return Paid.NONE;
        // Effort is in points, i.e. TP divided by price. For 641 over 10 minutes at rate 0.85:
        // 0.85 * 2995.8 * 10 / 641 = 39.725.
        double effort = t.rate() * minigamePerMinute(cost, factor, exponent) * t.minutes() / cost;
        // A budget of 0 or less pays everything in full. Otherwise what is left is budget minus
        // paid today, floored at 0, and a negative paidToday counts as 0.
        double full = t.budget() <= 0 ? effort
                : Math.min(effort, Math.max(0, t.budget() - Math.max(0, t.paidToday())));
        // For effort 9.173, budget 10 and 5 already paid: 5 in full, plus 4.173 * 0.25 = 1.043,
        // giving 6.043.
        double points = full + (effort - full) * clampPercent(t.afterBudgetPercent());
        // The cap scales the result after the budget split, so both parts are cut.
        if (t.capped())
            points *= clampPercent(t.capPercent());
        // TP is derived from the cut points, so it shrinks with them. effortPoints stays uncut.
        return new Paid(points, points * cost, effort);
    }

    /** Clamps a percentage to 0..100 and returns it as a fraction. */
    private static double clampPercent(double value) {
        // For example, 25 gives 0.25, 150 gives 1.0 and -5 gives 0.
        return Math.max(0, Math.min(100, value)) / 100;
    }

    /**
     * Reference prices and what they are expected to pay at the plain terms:
     * TP {25 463.9 , 229 478.1 , 1 164 770.9} and points {39.725, 9.173, 3.106}, per 10 real minutes.
     */
    static final int[] COSTS = {641, 25016, 375016};
    static final double[] TP = {25463.9, 229478.1, 1164770.9};
    static final double[] POINTS = {39.725, 9.173, 3.106};

    static Terms plain(double minutes) {
        // No budget and no cap. capPercent 50 only matters in Terms built with capped set.
        return new Terms(0.85, minutes, 0.0, 0.0, 25.0, false, 50.0);
    }

    /**
     * The rule's expectations: no random numbers and no rounding in between, so a rewrite of it
     * cannot pass by coincidence. Returns the broken ones.
     */
    static List<String> verify(Rule rule) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < COSTS.length; i++) {
            Paid paid = rule.pay(COSTS[i], 62.0, 0.6, plain(10));
            // Tolerances are 1 TP and 0.01 points.
            if (Math.abs(paid.tp() - TP[i]) > 1 || Math.abs(paid.points() - POINTS[i]) > 0.01)
                out.add("price " + COSTS[i] + ": " + paid + " - expected " + TP[i] + " TP = " + POINTS[i] + " points");
            // The rate is defined as 0.85 minigame minutes per real minute, and that is what is held here.
            double scale = rule.pay(COSTS[i], 62.0, 0.6, plain(1)).tp() / minigamePerMinute(COSTS[i], 62.0, 0.6);
            // Because TP = rate * perMinute * minutes, one minute divided by perMinute leaves
            // exactly the rate.
            if (Math.abs(scale - 0.85) > 1e-6)
                out.add("price " + COSTS[i] + ": " + scale + " minigame minutes per minute, not 0.85");
        }
        // The curvature: Super delivers more, but nowhere near linearly more.
        double linear = COSTS[2] / (double) COSTS[0];
        double observed = rule.pay(COSTS[2], 62.0, 0.6, plain(10)).tp()
                / rule.pay(COSTS[0], 62.0, 0.6, plain(10)).tp();
        if (Math.abs(observed - Math.pow(linear, 0.6)) > 0.05)
            out.add("Super pays " + observed + " times Classic, not 45.7 - the wage does not follow the price");
        // The budget: exactly the budget in full, the remainder after it only partly.
        Paid capped = rule.pay(COSTS[1], 62.0, 0.6, new Terms(0.85, 10, 1e9, 0, 25.0, false, 50.0));
        if (Math.abs(capped.points() - POINTS[1]) > 0.01)
            out.add("budget 0 (off) cut the wage to " + capped.points());
        // Expected 6.043 points, with effortPoints left at the uncut 9.173.
        Paid budgeted = rule.pay(COSTS[1], 62.0, 0.6, new Terms(0.85, 10, 5, 10, 25.0, false, 50.0));
        if (Math.abs(budgeted.points() - (5.0 + (POINTS[1] - 5.0) * 0.25)) > 0.01
                || Math.abs(budgeted.effortPoints() - POINTS[1]) > 0.01)
            out.add("5 of a 10 point budget left paid " + budgeted + " - expected 5 in full, the rest at 25 %");
        // A spent budget still pays the after-budget share.
        Paid after = rule.pay(COSTS[1], 62.0, 0.6, new Terms(0.85, 10, 20, 10, 25.0, false, 50.0));
        if (Math.abs(after.points() - POINTS[1] * 0.25) > 0.01)
            out.add("a spent budget paid " + after.points() + " - expected 25 %");
        // The story cap pays its percentage.
        Paid capped7 = rule.pay(COSTS[1], 62.0, 0.6, new Terms(0.85, 10, 0, 0, 25.0, true, 50.0));
        if (Math.abs(capped7.points() - POINTS[1] * 0.5) > 0.01)
            out.add("the story cap paid " + capped7.points() + " - expected half");
        if (rule.pay(COSTS[1], 62.0, 0.6, plain(0)).tp() != 0 || rule.pay(0, 62.0, 0.6, plain(10)).tp() != 0)
            out.add("no effort or no price still paid");
        return out;
    }

    /**
     * Has the same shape as pay, so Wage::pay and the broken copies are interchangeable.
     */
    interface Rule {
        Paid pay(int cost, double factor, double exponent, Terms terms);
    }

    /** The real rule checked, then deliberately broken copies that the check must catch. */
    public static List<String> check() {
        List<String> out = new ArrayList<>(verify(Wage::pay));
        // A check that finds no hole in deliberately broken copies would guard nothing.
        Map<String, Rule> mutants = new LinkedHashMap<>();
        // Fixed training points regardless of price.
        mutants.put("fixed training points", (c, k, e, t) -> new Paid(25463.9 / c, 25463.9,
                25463.9 / c));
        // Linear in the price.
        mutants.put("linear in the price", (c, k, e, t) -> pay(c, k, 1.0, t));
        // Rate ignored.
        mutants.put("rate ignored", (c, k, e, t) -> pay(c, k, e,
                new Terms(1.0, t.minutes(), t.paidToday(), t.budget(), t.afterBudgetPercent(), t.capped(), t.capPercent())));
        // An unset budget read as "nothing left".
        mutants.put("budget 0 read as nothing left", (c, k, e, t) -> pay(c, k, e,
                new Terms(t.rate(), t.minutes(), t.paidToday(), t.budget() <= 0 ? 1e-9 : t.budget(), t.afterBudgetPercent(), t.capped(), t.capPercent())));
        // Zeroing instead of paying the after-budget share.
        mutants.put("rest after the budget dropped", (c, k, e, t) -> pay(c, k, e,
                new Terms(t.rate(), t.minutes(), t.paidToday(), t.budget(), 0.0, t.capped(), t.capPercent())));
        // What was already paid today ignored.
        mutants.put("paid today ignored", (c, k, e, t) -> pay(c, k, e,
                new Terms(t.rate(), t.minutes(), 0.0, t.budget(), t.afterBudgetPercent(), t.capped(), t.capPercent())));
        // The story switch always on or always off.
        mutants.put("story cap always on", (c, k, e, t) -> pay(c, k, e,
                new Terms(t.rate(), t.minutes(), t.paidToday(), t.budget(), t.afterBudgetPercent(), true, t.capPercent())));
        mutants.put("story cap never on", (c, k, e, t) -> pay(c, k, e,
                new Terms(t.rate(), t.minutes(), t.paidToday(), t.budget(), t.afterBudgetPercent(), false, t.capPercent())));
        // An empty result from check means the real rule passes and every broken copy is caught.
        mutants.forEach((name, rule) -> {
            if (verify(rule).isEmpty())
                out.add("the broken rule \"" + name + "\" passes every expectation - the check is blind to it");
        });
        return out;
    }
}
