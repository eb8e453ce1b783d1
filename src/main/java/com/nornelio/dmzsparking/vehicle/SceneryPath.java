package com.nornelio.dmzsparking.vehicle;

import java.util.ArrayList;
import java.util.List;

/**
 * The maths of a scenery ride between two points: an eased share of the way over a number of
 * ticks, an optional sine hover bob, and the highest and lowest points a model reaches. It
 * needs no world, so it checks itself with {@link #check()}.
 */
public final class SceneryPath {

    /** A smooth accelerate-and-brake share curve. */
    public static final int SMOOTH = 0;
    /** An accelerating (quadratic) share curve. */
    public static final int ACCELERATE = 1;

    /** The period of the hover bob in ticks. */
    static final double BOB_TICKS = 80.0;

    private SceneryPath() {}

    /**
     * The share of a ride by now, between 0 and 1: nothing before its start, everything from
     * its end on, the curve in between. A ride without duration is complete from its start.
     */
    public static double share(long startTick, long duration, int curve, double now) {
        // A ride without duration jumps from 0 to 1 at its start tick.
        if (duration <= 0) return now >= startTick ? 1.0D : 0.0D;
        // Clamped so times before the start or after the end give 0 or 1.
        double progress = Math.max(0.0D, Math.min(1.0D, (now - startTick) / (double) duration));
        // Any curve but ACCELERATE is the smoothstep 3p² - 2p³, e.g. p = 0.25 gives 0.15625;
        // ACCELERATE gives p², 0.0625.
        return curve == ACCELERATE ? progress * progress : progress * progress * (3.0D - 2.0D * progress);
    }

    /**
     * The position at a time: the share lerped between the two anchors, lifted by a sine bob
     * whose phase starts at the start tick. Nothing bobs when {@code bobAmplitude} is not positive.
     */
    public static double[] at(double[] from, double[] to, long startTick, long duration,
                              int curve, double bobAmplitude, double now) {
        double share = share(startTick, duration, curve, now);
        double bob = bobAmplitude <= 0.0D ? 0.0D
                : bobAmplitude * Math.sin(Math.max(0.0D, now - startTick) * 2.0D * Math.PI / BOB_TICKS);
        return new double[] {
                from[0] + (to[0] - from[0]) * share,
                from[1] + (to[1] - from[1]) * share + bob,
                from[2] + (to[2] - from[2]) * share
        };
    }

    /**
     * The highest point a model reaches between two anchors, bob included.
     */
    public static double highest(double[] from, double[] to, double bobAmplitude, double topOffset) {
        // The share stays within 0..1, so the path never rises above the higher anchor; a negative
        // amplitude counts as no bob.
        return Math.max(from[1], to[1]) + Math.max(0.0D, bobAmplitude) + topOffset;
    }

    /**
     * The lowest point a model reaches between two anchors, bob included.
     */
    public static double lowest(double[] from, double[] to, double bobAmplitude, double bottomOffset) {
        return Math.min(from[1], to[1]) - Math.max(0.0D, bobAmplitude) + bottomOffset;
    }

    /**
     * Checks the path rules without a world.
     *
     * @return the violations ; empty means all clear
     */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        double[] low = {0.0D, 100.0D, 0.0D};
        double[] high = {10.0D, 100.0D, 0.0D};

        // the share is 0 before, 1 after and eased between
        if (share(0L, 100L, SMOOTH, -5.0D) != 0.0D || share(0L, 100L, SMOOTH, 50.0D) != 0.5D
                || share(0L, 100L, SMOOTH, 200.0D) != 1.0D
                || share(0L, 100L, ACCELERATE, 50.0D) != 0.25D
                || share(10L, 0L, SMOOTH, 10.0D) != 1.0D || share(10L, 0L, SMOOTH, 9.0D) != 0.0D) {
            wrong.add("a scenery path's share is not 0 before, 1 after and eased between");
        }

        // it runs straight between the points, and the bob never jumps or overshoots
        double[] halfway = at(low, high, 0L, 100L, SMOOTH, 0.0D, 50.0D);
        // With zero duration the share is 1 at once, and the bob is sin(0) = 0, so the model rests
        // at 100.
        double[] resting = at(high, high, 0L, 0L, SMOOTH, 0.5D, 0.0D);
        double peak = 0.0D;
        for (int tick = 0; tick < 200; tick++) {
            // Over 200 ticks the bob peaks at tick 20 with sin = 1, which is 0.5 above the anchor.
            peak = Math.max(peak, at(high, high, 0L, 0L, SMOOTH, 0.5D, tick)[1] - 100.0D);
        }
        if (halfway[0] != 5.0D || halfway[1] != 100.0D || resting[1] != 100.0D
                || peak > 0.5D || peak < 0.49D) {
            wrong.add("a scenery path does not run straight, or its hover jumps at the start or rises above its bob");
        }

        // the highest and lowest points include the model's own offsets
        if (Math.abs(highest(low, new double[] {0.0D, 120.0D, 0.0D}, 0.5D, 49.26D) - 169.76D) > 1E-9
                || Math.abs(lowest(low, high, 0.5D, -0.009D) - 99.491D) > 1E-9) {
            wrong.add("a scenery path's highest or lowest point is not its model's");
        }
        return wrong;
    }
}
