package com.nornelio.dmzsparking.world.blend;

import java.util.ArrayList;
import java.util.List;

/**
 * The shape of the transition between a town's ground and the natural terrain around it.
 *
 * Instead of stepping straight from the town's floor to the surrounding ground, the
 * terrain climbs over the first {@link #RING} blocks outside the footprint.
 *
 * Pure math, with its own sanity checks in {@link #check()}.
 */
public final class BlendProfile {

    /** Width of the climb, in blocks, measured from the footprint's edge. */
    public static final int RING = 32;

    private BlendProfile() {
    }

    /**
     * Distance from a column to the building's footprint, on X and Z.
     * 0 inside or on the border.
     */
    public static double distance(int x, int z, int minX, int minZ, int maxX, int maxZ) {
        // Each axis gap is 0 while the coordinate lies within the footprint's span. An edge column
        // therefore gets its straight distance and a corner column the Euclidean one: (-5, -7)
        // against a box starting at 0 is sqrt(74).
        int dx = Math.max(0, Math.max(minX - x, x - maxX));
        int dz = Math.max(0, Math.max(minZ - z, z - maxZ));
        return Math.sqrt((double) dx * dx + (double) dz * dz);
    }

    /**
     * Wanted ground height for a column at the given distance.
     *
     * Follows the cubic smoothstep (3t^2 - 2t^3): the climb starts and ends horizontal,
     * so there is no cliff where it meets the town's floor nor where it meets the
     * untouched hillside.
     *
     * @param structureTop top block of the town's ground
     * @param natural natural ground height of the column
     * @param distance distance to the footprint, see {@link #distance}
     */
    public static int target(int structureTop, int natural, double distance) {
        // At or past RING the column keeps exactly its natural height, so the ramp meets the
        // hillside without rounding.
        if (distance >= RING) {
            return natural;
        }
        // Negative distances count as 0. Example: top 70, natural 130, distance 16 gives t = 0.5,
        // s = 0.5, height 100; distance 8 gives s = 0.15625, height 79.
        double t = Math.max(0, distance) / RING;
        double s = t * t * (3 - 2 * t);
        return (int) Math.round(structureTop + (natural - structureTop) * s);
    }

    /** Smallest chunk coordinate holding any column of the ring, per axis. */
    public static int chunkMin(int minBlock) {
        // The arithmetic shift floors, so negative blocks fall in the right chunk: 0 - 32 = -32
        // gives chunk -2, while -33 would give -3.
        return (minBlock - RING) >> 4;
    }

    /** Largest chunk coordinate holding any column of the ring, per axis. */
    public static int chunkMax(int maxBlock) {
        // Example: 431 + 32 = 463 gives chunk 28.
        return (maxBlock + RING) >> 4;
    }

    /** Sanity checks for the above. Empty means the shape is as expected. */
    public static List<String> check() {
        var wrong = new ArrayList<String>();

        int min = 0;
        int max = 431;

        if (distance(200, 200, min, min, max, max) != 0 || distance(min, max, min, min, max, max) != 0) {
            wrong.add("a column inside or on the footprint is not at distance 0");
        }
        if (distance(-1, 200, min, min, max, max) != 1 || distance(432, 200, min, min, max, max) != 1) {
            wrong.add("the first column outside an edge is not at distance 1");
        }
        if (Math.abs(distance(-1, -1, min, min, max, max) - Math.sqrt(2)) > 1e-9) {
            wrong.add("the first column outside a corner is not at distance sqrt(2)");
        }
        if (distance(-5, -7, min, min, max, max) != distance(436, 438, min, min, max, max)) {
            wrong.add("opposite corners are not symmetric");
        }

        // Both climb directions: into a basin or up a hill.
        int city = 70;
        for (int natural : new int[]{30, 69, 70, 71, 130}) {
            // At distance 1, s is about 0.0029, so rounding keeps the city height for any gap
            // under about 174 blocks.
            if (target(city, natural, 0) != city || target(city, natural, 1) != city) {
                wrong.add("the ramp does not start at the city's ground for natural " + natural);
            }
            if (target(city, natural, RING) != natural || target(city, natural, RING + 10) != natural) {
                wrong.add("the ramp does not end at the natural ground " + natural);
            }

            // Smoothstep's slope peaks at 1.5 * height / RING: verify no step exceeds
            // that bound (ceil + 1 of slack).
            int allowed = (int) Math.ceil(Math.abs(natural - city) * 1.5 / RING) + 1;
            // For natural 130 the gap is 60, so allowed is ceil(2.81) + 1 = 4.
            int last = target(city, natural, 0);
            // Runs one past RING so the step onto the untouched natural ground is checked too.
            for (int d = 1; d <= RING + 1; d++) {
                int h = target(city, natural, d);

                // Never turns back: the climb keeps its direction all the way.
                if (Integer.signum(h - last) * Integer.signum(natural - city) < 0) {
                    wrong.add("the ramp turns back at distance " + d + " for natural " + natural);
                }
                if (Math.abs(h - last) > allowed) {
                    wrong.add("step " + Math.abs(h - last) + " > " + allowed
                            + " at distance " + d + " for natural " + natural);
                }
                last = h;
            }
        }

        // Diagonals: at the corner, a column d blocks out on both axes sits d * sqrt(2) from the border.
        if (target(city, 130, distance(-20, -20, min, min, max, max)) == 130) {
            wrong.add("a corner column at distance 28.3 is not bent");
        }
        if (target(city, 130, distance(-23, -23, min, min, max, max)) != 130) {
            wrong.add("a corner column at distance 32.5 is bent");
        }

        // Every chunk with a column of the ring is in the range (both axes).
        if (chunkMin(min) != -2 || chunkMax(max) != 28) {
            wrong.add("the chunk range misses the ring: " + chunkMin(min) + ".." + chunkMax(max));
        }

        return wrong;
    }
}
