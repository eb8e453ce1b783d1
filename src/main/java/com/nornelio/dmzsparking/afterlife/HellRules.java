package com.nornelio.dmzsparking.afterlife;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Where a landing in DragonMineZ' Hell - the otherworld dimension below Y 96 - is allowed, and where a site may lie.
 *
 * A pure function of data - no Minecraft, no server - so it is self-tested by the checks at the bottom. Those
 * checks run both rule sets per case: a correct rule set must have zero wrong verdicts, and the faults of a
 * deliberately broken rule set must be caught.
 */
public final class HellRules {
    /**
     * HELL_CEILING is exclusive: notHell refuses y >= 96, so 95 is the highest height a probe may
     * run at.
     */
    public static final int HELL_CEILING = 96;
    public static final int HELL_BASE_HEIGHT = -14;
    public static final int PALACE_LEVEL = 112;
    public static final int WORLD_BOTTOM = -64;
    public static final int WORLD_TOP = 384;
    public static final int SCAN_TOP = HELL_CEILING - 4; // the scan starts four blocks under the ceiling

    static final int REGION_MIN_X = -512, REGION_MAX_X = 511; // DragonMineZ' prebuilt regions
    static final int REGION_MIN_Z = -512, REGION_MAX_Z = 1535;
    static final int REGION_MARGIN = 64;

    static final int JANEMBA_RADIUS = 1000;          // Janemba's lair circle x^2+z^2=1000^2
    static final int JANEMBA_CLEARANCE = 150;
    static final int JANEMBA_EDGE = 22;              // subtracted from the distance to the circle

    static final int TOURNAMENT_MIN_X = -110, TOURNAMENT_MAX_X = 110;
    static final int TOURNAMENT_MIN_Z = -1310, TOURNAMENT_MAX_Z = -1090;
    static final int TOURNAMENT_CLEARANCE = 200;

    public static final int ANCHOR_X = 0;
    public static final int ANCHOR_Z = -600;
    public static final double ARRIVAL_X = 0.5;      // the spirit arrival point
    public static final double ARRIVAL_Z = -44.5;
    public static final int SITE_HALF = 24;          // half the side of the square site around the anchor
    public static final float GUARD_WIDTH = 1.2F;
    public static final float GUARD_HEIGHT = 3.2F;

    /** What is read at a landing spot: the floor below the feet, the feet block and the head block. */
    public record LandingFacts(
            boolean chunkLoaded,
            int y,
            boolean floorSturdy,
            boolean floorHazard,
            boolean feetFree,   // passable and not hazardous
            boolean feetFluid,
            boolean headFree,
            boolean headFluid) { }

    interface Rules {
        String landing(LandingFacts f);
        String site(int x, int z, int horizontalMargin);
    }

    static final Rules REAL = new Rules() {
        @Override public String landing(LandingFacts f) {
            // Checked first because the facts for an unloaded chunk carry only false flags. The
            // first failing check names the refusal, so reordering changes the reported reason,
            // not the verdict.
            if (!f.chunkLoaded()) return "chunk not loaded";
            // Feet must lie above WORLD_BOTTOM so the floor block at y-1 is in the world. y+2 <=
            // WORLD_TOP keeps the head block at y+1 below the top, so allowed feet heights are
            // -63..382.
            if (f.y() <= WORLD_BOTTOM || f.y() + 2 > WORLD_TOP) return "outside the world's height";
            if (!f.floorSturdy()) return "no floor";
            if (f.floorHazard()) return "floor burns";
            if (f.feetFluid() || f.headFluid()) return "fluid at the body";
            if (!f.feetFree()) return "feet blocked";
            if (!f.headFree()) return "head blocked";
            return null;
        }

        @Override public String site(int x, int z, int m) {
            // Each site rule measures the whole square x±m, z±m, not only its centre. With m = 24
            // at the anchor (0,-600) the square spans z -624..-576, and its gap to the regions
            // (from z -512) is exactly 64. That passes because the test is strictly less than.
            if (boxGap(x - m, x + m, z - m, z + m, REGION_MIN_X, REGION_MAX_X, REGION_MIN_Z, REGION_MAX_Z)
                    < REGION_MARGIN) return "within " + REGION_MARGIN + " of DragonMineZ' prebuilt regions";
            // At the anchor the square's ringGap is about 375.5; less the 22 edge that is about
            // 353.5, above the 150 clearance.
            if (ringGap(x - m, x + m, z - m, z + m) - JANEMBA_EDGE < JANEMBA_CLEARANCE)
                return "within " + JANEMBA_CLEARANCE + " of Janemba's lair circle";
            if (boxGap(x - m, x + m, z - m, z + m, TOURNAMENT_MIN_X, TOURNAMENT_MAX_X, TOURNAMENT_MIN_Z, TOURNAMENT_MAX_Z)
                    < TOURNAMENT_CLEARANCE) return "within " + TOURNAMENT_CLEARANCE + " of the tournament grounds";
            return null;
        }
    };

    private HellRules() { }

    public static String landing(LandingFacts facts) {
        return REAL.landing(facts);
    }

    public static String site(int x, int z) {
        return REAL.site(x, z, SITE_HALF);
    }

    static double boxGap(int x1, int x2, int z1, int z2, int bx1, int bx2, int bz1, int bz2) {
        // The gap along one axis between two closed ranges, zero when they overlap. The axes
        // combine as a Euclidean distance, so a corner gap is diagonal.
        int dx = Math.max(0, Math.max(bx1 - x2, x1 - bx2));
        int dz = Math.max(0, Math.max(bz1 - z2, z1 - bz2));
        return Math.sqrt((double) dx * dx + (double) dz * dz);
    }

    /**
     * The distance of a box to the JANEMBA_RADIUS circle (not its disc!): zero if the circle passes through the box.
     */
    static double ringGap(int x1, int x2, int z1, int z2) {
        // n is the square's point nearest the origin, found by clamping 0 into each range. fx and
        // fz give its farthest corner, and the circle crosses the square exactly when n <= radius
        // <= f.
        double nx = Math.max(x1, Math.min(0, x2));
        double nz = Math.max(z1, Math.min(0, z2));
        double n = Math.sqrt(nx * nx + nz * nz);
        double fx = Math.max(Math.abs(x1), Math.abs(x2));
        double fz = Math.max(Math.abs(z1), Math.abs(z2));
        double f = Math.sqrt(fx * fx + fz * fz);
        if (n <= JANEMBA_RADIUS && f >= JANEMBA_RADIUS) return 0;
        // For the single point (0,-600), n = f = 600, so this returns 1000 - 600 = 400, and 400 -
        // 22 = 378 as checkPure expects.
        return n > JANEMBA_RADIUS ? n - JANEMBA_RADIUS : JANEMBA_RADIUS - f; // the nearer side of the ring
    }

    /** A rule set is only trusted if it rejects the problematic and accepts the good AND catches broken rules. */
    public static List<String> check() {
        List<String> wrong = check(REAL);
        List<String> caught = check(BROKEN);
        // REAL must yield no entries, and BROKEN must yield at least BROKEN_FAULTS, or the cases
        // cannot tell good rules from bad.
        if (caught.size() < BROKEN_FAULTS)
            wrong.add("the cases catch " + caught.size() + " of " + BROKEN_FAULTS
                    + " faults of a broken rule set: " + caught);
        wrong.addAll(checkPure());
        wrong.addAll(checkProbeTool());
        return wrong;
    }

    /**
     * The admin probes may only run inside DragonMineZ' Hell: the otherworld below HELL_CEILING. Returns the
     * refusal, or null inside it.
     */
    public static String notHell(boolean otherworld, String dimension, int y) {
        if (!otherworld) return "Only in DragonMineZ' Hell (dragonminez:otherworld below Y " + HELL_CEILING
                + ") - you are in " + dimension + ".";
        if (y >= HELL_CEILING) return "Only in DragonMineZ' Hell, below Y " + HELL_CEILING
                + " of the otherworld - you stand at " + y + ".";
        return null;
    }

    /** The index of the nearest guard (the first on a tie), or -1 if there is none. */
    public static int keepGuard(double[] dist) {
        int keep = -1;
        // Strict less-than keeps the first of equal distances; an empty array leaves -1.
        for (int i = 0; i < dist.length; i++)
            if (keep < 0 || dist[i] < dist[keep]) keep = i;
        return keep;
    }

    /**
     * The landing and site cases a rule set must judge right: good ground parks, a burning floor, air, fluid, a
     * blocked body, an unloaded chunk and the world's bottom are refused; the anchor site passes, sites on
     * Janemba's circle, at the rim of the regions and on the tournament grounds are refused.
     */
    private static List<String> check(Rules rules) {
        List<String> wrong = new ArrayList<>();
        if (rules.landing(new LandingFacts(true, 40, true, false, true, false, true, false)) != null)
            wrong.add("good ground is refused");
        if (rules.landing(new LandingFacts(true, 40, true, true, true, false, true, false)) == null)
            wrong.add("a burning floor is accepted");
        if (rules.landing(new LandingFacts(true, 40, false, false, true, false, true, false)) == null
            || rules.landing(new LandingFacts(true, 40, true, false, true, true, true, false)) == null
            || rules.landing(new LandingFacts(true, 40, true, false, false, false, true, false)) == null
            || rules.landing(new LandingFacts(true, 40, true, false, true, false, false, false)) == null
            || rules.landing(new LandingFacts(false, 40, true, false, true, false, true, false)) == null
            || rules.landing(new LandingFacts(true, WORLD_BOTTOM, true, false, true, false, true, false)) == null)
            wrong.add("air, fluid, a blocked body, an unloaded chunk or the world's bottom is accepted");
        if (rules.site(ANCHOR_X, ANCHOR_Z,
                SITE_HALF) != null) {
            wrong.add("the proposed site breaks its own rule: " + rules.site(ANCHOR_X, ANCHOR_Z,
                    SITE_HALF));
        }
        // The square z -1024..-976 straddles the circle, so its ringGap is 0.
        if (rules.site(ANCHOR_X, -1000, SITE_HALF) == null)
            wrong.add("a site on Janemba's circle is accepted");
        // These squares end 4 and 63 blocks short of the region edge at z -512, just inside the 64
        // margin.
        if (rules.site(ANCHOR_X, -540, SITE_HALF) == null
            || rules.site(ANCHOR_X, -599, SITE_HALF) == null)
            wrong.add("a site at the rim of DragonMineZ' regions is accepted");
        // This centre passes the region and ring rules (ring 1176 - 1000 - 22 = 154), so only the
        // tournament rule can refuse it.
        if (rules.site(ANCHOR_X, -1200, SITE_HALF) == null)
            wrong.add("a site on the tournament grounds is accepted");
        return wrong;
    }

    /**
     * The distance arithmetic that the rules rest on - including a ring POINT sweep, so a wrong ring formula is
     * caught by points on the circle itself.
     */
    private static List<String> checkPure() {
        List<String> wrong = new ArrayList<>();
        int ax = ANCHOR_X;
        int az = ANCHOR_Z;
        int m = SITE_HALF;
        for (int i = 0; i < 8; i++) { // points on Janemba's circle every 45 degrees
            double a = Math.toRadians(45.0 * i);
            // The nearest of these points is (0,-1000), 376 from the square's edge at z -624.
            // Every point must lie at least 172 away.
            double d = pointGap(ax - m, ax + m, az - m, az + m, JANEMBA_RADIUS * Math.cos(a), JANEMBA_RADIUS * Math.sin(a));
            if (d < JANEMBA_CLEARANCE + JANEMBA_EDGE) // the clearance plus the edge
                wrong.add(String.format(Locale.ROOT, "Janemba's lair at %d degrees lies %.1f from the site", 45 * i, d));
        }
        double anchor = ringGap(0, 0, -600, -600) - JANEMBA_EDGE; // the fixed point itself, not ANCHOR_*
        double box = ringGap(ax - m, ax + m, az - m, az + m) - JANEMBA_EDGE;
        // box may not exceed anchor because the square reaches nearer the circle than its centre
        // does.
        if (Math.abs(anchor - 378) > 1e-9 || box < JANEMBA_CLEARANCE || box > anchor)
            wrong.add(String.format(Locale.ROOT,
                    "the distances to Janemba's circle are off: anchor %.1f (computed 378), box %.1f", anchor, box));
        double toAnchor = Math.hypot(ANCHOR_X - ARRIVAL_X, ANCHOR_Z - ARRIVAL_Z);
        if (toAnchor > 560 || boxGap(ax - m, ax + m, az - m, az + m, REGION_MIN_X, REGION_MAX_X, REGION_MIN_Z, REGION_MAX_Z)
                != REGION_MARGIN) // the site must sit exactly at the region margin
            wrong.add(String.format(Locale.ROOT, "the anchor is not the nearer one: %.1f from the spirit arrival", toAnchor));
        return wrong;
    }

    static double pointGap(int x1, int x2, int z1, int z2, double px, double pz) {
        double dx = Math.max(0, Math.max(x1 - px, px - x2));
        double dz = Math.max(0, Math.max(z1 - pz, pz - z2));
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** The probe guards: refusal outside Hell and at or above its ceiling, and keeping only the nearest guard. */
    private static List<String> checkProbeTool() {
        List<String> wrong = new ArrayList<>();
        if (notHell(false, "minecraft:overworld", 60) == null
            || notHell(true, "dragonminez:otherworld", HELL_CEILING) == null // 96 is the refusal, not the scan ceiling
            || notHell(true, "dragonminez:otherworld", 120) == null
            || notHell(true, "dragonminez:otherworld", 60) != null
            || notHell(true, "dragonminez:otherworld", HELL_CEILING - 1) != null)
            wrong.add("the hell probes are not refused outside DragonMineZ' Hell, or refused inside it");
        if (keepGuard(new double[] { }) != -1 || keepGuard(new double[] { 4.0 }) != 0
            || keepGuard(new double[] { 9.0, 1.0, 4.0 }) != 1 || keepGuard(new double[] { 0.0, 0.0 }) != 0)
            wrong.add("a repeated gatekeeper probe does not keep exactly the nearest guard of ours");
        return wrong;
    }

    static final Rules BROKEN = new Rules() { // believes a burning floor is fine and knows only the region rule
        @Override public String landing(LandingFacts f) {
            // Accepts only a sturdy burning floor. Everything else falls through to REAL, so the
            // cases see exactly this one fault.
            return f.floorHazard() && f.floorSturdy() ? null : REAL.landing(f);
        }
        @Override public String site(int x, int z, int m) {
            // Without the ring and tournament rules, the Janemba and tournament cases are the ones
            // that catch this set.
            return boxGap(x - m, x + m, z - m, z + m,
                    REGION_MIN_X, REGION_MAX_X, REGION_MIN_Z, REGION_MAX_Z) < REGION_MARGIN ? "region"
                    : null;
        }
    };

    /** Faults of the BROKEN rule set the cases must catch. */
    static final int BROKEN_FAULTS = 2;
}
