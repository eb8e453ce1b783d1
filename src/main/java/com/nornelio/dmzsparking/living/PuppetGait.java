package com.nornelio.dmzsparking.living;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells from a body's ground distance per tick whether it walks and at which rate its walk plays.
 * The distance is smoothed, and a walk ends once the smoothed pace falls below STOP or two quiet ticks follow.
 */
public final class PuppetGait {

    /** Ground distance per tick of a body of size 1 whose walk plays at rate 1. */
    public static final double WALK_GROUND = 0.056499999999999995;

    /** Pace (smoothed) above which a walk is seen. */
    public static final double START = 0.008;

    /** Pace (smoothed) below which a stop is seen. */
    public static final double STOP = 0.004;

    /** Share of the new distance taken into the smoothed pace per tick. */
    public static final double SMOOTH = 0.4;

    /** A distance above this per tick is a teleport, not a step, and is ignored. */
    public static final double JUMP = 0.4;

    /**
     * Bounds of the walk's play rate; a standing body always plays at 1.
     */
    public static final double RATE_MIN = 0.1;
    public static final double RATE_MAX = 2.5;

    private double speed;
    private double lastDistance;
    private boolean walking;
    private double rate = 1;

    public void tick(double distance, double gait) {
        // A jump touches neither the pace nor the last distance, so a teleport mid-walk leaves the
        // walk and its rate as before.
        if (distance > JUMP) return;

        // Smoothing from rest: one step of 0.0865 gives a pace of 0.0346, already above START, so
        // a start is seen in the first tick.
        speed += (distance - speed) * SMOOTH;

        // two quiet ticks in a row are no movement
        boolean still = distance < STOP && lastDistance < STOP;
        lastDistance = distance;

        // START lies above STOP, so a pace between the two keeps the current state and the walk
        // does not flicker.
        if (walking && (speed < STOP
                || still)) walking = false;
        else if (!walking && speed > START && !still) walking = true;

        // Example at gait 1: a steady 0.0865 per tick gives 0.0865 / 0.0565 ≈ 1.531. The gait is
        // floored at 0.1 so the divisor never reaches zero.
        rate = walking ? Math.max(RATE_MIN, Math.min(RATE_MAX, speed / (WALK_GROUND * Math.max(gait, 0.1)))) : 1;
    }

    /** Clears the state so a new body does not inherit the previous walk. */
    public void reset() {
        speed = 0;
        lastDistance = 0;
        walking = false;
        rate = 1;
    }

    public boolean walking() { return walking; }

    public double rate() { return rate; }

    // ------------------------------------------------------------------------------------- source

    /** Something that reports whether it walks and at which gait rate. */
    public interface Source {
        boolean walking();

        double gaitRate();
    }

    public static List<String> check() {
        var wrong = new ArrayList<String>();

        // a start is seen in the first tick
        double walk = 0.0865;
        var g = new PuppetGait();
        g.tick(walk, 1);
        if (!g.walking()) wrong.add("a start at 1.73 b/s is not seen in the first tick");

        // a steady walk
        for (int t = 0; t < 40; t++) g.tick(walk, 1);
        // 0.0865 / WALK_GROUND ≈ 1.531.
        if (Math.abs(g.rate() - 1.5309734513274338) > 0.01)
            wrong.add("a steady 1.73 b/s plays at " + g.rate() + ", not 1.5309734513274338");

        // a teleport mid-walk changes neither the walk nor its pace
        double before = g.rate();
        g.tick(5, 1);
        g.tick(walk, 1);
        if (!g.walking() || Math.abs(g.rate() - before) > 1e-09)
            wrong.add("a teleport mid-walk changed the walk or its pace (" + before + " -> " + g.rate() + ")");

        // a stop is seen
        int stoppedAt = -1;
        for (int t = 0; t < 20; t++) {
            g.tick(0, 1);
            if (!g.walking() && stoppedAt < 0) stoppedAt = t;
        }
        // The first quiet tick leaves a pace of 0.0519 and the previous distance is still the
        // step; the second is the second quiet tick in a row, so the stop comes at t = 1.
        if (stoppedAt < 0 || stoppedAt > 1 || g.rate() != 1) wrong.add("a stop is seen after " + stoppedAt + " ticks");

        // a teleport while standing
        g.tick(5, 1);
        g.tick(0, 1);
        if (g.walking()) wrong.add("a teleport while standing starts a walk");

        // a single nudge
        g.tick(0.015, 1);
        g.tick(0, 1);
        if (g.walking()) wrong.add("a single nudge of 0.015 blocks starts a walk");

        // a slow walk
        g.reset();
        double slow = 0.02;
        for (int t = 0; t < 40; t++) g.tick(slow, 1);
        // 0.02 / 0.0565 ≈ 0.354, a pace above STOP, so the walk continues.
        if (!g.walking() || Math.abs(g.rate() - 0.3539823008849558) > 0.01)
            wrong.add("a slow walk of 0.4 b/s plays " + (g.walking() ? "at " + g.rate() : "standing"));

        // a curve: only the distance counts, not the direction
        g.reset();
        for (int t = 0; t < 40; t++) {
            double a = t * 0.2;
            g.tick(Math.hypot(walk * Math.cos(a), walk * Math.sin(a)), 1);
        }
        if (Math.abs(g.rate() - 1.5309734513274338) > 0.01) wrong.add("a curve at 1.73 b/s plays at " + g.rate());

        // a race is capped at RATE_MAX
        g.reset();
        for (int t = 0; t < 20; t++) g.tick(0.35, 1);
        // 0.35 / 0.0565 ≈ 6.2 would be the rate without the cap.
        if (g.rate() != 2.5) wrong.add("a race plays at " + g.rate() + ", not capped at 2.5");

        // a larger body at its own gait plays at rate 1
        g.reset();
        // 0.08475 = 0.0565 × 1.5, so a body at gait 1.5 plays at rate 1.
        for (int t = 0; t < 40; t++) g.tick(0.08474999999999999, 1.5);
        if (Math.abs(g.rate() - 1.0) > 0.01)
            wrong.add("a body of size 1.5 at its own gait plays at " + g.rate());

        return wrong;
    }
}
