package com.nornelio.dmzsparking.space;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import net.minecraft.world.phys.Vec3;

/**
 * Die Sternkarte - reine Geometrie ueber Koerper, Sonnen und Systeme im Raum.
 *
 * <p>Every body is a cube: its shell lies {@link #SHELL} beyond its half edge, its station
 * {@link #STATION} beyond the shell, and the way in ends {@link #ENTRY_END} off its face. Every
 * sun has a heat limit {@link #HEAT} beyond its half edge and a warning line {@link #WARN} beyond
 * it. The systems ({@link Group}) lie far apart; inside its zone a system is seen at its true
 * size, outside it the whole system is drawn farther off, as one piece. Systems in the same reach
 * are flown between, the others are jumped to.
 *
 * <p>Nothing here touches a world: the server, the client and the self test compute the same
 * places from the same day time.
 */
public final class StarSystem {

    /** How far a body's shell lies beyond its half edge. */
    public static final double SHELL = 40.0;

    /** How far the station lies beyond the shell. */
    public static final double STATION = 400.0;

    /** How far off the face the way in ends. */
    public static final double ENTRY_END = 12.0;

    /** How far a sun's heat limit lies beyond its half edge. */
    public static final double HEAT = 1500.0;

    /** How far a sun's warning line lies beyond its half edge. */
    public static final double WARN = 4000.0;

    /** The way that must be clear beyond the run-up before a jump. */
    public static final double JUMP_CLEAR = 390.0;

    /** How far beyond the half edge a jump comes out, and how far arrivals keep apart. */
    public static final double ARRIVAL = 3000.0;
    public static final double ARRIVAL_APART = 80.0;

    /** The flight area's floor and ceiling in the space world. */
    public static final double AREA_TOP = 2000.0;
    public static final double AREA_BOTTOM = -1990.0;

    /** How much the Moon's round leans against the line to the Sun. */
    public static final double MOON_TILT = Math.toRadians(5.14);

    /** Ticks in a day. */
    public static final double DAY = 24000.0;

    /**
     * How fast a system is drawn farther off once one is outside its zone: the push grows by this
     * share a block, eased in over {@link #FAR_EASE} blocks, so nothing seen shrinks by a jump.
     */
    private static final double FAR_PULL = 0.0027;
    private static final double FAR_EASE = 100.0;
    /** The most a system is pushed off. */
    private static final double FAR_MOST = 1.0e4;

    /** How a sun beyond its warning line is drawn nearer than it is. */
    private static final double SUN_PULL = 183200.0;

    /** The smallest angle a body is drawn at, in degrees - a point, not a body. */
    private static final double LEAST_DRAWN = 0.05;

    /** Where the journeys' lanes begin: far out, away from every system. */
    private static final double LANE = 1_500_000.0;

    /** The way the jump is counted clear: it must come in by 270 blocks or the first second. */
    private static final double JUMP_SPACE = 270.0;

    /** Top speed of a journey between systems at its two ends, blocks a second. */
    private static final double TRANSIT_TOP = 180.0;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private StarSystem() {
    }

    // -- Die Systeme ------------------------------------------------------

    /**
     * A star system: where its main body stands, the middle and radius of its zone (seen at true
     * size), the radius of its flight area, and whether it lies in the home reach.
     */
    public enum Group {
        EARTH(new Vec3(0, -300, 0), 3700, 9000, true),
        NAMEK(new Vec3(8100, -300, 3900), 3700, 9000, true),
        VEGETA(new Vec3(180000, -300, -110000), 3700, 9000, false),
        BEERUS(new Vec3(220000, -300, 140000), 3700, 9000, false),
        NEW_NAMEK(new Vec3(-150000, -300, -120000), 3700, 9000, false),
        YARDRAT(new Vec3(-190000, -300, 150000), 3700, 9000, false),
        VAMPA(new Vec3(60000, -300, 230000), 3700, 9000, false),
        IMECKA(new Vec3(-60000, -300, -240000), 3700, 9000, false),
        LUUD(new Vec3(40000, -300, -300000), 3700, 9000, false),
        BEEHAY(new Vec3(140000, -300, -240000), 3700, 9000, false),
        M2(new Vec3(240000, -300, -180000), 3700, 9000, false),
        TUFFLE(new Vec3(-90000, -300, 90000), 3700, 9000, false),
        ZUNO(new Vec3(-240000, -300, -40000), 3700, 9000, false),
        NEW_VEGETA(new Vec3(290000, -300, 30000), 3700, 9000, false),
        TOURNAMENT(new Vec3(-60000, -300, 320000), 3700, 9000, false);

        /** Where the system's main body stands. */
        public final Vec3 centre;
        /** The home reach: flown to without a jump, and open before the unlock mask arrives. */
        public final boolean near;
        private final Vec3 zoneCentre;
        private final double zone;
        private final double area;

        Group(Vec3 centre, double zone, double area, boolean near) {
            this.centre = centre;
            // The zone lies round the main body: everything of the system is seen at true size
            // from its arrival places, and the system shrinks alike seen from any side.
            this.zoneCentre = centre;
            this.zone = zone;
            this.area = area;
            this.near = near;
        }

        /** Radius of the zone seen at true size, measured flat from {@link #zoneCentre()}. */
        public double zone() {
            return zone;
        }

        public Vec3 zoneCentre() {
            return zoneCentre;
        }

        /** Radius of the flight area, measured flat from {@link #zoneCentre()}. */
        public double area() {
            return area;
        }

        /** Whether the two systems are flown between without a jump. */
        public boolean sameReach(Group other) {
            return other != null && (this == other || (near && other.near));
        }
    }

    public enum Kind { PLANET, MOON }

    // -- Die Sonnen -------------------------------------------------------

    /**
     * A sun: its colour, half edge, system and place. Every sun stands high over its system,
     * its heat limit clear of the flight area and inside the system's zone.
     */
    public enum Sun {
        EARTH(1.00f, 0.95f, 0.80f, 1100, Group.EARTH, new Vec3(0, 7917, 0)),
        NAMEK_1(1.00f, 1.00f, 0.92f, 300, Group.NAMEK, new Vec3(8700, 4000, 4200)),
        NAMEK_2(0.80f, 0.90f, 1.00f, 250, Group.NAMEK, new Vec3(7400, 4300, 4400)),
        NAMEK_3(1.00f, 0.78f, 0.60f, 280, Group.NAMEK, new Vec3(8600, 3800, 3100)),
        VEGETA(1.00f, 0.62f, 0.42f, 900, Group.VEGETA, new Vec3(180000, 7700, -110000));

        public final float r;
        public final float g;
        public final float b;
        public final double half;
        public final Group group;
        private final Vec3 at;

        Sun(float r, float g, float b, double half, Group group, Vec3 at) {
            this.r = r;
            this.g = g;
            this.b = b;
            this.half = half;
            this.group = group;
            this.at = at;
        }

        /** The suns stand still; the day time is taken so callers need not know. */
        public Vec3 position(double day) {
            return at;
        }
    }

    // -- Die Koerper ------------------------------------------------------

    /**
     * A body of the star map. The ordinal is the body's bit in the unlock mask and the pod's
     * target byte, so new bodies go at the end.
     */
    public enum Body {
        EARTH(SpaceLayout.Planet.EARTH, Group.EARTH, Kind.PLANET, 350, null, true, true),
        MOON(null, Group.EARTH, Kind.MOON, 120, null, true, false),
        NAMEK(SpaceLayout.Planet.NAMEK, Group.NAMEK, Kind.PLANET, 350, null, true, true),
        BEERUS(SpaceLayout.Planet.BEERUS, Group.BEERUS, Kind.PLANET, 350,
                "dmzsparking.beerus_planet_unlocked", false, true),
        VEGETA(SpaceLayout.Planet.VEGETA, Group.VEGETA, Kind.PLANET, 350,
                "dmzsparking.vegeta_unlocked", true, true),
        VEGETA_MOON_1(null, Group.VEGETA, Kind.MOON, 150, "dmzsparking.vegeta_unlocked", true, false),
        VEGETA_MOON_2(null, Group.VEGETA, Kind.MOON, 90, "dmzsparking.vegeta_unlocked", true, false),
        NEW_NAMEK(SpaceLayout.Planet.NEW_NAMEK, Group.NEW_NAMEK, Kind.PLANET, 350,
                "dmzsparking.new_namek_settled", false, true),
        YARDRAT(SpaceLayout.Planet.YARDRAT, Group.YARDRAT, Kind.PLANET, 350,
                "dmzsparking.yardrat_unlocked", true, true),
        VAMPA(SpaceLayout.Planet.VAMPA, Group.VAMPA, Kind.PLANET, 350,
                "dmzsparking.vampa_unlocked", true, true),
        IMECKA(SpaceLayout.Planet.IMECKA, Group.IMECKA, Kind.PLANET, 350,
                "dmzsparking.imecka_unlocked", true, true),
        LUUD(SpaceLayout.Planet.LUUD, Group.LUUD, Kind.PLANET, 350,
                "dmzsparking.luud_unlocked", true, true),
        BEEHAY(SpaceLayout.Planet.BEEHAY, Group.BEEHAY, Kind.PLANET, 350,
                "dmzsparking.beehay_unlocked", true, true),
        M2(SpaceLayout.Planet.M2, Group.M2, Kind.PLANET, 350,
                "dmzsparking.m2_unlocked", true, true),
        TUFFLE(SpaceLayout.Planet.TUFFLE, Group.TUFFLE, Kind.PLANET, 350,
                "dmzsparking.tuffle_unlocked", true, true),
        ZUNO(SpaceLayout.Planet.ZUNO, Group.ZUNO, Kind.PLANET, 350,
                "dmzsparking.zuno_unlocked", true, true),
        NEW_VEGETA(SpaceLayout.Planet.NEW_VEGETA, Group.NEW_VEGETA, Kind.PLANET, 350,
                "dmzsparking.new_vegeta_unlocked", true, true),
        /** The tournament planet as bare rock, shown from Universe 4's opening. */
        TOURNAMENT(null, Group.TOURNAMENT, Kind.PLANET, 200,
                "dmzsparking.tournament_planet_unlocked", false, false),
        /** The same place once the Super Dragon Balls are revealed: the ball in the rock's stead. */
        TOURNAMENT_BALL(null, Group.TOURNAMENT, Kind.PLANET, 200,
                "dmzsparking.super_balls_revealed", false, false);

        /** The world one lands in, {@code null} for a body without one. */
        public final SpaceLayout.Planet planet;
        public final Group group;
        public final Kind kind;
        public final double half;
        /** The player tag that opens the body, {@code null} when it is always open. */
        public final String unlockTag;
        /** Whether the body has air, and so clouds over it. */
        public final boolean air;
        private final boolean listedWhileLocked;

        Body(SpaceLayout.Planet planet, Group group, Kind kind, double half, String unlockTag,
             boolean listedWhileLocked, boolean air) {
            this.planet = planet;
            this.group = group;
            this.kind = kind;
            this.half = half;
            this.unlockTag = unlockTag;
            this.listedWhileLocked = listedWhileLocked;
            this.air = air;
        }

        /** Where the body's middle is at the given day time. */
        public Vec3 centre(double day) {
            return switch (this) {
                case MOON -> moonCentre(day);
                case VEGETA_MOON_1 -> companion(new Vec3(-270, -900, -1593), 8, COMPANION_1_POLE, day);
                case VEGETA_MOON_2 -> companion(new Vec3(1237, 1000, 299), 3, COMPANION_2_POLE, day);
                default -> planet != null ? planet.centre : group.centre;
            };
        }

        /** Days one round takes, 0 for a body that stands still. */
        public double roundDays() {
            return switch (this) {
                case MOON, VEGETA_MOON_1 -> 8;
                case VEGETA_MOON_2 -> 3;
                default -> 0;
            };
        }

        /** Radius of the round, 0 for a body that stands still. */
        public double roundRadius() {
            return switch (this) {
                case MOON -> 1800.0;
                case VEGETA_MOON_1 -> new Vec3(-270, -900, -1593).m_82553_();
                case VEGETA_MOON_2 -> new Vec3(1237, 1000, 299).m_82553_();
                default -> 0;
            };
        }

        /** Whether a world waits below - only a planet with a world of its own. */
        public boolean landable() {
            return kind == Kind.PLANET && planet != null;
        }

        /** The share of the planet's face under water, 0 without a world. */
        public double water() {
            return planet != null ? planet.water : 0.0;
        }

        /** Whether the star chart lists the body while it is still shut. */
        public boolean listedWhileLocked() {
            return listedWhileLocked;
        }

        /**
         * Whether the chart leaves the body out. The tournament planet shows as rock from its tag
         * on, and as the ball instead once the balls are revealed; every other body is left out
         * only while shut and not listed while locked.
         */
        public boolean hidden(Predicate<String> tagged, boolean unlocked) {
            if (this == TOURNAMENT) {
                return !tagged.test(TOURNAMENT.unlockTag) || tagged.test(TOURNAMENT_BALL.unlockTag);
            }
            if (this == TOURNAMENT_BALL) {
                return !tagged.test(TOURNAMENT.unlockTag) || !tagged.test(TOURNAMENT_BALL.unlockTag);
            }
            return !unlocked && !listedWhileLocked;
        }

        /** A body by its enum name, any case; {@code null} for none. */
        public static Body named(String name) {
            if (name == null || name.isEmpty()) return null;
            for (Body b : values()) {
                if (b.name().equalsIgnoreCase(name)) return b;
            }
            return null;
        }

        /** The body of a planet, {@code null} for none. */
        public static Body of(SpaceLayout.Planet planet) {
            if (planet == null) return null;
            for (Body b : values()) {
                if (b.planet == planet) return b;
            }
            return null;
        }

        /** A body by its ordinal; a negative or unknown one gives {@code null}. */
        public static Body byOrdinal(int ordinal) {
            Body[] all = values();
            return ordinal >= 0 && ordinal < all.length ? all[ordinal] : null;
        }

        /** The first planet of a system, its main body. */
        public static Body mainOf(Group group) {
            for (Body b : values()) {
                if (b.group == group && b.kind == Kind.PLANET) return b;
            }
            return null;
        }

        /** A companion of Vegeta: its start place turned round its pole in {@code days} days. */
        private static Vec3 companion(Vec3 start, double days, Vec3 pole, double day) {
            double round = days * DAY;
            // The share of the round is taken first, so a late day time loses no precision.
            double share = (day % round) / round;
            return Group.VEGETA.centre.m_82549_(turn(start, pole, share * 2 * Math.PI));
        }
    }

    /** What stands in the way of a jump: a body, a sun, or (both null) the edge of the area. */
    public record Blocker(Body body, Sun sun, double missing) {
    }

    // -- Wuerfel ----------------------------------------------------------

    /** Signed distance of {@code r} from a cube of half edge {@code half} round the origin. */
    public static double boxDistance(Vec3 r, double half) {
        double qx = Math.abs(r.f_82479_) - half;
        double qy = Math.abs(r.f_82480_) - half;
        double qz = Math.abs(r.f_82481_) - half;
        double ox = Math.max(qx, 0), oy = Math.max(qy, 0), oz = Math.max(qz, 0);
        double outside = Math.sqrt(ox * ox + oy * oy + oz * oz);
        return outside + Math.min(Math.max(qx, Math.max(qy, qz)), 0.0);
    }

    /** The outward direction off the cube at {@code r}: off a face, an edge or a corner. */
    public static Vec3 boxNormal(Vec3 r, double half) {
        double qx = Math.abs(r.f_82479_) - half;
        double qy = Math.abs(r.f_82480_) - half;
        double qz = Math.abs(r.f_82481_) - half;
        if (qx > 0 || qy > 0 || qz > 0) {
            Vec3 n = new Vec3(Math.max(qx, 0) * Math.signum(r.f_82479_),
                    Math.max(qy, 0) * Math.signum(r.f_82480_), Math.max(qz, 0) * Math.signum(r.f_82481_));
            if (n.m_82556_() > 1.0e-18) return n.m_82541_();
        }
        // Inside (or on the surface): the nearest face; ties go to y, then x, as faceOf does.
        if (qy >= qx && qy >= qz) return new Vec3(0, r.f_82480_ >= 0 ? 1 : -1, 0);
        if (qx >= qz) return new Vec3(r.f_82479_ >= 0 ? 1 : -1, 0, 0);
        return new Vec3(0, 0, r.f_82481_ >= 0 ? 1 : -1);
    }

    /** How far outside the body's shell the point is; negative inside. No body is never near. */
    public static double outsideShell(Body body, Vec3 pos, double day) {
        if (body == null) return Double.POSITIVE_INFINITY;
        return boxDistance(pos.m_82546_(body.centre(day)), body.half + SHELL);
    }

    /** How far outside the sun's heat limit the point is; negative inside. */
    public static double outsideHeat(Sun sun, Vec3 pos) {
        return boxDistance(pos.m_82546_(sun.position(0)), sun.half + HEAT);
    }

    /** The first body (in enum order) whose shell the point is within {@code margin} of. */
    public static Body touching(Vec3 pos, double day, double margin) {
        for (Body b : Body.values()) {
            if (outsideShell(b, pos, day) <= margin) return b;
        }
        return null;
    }

    /** The sun whose warning line the point is inside, or {@code null}. */
    public static Sun sunNear(Vec3 at, double day) {
        for (Sun s : Sun.values()) {
            if (at.m_82554_(s.position(day)) <= s.half + WARN) return s;
        }
        return null;
    }

    /** The lowest room to any shell a body keeps between the two day times, 20 ticks a step. */
    public static double movingRoom(Body body, Vec3 pos, double from, double to) {
        double least = outsideShell(body, pos, to);
        for (double t = from; t < to; t += 20) {
            least = Math.min(least, outsideShell(body, pos, t));
        }
        return least;
    }

    // -- Die Flaeche ------------------------------------------------------

    /** Flat distance between two points. */
    private static double flat(Vec3 a, Vec3 b) {
        return Math.hypot(a.f_82479_ - b.f_82479_, a.f_82481_ - b.f_82481_);
    }

    /** The system the point belongs to: the one whose zone it is least outside of. */
    public static Group groupAt(Vec3 pos) {
        Group best = Group.EARTH;
        double bestOut = Double.MAX_VALUE;
        for (Group g : Group.values()) {
            double out = flat(pos, g.zoneCentre()) - g.zone();
            if (out < bestOut) {
                bestOut = out;
                best = g;
            }
        }
        return best;
    }

    /**
     * How far the point is inside the flight area: the most any system's area leaves it, and no
     * more than the floor and ceiling do. Negative outside.
     */
    public static double areaLeft(Vec3 pos) {
        double flatLeft = -Double.MAX_VALUE;
        for (Group g : Group.values()) {
            flatLeft = Math.max(flatLeft, g.area() - flat(pos, g.zoneCentre()));
        }
        return Math.min(flatLeft, Math.min(AREA_TOP - pos.f_82480_, pos.f_82480_ - AREA_BOTTOM));
    }

    /** The outward direction at the edge of the flight area nearest the point. */
    private static Vec3 areaNormal(Vec3 pos) {
        Group best = Group.EARTH;
        double bestLeft = -Double.MAX_VALUE;
        for (Group g : Group.values()) {
            double left = g.area() - flat(pos, g.zoneCentre());
            if (left > bestLeft) {
                bestLeft = left;
                best = g;
            }
        }
        double top = AREA_TOP - pos.f_82480_;
        double bottom = pos.f_82480_ - AREA_BOTTOM;
        if (top < bestLeft && top <= bottom) return UP;
        if (bottom < bestLeft) return new Vec3(0, -1, 0);
        Vec3 out = new Vec3(pos.f_82479_ - best.zoneCentre().f_82479_, 0, pos.f_82481_ - best.zoneCentre().f_82481_);
        return out.m_82556_() < 1.0e-12 ? new Vec3(1, 0, 0) : out.m_82541_();
    }

    /** The gentle hand: the pod slides along shells, heat limits and the area's edge, never in. */
    public static Vec3 guard(Vec3 pos, Vec3 v, double day) {
        double speed = v.m_82553_();
        if (speed < 1.0e-9) return v;
        Vec3 out = v;
        for (Body b : Body.values()) {
            Vec3 c = b.centre(day);
            if (pos.m_82557_(c) > sq(b.half * 2 + SHELL + speed * 2 + 200)) continue;
            out = slide(pos, out, c, b.half + SHELL, speed);
        }
        for (Sun s : Sun.values()) {
            out = slide(pos, out, s.position(day), s.half + HEAT, speed);
        }
        if (areaLeft(pos.m_82549_(out)) < 0) {
            Vec3 n = areaNormal(pos);
            double outward = out.m_82526_(n);
            if (outward > 0) {
                Vec3 along = out.m_82546_(n.m_82490_(outward));
                if (along.m_82556_() < 1.0e-6) along = across(n, out);
                out = along.m_82541_().m_82490_(speed);
            }
        }
        return out;
    }

    private static Vec3 slide(Vec3 pos, Vec3 v, Vec3 centre, double half, double speed) {
        if (boxDistance(pos.m_82549_(v).m_82546_(centre), half) >= 0) return v;
        Vec3 n = boxNormal(pos.m_82546_(centre), half);
        double in = v.m_82526_(n);
        if (in >= 0) return v;
        // The part into the cube is taken away and the speed kept: the pod slides, it does not
        // stall.
        Vec3 along = v.m_82546_(n.m_82490_(in));
        if (along.m_82556_() < 1.0e-6) along = across(n, pos.m_82546_(centre));
        return along.m_82541_().m_82490_(speed);
    }

    /** A direction across {@code n}, leaning toward {@code hint} where it can. */
    private static Vec3 across(Vec3 n, Vec3 hint) {
        Vec3 t = hint.m_82546_(n.m_82490_(hint.m_82526_(n)));
        if (t.m_82556_() > 1.0e-6) return t.m_82541_();
        t = n.m_82537_(UP);
        if (t.m_82556_() < 1.0e-6) t = n.m_82537_(new Vec3(1, 0, 0));
        return t.m_82541_();
    }

    // -- Station und Weg hinein -------------------------------------------

    /** {@code from} seen from the body's middle, scaled so its largest part is {@code half}. */
    private static Vec3 onBox(Body body, Vec3 from, double day, double half) {
        Vec3 c = body.centre(day);
        Vec3 u = from.m_82546_(c);
        double most = Math.max(Math.abs(u.f_82479_), Math.max(Math.abs(u.f_82480_), Math.abs(u.f_82481_)));
        if (most < 1.0e-9) return c.m_82549_(UP.m_82490_(half));
        return c.m_82549_(u.m_82490_(half / most));
    }

    /** The station toward {@code from}: on the cube {@link #STATION} beyond the shell. */
    public static Vec3 stationToward(Body body, Vec3 from, double day) {
        return onBox(body, from, day, body.half + SHELL + STATION);
    }

    /** Where the way in from {@code from} ends: {@link #ENTRY_END} off the face. */
    public static Vec3 entryEnd(Body body, Vec3 from, double day) {
        return onBox(body, from, day, body.half + ENTRY_END);
    }

    /** The way in from the station: straight toward the middle, ending off the face. */
    public static List<Vec3> entryPath(Body body, Vec3 station, double day) {
        return List.of(station, entryEnd(body, station, day));
    }

    /** Whether the pod is near enough to go in by hand: a planet, at about its station. */
    public static boolean nearForEntry(Body body, Vec3 at, double day) {
        if (body == null || body.kind != Kind.PLANET) return false;
        return boxDistance(at.m_82546_(body.centre(day)), body.half + SHELL + STATION) <= 60.0;
    }

    /** Ticks the autopilot gives a way, with reserve. */
    public static int autopilotTicks(Vec3 from, Vec3 to) {
        return SpaceLayout.autopilotTicks(from, to);
    }

    /** The quadratic Bezier through {@code bend}, {@code t} from 0 to 1. */
    public static Vec3 bezier(Vec3 from, Vec3 bend, Vec3 to, double t) {
        double s = 1 - t;
        return from.m_82490_(s * s).m_82549_(bend.m_82490_(2 * s * t)).m_82549_(to.m_82490_(t * t));
    }

    /**
     * The least room the course keeps to every shell and heat limit between the two course
     * times, the bodies standing where they are then. Negative where it goes in.
     */
    public static double clearance(Course course, Body body, double day, int from, int to) {
        double least = Double.MAX_VALUE;
        int span = Math.max(0, to - from);
        // Every tick of an ordinary course, so a close pass between two samples is not missed.
        int step = Math.max(1, span / 2000);
        for (int t = from; ; t += step) {
            int at = Math.min(t, to);
            least = Math.min(least, roomAt(course.at(at), day + at));
            if (at >= to) break;
        }
        return least;
    }

    /** The room at one place to every shell and heat limit. */
    private static double roomAt(Vec3 p, double day) {
        double least = Double.MAX_VALUE;
        for (Body b : Body.values()) least = Math.min(least, outsideShell(b, p, day));
        for (Sun s : Sun.values()) least = Math.min(least, outsideHeat(s, p));
        return least;
    }

    /** The room the bent line keeps, sampled. */
    private static double bendRoom(Vec3 from, Vec3 bend, Vec3 to, double day, int ticks) {
        double least = Double.MAX_VALUE;
        for (int i = 0; i <= 48; i++) {
            double t = i / 48.0;
            least = Math.min(least, roomAt(bezier(from, bend, to, SpaceLayout.smooth(t)), day + t * ticks));
        }
        return least;
    }

    /**
     * The bend of an autopilot course: the middle when the straight way keeps its room, else the
     * nearest bend to a side, up or down that clears every shell and heat limit.
     */
    public static Vec3 planBend(Vec3 from, Vec3 to, Body body, double day) {
        Vec3 mid = from.m_82549_(to).m_82490_(0.5);
        int ticks = autopilotTicks(from, to);
        double start = Math.min(0, roomAt(from, day));
        double need = Math.min(120, start + 120);
        if (bendRoom(from, mid, to, day, ticks) >= need) return mid;
        Vec3 way = to.m_82546_(from);
        double length = way.m_82553_();
        if (length < 1.0e-6) return mid;
        Vec3 dir = way.m_82490_(1 / length);
        Vec3 side = across(dir, new Vec3(-dir.f_82481_, 0, dir.f_82479_));
        Vec3 lift = dir.m_82537_(side).m_82541_();
        if (lift.f_82480_ < 0) lift = lift.m_82490_(-1);
        Vec3[] ways = {side, side.m_82490_(-1), lift, lift.m_82490_(-1)};
        Vec3 best = mid;
        double bestRoom = bendRoom(from, mid, to, day, ticks);
        for (double off = 150; off <= Math.max(3000, length * 1.5); off += 150) {
            for (Vec3 w : ways) {
                Vec3 bend = mid.m_82549_(w.m_82490_(off));
                double room = bendRoom(from, bend, to, day, ticks);
                if (room >= need) return bend;
                if (room > bestRoom) {
                    bestRoom = room;
                    best = bend;
                }
            }
        }
        return best;
    }

    // -- Spruenge ---------------------------------------------------------

    /** Whether the body lies in another reach, so the way there is a jump. */
    public static boolean farCourse(Body target, Vec3 from) {
        return target != null && target.kind == Kind.PLANET && !groupAt(from).sameReach(target.group);
    }

    /** The way a jump toward the body points from {@code from}. */
    public static Vec3 jumpDirection(Body target, Vec3 from) {
        Vec3 d = target.centre(0).m_82546_(from);
        return d.m_82556_() < 1.0e-12 ? new Vec3(1, 0, 0) : d.m_82541_();
    }

    /** Whether the look lies within 12 degrees of the jump. */
    public static boolean aimed(Vec3 look, Vec3 dir) {
        return look.m_82541_().m_82526_(dir.m_82541_()) >= Math.cos(Math.toRadians(12));
    }

    /**
     * What stands in the jump's way: the run-up still to fly plus {@link #JUMP_CLEAR} must miss
     * every shell and heat limit by more than {@code slack}, and end inside the area.
     */
    public static Blocker departureBlocker(Vec3 at, Vec3 dir, double lookahead, double day, double slack) {
        Vec3 d = dir.m_82541_();
        double length = Math.max(0, lookahead) + JUMP_CLEAR;
        for (Body b : Body.values()) {
            double missing = missing(at, d, length, b.centre(day), b.half + SHELL);
            if (missing > slack) return new Blocker(b, null, missing);
        }
        for (Sun s : Sun.values()) {
            double missing = missing(at, d, length, s.position(day), s.half + HEAT);
            if (missing > slack) return new Blocker(null, s, missing);
        }
        double left = areaLeft(at.m_82549_(d.m_82490_(length)));
        if (-left > slack) return new Blocker(null, null, -left);
        return null;
    }

    /** How deep the segment reaches into the cube; 0 when it misses. */
    private static double missing(Vec3 at, Vec3 d, double length, Vec3 centre, double half) {
        double[] hit = enter(at.m_82546_(centre), d, half);
        if (hit == null || hit[0] > length || hit[1] < 0) return 0;
        double a = Math.max(0, hit[0]), b = Math.min(length, hit[1]);
        double deepest = 0;
        for (int i = 0; i <= 16; i++) {
            Vec3 p = at.m_82549_(d.m_82490_(a + (b - a) * i / 16.0)).m_82546_(centre);
            deepest = Math.max(deepest, -boxDistance(p, half));
        }
        // A ray that only grazes the cube still counts a little.
        return Math.max(deepest, 0.01);
    }

    /** Where a ray from {@code r} along {@code d} enters and leaves the cube, or {@code null}. */
    private static double[] enter(Vec3 r, Vec3 d, double half) {
        double near = -Double.MAX_VALUE, far = Double.MAX_VALUE;
        double[] o = {r.f_82479_, r.f_82480_, r.f_82481_};
        double[] v = {d.f_82479_, d.f_82480_, d.f_82481_};
        for (int i = 0; i < 3; i++) {
            if (Math.abs(v[i]) < 1.0e-12) {
                if (Math.abs(o[i]) > half) return null;
                continue;
            }
            double t1 = (-half - o[i]) / v[i], t2 = (half - o[i]) / v[i];
            near = Math.max(near, Math.min(t1, t2));
            far = Math.min(far, Math.max(t1, t2));
        }
        return near <= far ? new double[] {near, far} : null;
    }

    /** Whether a jump toward the body may start from here, with the whole run-up ahead. */
    public static boolean departureClear(Vec3 at, Body target, double day) {
        if (!usable(at, day) || departureBlocker(at, jumpDirection(target, at), 60 * 9.0, day, 0) != null) {
            return false;
        }
        // A moon goes on round while the way out is flown: its shell is judged as far as it
        // goes in the time the run-up may take.
        Vec3 d = jumpDirection(target, at);
        double length = 60 * 9.0 + JUMP_CLEAR;
        for (Body b : Body.values()) {
            if (b.roundDays() <= 0) continue;
            double drift = 2 * Math.PI * b.roundRadius() / (b.roundDays() * DAY) * RUN_UP_TICKS;
            if (missing(at, d, length, b.centre(day), b.half + SHELL + drift) > 0) return false;
        }
        return true;
    }

    /** Ticks a run-up to a jump may take, the way to its start included. */
    private static final double RUN_UP_TICKS = 400;

    private static boolean usable(Vec3 p, double day) {
        return areaLeft(p) >= 0 && touching(p, day, 0) == null;
    }

    /** The ways out: up, down, left, right, back of the jump - the plain sides of the world. */
    private static Vec3[] awayWays(Vec3 jump) {
        Vec3 flatWay = new Vec3(jump.f_82479_, 0, jump.f_82481_).m_82556_() < 1.0e-9
                ? new Vec3(1, 0, 0) : new Vec3(jump.f_82479_, 0, jump.f_82481_).m_82541_();
        Vec3 right = new Vec3(-flatWay.f_82481_, 0, flatWay.f_82479_);
        return new Vec3[] {UP, new Vec3(0, -1, 0), right.m_82490_(-1), right, flatWay.m_82490_(-1)};
    }

    /**
     * How far one must go up, down, left, right or back before a jump may start, each -1 when
     * not within {@code reach}.
     */
    public static double[] departureAway(Vec3 at, Body target, double day, double reach) {
        Vec3[] ways = awayWays(jumpDirection(target, at));
        double[] out = new double[ways.length];
        for (int i = 0; i < ways.length; i++) {
            out[i] = -1;
            for (double s = 0; s <= reach; s += 10) {
                if (departureClear(at.m_82549_(ways[i].m_82490_(s)), target, day)) {
                    out[i] = s;
                    break;
                }
            }
        }
        return out;
    }

    /**
     * The nearest place within {@code reach} a jump may start from: {@code at} itself when it is
     * clear, else the nearest clear place up, down, to a side, back or between; {@code null} for
     * none.
     */
    public static Vec3 departureStart(Vec3 at, Body target, double day, double reach) {
        if (departureClear(at, target, day)) return at;
        Vec3[] w = awayWays(jumpDirection(target, at));
        Vec3[] ways = {w[0], w[1], w[2], w[3], w[4],
                w[0].m_82549_(w[2]).m_82541_(), w[0].m_82549_(w[3]).m_82541_(),
                w[1].m_82549_(w[2]).m_82541_(), w[1].m_82549_(w[3]).m_82541_(),
                w[0].m_82549_(w[4]).m_82541_(), w[1].m_82549_(w[4]).m_82541_()};
        for (double s = 10; s <= reach; s += 10) {
            for (Vec3 way : ways) {
                Vec3 p = at.m_82549_(way.m_82490_(s));
                if (departureClear(p, target, day)) return p;
            }
        }
        return null;
    }

    /** The autopilot's way to the start and its run-up toward the jump. */
    public static Course departureCourse(Vec3 from, Vec3 start, Body target, double day) {
        Vec3 dir = jumpDirection(target, start);
        double gap = from.m_82554_(start);
        Vec3 c1 = from.m_82549_(start.m_82546_(from).m_82490_(1 / 3.0));
        Vec3 c2 = start.m_82546_(dir.m_82490_(gap / 3.0));
        return Course.run(from, c1, c2, start, dir);
    }

    // -- Ankunft und Reise ------------------------------------------------

    /**
     * Where a jump from {@code from} comes out: on the line toward the body,
     * {@link #ARRIVAL} beyond its half, moved along that line in steps of
     * {@link #ARRIVAL_APART} away from places already taken and from what stands in the way.
     */
    public static Vec3 arrivalPoint(Body target, Vec3 from, double day, List<?> taken) {
        Vec3 centre = target.centre(day);
        Vec3 dir = centre.m_82546_(from);
        dir = dir.m_82556_() < 1.0e-12 ? new Vec3(1, 0, 0) : dir.m_82541_();
        Vec3 first = null;
        // Straight on the line first; then turned a little, should something stand on the line.
        for (double aside : new double[] {0, 4, -4, 8, -8, 12, -12}) {
            Vec3 way = turn(dir, UP, Math.toRadians(aside));
            for (int k : new int[] {0, 1, -1, 2, -2, 3, -3, 4, -4}) {
                Vec3 p = centre.m_82546_(way.m_82490_(target.half + ARRIVAL + k * ARRIVAL_APART));
                if (first == null) first = p;
                if (free(p, taken) && arrivalClear(p, way, day)) return p;
            }
        }
        return first;
    }

    private static boolean free(Vec3 p, List<?> taken) {
        if (taken == null) return true;
        for (Object o : taken) {
            if (o instanceof Vec3 v && v.m_82554_(p) < ARRIVAL_APART - 1.0e-6) return false;
        }
        return true;
    }

    /**
     * Whether one may come out here: outside every shell and heat limit, inside the area, and
     * the first thing ahead is a planet, not a moon or a sun.
     */
    public static boolean arrivalClear(Vec3 at, Vec3 way, double day) {
        if (areaLeft(at) < 0 || touching(at, day, 50) != null) return false;
        Vec3 d = way.m_82541_();
        double nearest = Double.MAX_VALUE;
        boolean planet = true;
        for (Body b : Body.values()) {
            double[] hit = enter(at.m_82546_(b.centre(day)), d, b.half + SHELL);
            if (hit != null && hit[1] >= 0 && hit[0] < nearest) {
                nearest = hit[0];
                planet = b.kind == Kind.PLANET;
            }
        }
        for (Sun s : Sun.values()) {
            if (outsideHeat(s, at) < 0) return false;
            double[] hit = enter(at.m_82546_(s.position(day)), d, s.half + HEAT);
            if (hit != null && hit[1] >= 0 && hit[0] < nearest) {
                nearest = hit[0];
                planet = false;
            }
        }
        return planet;
    }

    /** The place on a journey's lane for a salt (a player's id): far out, apart for each salt. */
    public static Vec3 transitLane(long salt) {
        long mixed = salt * 0x9E3779B97F4A7C15L;
        mixed ^= mixed >>> 31;
        double x = LANE + Math.floorMod(mixed, 1024L) * 2000.0;
        double z = LANE + Math.floorMod(mixed >>> 10, 1024L) * 2000.0;
        return new Vec3(x, 0, z);
    }

    /** Whether the place lies on the journeys' lanes, out beyond every system. */
    public static boolean onLane(Vec3 pos) {
        return pos.f_82479_ >= LANE - 50000 && pos.f_82481_ >= LANE - 50000;
    }

    /** How hard the journey is going at second {@code t} of {@code total}: 0 at the ends, 1 midway. */
    public static double transitPace(double t, double total) {
        if (total <= 0 || t <= 0 || t >= total) return 0;
        double s = Math.sin(Math.PI * t / total);
        return s * s;
    }

    /**
     * How far along a journey of {@code length} blocks the carry is after {@code t} of
     * {@code total} seconds: at top speed at both ends when the way is long enough for it,
     * fastest midway, and always forward.
     */
    public static double transitAlong(double length, double t, double total) {
        if (total <= 0) return length;
        double s = Math.max(0, Math.min(total, t));
        double wave = s / 2 - total * Math.sin(2 * Math.PI * s / total) / (4 * Math.PI);
        if (length >= TRANSIT_TOP * total) {
            double peak = TRANSIT_TOP + 2 * (length - TRANSIT_TOP * total) / total;
            return TRANSIT_TOP * s + (peak - TRANSIT_TOP) * wave;
        }
        return length * 2 * wave / total;
    }

    /** How far into jump space the view is: in over the first 270 blocks or the first second. */
    public static double jumpSpaceShare(double along, double seconds) {
        return Math.max(0, Math.min(1, Math.max(along / JUMP_SPACE, seconds)));
    }

    // -- Sicht ------------------------------------------------------------

    /** How much farther a system is drawn from {@code distance}: 1 inside its zone, then more. */
    public static double factor(double distance, double zone) {
        double out = distance - zone;
        if (!(out > 0)) return 1.0;
        double push = out <= FAR_EASE ? FAR_PULL * out * out / (2 * FAR_EASE) : FAR_PULL * (out - FAR_EASE / 2);
        return Math.min(FAR_MOST, Math.exp(push));
    }

    /** {@link #factor} for a place seen from {@code eye}. */
    public static double groupFactor(Vec3 eye, Group group) {
        return factor(flat(eye, group.zoneCentre()), group.zone());
    }

    /**
     * Where something of the system at {@code pos} is drawn from {@code eye}: the system is
     * pushed off as one piece, so everything in it keeps its place to the rest.
     */
    public static Vec3 shown(Vec3 eye, Group group, Vec3 pos) {
        double f = groupFactor(eye, group);
        if (f == 1.0) return pos;
        Vec3 zc = group.zoneCentre();
        return eye.m_82549_(zc.m_82546_(eye).m_82490_(f)).m_82549_(pos.m_82546_(zc));
    }

    /** How wide a cube of half edge {@code half} looks from {@code distance}, in degrees. */
    public static double edgeDegrees(double half, double distance) {
        return Math.toDegrees(2.0 * Math.atan(half / Math.max(1.0, distance)));
    }

    /** The half edge a body is drawn with at its shown distance; never less than a point. */
    public static double drawnHalf(Body body, Vec3 eye, double distance, double day) {
        return Math.max(body.half, Math.max(0, distance) * Math.tan(Math.toRadians(LEAST_DRAWN / 2)));
    }

    /** How wide a body is drawn, in degrees. */
    public static double drawnEdge(Body body, Vec3 eye, double distance, double day) {
        return edgeDegrees(drawnHalf(body, eye, distance, day), distance);
    }

    /** The distance a sun is drawn at: true inside its warning line, nearer beyond it. */
    public static double sunShownDistance(Sun sun, double distance) {
        double line = sun.half + WARN;
        if (distance <= line) return distance;
        double beyond = distance - line;
        return line + beyond * beyond / (beyond + SUN_PULL);
    }

    /** How wide a sun looks from {@code eye}, in degrees. */
    public static double sunLooks(Sun sun, Vec3 eye, double day) {
        double d = shown(eye, sun.group, sun.position(day)).m_82554_(eye);
        return edgeDegrees(sun.half, sunShownDistance(sun, d));
    }

    /** How far a sun's glow reaches for a sun of {@code angle} radians; grows with it. */
    public static double glowReach(double angle) {
        double a = Math.max(0, angle);
        return 0.02 + 1.6 * a + 0.08 * Math.sqrt(a);
    }

    /** Shade of a face with normal (x, y, z), as Minecraft shades block faces. */
    public static double faceShade(double x, double y, double z) {
        double len = Math.sqrt(x * x + y * y + z * z);
        if (len < 1.0e-12) return 1.0;
        x /= len;
        y /= len;
        z /= len;
        return x * x * 0.6 + z * z * 0.8 + y * y * (y > 0 ? 1.0 : 0.5);
    }

    // -- Der Mond ---------------------------------------------------------

    /** Where Earth's Moon stands: full opposite the Sun at day 0, round in 8 days, 1800 out. */
    public static Vec3 moonCentre(double day) {
        Vec3 earth = Group.EARTH.centre;
        Vec3 toSun = Sun.EARTH.position(day).m_82546_(earth).m_82541_();
        // The round leans MOON_TILT off the line to the Sun, toward a side across it.
        Vec3 across = toSun.m_82537_(new Vec3(1, 0, 0));
        if (across.m_82556_() < 1.0e-9) across = toSun.m_82537_(new Vec3(0, 0, 1));
        across = across.m_82541_();
        Vec3 lean = toSun.m_82490_(Math.cos(MOON_TILT)).m_82549_(across.m_82490_(Math.sin(MOON_TILT)));
        Vec3 side = toSun.m_82537_(across).m_82541_();
        double round = 8 * DAY;
        double angle = Math.PI + 2 * Math.PI * ((day % round) / round);
        return earth.m_82549_(lean.m_82490_(Math.cos(angle) * 1800.0))
                .m_82549_(side.m_82490_(Math.sin(angle) * 1800.0));
    }

    /** The Moon's phase as Minecraft counts it: 0 full, 4 new. */
    public static int moonPhase(double day) {
        return (int) Math.floorMod((long) Math.floor(day / DAY), 8L);
    }

    /** The way the Sun's light falls on the Moon. */
    public static Vec3 moonLight(double day) {
        return Sun.EARTH.position(day).m_82546_(moonCentre(day)).m_82541_();
    }

    // -- Der Himmel auf den Welten ----------------------------------------

    /** Minecraft's time of day, 0 at noon, 0.25 at dusk. */
    public static double timeOfDay(double dayTime) {
        double f = dayTime / DAY - 0.25;
        f -= Math.floor(f);
        double curve = 0.5 - Math.cos(f * Math.PI) / 2.0;
        return f + (curve - f) / 3.0;
    }

    /** Turns a sky direction with the time of day: about north-south, noon overhead. */
    public static Vec3 skyTurn(Vec3 v, double hour) {
        double a = hour * 2 * Math.PI;
        double c = Math.cos(a), s = Math.sin(a);
        return new Vec3(v.f_82479_ * c - v.f_82480_ * s, v.f_82479_ * s + v.f_82480_ * c, v.f_82481_);
    }

    /** Where Minecraft draws its sun at the day time. */
    public static Vec3 vanillaSun(double dayTime) {
        return skyTurn(UP, timeOfDay(dayTime));
    }

    /**
     * Namek's three suns in its sky at noon: x, y, z of the direction and the half edge drawn.
     * The first is DragonMineZ' own sun overhead.
     */
    public static double[][] namekSkySuns() {
        return new double[][] {
                {0.0, 1.0, 0.0, 30.0},
                {-0.44916, 0.77748, 0.44020, 24.85},
                {0.49619, 0.66879, -0.55364, 28.33}};
    }

    /**
     * Where a companion of Vegeta stands in Vegeta's sky: seen from where one stands on Vegeta,
     * {@link SpaceLayout#HALF_EDGE_600} off its middle, turned with Vegeta about its axis by the
     * time of day {@code turn}; x east, y up, z south of the one looking.
     */
    public static Vec3 companionInSky(Body body, double dayTime, double turn) {
        double a = turn * 2 * Math.PI;
        Vec3 up = turn(VEGETA_UP, VEGETA_AXIS, a);
        Vec3 east = turn(VEGETA_EAST, VEGETA_AXIS, a);
        Vec3 south = east.m_82537_(up);
        Vec3 viewer = Group.VEGETA.centre.m_82549_(up.m_82490_(SpaceLayout.HALF_EDGE_600));
        Vec3 l = body.centre(dayTime).m_82546_(viewer);
        return new Vec3(l.m_82526_(east), l.m_82526_(up), l.m_82526_(south));
    }

    /** The axis Vegeta turns about in a day: all but the star map's vertical. */
    private static final Vec3 VEGETA_AXIS = new Vec3(-0.0106, 0.9984, 0.0556).m_82541_();
    /** Up where one stands on Vegeta at the turn of the day, on its equator. */
    private static final Vec3 VEGETA_UP = new Vec3(-0.5464, 0.0430, -0.8364).m_82541_();
    /** East there: across the axis and up. */
    private static final Vec3 VEGETA_EAST = VEGETA_AXIS.m_82537_(VEGETA_UP).m_82541_();
    /** The poles the two companions go round, as the judged picture of Vegeta's sky shows them. */
    private static final Vec3 COMPANION_1_POLE = new Vec3(0.0260, 0.8621, -0.5061).m_82541_();
    private static final Vec3 COMPANION_2_POLE = new Vec3(-0.1750, 0.9206, 0.3492).m_82541_();

    // -- Pruefung ---------------------------------------------------------

    /** The chart's names every body needs; what is missing. */
    public static List<String> langCheck(Predicate<String> has) {
        List<String> missing = new ArrayList<>();
        for (Body b : Body.values()) {
            String key = "gui.dmzsparking.space.body." + b.name().toLowerCase(Locale.ROOT);
            if (!has.test(key)) missing.add("no name for " + b.name() + " (" + key + ")");
        }
        return missing;
    }

    // -- Helfer -----------------------------------------------------------

    private static double sq(double v) {
        return v * v;
    }

    /** Turns {@code v} about the unit {@code axis} by {@code angle} (Rodrigues). */
    private static Vec3 turn(Vec3 v, Vec3 axis, double angle) {
        double c = Math.cos(angle), s = Math.sin(angle);
        Vec3 k = axis.m_82541_();
        return v.m_82490_(c).m_82549_(k.m_82537_(v).m_82490_(s)).m_82549_(k.m_82490_(k.m_82526_(v) * (1 - c)));
    }
}
