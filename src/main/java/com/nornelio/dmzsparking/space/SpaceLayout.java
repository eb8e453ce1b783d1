package com.nornelio.dmzsparking.space;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Die Geometrie des Raums - reine Mathematik ueber Planeten, Flugphasen und
 * Kapselposition.
 */
public final class SpaceLayout {

    /** Halbe Kantenlaenge eines Planeten - Abstand der Oberseite von seiner Mitte. */
    public static final double HALF_EDGE = 350.0;
    public static final double HALF_EDGE_600 = 300.0;

    /** Wie hoch ueber einer Insel der Kurs weggeht und abfaengt. */
    public static final double ENTRY_HEIGHT = 40.0;

    /** Wie hoch die geparkte Kapsel ueber ihrem Boden haengt. */
    public static final double DECK_HEIGHT = 8.0;

    /** Hoehe des Bogens ueber der Geraden in der Mitte der Reise. */
    public static final double ARC = 160.0;

    /** Dauer der Flugphasen in Ticks. */
    public static final int ASCENT_TICKS = 200;
    public static final int CRUISE_TICKS = 1400;
    public static final int DESCENT_TICKS = 200;
    public static final int TURN_TICKS = 200;

    /** Zeitpunkt, der noch nicht feststeht. */
    public static final long UNKNOWN = Long.MIN_VALUE;

    public static final int BUILD_TOP = -2016;

    /** Hoehe ueber der Oberseite, in der die Kapsel startet. */
    public static final double POD_START_HEIGHT = 70.0;

    /* Form und Flugverhalten der Kapsel. */

    public static final double POD_TOP = 9.0;

    public static final double POD_SIDE = 3.0;

    /** Geschwindigkeitsgewinn pro Tick unter Schub. */
    public static final double POD_ACCEL = 0.20;

    /** Wie schnell die Lenkung die Fahrtrichtung nachzieht. */
    public static final double POD_TURN = 0.30;

    /** Bremswirkung der Kapsel. */
    public static final double POD_BRAKE = 0.45;

    /** Ausrollfaktor pro Tick. */
    public static final double POD_COAST = 0.98;

    /** Reisegeschwindigkeit des Autopiloten in Bloecken pro Tick. */
    public static final double AUTOPILOT_SPEED = 8.5;

    /**
     * Every centre lies at y -300, so the top surface is at y 50, the parked point at 58, the
     * entry point at 90, and the pod start at 120.
     */
    public enum Planet {
        //        Dimension  | Mitte                         | Boden                        | Boden    | Wasser   | Himmel  | water
        EARTH("minecraft:overworld",        new Vec3(0, -300, 0),        "minecraft:block/grass_block_top",         0x91BD59, 0x3F76E4, 0x78A7FF, 0.55),
        NAMEK("dragonminez:namek",          new Vec3(8100, -300, 3900),  "dragonminez:block/namek_grass_block_top", 0xFFFFFF, 0x97ED72, 0x63A57B, 0.50),
        BEERUS("dmzsparking:beerus_planet", new Vec3(220000, -300,   140000),
                "minecraft:block/grass_block_top",  0x6FB0A0, 0x5A8FD0, 0x9A7FD0, 0.30),
        VEGETA("dmzsparking:vegeta",         new Vec3(180000, -300, -110000),
                "minecraft:block/grass_block_top",  0x91BD59, 0x2EC4C4, 0x465FC8, 0.10),
        NEW_NAMEK("dmzsparking:new_namek",   new Vec3(-150000, -300, -120000),
                "dragonminez:block/namek_grass_block_top", 0xFFFFFF, 0x97ED72, 0x6FBF8A, 0.62),
        YARDRAT("dmzsparking:yardrat",       new Vec3(-190000, -300, 150000),
                "minecraft:block/calcite",          0xFFFFFF, 0x9BD3E0, 0xB8D8E0, 0.35),
        VAMPA("dmzsparking:vampa",           new Vec3(60000, -300, 230000),
                "minecraft:block/yellow_terracotta", 0xFFFFFF, 0x8A9A50, 0xD8B070, 0.05),
        IMECKA("dmzsparking:imecka",         new Vec3(-60000, -300, -240000),
                "minecraft:block/red_sand",         0xFFFFFF, 0x7FC8A8, 0x5FB8A0, 0.15),
        LUUD("dmzsparking:luud",             new Vec3(40000, -300, -300000),
                "minecraft:block/orange_terracotta", 0xFFFFFF, 0xE8DCD0, 0xB8683A, 0.15),
        BEEHAY("dmzsparking:beehay",           new Vec3(140000, -300, -240000),
                "minecraft:block/light_blue_terracotta", 0xFFFFFF, 0xD0DCF0, 0x4E76C0, 0.15),
        M2("dmzsparking:m2",                 new Vec3(240000, -300, -180000),
                "minecraft:block/polished_diorite", 0xFFFFFF, 0xDCE8F4, 0xB4C4D8, 0.1),
        TUFFLE("dmzsparking:tuffle",         new Vec3(-90000, -300, 90000),
                "minecraft:block/pink_terracotta",  0xFFFFFF, 0xF4C8E0, 0xE8A0C8, 0.0),
        ZUNO("dmzsparking:zuno_planet", new Vec3(-240000, -300, -40000),
                "minecraft:block/orange_terracotta", 0xFFFFFF, 0x9ABCE8, 0xD8862A, 0.2),
        NEW_VEGETA("dmzsparking:new_planet_vegeta", new Vec3(290000, -300, 30000),
                "minecraft:block/grass_block_top", 0x6A9A5A, 0x6A9AD8, 0x7A9A6A, 0.25);

        /** Die Dimension des Planeten. */
        public final ResourceLocation dimension;
        public final Vec3 centre;
        /** Textur der Bodendecke. */
        public final ResourceLocation ground;
        public final int groundTint;
        public final int waterTint;
        /** Himmelsfarbe der Heimatwelt. */
        public final int sky;
        public final double water;

        Planet(String dimension, Vec3 centre, String ground, int groundTint,
               int waterTint, int sky, double water) {
            this.dimension = ResourceLocation.m_135820_(dimension);
            this.centre = centre;
            this.ground = ResourceLocation.m_135820_(ground);
            this.groundTint = groundTint;
            this.waterTint = waterTint;
            this.sky = sky;
            this.water = water;
        }

        /**
         * Returns null for a dimension that belongs to no planet, so callers must check.
         */
        public static Planet of(ResourceLocation dimension) {
            for (Planet p : values()) {
                if (p.dimension.equals(dimension)) {
                    return p;
                }
            }
            return null;
        }

        /** Einen Planeten nach seinem Enum-Namen finden. */
        public static Planet named(String name) {
            // Matches the exact, case-sensitive constant name, and returns null otherwise.
            for (Planet p : values()) {
                if (p.name().equals(name)) {
                    return p;
                }
            }
            return null;
        }

        public Planet other() {
            // Every planet other than EARTH maps to EARTH.
            return this == EARTH ? NAMEK : EARTH;
        }

        /** Mitte der Oberseite des Planeten. */
        public Vec3 surface() {
            return centre.m_82520_(0, HALF_EDGE, 0);
        }

        public Vec3 parked() {
            return surface().m_82520_(0, DECK_HEIGHT, 0);
        }

        /** Wo der Kurs nach dem Start verflacht und wo er vor der Landung wieder
         * ansetzt. */
        public Vec3 entry() {
            return surface().m_82520_(0, ENTRY_HEIGHT, 0);
        }
    }

    public enum Phase {
        /** Auf dem Deck der Ausgangsinsel. */
        PARKED,
        /** Steigt auf die Kurshoehe. */
        ASCENT,
        /** Zieht ueber den Himmel. */
        CRUISE,
        /** Wartet ueber der Zielinsel auf den Abstieg. */
        HOLD,
        /** Sinkt auf den Parkplatz der Zielinsel. */
        DESCENT,
        /** Gelandet. */
        LANDED;

    }

    private SpaceLayout() {
    }

    /** Ease-in-out (Smoothstep) auf [0, 1]. */
    public static double smooth(double t) {
        // Input is clamped first: t below 0 gives 0, t above 1 gives 1. Example: smooth(0.25) =
        // 0.0625 * 2.5 = 0.15625.
        double x = Math.max(0.0, Math.min(1.0, t));
        return x * x * (3.0 - 2.0 * x);
    }

    /**
     * Phase der Reise zum Zeitpunkt {@code now}; {@code descentAt} ist
     * {@link #UNKNOWN}, solange der Abstieg nicht feststeht.
     */
    public static Phase phaseAt(long startedAt, long descentAt, double now) {
        // A time before startedAt counts as ASCENT. positionAt then clamps it to the parked point.
        double t = now - startedAt;
        if (t < ASCENT_TICKS) {
            return Phase.ASCENT;
        }
        if (t < ASCENT_TICKS + CRUISE_TICKS) {
            return Phase.CRUISE;
        }
        // These checks come after the cruise window, so a descentAt earlier than earliestDescent
        // has no effect until tick 1600. If its 200 ticks are already over by then, the pod goes
        // straight to LANDED.
        if (descentAt == Long.MIN_VALUE || now < descentAt) {
            return Phase.HOLD;
        }
        // Ab descentAt sinkt die Kapsel, danach ist sie gelandet.
        return now < descentAt + DESCENT_TICKS ? Phase.DESCENT : Phase.LANDED;
    }

    /** Fruehester Beginn des Abstiegs fuer einen Start bei {@code startedAt}. */
    public static long earliestDescent(long startedAt) {
        // 200 + 1400 = 1600 ticks after the start, which is the same point where phaseAt leaves
        // CRUISE.
        return startedAt + ASCENT_TICKS + CRUISE_TICKS;
    }

    /** Wo die Kapsel zum Zeitpunkt {@code now} ist. */
    public static Vec3 positionAt(Planet from, Planet to, long startedAt, long descentAt,
                                  double now) {
        double t = now - startedAt;
        // A switch expression must name every Phase. A new constant therefore needs a branch here
        // and in spaceFactorAt.
        return switch (phaseAt(startedAt, descentAt, now)) {
            case PARKED -> from.parked();
            case ASCENT -> from.parked().m_165921_(from.entry(), smooth(t / ASCENT_TICKS));
            case CRUISE -> cruise(from, to, (t - ASCENT_TICKS) / CRUISE_TICKS);
            case HOLD -> to.entry();
            case DESCENT -> to.entry().m_165921_(to.parked(), smooth((now - descentAt) / DESCENT_TICKS));
            case LANDED -> to.parked();
        };
    }

    /** Wo die Kapsel auf dem Bogen zwischen den beiden Inseln ist. {@code t} von
     * 0..1. */
    public static Vec3 cruise(Planet from, Planet to, double t) {
        double s = smooth(t);
        Vec3 a = from.entry();
        Vec3 b = to.entry();
        // Interpolates with the eased s rather than the raw t, so the pod starts and stops gently.
        Vec3 straight = a.m_82549_(b.m_82546_(a).m_82490_(s));
        // Bogen nach oben, am hoechsten in der Mitte der Reise.
        double arc = ARC * Math.sin(Math.PI * s);
        return straight.m_82520_(0, arc, 0);
    }

    /** Wie weit die Kapsel im Weltraum ist: 0 geparkt oder gelandet, 1 im Flug,
     * dazwischen weich beim Auf- und Abstieg. */
    public static double spaceFactorAt(long startedAt, long descentAt, double now) {
        return switch (phaseAt(startedAt, descentAt, now)) {
            case PARKED, LANDED -> 0.0;
            case ASCENT -> smooth((now - startedAt) / ASCENT_TICKS);
            case CRUISE, HOLD -> 1.0;
            case DESCENT -> 1.0 - smooth((now - descentAt) / DESCENT_TICKS);
        };
    }

    /** Richtung von der Ausgangs- zur Zielinsel in der Ebene, im Bogenmass
     * (atan2 von z und x). */
    public static double travelHeading(Planet from, Planet to) {
        Vec3 d = to.centre.m_82546_(from.centre);
        // If both planets share a centre, this is atan2(0, 0) = 0.
        return Math.atan2(d.f_82481_, d.f_82479_);
    }

    /**
     * Drehung von {@code before} nach {@code after} auf dem kuerzeren Weg,
     * weich ab {@code turnAt}.
     */
    public static double headingAt(double before, double after, long turnAt, double now) {
        // Bogenmass-Differenz auf dem kurzen Weg ueber ±180 hinweg.
        double diff = Math.IEEEremainder(after - before, Math.PI * 2);
        // diff lies in [-π, π]. Example: from 170° to -170° gives +20° instead of -340°. Before
        // turnAt the result is before. After 200 ticks it is before + diff, which may lie outside
        // ±π.
        return before + diff * smooth((now - turnAt) / TURN_TICKS);
    }

    /** Verbleibende Sekunden bis zur Landung, -1 wenn sie nicht absehbar ist. */
    public static int secondsLeft(long startedAt, long descentAt, double now) {
        Phase phase = phaseAt(startedAt, descentAt, now);
        // Landezeitpunkt: fest, sobald der Abstieg feststeht, sonst der
        // frueheste moegliche.
        long landAt;
        if (descentAt != Long.MIN_VALUE) {
            landAt = descentAt + DESCENT_TICKS;
        } else if (phase == Phase.ASCENT || phase == Phase.CRUISE) {
            landAt = earliestDescent(startedAt) + DESCENT_TICKS;
        } else {
            // In HOLD with no descent fixed there is no landing time. The same holds for LANDED
            // with an unknown descentAt.
            return -1;
        }
        // At 20 ticks per second, rounded up: 30 ticks left gives 2 seconds. After landing the
        // result is 0, never negative.
        return (int) Math.max(0L, (long) Math.ceil((landAt - now) / 20.0));
    }

    /** Startpunkt der Kapsel ueber der Oberseite eines Planeten. */
    public static Vec3 podStart(Planet p) {
        return p.surface().m_82520_(0, SpaceLayout.POD_START_HEIGHT, 0);
    }

    public static final Vec3 UP = new Vec3(0, 1, 0);

    /** Startpunkt vor einer beliebigen Seite eines Planeten, 420 Bloecke von
     * seiner Mitte. */
    public static Vec3 podStart(Planet p, Vec3 face) {
        // 420 = HALF_EDGE 350 + POD_START_HEIGHT 70, so with face UP this agrees with podStart(p).
        return p.centre.m_82549_(face.m_82490_(420.0));
    }

    /** Die Seite, vor der {@code r} liegt - die Achse mit dem groessten Betrag. */
    public static Vec3 faceOf(Vec3 r) {
        double ax = Math.abs(r.f_82479_);
        double ay = Math.abs(r.f_82480_);
        double az = Math.abs(r.f_82481_);
        // Ties go to y first, then x. A zero vector gives (0, -1, 0), the bottom.
        if (ay >= ax && ay >= az) {
            return new Vec3(0, r.f_82480_ > 0 ? 1 : -1, 0);
        }
        if (ax >= az) {
            return new Vec3(r.f_82479_ > 0 ? 1 : -1, 0, 0);
        }
        return new Vec3(0, 0, r.f_82481_ > 0 ? 1 : -1);
    }

    /** Name der Seite {@code face}, mit der Schwelle 0.5. */
    public static String faceName(Vec3 face) {
        // Expects an axis vector as returned by faceOf. Anything else that matches none of the
        // tests is named north.
        return face.f_82480_ > 0.5 ? "top" : face.f_82480_ < -0.5 ? "bottom"
                : face.f_82479_ > 0.5 ? "east" : face.f_82479_ < -0.5 ? "west"
                : face.f_82481_ > 0.5 ? "south" : "north";
    }

    /**
     * Kippt den Vektor (x, y, z) der Kapselform von der Oberseite auf die Seite
     * {@code face}: Oberseite unveraendert, Unterseite gespiegelt, an einer
     * Seitenwand gedreht.
     */
    public static double[] tilt(Vec3 face, double x, double y, double z) {
        if (face.f_82480_ > 0.5) {
            return new double[]{x, y, z};
        }
        if (face.f_82480_ < -0.5) {
            // A half-turn about the x axis, which keeps the shape's handedness.
            return new double[]{x, -y, -z};
        }
        // Example: face east (1, 0, 0) gives hx = 0 and hz = -1, so (x, y, z) becomes (y, -x, z).
        double hx = face.f_82481_;
        double hz = -face.f_82479_;
        double dot = hx * x + hz * z;
        return new double[]{-hz * y + hx * dot, hz * x - hx * z,
                hx * y + hz * dot};
    }

    /** Dauer der Autopilot-Fahrt in Reisegeschwindigkeit, mit Reserve. */
    public static int autopilotTicks(Vec3 from, Vec3 to) {
        // Example: 850 blocks / 8.5 = 100 ticks, times 1.25 gives 125 ticks. Short hops still get
        // at least 40 ticks.
        return (int) Math.max(40, Math.round(from.m_82554_(to) / SpaceLayout.AUTOPILOT_SPEED * 1.25));
    }

    /**
     * Scheinbare Groesse eines Planeten aus {@code distance} Bloecken, in Grad.
     */
    public static double apparentDegrees(double distance) {
        // At distance 350 the planet spans 90°. Distances below 1 count as 1, which avoids
        // dividing by zero and gives about 179.7°.
        return Math.toDegrees(2.0 * Math.atan(SpaceLayout.HALF_EDGE / Math.max(1.0, distance)));
    }
}
