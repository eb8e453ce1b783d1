package com.nornelio.dmzsparking.testbau.rumpf;

import java.util.List;

/**
 * The deterministic route of the measuring hull: server and client compute
 * the same pose from the tick count.
 *
 * <p>Closed course, one quarter turn per loop:
 * <pre>
 *   climb 6 / east 40 / turn (hold) / south 40 / west 40 /
 *   north 40 / descend 6 / on the ground 60
 * </pre>
 * A turn changes the heading by one quarter; it lasts {@link #TURN_HOLD}
 * ticks of standing still, and the new heading shows from tick
 * {@link #TURN_AT} of the hold on.
 *
 * <p>Legs are walked by their <em>duration</em>, which shrinks as the
 * programmed speed grows (holds do not change). A speed change converts the
 * elapsed ticks through {@link #rescale} so the hull keeps its place on the
 * course.
 */
public final class HullProgram {

    public static final double CLIMB = 6.0;
    public static final double RUN = 40.0;

    public static final int TURN_HOLD = 40;
    /** Ticks of stillness after which the rotation is carried out — inside the hold. */
    public static final int TURN_AT = 20;

    /** Ticks on the ground after the descent. */
    public static final int GROUND_HOLD = 60;

    /** Slowest programmed speed, in blocks per tick. */
    public static final double MIN_SPEED = 0.05;
    /** Fastest programmed speed, in blocks per tick. */
    public static final double MAX_SPEED = 8.5;
    /** Initial speed, in blocks per tick. */
    public static final double DEFAULT_SPEED = 0.2;

    /**
     * One leg of the loop: its offset in blocks, a hold in ticks for standing
     * legs, and whether the leg turns the heading by a quarter.
     */
    public record Leg(String name, double dx, double dy, double dz,
                      int hold, boolean turns) {

        /**
         * Legs are axis-aligned, so the sum of absolute offsets is the distance travelled. Holds
         * have length 0.
         */
        double length() {
            return Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
        }
    }

    /**
     * List order is route order, and Pose.leg indexes this list. Exactly one leg turns, so each
     * full loop adds one quarter.
     */
    public static final List<Leg> LEGS = List.of(
            new Leg("climb", 0, CLIMB, 0, 0, false),
            new Leg("east", RUN, 0, 0, 0, false),
            new Leg("turn", 0, 0, 0, TURN_HOLD, true),
            new Leg("south", 0, 0, RUN, 0, false),
            new Leg("west", -RUN, 0, 0, 0, false),
            new Leg("north", 0, 0, -RUN, 0, false),
            new Leg("descend", 0, -CLIMB, 0, 0, false),
            new Leg("ground", 0, 0, 0, GROUND_HOLD, false));

    /** A pose on the course: offset from the start, heading quarter, leg index and loop count. */
    public record Pose(double x, double y, double z, int quarter, int leg, long loop) {
    }

    private HullProgram() {
    }

    /**
     * Duration of a leg in ticks at the given speed: a hold keeps its fixed
     * ticks, a moving leg takes its length over the speed, rounded up, at
     * least one tick. The 1e-9 slack keeps floating-point error from adding a
     * tick.
     */
    public static int duration(Leg leg, double speed) {
        // At 0.2 blocks per tick: climb 6 / 0.2 = 30 ticks, each run 200, turn 40, descend 30,
        // ground 60, for a 960-tick loop. At 8.5 the runs take 5 ticks and the climbs 1, for 122.
        if (leg.hold() > 0) return leg.hold();
        return Math.max(1, (int) Math.ceil(leg.length() / speed - 1.0e-9));
    }

    /** Ticks of one full round of the loop at the given speed. */
    public static long loopTicks(double speed) {
        long sum = 0;
        for (Leg leg : LEGS) sum += duration(leg, speed);
        return sum;
    }

    /**
     * Pose on the course after {@code elapsed} whole ticks at the given speed.
     * Hold legs stay put. The quarter counts the loops done plus the turns
     * done in this loop; a turn in progress shows the new heading from
     * {@link #TURN_AT} on.
     */
    public static Pose at(long elapsed, double speed) {
        // Negative elapsed counts as tick 0.
        long e = Math.max(0, elapsed);
        long loop = e / loopTicks(speed);
        long rest = e % loopTicks(speed);

        double x = 0;
        double y = 0;
        double z = 0;
        // With one turn per loop, the heading after n loops is n quarters, kept to 0-3.
        int quarter = (int) (loop & 3);
        for (int i = 0; i < LEGS.size(); i++) {
            Leg leg = LEGS.get(i);
            int d = duration(leg, speed);
            if (rest < d) {
                // Example at 0.2: elapsed 250 passes climb (30) and east (200), leaving 20 in the
                // turn. Since 20 >= TURN_AT, the pose is (40, 6, 0) on leg 2 with the quarter
                // advanced. Elapsed 1000 is loop 1 with rest 40, i.e. 10 of east's 200: x = 2, y =
                // 6, quarter 1.
                double f = leg.hold() > 0 ? 0.0 : (double) rest / d;
                if (leg.turns() && rest >= TURN_AT) quarter++;
                return new Pose(x + leg.dx() * f, y + leg.dy() * f, z + leg.dz() * f,
                        quarter & 3, i, loop);
            }
            x += leg.dx();
            y += leg.dy();
            z += leg.dz();
            if (leg.turns()) quarter++;
            rest -= d;
        }
        // Unreachable: rest < loopTicks guarantees a leg containing it.
        return new Pose(x, y, z, quarter & 3, LEGS.size() - 1, loop);
    }

    /**
     * Converts elapsed ticks on the course from one programmed speed to
     * another so the hull keeps its place: whole loops are kept, holds keep
     * their ticks, and the fraction of a moving leg's old duration becomes
     * the same fraction of its new one.
     */
    public static long rescale(long elapsed, double from, double to) {
        long e = Math.max(0, elapsed);
        long loop = e / loopTicks(from);
        long rest = e % loopTicks(from);
        long before = 0;
        for (Leg leg : LEGS) {
            int dFrom = duration(leg, from);
            int dTo = duration(leg, to);
            if (rest < dFrom) {
                long inside = leg.hold() > 0
                        ? rest
                        : Math.round((double) rest / dFrom * dTo);
                // Capped at dTo - 1 so rounding cannot push the tick into the next leg. Example
                // from 0.2 to 0.4: elapsed 130 is 100 of east's 200. At 0.4 climb takes 15 and
                // east 100, giving 15 + round(0.5 * 100) = 65.
                return loop * loopTicks(to) + before + Math.min(inside, dTo - 1);
            }
            rest -= dFrom;
            before += dTo;
        }
        // rest < loopTicks(from) always falls inside some leg, so this line is not reached.
        return loop * loopTicks(to);
    }

    /**
     * Clamps a speed to [{@link #MIN_SPEED}, {@link #MAX_SPEED}]. NaN has to be
     * caught explicitly: {@code Math.max}/{@code Math.min} propagate it, so it
     * becomes {@link #DEFAULT_SPEED}.
     */
    public static double clampSpeed(double speed) {
        if (Double.isNaN(speed)) return DEFAULT_SPEED;
        return Math.max(MIN_SPEED, Math.min(MAX_SPEED, speed));
    }
}
