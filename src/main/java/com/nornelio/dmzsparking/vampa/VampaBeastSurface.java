package com.nornelio.dmzsparking.vampa;

import java.util.ArrayList;
import java.util.List;

/**
 * Column heights of the beast's body, and the collision pads built from them.
 */
final class VampaBeastSurface {

    private VampaBeastSurface() {
    }

    // --- THE SURFACE ---------------------------------------------------------
    // The body is a grid of columns in model space: column (i,k) covers
    // x - X0 = i, z - Z0 = k, one block each, with its top measured from the
    // beast's feet.
    static final int X0 = -18;
    static final int NX = 36; // x from X0 to X0+NX
    static final int Z0 = -22;
    static final int NZ = 44; // z from Z0 to Z0+NZ
    static final double MAX_TOP = 7.0; // tallest column

    // No pads for a player farther than this from the beast.
    static final double REACH = 34;
    static final double FINE = 0.5; // blocks — pad size tried first
    static final double COARSE = 1.0; // blocks — used when the fine pads don't fit the pool
    static final int POOL = 49; // size of the pad array
    static final double AHEAD = 0.6; // blocks added around the swept box
    static final double FAST = 4.0; // largest horizontal speed the sweep follows
    static final double UNDER = 0.75; // how far below the top a player counts as inside the body

    // Column tops, NX rows of NZ: (char - '#') / 4 blocks; "!" is no column.
    static final String TOPS =
            "!!!!!!!!!!!!!!!!3337773333/3!!!!!!!!!!!!!!!!!!!!!!!!!!!!!337377773777777333!!!!!!!!!!!!!!!!!!!!!!!3/777777777777777777373+!!!!!!!!!!!!!!!!!!!37777777777777777777773777!!!!!!!!!!!!!!!!337777777777;;7777;7777777733/!!!!!!!!!!!!!33777777;7777;7777;;7777777777333!!!!!!!!!!377777777777;;7;;;;777;;7777777737!!!!!!!!!3777777;;777;;;77;;;;7;;;777;;777733!!!!!!!337777777;;;;;;;;;;;;;;;;;;;7777777773!!!!!/777777;;77;;;;;;;;;;;;;;77;;;777777737/!!!!3777777777;;;;;;;;;;;;;;;;;;;;777;777777!!!+37777777;;;;;;;;;;;;;;;;;;;;7;;;;7777773/!!77777;;777;;;;;;;;?;;;;;;;;;;;;;;777;77773!!3777777;;;;;;;;;;;;;;??;;;;;;;;;;;;;777733/33777777;;;;;;;;;?;;;??;;;;?;;;;;7;;;777777333777777;;;;;;;;?;;;;;??;;;;;;;;;;;;;7777733377777;;;;;;;;?;;;;??;;;?;;;;;;;;;;77;;77773777777;;77;;;;;;;;???;;???;;;;;;;;;77;7777373777777;;;;;;;;;;?;;;??;;;;?;;;;;;;;;777777333777777;;;;;;;;???;;???;;?;;;;;;7;;;77777333777777;;;;;;;;;;;;;?;?;;;;;;;;;;;;;77777773777777;;77;;;;;;;;;?;;;;???;;;;;;;;77;77773+'777777;7;;;;;;;;;;;?;;;;;;;;;;;;;;77777737+!3777777;;;;;;;;;;;;;;;;;;;;;;;;;7;;77777733!3377777;;;7;;;;;;;;;;?;;;;;;;;;77;;;777733!!!377777777;;;;;;;;;;;;;;;;;;;;;;;77777777!!!!/37777777;;77;;;;;;;;;;;;;;;77;;77777733!!!!!3377777777;;;;;;;;;;;;;;;;;;7777777773!!!!!!!7777777777;;77;;;;77;;;77;;777777773!!!!!!!!!333777777;;777;;;7;;;7777;77777733!!!!!!!!!!!/7377777777;7777;7777;7777777373+!!!!!!!!!!!!/33777777;;7777;;7777777777733!!!!!!!!!!!!!!!!33377777777777777777777733!!!!!!!!!!!!!!!!!!!+33777777777777777777333!!!!!!!!!!!!!!!!!!!!!!!37777377777777337/+!!!!!!!!!!!!!!!!!!!!!!!!!!!3//73373333/++!!!!!!!!!!!!!!!";

    /** The top of the column at this model-space point — NaN if no column. */
    static double top(double mx, double mz) {
        // Floor before shifting so negative model coordinates land in the right cell: mx = -0.5
        // floors to -1, giving i = 17. The table holds rows of NZ, so the index is i * NZ + k.
        int i = (int) Math.floor(mx) - X0;
        int k = (int) Math.floor(mz) - Z0;
        if (i < 0 || i >= NX || k < 0 || k >= NZ) return Double.NaN;
        char c = TOPS.charAt(i * NZ + k);
        return c == '!' ? Double.NaN : (c - '#') / 4.0;
    }

    /** The model-space point that lands on this world point. */
    static double modelX(double dx, double dz, double yaw) {
        // The pair modelX/modelZ is a reflection, [[cos, sin], [sin, -cos]], so applying it twice
        // gives back the start point. The same formula therefore also turns model points into
        // world points.
        return dx * Math.cos(yaw) + dz * Math.sin(yaw);
    }

    static double modelZ(double dx, double dz, double yaw) {
        return dx * Math.sin(yaw) - dz * Math.cos(yaw);
    }

    /**
     * The body over this footprint: the highest top of any column whose turned
     * cell reaches into it. NaN if no column does.
     */
    static double highest(double x0, double z0, double x1, double z1, double yaw) {
        // Shrink the footprint slightly so a box lying exactly on a cell edge does not pick up the
        // neighbouring column.
        x0 += 1e-3; z0 += 1e-3; x1 -= 1e-3; z1 -= 1e-3;
        double c = Math.cos(yaw), s = Math.sin(yaw);
        double u0 = Double.MAX_VALUE, u1 = -Double.MAX_VALUE;
        double v0 = Double.MAX_VALUE, v1 = -Double.MAX_VALUE;
        // Turn the four footprint corners into model space; their bounding box bounds the
        // candidate cells.
        for (double x : new double[]{x0, x1})
            for (double z : new double[]{z0, z1}) {
                double u = x * c + z * s, v = x * s - z * c;
                u0 = Math.min(u0, u); u1 = Math.max(u1, u);
                v0 = Math.min(v0, v); v1 = Math.max(v1, v);
            }
        double best = Double.NaN;
        for (int i = (int) Math.floor(u0); i <= (int) Math.floor(u1); i++)
            for (int k = (int) Math.floor(v0); k <= (int) Math.floor(v1); k++) {
                double t = top(i + 0.5, k + 0.5);
                // A NaN best fails t <= best, so the first column always passes. After that, only
                // taller columns are tested.
                if (Double.isNaN(t) || t <= best) continue;
                // The column counts only if its cell, turned back, overlaps the footprint.
                double p0 = Double.MAX_VALUE, p1 = -Double.MAX_VALUE;
                double q0 = Double.MAX_VALUE, q1 = -Double.MAX_VALUE;
                for (int mx = i; mx <= i + 1; mx++)
                    for (int mz = k; mz <= k + 1; mz++) {
                        // Because the map is its own inverse, this turns the cell corners back
                        // into world space.
                        double u = mx * c + mz * s, v = mx * s - mz * c;
                        p0 = Math.min(p0, u); p1 = Math.max(p1, u);
                        q0 = Math.min(q0, v); q1 = Math.max(q1, v);
                    }
                // Strict comparisons, so a cell that only touches the footprint does not count.
                if (p1 > x0 && p0 < x1 && q1 > z0 && q0 < z1) best = t;
            }
        return best;
    }

    /** The body under these feet, measured over the player's footprint alone. */
    static double under(double bx, double bz, float yawDeg, net.minecraft.world.phys.AABB player) {
        return highest(player.f_82288_ - bx, player.f_82290_ - bz,
                player.f_82291_ - bx, player.f_82293_ - bz, Math.toRadians(yawDeg));
    }

    /**
     * Where the body stands under these feet, or NaN: nothing under them.
     */
    static double held(double bx, double by, double bz, float yawDeg, net.minecraft.world.phys.AABB player,
            net.minecraft.world.phys.AABB[] out) {
        // With zero velocity, pads returns nothing for a player who is out of reach or inside the
        // body, and held stays NaN.
        int n = pads(bx, by, bz, yawDeg, player, 0, 0, 0, out);
        double held = Double.NaN;
        for (int i = 0; i < n; i++) {
            net.minecraft.world.phys.AABB c = out[i];
            // Pads that only touch the player's box at an edge do not hold him.
            if (c.f_82291_ <= player.f_82288_ || c.f_82288_ >= player.f_82291_
                    || c.f_82293_ <= player.f_82290_ || c.f_82290_ >= player.f_82293_) continue;
            // A NaN held fails the comparison, so the first overlapping pad is taken and
            // afterwards the highest top wins.
            if (!(c.f_82292_ <= held)) held = c.f_82292_;
        }
        return held;
    }

    static boolean carried(double bx, double by, double bz, float yawDeg, net.minecraft.world.phys.AABB player,
            net.minecraft.world.phys.AABB[] out) {
        // A NaN held makes the difference NaN, and the test is false.
        return Math.abs(player.f_82289_ - held(bx, by, bz, yawDeg, player, out)) <= 0.1;
    }

    /**
     * The body as blocks against this player, written into out; returns how many.
     */
    static int pads(double bx, double by, double bz, float yawDeg, net.minecraft.world.phys.AABB player,
            double vx, double vy, double vz, net.minecraft.world.phys.AABB[] out) {
        // Only downward speed lowers the feet here, so a player about to fall onto the back still
        // gets pads.
        if (player.f_82289_ + Math.min(vy, 0) - 0.5 > by + MAX_TOP) return 0;
        double cx = (player.f_82288_ + player.f_82291_) / 2, cz = (player.f_82290_ + player.f_82293_) / 2;
        if (Math.hypot(cx - bx, cz - bz) > REACH) return 0;
        double low = under(bx, bz, yawDeg, player);
        // A player more than UNDER below the top under him is inside the body. He gets no pads, so
        // he cannot be shut in under the back.
        if (!Double.isNaN(low) && player.f_82289_ < by + low - UNDER) return 0;
        double yaw = Math.toRadians(yawDeg);
        // Clamp the sweep, then widen it. A 0.6-wide player at rest spans 1.8 blocks, which is at
        // most 5×5 = 25 fine pads. At speed 4 along x it spans 5.8 × 1.8, up to 13×5 = 65 fine
        // pads, which is too many for 49, so the coarse size is used with up to 7×3 = 21.
        net.minecraft.world.phys.AABB w = player.m_82363_(Math.max(-FAST, Math.min(FAST, vx)), 0, Math.max(-FAST, Math.min(FAST, vz)))
                .m_82377_(AHEAD, 0, AHEAD);
        for (double size : new double[]{FINE, COARSE}) {
            int ix0 = (int) Math.floor(w.f_82288_ / size), ix1 = (int) Math.floor(w.f_82291_ / size);
            int iz0 = (int) Math.floor(w.f_82290_ / size), iz1 = (int) Math.floor(w.f_82293_ / size);
            // Count before writing, so out is never overrun. If neither size fits, the method
            // returns 0.
            if ((ix1 - ix0 + 1) * (iz1 - iz0 + 1) > out.length) continue;
            int n = 0;
            for (int ix = ix0; ix <= ix1; ix++)
                for (int iz = iz0; iz <= iz1; iz++) {
                    // Pads lie on the world grid, not the beast's, and run from the beast's feet
                    // up to the column top.
                    double x0 = ix * size, z0 = iz * size;
                    double t = highest(x0 - bx, z0 - bz, x0 + size - bx, z0 + size - bz, yaw);
                    if (!Double.isNaN(t)) out[n++] = new net.minecraft.world.phys.AABB(x0, by, z0, x0 + size, by + t, z0 + size);
                }
            return n;
        }
        return 0;
    }

    /**
     * Self-check of the table, its turning and the pads; returns what is wrong.
     */
    static List<String> check() {
        List<String> wrong = new ArrayList<>();

        double max = 0;
        for (int i = 0; i < TOPS.length(); i++) {
            // A "!" leaves max as it is.
            max = Math.max(max, TOPS.charAt(i) == '!' ? max : (TOPS.charAt(i) - '#') / 4.0);
        }
        if (TOPS.length() != NX * NZ || max != MAX_TOP
                || !(top(0.5, 0.5) >= 6.0)
                || !Double.isNaN(top(30.0, 0.0))) {
            wrong.add("the body's columns are not riesentier7's (Tools/vampa_koerperhoehe.py)");
        }
        if (Math.abs(modelZ(0.0, 5.0, 0.0) + 5.0) > 1e-9
                || Math.abs(modelX(0.0, 3.0, Math.PI / 2) - 3.0) > 1e-9
                || Math.abs(modelZ(-5.0, 0.0, Math.PI / 2) + 5.0) > 1e-9) {
            wrong.add("the columns are turned otherwise than GeckoLib draws the body");
        }

        net.minecraft.world.phys.AABB[] out = new net.minecraft.world.phys.AABB[POOL];
        for (float yaw : new float[]{0.0F, 37.0F, 140.0F, 273.0F}) {
            for (double[] at : new double[][]{{0.3, 0.2}, {-9.7, 6.4}, {12.1, -15.9}, {7.5, 7.5}}) {
                double bx = 100 + at[0], bz = 50 + at[1];
                net.minecraft.world.phys.AABB feet = new net.minecraft.world.phys.AABB(
                        bx - 0.3, 0, bz - 0.3, bx + 0.3, 1.8, bz + 0.3);
                double low = under(100, 50, yaw, feet);
                if (Double.isNaN(low)) continue;
                // The beast stands at y = 64, so this puts the feet on the back.
                net.minecraft.world.phys.AABB standing = feet.m_82386_(0, 64 + low, 0);

                // Standing on the back, he is held there.
                double held = held(100, 64, 50, yaw, standing, out);
                if (!(held >= standing.f_82289_ - 1e-9)
                        || !carried(100, 64, 50, yaw, standing.m_82386_(0, held - standing.f_82289_, 0), out)) {
                    wrong.add("a player on the back at yaw " + yaw + " would sink into the fur");
                }
                // Inside the body there is no cover to be shut in under.
                if (pads(100, 64, 50, yaw, standing.m_82386_(0, -1.5, 0), 0, 0, 0, out) != 0) {
                    wrong.add("a player inside the body would be shut in under the back");
                }
                // Out of reach there is no block; falling onto the back, he finds one.
                if (pads(100, 64, 50, yaw, standing.m_82386_(0, 12, 0), 0, 0, 0, out) != 0
                        || pads(100, 64, 50, yaw, standing.m_82386_(0, 3, 0), 0, -3.9, 0, out) == 0) {
                    wrong.add("columns are set for a player out of reach, or not for one falling onto the back");
                }
                // A dashing player keeps the back under him.
                if (pads(100, 64, 50, yaw, standing, 9.0, 0, -9.0, out) == 0) {
                    wrong.add("a dashing player loses the back under him");
                }
            }
        }
        return wrong;
    }
}
