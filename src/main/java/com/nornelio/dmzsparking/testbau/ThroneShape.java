/*
 * Holds the collision boxes of each throne part block and each part's block offset from the seat,
 * both laid out for the built facing, and derives the other horizontal facings from them. turns
 * gives the quarter-turn count that offset and shapes() use, and both turn the same way, so a
 * part's block position and its boxes stay together. check places every box at seat-relative pixel
 * coordinates and tests a seated pose against them. Body volumes must not overlap any box, and
 * support rectangles need enough box-top area at a given height. No method here changes the static
 * arrays.
 */
package com.nornelio.dmzsparking.testbau;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Collision boxes of the throne's 22 part blocks, turned into voxel shapes for every
 * horizontal facing. {@link #check} tests a seated player's pose against these boxes.
 */
final class ThroneShape {

    /**
     * Only static data and helpers live here, so no instance is ever made.
     */
    private ThroneShape() {
    }

    /** Number of part blocks the throne consists of. */
    static final int PARTS = 22;

    /** The part whose block is the origin of {@code OFFSET}. */
    static final int SEAT_PART = 3;

    /** {x1, y1, z1, x2, y2, z2} in pixels within each part's block, written for {@link #BUILT}. */
    static final double[][][] BOXES = {
        {
            {13.6, 0.0, 4.0, 16.0, 2.0, 16.0},
            {13.6, 2.0, 8.0, 15.6, 3.0, 16.0},
            {13.4106, 0.0, 0.0, 16.0, 12.0, 12.1894},
            {13.4106, 12.0, 0.0, 16.0, 13.0, 12.1894},
        },
        {
            {13.6, 0.0, 0.0, 16.0, 2.0, 1.3333},
            {13.6, 0.0, 1.3333, 16.0, 2.0, 14.6667},
            {13.6, 0.0, 14.6667, 16.0, 2.0, 16.0},
            {13.6, 2.0, 0.0, 15.6, 3.0, 8.0},
            {13.6, 2.0, 8.0, 15.6, 3.0, 16.0},
        },
        {
            {0.0, 0.0, 4.0, 1.6, 2.0, 16.0},
            {1.6, 0.0, 0.0, 13.6, 16.0, 16.0},
            {13.6, 0.0, 0.0, 16.0, 16.0, 16.0},
            {0.0, 0.0, 0.0, 9.6294, 12.0, 12.1894},
            {0.0, 12.0, 0.0, 9.6294, 13.0, 12.1894},
        },
        {
            {0.0, 0.0, 0.0, 1.6, 2.0, 1.3333},
            {0.0, 0.0, 1.3333, 1.6, 2.0, 14.6667},
            {0.0, 0.0, 14.6667, 1.6, 2.0, 16.0},
            {1.6, 0.0, 0.0, 14.0, 6.1, 16.0},
            {14.0, 0.0, 0.0, 16.0, 8.0, 16.0},
            {14.0, 8.0, 0.0, 16.0, 11.0, 16.0},
            {14.0, 7.0, 0.0, 15.0, 11.0, 16.0},
            {1.6, 15.0, 0.0, 13.6, 16.0, 1.5},
            {13.6, 15.0, 0.0, 16.0, 16.0, 1.5},
            {1.6, 15.0, 14.5, 13.6, 16.0, 16.0},
            {13.6, 15.0, 14.5, 16.0, 16.0, 16.0},
        },
        {
            {0.0, 0.0, 0.0, 1.6, 2.0, 12.0},
            {1.6, 0.0, 0.0, 13.6, 16.0, 16.0},
            {13.6, 0.0, 0.0, 16.0, 16.0, 16.0},
            {0.0, 0.0, 3.8106, 9.6294, 12.0, 16.0},
            {0.0, 12.0, 3.8106, 9.6294, 13.0, 16.0},
        },
        {
            {0.0, 0.0, 0.0, 9.6, 16.0, 16.0},
            {8.0, 0.0, 0.0, 16.0, 16.0, 16.0},
            {8.0, 9.9176, 3.3305, 16.0, 16.0, 16.0},
            {7.0, 2.8, 0.0, 8.0, 16.0, 5.2517},
            {7.0, 15.4525, 3.404, 8.0, 16.0, 10.4926},
        },
        {
            {0.0, 0.0, 0.0, 9.6, 8.0, 16.0},
            {0.0, 8.0, 0.0, 8.0, 11.0, 16.0},
            {4.0, 11.0, 0.0, 8.0, 16.0, 16.0},
            {0.0, 15.0, 0.0, 9.6, 16.0, 1.5},
            {0.0, 15.0, 14.5, 9.6, 16.0, 16.0},
            {8.0, 0.0, 0.0, 16.0, 16.0, 2.1126},
            {8.0, 9.9176, 0.0, 16.0, 16.0, 7.2799},
            {8.0, 0.0, 13.8874, 16.0, 16.0, 16.0},
            {8.0, 9.9176, 8.7201, 16.0, 16.0, 16.0},
            {8.16, 3.2, 0.0, 15.84, 15.2, 16.0},
            {8.16, 15.2, 0.0, 15.84, 16.0, 16.0},
        },
        {
            {0.0, 0.0, 0.0, 9.6, 16.0, 16.0},
            {8.0, 0.0, 0.0, 16.0, 16.0, 16.0},
            {8.0, 9.9176, 0.0, 16.0, 16.0, 12.6695},
            {7.0, 2.8, 10.7483, 8.0, 16.0, 16.0},
            {7.0, 15.4525, 5.5074, 8.0, 16.0, 12.596},
        },
        {
            {1.6, 0.0, 0.0, 13.6, 1.0, 2.0},
            {13.6, 0.0, 0.0, 16.0, 1.0, 2.0},
            {2.6, 0.0, 2.0, 14.1, 1.0, 16.0},
            {14.1, 0.0, 2.0, 16.0, 1.0, 16.0},
            {1.6, 0.0, 2.0, 2.6, 1.0, 16.0},
        },
        {
            {1.6, 0.0, 14.0, 13.6, 1.0, 16.0},
            {13.6, 0.0, 14.0, 16.0, 1.0, 16.0},
            {2.6, 0.0, 0.0, 14.1, 1.0, 14.0},
            {14.1, 0.0, 0.0, 16.0, 1.0, 14.0},
            {1.6, 0.0, 0.0, 2.6, 1.0, 14.0},
        },
        {},
        {
            {0.0, 0.0, 0.0, 9.6, 1.0, 2.0},
            {0.0, 0.0, 2.0, 9.6, 1.0, 16.0},
            {8.0, 0.0, 3.3305, 16.0, 12.5157, 16.0},
            {8.0, 6.3927, 8.4979, 16.0, 16.0, 16.0},
            {7.0, 0.0, 3.404, 8.0, 12.8704, 10.4926},
            {7.0, 12.1051, 8.6448, 8.0, 16.0, 15.7334},
        },
        {
            {4.0, 0.0, 0.0, 8.0, 6.8, 16.0},
            {4.0, 6.8, 0.0, 8.0, 7.8, 16.0},
            {0.0, 0.0, 0.5, 9.6, 1.0, 1.5},
            {0.0, 0.0, 14.5, 9.6, 1.0, 15.5},
            {8.0, 0.0, 0.0, 16.0, 12.5157, 7.2799},
            {8.0, 6.3927, 0.0, 16.0, 16.0, 12.4473},
            {8.0, 0.0, 8.7201, 16.0, 12.5157, 16.0},
            {8.0, 6.3927, 3.5527, 16.0, 16.0, 16.0},
            {8.16, 0.0, 0.0, 15.84, 11.2, 16.0},
        },
        {
            {0.0, 0.0, 14.0, 9.6, 1.0, 16.0},
            {0.0, 0.0, 0.0, 9.6, 1.0, 14.0},
            {8.0, 0.0, 0.0, 16.0, 12.5157, 12.6695},
            {8.0, 6.3927, 0.0, 16.0, 16.0, 7.5021},
            {7.0, 0.0, 5.5074, 8.0, 12.8704, 12.596},
            {7.0, 12.1051, 0.2666, 8.0, 16.0, 7.3552},
        },
        {},
        {
            {8.0, 0.0, 8.4979, 16.0, 8.9908, 16.0},
            {8.0, 2.8679, 13.6652, 16.0, 16.0, 16.0},
            {7.0, 0.0, 8.6448, 8.0, 9.523, 15.7334},
            {7.0, 8.7576, 13.8857, 8.0, 16.0, 16.0},
            {8.0, 2.8679, 14.3853, 16.0, 16.0, 16.0},
            {8.0, 15.343, 9.2179, 16.0, 16.0, 16.0},
        },
        {
            {8.0, 0.0, 0.0, 16.0, 8.9908, 12.4473},
            {8.0, 2.8679, 0.0, 16.0, 16.0, 16.0},
            {8.0, 15.343, 2.8326, 16.0, 16.0, 16.0},
            {7.0, 8.7576, 0.0, 8.0, 16.0, 4.9743},
            {8.0, 0.0, 3.5527, 16.0, 8.9908, 16.0},
            {8.0, 2.8679, 0.0, 16.0, 16.0, 16.0},
            {8.0, 15.343, 0.0, 16.0, 16.0, 13.1674},
            {7.0, 8.7576, 11.0257, 8.0, 16.0, 16.0},
        },
        {
            {8.0, 2.8679, 0.0, 16.0, 16.0, 1.6147},
            {8.0, 15.343, 0.0, 16.0, 16.0, 6.7821},
            {8.0, 0.0, 0.0, 16.0, 8.9908, 7.5021},
            {8.0, 2.8679, 0.0, 16.0, 16.0, 2.3348},
            {7.0, 0.0, 0.2666, 8.0, 9.523, 7.3552},
            {7.0, 8.7576, 0.0, 8.0, 16.0, 2.1143},
        },
        {
            {8.0, 0.0, 13.6652, 16.0, 5.466, 16.0},
            {7.0, 0.0, 13.8857, 8.0, 6.1755, 16.0},
            {8.0, 0.0, 14.3853, 16.0, 5.466, 16.0},
            {8.0, 0.0, 9.2179, 16.0, 16.0, 16.0},
        },
        {
            {8.0, 0.0, 0.0, 16.0, 5.466, 16.0},
            {8.0, 0.0, 2.8326, 16.0, 16.0, 16.0},
            {7.0, 0.0, 0.0, 8.0, 6.1755, 4.9743},
            {8.0, 0.0, 0.0, 16.0, 5.466, 16.0},
            {8.0, 0.0, 0.0, 16.0, 16.0, 13.1674},
            {7.0, 0.0, 11.0257, 8.0, 6.1755, 16.0},
        },
        {
            {8.0, 0.0, 0.0, 16.0, 5.466, 1.6147},
            {8.0, 0.0, 0.0, 16.0, 16.0, 6.7821},
            {8.0, 0.0, 0.0, 16.0, 5.466, 2.3348},
            {7.0, 0.0, 0.0, 8.0, 6.1755, 2.1143},
        },
        {
            {8.0, 0.0, 2.8326, 16.0, 1.9411, 16.0},
            {8.0, 0.0, 0.0, 16.0, 1.9411, 13.1674},
        },
    };

    /** Block offset {x, y, z} of each part from the seat block, written for {@link #BUILT}. */
    static final int[][] OFFSET = {
        {-1, 0, -1}, {-1, 0, 0}, {0, 0, -1}, {0, 0, 0}, {0, 0, 1}, {1, 0, -1}, {1, 0, 0},
        {1, 0, 1}, {0, 1, -1}, {0, 1, 1}, {1, 1, -2}, {1, 1, -1}, {1, 1, 0}, {1, 1, 1},
        {1, 1, 2}, {1, 2, -1}, {1, 2, 0}, {1, 2, 1}, {1, 3, -1}, {1, 3, 0}, {1, 3, 1},
        {1, 4, 0},
    };

    /** The facing the boxes and offsets are written for. */
    static final Direction BUILT = Direction.WEST;

    /**
     * Quarter turns from BUILT to the given facing, always in 0..3, used as the first index of
     * shapes() and as the turn count for offset.
     */
    static int turns(Direction facing) {
        // floorMod keeps a negative difference valid: a difference of -1 in the m_122416_ values
        // gives 3 turns, not -1.
        return Math.floorMod(facing.m_122416_() - BUILT.m_122416_(), 4);
    }

    /** The part's block offset, turned one quarter clockwise seen from above per turn. */
    static int[] offset(int part, int turns) {
        int x = OFFSET[part][0];
        int z = OFFSET[part][2];
        // Each pass maps (x, z) to (-z, x). For example, part 0 at {-1, 0, -1} becomes {1, 0, -1}
        // after one turn. Zero or negative turns return the offset unturned, and four turns bring
        // it back to the start.
        for (int t = 0; t < turns; t++) {
            int nx = -z;
            z = x;
            x = nx;
        }
        // Height is never turned; only the horizontal pair changes.
        return new int[] {x, OFFSET[part][1], z};
    }

    /**
     * Tests a seated pose with the feet at the given pixel position against the boxes:
     * trunk and thighs must stay out of them, soles and forearms must rest on them.
     * Empty = no findings.
     */
    static List<String> check(double px, double py, double pz) {
        List<String> findings = new ArrayList<>();

        // Gathers every box of every part in one list, in pixels relative to the seat block's
        // origin, always in the built facing.
        List<double[]> all = new ArrayList<>();
        for (int p = 0; p < PARTS; p++) {
            for (double[] b : BOXES[p]) {
                // Block offsets are scaled by 16 pixels per block, so part 0 at {-1, 0, -1} shifts
                // its boxes by -16 in x and z.
                double ox = OFFSET[p][0] * 16, oy = OFFSET[p][1] * 16, oz = OFFSET[p][2] * 16;
                all.add(new double[] {b[0] + ox, b[1] + oy, b[2] + oz, b[3] + ox, b[4] + oy, b[5] + oz});
            }
        }

        // Each entry is {back-min, back-max, up-min, up-max, side-min, side-max} in pixels from
        // the feet, as read by world. The trunk spans px-2..px+2, py+12..py+24 and pz-4..pz+4. The
        // thighs span px-8..px, py+10.3..py+14 and pz-6..pz+6.
        double[][] holds = {{-2.0, 2.0, 12.0, 24.0, -4.0, 4.0}, {0.0, 8.0, 10.3, 14.0, -6.0, 6.0}};
        String[] body = {"trunk", "thighs"};
        for (int i = 0; i < holds.length; i++) {
            double[] h = world(holds[i], px, py, pz);
            for (double[] b : all) {
                // Smallest of the six face-to-face distances. It is positive only when the boxes
                // overlap on all three axes, and then it equals the shallowest overlap depth.
                double d = Math.min(Math.min(b[3] - h[0], h[3] - b[0]),
                    Math.min(Math.min(b[4] - h[1], h[4] - b[1]), Math.min(b[5] - h[2], h[5] - b[2])));
                // Overlaps up to 0.3 px are tolerated. Deeper ones are reported rounded to one
                // decimal, so d = 1.26 is shown as 1.3.
                if (d > 0.3)
                    findings.add(body[i] + " runs " + (Math.round(d * 10.0) / 10.0) + " px into the collision box " + Arrays.toString(b));
            }
        }

        // Zero-height sole rectangle spanning px-8.5..px-5 and pz-5..pz+5, 35 square px in all.
        // Only its x and z extent matter to carried.
        double[] footstool = world(new double[] {5.0, 8.5, 0.0, 0.0, -5.0, 5.0}, px, py, pz);
        // A box counts as footstool top when its upper face lies 5.0 to 6.2 px above the feet.
        if (!carried(all, footstool, py + 5.0, py + 6.2))
            findings.add("no footstool top under the soles (5.0..6.2 px over the feet)");

        // side runs only -1 and 1: the left rest covers pz-8..pz-7 and the right pz+7..pz+8, each
        // 5 px long in x (px-6..px-1).
        for (int side = -1; side <= 1; side += 2) {
            double[] rest = world(new double[] {1.0, 6.0, 0.0, 0.0, side < 0 ? -8.0 : 7.0, side < 0 ? -7.0 : 8.0}, px, py, pz);
            // 16.2f is a float literal widened to double, so top is not exactly py + 16.2.
            double top = py + 16.2f;
            // The accepted top band reaches 1.05 px below and 0.2 px above top, i.e. about 15.15
            // to 16.4 px over the feet.
            if (!carried(all, rest, top - 1.05, top + 0.2))
                findings.add("no armrest top under the forearm on side " + side + " (16.2 px, roll 1 px lower)");
        }
        // An empty list means the pose passed every test.
        return findings;
    }

    /**
     * Turns a feet-relative volume into seat pixel coordinates. The first pair is measured toward
     * -x, so its min and max swap roles, while the up and side pairs are added directly.
     */
    private static double[] world(double[] b, double px, double py, double pz) {
        return new double[] {px - b[1], py + b[2], pz + b[4], px - b[0], py + b[3], pz + b[5]};
    }

    /** Whether at least half of the support rectangle rests on box tops within the height range. */
    private static boolean carried(List<double[]> set, double[] t, double yLow, double yHigh) {
        // need is the rectangle's x-z area. For the armrest rectangle that is 5 × 1 = 5, so 2.5
        // square px of top must be found.
        double need = (t[3] - t[0]) * (t[5] - t[2]), got = 0;
        for (double[] b : set) {
            // Boxes are filtered only by where their upper face lies, not by their lower face.
            if (b[4] < yLow || b[4] > yHigh)
                continue;
            // Adds each qualifying box's x-z overlap with the rectangle. Boxes that overlap each
            // other each add their share, so got can exceed the rectangle's area.
            got += Math.max(0, Math.min(b[3], t[3]) - Math.max(b[0], t[0]))
                * Math.max(0, Math.min(b[5], t[5]) - Math.max(b[2], t[2]));
        }
        // With no qualifying boxes got stays 0, so any rectangle with area fails. A zero-area
        // rectangle passes.
        return got >= need / 2;
    }

    /** {@code shapes[turns][part]}, each box turned about the block centre. */
    static VoxelShape[][] shapes() {
        // Indexed [turns][part], so shapes()[turns(facing)][part] picks a part's shape for a
        // placed facing.
        VoxelShape[][] out = new VoxelShape[4][PARTS];
        for (int t = 0; t < 4; t++) {
            for (int p = 0; p < PARTS; p++) {
                // Parts 10 and 14 have no boxes, so their entry is just this starting shape passed
                // through m_83296_.
                VoxelShape shape = Shapes.m_83040_();
                for (double[] b : BOXES[p]) {
                    double x1 = b[0], z1 = b[2], x2 = b[3], z2 = b[5];
                    for (int turn = 0; turn < t; turn++) {
                        // Turns the box about the block centre as (x, z) → (16 - z, x), the same
                        // turn offset applies. Taking the new x1 from z2 keeps min below max: x
                        // 13.6..16, z 4..16 becomes x 0..12, z 13.6..16.
                        double nx1 = 16 - z2, nx2 = 16 - z1;
                        z1 = x1;
                        z2 = x2;
                        x1 = nx1;
                        x2 = nx2;
                    }
                    // Heights b[1] and b[4] pass through unchanged, and Block.m_49796_ takes the
                    // box in pixels.
                    shape = Shapes.m_83110_(shape, Block.m_49796_(x1, b[1], z1, x2, b[4], z2));
                }
                out[t][p] = shape.m_83296_();
            }
        }
        return out;
    }
}
