package com.nornelio.dmzsparking.space;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.phys.Vec3;

/**
 * A pod voyage as one timed course the shell follows.
 *
 * <p>Every course has a deterministic {@link #at(double)}: given the tick it returns where
 * the shell stands, so client and server compute the same position from the same tick count.
 *
 * <p><b>Kinds.</b> {@link Kind#PATH} follows waypoints through a Catmull-Rom spline, easing on
 * and off each end. {@link Kind#LINE} is a quadratic Bezier over three points.
 * {@link Kind#ORBIT} closes from its start point to a circle of {@code radius} around a centre
 * and keeps circling. {@link Kind#STAY} holds a point. {@link Kind#RUN} rides a cubic curve and
 * then a straight.
 */
public record Course(Course.Kind kind, List<Vec3> points, int duration, double radius, double speed) {

    public enum Kind { LINE, PATH, ORBIT, STAY, RUN }

    /** Ticks the orbit course takes to close from its start distance to its radius. */
    static final int ORBIT_REACH = 40;

    /** A duration that never runs out. */
    public static final int ENDLESS = Integer.MAX_VALUE;

    /** Ticks of ease-up on a run curve long enough to reach cruise. */
    static final double RUN_EASE = 30;

    /** Cruise speed on a run curve, in blocks per tick. */
    static final double RUN_CRUISE = 6;

    /** Chords used to measure a cubic curve. */
    private static final int CURVE_PIECES = 48;

    public Course {
        points = List.copyOf(points);
    }

    /**
     * A bent line: out from {@code from}, pulled towards {@code bend}, into {@code to}.
     */
    public static Course line(Vec3 from, Vec3 bend, Vec3 to, int duration) {
        List<Vec3> pts = List.of(from, bend, to);
        // at() divides by duration, so a duration of zero or less is raised to 1 tick.
        return new Course(Kind.LINE, pts, Math.max(1, duration), 0, 0);
    }

    /**
     * A run along waypoints at {@code blocksPerTick} — the spline passes through every point.
     * Duration is derived from the waypoints and the speed, with a quarter more for the ease on
     * each end, and never less than 20 ticks.
     */
    public static Course path(List<Vec3> through, double blocksPerTick) {
        double length = 0;
        for (int i = 1; i < through.size(); i++) length += through.get(i).m_82554_(through.get(i - 1));
        // 1.25 leaves a quarter more time for easing at both ends. For example, 40 blocks at 2
        // blocks per tick gives 25 ticks; anything under 20 becomes 20.
        int travel = (int) Math.max(20L, Math.round(length / blocksPerTick * 1.25));
        return new Course(Kind.PATH, through, travel, 0, 0);
    }

    /**
     * Close in from the start position to an orbit of {@code radius} around the centre, circling
     * at {@code blocksPerTick} without end. Point 0 is the centre, point 1 the start position.
     */
    public static Course orbit(Vec3 centre, Vec3 start, double radius, double blocksPerTick) {
        List<Vec3> pts = List.of(centre, start);
        // at() never reads duration for an orbit; ENDLESS only makes endless() and runUpShare()
        // treat it as open-ended.
        return new Course(Kind.ORBIT, pts, ENDLESS, radius, blocksPerTick);
    }

    public static Course stay(Vec3 at, int duration) {
        return new Course(Kind.STAY, List.of(at), Math.max(1, duration), 0, 0);
    }

    /**
     * The run: a cubic curve from {@code from} through the two control points to {@code lead},
     * then a 60-tick straight along {@code bearing}. The course keeps the curve's ticks in
     * {@code radius} and the share of them spent easing up in {@code speed}.
     */
    public static Course run(Vec3 from, Vec3 control1, Vec3 control2, Vec3 lead, Vec3 bearing) {
        double curve = curveLength(from, control1, control2, lead);
        long cruise;
        double deceleration;
        // A curve of almost zero length gives 0 curve ticks. at() then starts on the straight at
        // once, and cruiseVelocity() reports 0.
        if (curve < 1.0e-3) {
            cruise = 0;
            deceleration = 1;
        } else if (curve >= RUN_EASE * 3) {
            // Long enough to reach cruise: ease up over RUN_EASE ticks, then hold RUN_CRUISE.
            cruise = Math.max(1, Math.round(RUN_EASE + (curve - RUN_EASE * 3) / RUN_CRUISE));
            deceleration = Math.min(1, RUN_EASE / cruise);
        } else {
            // Too short to ever reach cruise: it eases up the whole way.
            cruise = Math.max(1, Math.round(Math.sqrt(2 * curve * RUN_EASE / RUN_CRUISE)));
            deceleration = 1;
        }
        // This is the hand-off speed, from distance = peak * ticks * (1 - share / 2). For the
        // 150-block example: 150 / (0.625 * 40) = 6.
        double peak = cruise == 0 ? 0 : curve / ((1 - deceleration / 2) * cruise);
        // The straight: 60 ticks whose speed changes linearly from the hand-off speed to 9.
        double straight = peak * 60 + (9 - peak) * 60 / 2;
        Vec3 landing = lead.m_82549_(bearing.m_82541_().m_82490_(straight));
        return new Course(Kind.RUN, List.of(from, control1, control2, lead, landing),
                (int) cruise + 60, cruise, deceleration);
    }

    /** The speed the run has when the curve hands to the straight. */
    private double cruiseVelocity() {
        if (radius <= 0) return 0;
        // The length is measured again from the stored points with the same chord count, so a
        // loaded run gives the same speed that run() derived.
        double curve = curveLength(points.get(0), points.get(1), points.get(2), points.get(3));
        // The ease-up covers half the distance it would at full speed.
        return curve / ((1 - speed / 2) * radius);
    }

    /** How far through the straight (a run) or the hold (a timed stay) the course is, 0 to 1. */
    public double runUpShare(double ticks) {
        if (kind == Kind.RUN) {
            // This is 0 throughout the curve, then rises linearly to 1 over the 60-tick straight.
            return Math.max(0, Math.min(1, (ticks - radius) / 60));
        }
        // An endless stay is left out because its duration would keep the share near 0.
        if (kind == Kind.STAY && !endless()) {
            return Math.max(0, Math.min(1, ticks / duration));
        }
        return 0;
    }

    public boolean endless() {
        return kind == Kind.ORBIT || (kind == Kind.STAY && duration == ENDLESS);
    }

    /** Where the course comes to rest. */
    public Vec3 end() {
        // An orbit rests where it first reaches its radius. Every other kind rests on its last
        // point, which for a run is the landing point.
        return kind == Kind.ORBIT ? at(ORBIT_REACH) : points.get(points.size() - 1);
    }

    /**
     * Where the shell stands once {@code ticks} of the course have run. Pure and deterministic.
     */
    public Vec3 at(double ticks) {
        return switch (kind) {
            case LINE -> StarSystem.bezier(points.get(0), points.get(1), points.get(2),
                    SpaceLayout.smooth(ticks / duration));
            case PATH -> along(SpaceLayout.smooth(ticks / duration));
            case STAY -> points.get(0);
            case RUN -> {
                if (ticks < radius) {
                    // Position AND velocity follow the eased arc length, so there is no kink to see.
                    double s = Math.max(0, ticks / radius);
                    boolean g = s < speed;
                    // This maps the time share s to the arc-length share. With share 0.75 and s =
                    // 0.75, both branches give 0.6, so they meet without a jump; s = 1 gives 1.
                    double zone = g ? s * s / (2 * speed) / (1 - speed / 2) : (s - speed / 2) / (1 - speed / 2);
                    yield curveAt(zone);
                }
                // A straight from the curve's hand-off speed, changing linearly to 9 over 60 ticks.
                double tail = Math.min(60, ticks - radius);
                double exit = cruiseVelocity();
                double decel = (9 - exit) / 60;
                Vec3 lead = points.get(3);
                Vec3 bend = points.get(4).m_82546_(lead);
                // A zero-length offset has no direction, so this falls back to +x rather than
                // normalising a zero vector.
                Vec3 planar = bend.m_82556_() < 1.0e-12 ? new Vec3(1, 0, 0) : bend.m_82541_();
                yield lead.m_82549_(planar.m_82490_(exit * tail + decel * tail * tail / 2));
            }
            case ORBIT -> {
                // The radius eases from the start distance to the orbit radius while the angle
                // advances at `speed` blocks per tick along the orbit, without end.
                Vec3 centre = points.get(0);
                Vec3 start = points.get(1);
                // The distance is measured in x and z only. Height stays at the start's y for the
                // whole orbit.
                double planar = Math.hypot(start.f_82479_ - centre.f_82479_, start.f_82481_ - centre.f_82481_);
                double a0 = Math.atan2(start.f_82481_ - centre.f_82481_, start.f_82479_ - centre.f_82479_);
                double t = Math.max(0, ticks);
                double r = planar + (radius - planar) * SpaceLayout.smooth(t / ORBIT_REACH);
                // Dividing by the radius turns blocks per tick into radians per tick. For example,
                // speed 2 at radius 40 gives 0.05 rad per tick, about 126 ticks a lap. Radii under
                // 1 are treated as 1.
                double angle = a0 + (speed / Math.max(1, radius)) * t;
                yield new Vec3(centre.f_82479_ + r * Math.cos(angle),
                        start.f_82480_,
                        centre.f_82481_ + r * Math.sin(angle));
            }
        };
    }

    /**
     * The point at share {@code s} of the run curve's arc length: {@code s = 0} is the start,
     * {@code s = 1} the hand-off.
     */
    private Vec3 curveAt(double s) {
        Vec3 p0 = points.get(0), c1 = points.get(1), c2 = points.get(2), p3 = points.get(3);
        final int segs = CURVE_PIECES;
        // This builds a table of cumulative chord lengths at the same 48 samples as curveLength(),
        // so the table's total equals the run's curve length.
        double[] at = new double[segs + 1];
        Vec3 prev = p0;
        for (int i = 1; i <= segs; i++) {
            Vec3 p = cubic(p0, c1, c2, p3, i / (double) segs);
            at[i] = at[i - 1] + p.m_82554_(prev);
            prev = p;
        }
        double want = Math.max(0, Math.min(1, s)) * at[segs];
        int i = 0;
        while (i < segs - 1 && at[i + 1] < want) i++;
        // A zero-length chord would divide by zero, so the span never goes below 1e-9.
        double span = Math.max(1.0e-9, at[i + 1] - at[i]);
        // The target is placed linearly within its chord, then turned back into the curve
        // parameter u.
        double u = (i + Math.max(0, Math.min(1, (want - at[i]) / span))) / segs;
        return cubic(p0, c1, c2, p3, u);
    }

    /** Arc length of the cubic curve, summed over {@link #CURVE_PIECES} chords. */
    static double curveLength(Vec3 from, Vec3 c1, Vec3 c2, Vec3 to) {
        double length = 0;
        Vec3 prev = from;
        for (int i = 1; i <= CURVE_PIECES; i++) {
            Vec3 p = cubic(from, c1, c2, to, i / (double) CURVE_PIECES);
            length += p.m_82554_(prev);
            prev = p;
        }
        return length;
    }

    private static Vec3 cubic(Vec3 p0, Vec3 c1, Vec3 c2, Vec3 p3, double t) {
        double s = 1 - t;
        return p0.m_82490_(s * s * s)
                .m_82549_(c1.m_82490_(3 * s * s * t))
                .m_82549_(c2.m_82490_(3 * s * t * t))
                .m_82549_(p3.m_82490_(t * t * t));
    }

    /** Catmull-Rom through the waypoints; the ends pad by repeating their endpoint. */
    private Vec3 along(double s) {
        int n = points.size();
        if (n == 1) return points.get(0);
        double[] cum = new double[n];
        for (int i = 1; i < n; i++) cum[i] = cum[i - 1] + points.get(i).m_82554_(points.get(i - 1));
        double target = Math.max(0, Math.min(1, s)) * cum[n - 1];
        int i = 0;
        while (i < n - 2 && cum[i + 1] < target) i++;
        double span = Math.max(1.0e-9, cum[i + 1] - cum[i]);
        double t = Math.max(0, Math.min(1, (target - cum[i]) / span));
        Vec3 p0 = points.get(Math.max(0, i - 1));
        Vec3 p1 = points.get(i);
        Vec3 p2 = points.get(i + 1);
        // Missing neighbours at the ends reuse the endpoint, as the method's comment says.
        Vec3 p3 = points.get(Math.min(n - 1, i + 2));
        double t2 = t * t, t3 = t2 * t;
        Vec3 out = p1.m_82490_(2.0)
                .m_82549_(p2.m_82546_(p0).m_82490_(t))
                .m_82549_(p0.m_82490_(2.0).m_82546_(p1.m_82490_(5.0)).m_82549_(p2.m_82490_(4.0)).m_82546_(p3).m_82490_(t2))
                .m_82549_(p0.m_82490_(-1.0).m_82549_(p1.m_82490_(3.0)).m_82546_(p2.m_82490_(3.0)).m_82549_(p3).m_82490_(t3));
        // This is the uniform Catmull-Rom blend with its 1/2 factor applied last; at t = 0 it
        // gives p1 and at t = 1 it gives p2.
        return out.m_82490_(0.5);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // The kind is stored by enum name, so renaming a Kind constant makes older saves load as
        // null.
        tag.m_128359_("kind", kind.name());
        ListTag list = new ListTag();
        for (Vec3 p : points) {
            CompoundTag point = new CompoundTag();
            point.m_128347_("x", p.f_82479_);
            point.m_128347_("y", p.f_82480_);
            point.m_128347_("z", p.f_82481_);
            list.add(point);
        }
        tag.m_128365_("points", list);
        tag.m_128405_("duration", duration);
        tag.m_128347_("radius", radius);
        tag.m_128347_("speed", speed);
        return tag;
    }

    /** An unreadable or incomplete course loads as {@code null}. */
    public static Course load(CompoundTag tag) {
        if (tag == null || !tag.m_128441_("kind")) return null;
        Kind kind;
        try {
            kind = Kind.valueOf(tag.m_128461_("kind"));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
        // 10 selects compound entries, which is what save() writes for each point.
        ListTag list = tag.m_128437_("points", 10);
        List<Vec3> points = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag point = list.m_128728_(i);
            points.add(new Vec3(point.m_128459_("x"), point.m_128459_("y"), point.m_128459_("z")));
        }
        // Every kind needs the point count its geometry indexes.
        int need = kind == Kind.LINE ? 3 : kind == Kind.STAY || kind == Kind.PATH ? 1 : kind == Kind.RUN ? 5 : 2;
        // LINE and RUN need exactly 3 and 5 points. PATH needs at least 1 and ORBIT at least 2,
        // and any extra points are kept.
        if (points.size() < need || (kind == Kind.LINE && points.size() != 3) || (kind == Kind.RUN && points.size() != 5)) return null;
        // A stored duration under 1 is raised to 1, as the factory methods do.
        return new Course(kind, points, Math.max(1, tag.m_128451_("duration")), tag.m_128459_("radius"), tag.m_128459_("speed"));
    }
}
