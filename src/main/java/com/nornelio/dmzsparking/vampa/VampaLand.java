package com.nornelio.dmzsparking.vampa;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * The land of Vampa: the waste with its crater pits, body pits and needle rocks,
 * and the dwelling - a massif with its ledge, cave, fire and tent - on a flat
 * round home. Every block is a function of its column, so the layout can be
 * checked in code before it is written into the world.
 */
public final class VampaLand extends Feature<NoneFeatureConfiguration> {

    // The flat ground round home and the ledge's top.
    static final int GROUND = 70;
    static final int LEDGE = 77;
    // An earlier build's lower ledge.
    static final int LEDGE_R2 = 75;
    // The cliff face's z, and the massif behind it.
    static final int FACE = 20;
    static final int MASSIF_HALF = 34;
    static final int MASSIF_DEPTH = 44;
    static final int MASSIF_TOP = 92;
    // The ledge in front of the face.
    static final int LEDGE_HALF = 14;
    static final int LEDGE_DEPTH = 7;
    // The lip that overhangs the ledge.
    static final int OVER_HALF = 15;
    static final int OVER_DEPTH = 4;
    static final int OVER_BOTTOM = 88;
    // The earlier build's ramp from the ground up to its ledge.
    static final int RAMP_X0 = -14, RAMP_X1 = -10;
    static final int RAMP_FROM = FACE + 7, RAMP_TO = 37;
    // The stairs: one flight north to a landing, one flight east to the ledge.
    static final int STAIR_X0 = -20, STAIR_X1 = -18;
    static final int STAIR1_Z = 29;
    static final int LANDING_Z0 = 24, LANDING_Z1 = 26;
    static final int LANDING_TOP = LEDGE - 4;
    // The cave: a room behind a mouth in the face.
    static final int MOUTH_HALF = 3;
    static final int MOUTH_HEIGHT = 5;
    static final int ROOM_HALF = 5;
    static final int ROOM_DEPTH = 13;
    static final int ROOM_HEIGHT = 6;
    // The fire in the room and the tent on the ledge.
    static final int FIRE_X = 0, FIRE_Z = 11;
    static final int TENT_X0 = 6, TENT_X1 = 12;
    static final int TENT_Z0 = 21, TENT_Z1 = 25;
    // The landing pad.
    static final int PAD_X = 0, PAD_Z = 64, PAD_R = 6;
    static final double LANDING_X = 0.5, LANDING_Y = LEDGE - 6, LANDING_Z = PAD_Z + 0.5;
    // The centre of home's flat ground.
    static final double CENTRE_X = 0, CENTRE_Z = PAD_Z - 34;
    // The flat reaches FLAT_IN from the centre and blends into the waste up to FLAT_OUT.
    static final double FLAT_IN = 62, FLAT_OUT = 92;
    // How far pits and towers keep from the centre.
    static final double PIT_KEEP = 120;
    static final double TOWER_KEEP = 96;
    static final int PIT_CELL = 80, TOWER_CELL = 44;
    // Where the residents stand.
    static final double BROLY_X = -2.5, BROLY_Y = 78, BROLY_Z = 24.5;
    static final double CHEELAI_X = 4.5, CHEELAI_Y = 78, CHEELAI_Z = 25.5;
    static final double LEMO_X = 2.5, LEMO_Y = 78, LEMO_Z = 12.5;
    // The fighting ground.
    static final double ARENA_X = 0.5, ARENA_Y = 71, ARENA_Z = 46.5;
    // The great beast's body, as an ellipse across and along its facing.
    static final double BODY_ACROSS = 18, BODY_ALONG = 22;
    // How far a body pit's floor lies under the waste.
    static final int BEAST_DEPTH = 12;
    // The crater wall round a pit, and the raised lip just outside it.
    static final double WALL = 2.8;
    static final double LIP = 5.5;
    static final double BACK_MIDDLE = 6.5;
    static final double BACK_EDGE = 4.3;
    // How far a body pit's influence reaches, and the great beast's home range.
    static final int BEAST_REACH = 28;
    static final int BEAST_TERRITORY = 22;
    static final int SHIP_MARGIN = 4;
    // Indices into the rock palette.
    static final int END_STONE = 0;
    static final int SANDSTONE = 1;
    static final int OCHRE = 2;
    static final int DRIPSTONE = 3;
    static final int MUD = 4;
    static final int BROWN = 5;
    static final int POROUS = 6;
    static final int TERRACOTTA = 7;
    static final int STONE = 8;
    // A pit this wide or wider holds a great beast's body.
    static final int BEAST_PIT = 16;
    static final int GOLIAMITE_CELL = 56;
    static final double GOLIAMITE_KEEP = 72;

    /** How many blocks a build's ledge lies below the current one. */
    static int lower(int ledge) {
        return LEDGE - ledge;
    }

    public VampaLand() { super(NoneFeatureConfiguration.f_67815_); }

    // ---- value noise, a pure function of its inputs.

    static double hash(int x, int z, int salt) {
        // x, z and salt are widened to long before multiplying, so the products do not wrap at int
        // range.
        long h = x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL ^ salt * 0x165667B19E3779F9L;
        h = (h ^ (h >>> 30)) * 0xbf58476d1ce4e5b9L;
        h = (h ^ (h >>> 27)) * 0x94d049bb133111ebL;
        h ^= h >>> 31;
        // The top 53 bits scaled by 2^-53 give a value in [0,1), never 1. The separate multipliers
        // make hash(x,z) differ from hash(z,x).
        return (h >>> 11) * (1.0 / (1L << 53));
    }

    static double noise(double x, double z, int salt) {
        int x0 = (int) Math.floor(x), z0 = (int) Math.floor(z);
        double fx = x - x0, fz = z - z0;
        // The smoothstep fade is 0 and 1 at the cell corners, so neighbouring cells meet without a
        // crease. Corner values lie in [0,1), and so does the blend.
        fx = fx * fx * (3 - 2 * fx);
        fz = fz * fz * (3 - 2 * fz);
        double h00 = hash(x0, z0, salt), h10 = hash(x0 + 1, z0, salt);
        double h01 = hash(x0, z0 + 1, salt), h11 = hash(x0 + 1, z0 + 1, salt);
        double a = h00 + (h10 - h00) * fx, b = h01 + (h11 - h01) * fx;
        return a * (1 - fz) + b * fz;
    }

    // ---- the planet.

    static int waste(int x, int z) {
        double n = 0.6 * noise(x / 96.0, z / 96.0, 1)
                + 0.3 * noise(x / 40.0, z / 40.0, 2)
                + 0.1 * noise(x / 16.0, z / 16.0, 3);
        // The weights sum to 1, so n lies in [0,1) and floor(n*13) is 0..12. Heights are therefore
        // 62 to 86 in two-block terraces; n 0.5 gives 62 + 2*6 = 74.
        return 62 + 2 * (int) Math.floor(n * 13.0);
    }

    /** The pit of the cell holding (x,z): x, z, radius and floor height, or null. */
    static int[] pit(int x, int z) {
        return pitOfCell(Math.floorDiv(x, PIT_CELL), Math.floorDiv(z, PIT_CELL));
    }

    static int[] pitOfCell(int cx, int cz) {
        int[] p = pitPlace(cx, cz);
        if (p == null) return null;
        // The narrow pit's floor lies 7 to 12 blocks under the waste at its centre, since hash*6
        // truncates to 0..5.
        return new int[]{p[0], p[1], p[2], waste(p[0], p[1]) - 7 - (int) (hash(cx, cz, 11) * 6)};
    }

    /** A cell's pit place and radius, or null. */
    static int[] pitPlace(int cx, int cz) {
        if (hash(cx, cz, 7) > 0.55) return null; // about 55 per cent of cells hold a pit
        // The centre falls 18 to 61 blocks into its 80-block cell. A narrow pit reaches at most 15
        // + 2.8 = 17.8 blocks with its wall, so it never crosses into another cell, and pit() only
        // has to look up the column's own cell.
        int px = cx * PIT_CELL + 18 + (int) (hash(cx, cz, 8) * (PIT_CELL - 36));
        int pz = cz * PIT_CELL + 18 + (int) (hash(cx, cz, 9) * (PIT_CELL - 36));
        if (Math.hypot(px - CENTRE_X, pz - CENTRE_Z) < PIT_KEEP) return null;
        int r = 9 + (int) (hash(cx, cz, 10) * 13); // radius 9..21
        return new int[]{px, pz, r};
    }

    /** The needle of the cell holding (x,z): x, z, radius and height, or null. */
    static int[] tower(int x, int z) {
        int cx = Math.floorDiv(x, TOWER_CELL), cz = Math.floorDiv(z, TOWER_CELL);
        if (hash(cx, cz, 21) > 0.35) return null;
        int tx = cx * TOWER_CELL + 8 + (int) (hash(cx, cz, 22) * (TOWER_CELL - 16));
        int tz = cz * TOWER_CELL + 8 + (int) (hash(cx, cz, 23) * (TOWER_CELL - 16));
        if (Math.hypot(tx - CENTRE_X, tz - CENTRE_Z) < TOWER_KEEP) return null;
        // The widest needle reaches under 6 blocks from its centre, inside the 8-block cell
        // margin, so each column only needs its own cell.
        if (pit(tx, tz) != null) return null;
        // No needle in a body pit or on its lip.
        int[] bp = beastPit(tx, tz);
        // Needles within 14.5 blocks of the body outline are dropped. That covers the wall at 2.8
        // and the lip out to 5.5.
        if (bp != null && outOfBody(bp, tx, tz) < 14.5) return null;
        // The radius is 3..6 and the height is 10..26 above the needle's own ground.
        return new int[]{tx, tz, 3 + (int) (hash(cx, cz, 24) * 4), 10 + (int) (hash(cx, cz, 25) * 17)};
    }

    /** Whether the needle t fills (x,y,z), standing on the given ground height. */
    static boolean towerAt(int[] t, int x, int y, int z, int ground) {
        int over = y - ground;
        if (t == null || over < 1 || over > t[3]) return false;
        // The needle leans as it rises, bulges low and thins to its top.
        double up = over / (double) t[3], mx = t[0] + 0.5 + 1.2 * (2 * hash(t[0], t[1], 36) - 1) * up * up,
                mz = t[1] + 0.5 + 1.2 * (2 * hash(t[0], t[1], 37) - 1) * up * up;
        // The bulge peaks near up 0.23 and is gone from up 0.45, where the clamp holds sin at pi.
        double belly = 1.0 + 0.35 * Math.sin(Math.PI * Math.min(1.0, up * 2.2));
        // At the foot a radius-4 needle has r = 3 + 0.25, give or take 0.35 from the noise. At its
        // top the taper leaves 0.28 of that.
        double r = 0.75 * t[2] * belly * (1 - 0.72 * up) + 0.25
                + 0.7 * (noise(x / 2.0 + y, z / 2.0, 61) - 0.5);
        if (Math.hypot(x + 0.5 - mx, z + 0.5 - mz) > r) return false;
        // Worn holes, except where the needle is thin.
        return noise(x / 1.6 + 3.0, y / 1.6 + z / 1.6, 71) < 0.74 || r < 1.2;
    }

    // ---- the dwelling: the massif, its ledge and the ways up.

    static boolean inMassif(int x, int z) {
        // The side edges and the back waver so the massif does not look extruded.
        int edge = (int) Math.round(3 * noise(z / 6.0, 0.5, 40));
        int back = (int) Math.round(4 * noise(x / 7.0, 0.5, 41));
        return Math.abs(x) <= MASSIF_HALF - edge && z <= FACE && z >= -MASSIF_DEPTH + back;
    }

    static int massifTop(int x, int z) {
        return MASSIF_TOP + (int) Math.floor(4 * noise(x / 8.0, z / 8.0, 42))
                - (Math.abs(x) > MASSIF_HALF - 6 ? 6 : 0);
    }

    static boolean onLedge(int x, int z) {
        return Math.abs(x) <= LEDGE_HALF && z > FACE && z <= FACE + LEDGE_DEPTH;
    }

    /**
     * The earlier build's ramp: the height under (x,z) in half blocks - odd means
     * a slab on top - or -1 off the ramp.
     */
    static int rampHalves(int x, int z) {
        // RAMP_FROM is 27, so the ramp spans z 28..37 at x -14..-10.
        if (x < RAMP_X0 || x > RAMP_X1 || z <= RAMP_FROM || z > RAMP_TO) return -1;
        // The top drops half a block per z. z 28 gives 151, which is rock to 74 and a bottom slab
        // at 75. z 37 gives 142, which is rock to 70, the ground, and no slab. check() tests both
        // ends.
        return 152 - (z - RAMP_FROM);
    }

    /** The stairs up to the ledge, or null where they place nothing. */
    static BlockState stairs(int x, int y, int z) {
        if (y <= GROUND) return null;
        // Under LEDGE every block is below the surface row, so only band's rock rows show here.
        BlockState rock = band(y, LEDGE, Blocks.f_50291_.m_49966_());
        if (x >= STAIR_X0 && x <= STAIR_X1 && z <= STAIR1_Z && z > LANDING_Z1) {
            // z 29, 28 and 27 give steps at 71, 72 and 73. The last one is level with the landing
            // at LANDING_TOP 73.
            int step = GROUND + 1 + (STAIR1_Z - z);
            // A stair faces the way it rises; this flight climbs toward -z.
            return y < step ? rock : y == step ? step(Direction.NORTH) : null;
        }
        if (x >= STAIR_X0 && x <= STAIR_X1 && z >= LANDING_Z0 && z <= LANDING_Z1) {
            return y < LANDING_TOP ? rock : y == LANDING_TOP ? Blocks.f_50471_.m_49966_() : null;
        }
        if (x > STAIR_X1 && x <= -15 && z >= LANDING_Z0 && z <= LANDING_Z1) {
            // x -17, -16 and -15 give steps at 74, 75 and 76. The ledge at 77 starts at x -14, one
            // block higher.
            int step = LANDING_TOP + (x - STAIR_X1);
            return y < step ? rock : y == step ? step(Direction.EAST) : null;
        }
        return null;
    }

    private static BlockState step(Direction up) {
        return Blocks.f_50636_.m_49966_().m_61124_(StairBlock.f_56841_, up);
    }

    static boolean onPad(int x, int z) {
        return Math.hypot(x - PAD_X, z - PAD_Z) <= PAD_R;
    }

    /** The facing of a pit's body, in degrees. */
    static float pitYaw(int[] p) {
        return (float) (hash(Math.floorDiv(p[0], PIT_CELL), Math.floorDiv(p[1], PIT_CELL), 50) * 360.0);
    }

    /** Where (x,z) lies against the body's ellipse: below 1 inside, 1 on its outline. */
    static double bodyReach(int[] p, int x, int z) {
        double yaw = Math.toRadians(pitYaw(p));
        // This is the facing vector for a yaw: 0 degrees faces +z. Along is the projection onto
        // it, and across is the projection onto (-fz, fx).
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double dx = x - p[0], dz = z - p[1];
        return Math.hypot((-dx * fz + dz * fx) / BODY_ACROSS, (dx * fx + dz * fz) / BODY_ALONG);
    }

    /** Blocks from the body's outline along the ray from its centre; negative inside. */
    static double outOfBody(int[] p, int x, int z) {
        double q = bodyReach(p, x, z);
        // A ray from the centre crosses the outline at distance d/q, so the gap is d - d/q. For
        // example, d 40 and q 2 gives 20 blocks outside. At the centre d is 0, so the clamp on q
        // only guards the division and the result is 0, which counts as inside.
        return Math.hypot(x - p[0], z - p[1]) * (1 - 1 / Math.max(q, 1e-6));
    }

    /** The body pit nearest (x,z) by its outline, within reach, or null. */
    static int[] beastPit(int x, int z) {
        int[] best = null;
        double bestQ = Double.MAX_VALUE;
        // Body pits do spread over cell edges, so every cell that the 28-block box round (x,z)
        // touches is searched. The lip's farthest point is 22 + 5.5 = 27.5 blocks from a centre,
        // which is inside that box.
        for (int cx = Math.floorDiv(x - BEAST_REACH, PIT_CELL); cx <= Math.floorDiv(x + BEAST_REACH, PIT_CELL); cx++) {
            for (int cz = Math.floorDiv(z - BEAST_REACH, PIT_CELL); cz <= Math.floorDiv(z + BEAST_REACH, PIT_CELL); cz++) {
                int[] p = pitPlace(cx, cz);
                if (p != null && p[2] >= BEAST_PIT && Math.abs(x - p[0]) <= BEAST_REACH && Math.abs(z - p[1]) <= BEAST_REACH) {
                    double q = bodyReach(p, x, z);
                    if (q < bestQ) {
                        best = p;
                        bestQ = q;
                    }
                }
            }
        }
        // The pit is fetched again through pitOfCell so the caller gets the four-element form;
        // this also keeps it Arrays.equals-comparable with BA_PIT.
        return best == null ? null : pitOfCell(Math.floorDiv(best[0], PIT_CELL), Math.floorDiv(best[1], PIT_CELL));
    }

    static int beastFloor(int[] p) {
        return waste(p[0], p[1]) - BEAST_DEPTH;
    }

    /** The ground away from home: body pits, narrow pits, and the waste with its lip. */
    static int wild(int x, int z) {
        int[] b = beastPit(x, z);
        double out = b == null ? Double.MAX_VALUE : outOfBody(b, x, z);
        if (out <= 0.0) return beastFloor(b);
        int[] p = pit(x, z);
        if (p != null && p[2] < BEAST_PIT && Math.hypot(x - p[0], z - p[1]) <= p[2]) return p[3];
        // Only body pits get the one-block lip ring; narrow pits meet the waste directly.
        return waste(x, z) + (out > WALL && out < LIP ? 1 : 0);
    }

    static int ground(int x, int z) {
        double d = Math.hypot(x - CENTRE_X, z - CENTRE_Z);
        int wild = wild(x, z);
        if (d <= FLAT_IN) return GROUND;
        if (d >= FLAT_OUT) return wild;
        double t = (d - FLAT_IN) / (FLAT_OUT - FLAT_IN);
        // In the blend ring, d 77 gives t 0.5, so wild ground at 80 becomes 75.
        return (int) Math.round(GROUND + (wild - GROUND) * t);
    }

    static boolean pitFloor(int x, int z) {
        int[] b = beastPit(x, z);
        if (b != null && bodyReach(b, x, z) <= 1.0) return ground(x, z) == beastFloor(b);
        int[] p = pit(x, z);
        return p != null && p[2] < BEAST_PIT && Math.hypot(x - p[0], z - p[1]) <= p[2] && ground(x, z) == p[3];
    }

    /** Whether a ship must not land at (x,z): home, or a pit and its wall. */
    public static boolean shipKeepOff(int x, int z) {
        if (Math.abs(x) <= 40 && z >= -28 && z <= 43) return true;
        // The 31.5-block circle round a body pit is wider than its long half-axis 22, plus the
        // wall 2.8, plus SHIP_MARGIN 4, which is 28.8.
        double wide = 31.5;
        int reach = (int) Math.ceil(wide);
        for (int cx = Math.floorDiv(x - reach, PIT_CELL); cx <= Math.floorDiv(x + reach, PIT_CELL); cx++) {
            for (int cz = Math.floorDiv(z - reach, PIT_CELL); cz <= Math.floorDiv(z + reach, PIT_CELL); cz++) {
                int[] p = pitPlace(cx, cz);
                if (p != null && Math.hypot(x - p[0], z - p[1]) <= (p[2] >= BEAST_PIT ? wide : p[2] + WALL + SHIP_MARGIN))
                    return true;
            }
        }
        return false;
    }

    /** Whether (x,z) is in a pit or its wall. */
    static boolean craterRock(int x, int z) {
        int[] b = beastPit(x, z);
        if (b != null && outOfBody(b, x, z) <= WALL) return true;
        int[] p = pit(x, z);
        return p != null && p[2] < BEAST_PIT && Math.hypot(x - p[0], z - p[1]) <= p[2] + WALL;
    }

    private static final class Palette {
        /**
         * The order must match the index constants END_STONE..STONE. The holder class defers this
         * lookup until a chunk is first written; the layout code and check() use indices only.
         */
        static final BlockState[] OF = {Blocks.f_50259_.m_49966_(), Blocks.f_50062_.m_49966_(),
                Blocks.f_50291_.m_49966_(), Blocks.f_152537_.m_49966_(), Blocks.f_220843_.m_49966_(),
                Blocks.f_50299_.m_49966_(), Vampa.POROUS_ROCK.get().m_49966_(), Blocks.f_50352_.m_49966_(),
                Blocks.f_50069_.m_49966_()};
    }

    static double fbm(double x, double z, int salt) {
        return 0.55 * noise(x / 22.0, z / 22.0, salt) + 0.3 * noise(x / 9.0, z / 9.0, salt + 1)
                + 0.15 * noise(x / 4.0, z / 4.0, salt + 2);
    }

    /** The palette index of the rock at (x,y,z) under a column whose top is at top. */
    static int rock(int x, int y, int z, int top, boolean edge, boolean crater, boolean floor) {
        if (y < top - 14) return y < 40 ? STONE : TERRACOTTA;
        if (floor && y == top) return MUD;
        if (crater) {
            if (noise(x / 6.0, z / 6.0 + y / 4.0, 141) > 0.68) return POROUS;
            // Bands repeat every 4 blocks, shifted up to two by noise: two dripstone, one mud, one
            // brown.
            int layer = Math.floorMod(y + (int) (2 * noise(x / 8.0, z / 8.0, 142)), 4);
            return layer < 2 ? DRIPSTONE : layer == 2 ? MUD : BROWN;
        }
        if (y == top) {
            // The top's colour depends on the column alone, never on its height.
            double f = fbm(x * 1.7 + 50.0, z * 1.7, 143);
            if (edge) return f > 0.35 ? DRIPSTONE : MUD;
            return f > 0.42 ? END_STONE : f > 0.24 ? SANDSTONE : OCHRE;
        }
        if (y == top - 1) return DRIPSTONE;
        int m = Math.floorMod(y, 5);
        return m == 0 ? BROWN : m == 2 ? MUD : DRIPSTONE;
    }

    static int needleRock(int x, int y, int z) {
        return noise(x / 2.5, y / 2.5 + z / 2.5, 81) > 0.3 ? POROUS : END_STONE;
    }

    static BlockState dwelling(int x, int y, int z, boolean settled) {
        return dwelling(x, y, z, settled, LEDGE);
    }

    /**
     * The dwelling's block at (x,y,z) for a build whose ledge is at ledge, or null
     * where the dwelling leaves the ground as it is. Settled adds the fire, the
     * moss floor and the tent.
     */
    static BlockState dwelling(int x, int y, int z, boolean settled, int ledge) {
        boolean room = Math.abs(x) <= ROOM_HALF && z >= 6 && z <= 18;
        boolean mouth = Math.abs(x) <= MOUTH_HALF && z >= 19 && z <= FACE;
        // && binds before ||, so this is room air or mouth air. Carving comes before the massif
        // test because the room lies inside the massif.
        if (room && y > ledge && y <= ledge + ROOM_HEIGHT || mouth && y > ledge && y <= ledge + MOUTH_HEIGHT) {
            if (settled && x == FIRE_X && z == FIRE_Z && y == ledge + 1)
                return Blocks.f_50683_.m_49966_().m_61124_(CampfireBlock.f_51228_, false);
            return Blocks.f_50016_.m_49966_();
        }
        // The cave floor is moss only when settled, otherwise banded rock with the cliff surface.
        if ((room || mouth) && y == ledge)
            return settled ? Blocks.f_152544_.m_49966_() : band(y, ledge, Blocks.f_50291_.m_49966_());
        if (inMassif(x, z) && y > GROUND && y <= massifTop(x, z))
            return band(y, massifTop(x, z), Blocks.f_50288_.m_49966_());
        // The lip over the ledge, its underside rising outward.
        if (Math.abs(x) <= OVER_HALF && z > FACE && z <= FACE + OVER_DEPTH
                && y >= OVER_BOTTOM + (z - FACE - 1) / 2 && y <= massifTop(x, FACE))
            return band(y, massifTop(x, FACE), Blocks.f_50288_.m_49966_());
        if (onLedge(x, z) && y > GROUND && y <= ledge) {
            if (settled && x >= TENT_X0 && x <= TENT_X1 && z >= TENT_Z0 && z <= TENT_Z1 && y == ledge)
                return Blocks.f_50299_.m_49966_();
            return band(y, ledge, Blocks.f_50291_.m_49966_());
        }
        if (settled && onLedge(x, z) && x >= TENT_X0 && x <= TENT_X1 && z >= TENT_Z0 && z <= TENT_Z1 && y > ledge) {
            // A ridged roof along x, closed at its east end.
            int dz = Math.abs(z - 23);
            // The ridge is at ledge + 3 over z 23 and falls to ledge + 1 at z 21 and 25. The
            // tent's east wall at x 12 fills under it.
            int roof = ledge + 3 - dz;
            if (y == roof || x == TENT_X1 && y < roof) return Blocks.f_50102_.m_49966_();
        }
        // Every build but LEDGE_R2 gets the stairs, and they are always laid out for LEDGE,
        // whatever ledge is passed.
        if (ledge != LEDGE_R2) return stairs(x, y, z);
        int halves = rampHalves(x, z);
        if (halves > 0 && y > GROUND) {
            // Half-block heights are split into full blocks and an optional slab, e.g. 151 gives
            // rock to 74 and a slab at 75.
            int full = halves / 2 - 1;
            if (y <= full) return band(y, full, Blocks.f_50291_.m_49966_());
            if (y == full + 1 && halves % 2 == 1)
                return Blocks.f_50649_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM);
        }
        return null;
    }

    /** Banded cliff rock, with the given surface on top. */
    static BlockState band(int y, int top, BlockState surface) {
        if (y < top - 14) return y < 40 ? Blocks.f_50069_.m_49966_() : Blocks.f_50352_.m_49966_();
        // Stripe rows win over the surface. A top at 9k or 9k+4 shows the stripe; LEDGE 77 (mod 9
        // is 5) and LEDGE_R2 75 (mod 9 is 3) both keep their surface.
        int m = Math.floorMod(y, 9);
        if (m == 0) return Blocks.f_50299_.m_49966_();
        if (m == 4) return Blocks.f_50471_.m_49966_();
        return y == top ? surface : Blocks.f_50291_.m_49966_();
    }

    record Change(BlockPos pos, BlockState settled, BlockState bare) {}

    static List<Change> settling() {
        return settling(LEDGE);
    }

    /** The blocks that settling changes, sampled from dwelling(). */
    static List<Change> settling(int ledge) {
        List<Change> out = new ArrayList<>();
        // The box spans the ledge width, the room through the ledge's front, and the floor to the
        // room's ceiling. It holds the fire, the moss, the tent floor and the roof.
        for (int x = -14; x <= 14; x++) {
            for (int z = 6; z <= FACE + LEDGE_DEPTH; z++) {
                for (int y = ledge; y <= ledge + ROOM_HEIGHT; y++) {
                    BlockState now = dwelling(x, y, z, false, ledge), then = dwelling(x, y, z, true, ledge);
                    BlockState bare = now != null ? now : Blocks.f_50016_.m_49966_();
                    // BlockStates are shared instances, so != compares states. Only positions that
                    // settling actually changes are kept.
                    if (then != null && then != bare) out.add(new Change(new BlockPos(x, y, z), then, bare));
                }
            }
        }
        return out;
    }

    // ---- the beasts.

    record Beast(VampaBeast.Kind kind, double x, int y, double z, float yaw) {}

    // Ba's pit: the body pit nearest home.
    static final int[] BA_PIT = baPit();

    private static int[] baPit() {
        int[] best = null;
        double bestD = Double.MAX_VALUE;
        for (int cx = -6; cx <= 6; cx++) {
            for (int cz = -6; cz <= 6; cz++) {
                int[] p = pitOfCell(cx, cz);
                // A null pit gets d 0 here but is rejected by the next test. Strict < keeps the
                // first pit in loop order when two are equally near.
                double d = p == null ? 0.0 : Math.hypot(p[0] - CENTRE_X, p[1] - CENTRE_Z);
                if (p != null && p[2] >= BEAST_PIT && d < bestD) {
                    best = p;
                    bestD = d;
                }
            }
        }
        return best;
    }

    /** Whether a goliamite can stand at (x,z): away from home, on level ground clear of pits and needles. */
    static boolean goliamiteFree(int x, int z) {
        if (Math.hypot(x - CENTRE_X, z - CENTRE_Z) < GOLIAMITE_KEEP) return false;
        int g = ground(x, z);
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                int[] t = tower(x + dx, z + dz);
                // tg is only read when t is non-null.
                int tg = t == null ? 0 : ground(t[0], t[1]);
                // All 25 columns must share one height. The needle is tested at feet and head
                // height.
                if (ground(x + dx, z + dz) != g || craterRock(x + dx, z + dz)
                        || t != null && (towerAt(t, x + dx, g + 1, z + dz, tg) || towerAt(t, x + dx, g + 3, z + dz, tg)))
                    return false;
            }
        }
        return true;
    }

    /** The beasts that stand in a chunk. */
    static List<Beast> beasts(int chunkX, int chunkZ) {
        List<Beast> out = new ArrayList<>();
        int x0 = chunkX << 4, z0 = chunkZ << 4;
        // The farthest goliamite lies 22 + 5.5 + 2 + 2 = 31.5 blocks from its pit centre, so pit
        // cells within 32 of the chunk are enough.
        int reach = 32;
        // Each pit's great beast, and the goliamites round the pit.
        for (int cx = Math.floorDiv(x0 - reach, PIT_CELL); cx <= Math.floorDiv(x0 + 15 + reach, PIT_CELL); cx++)
            for (int cz = Math.floorDiv(z0 - reach, PIT_CELL); cz <= Math.floorDiv(z0 + 15 + reach, PIT_CELL); cz++) {
                int[] p = pitOfCell(cx, cz);
                if (p == null) continue;
                boolean wide = p[2] >= BEAST_PIT;
                // The great beast belongs to the chunk holding its pit centre. A pit wider than a
                // chunk still gets one body.
                if (wide && inChunk(p[0], p[1], x0, z0))
                    out.add(greatBeast(p, cx, cz, beastFloor(p)));
                // A pit has 2 to 4 goliamites, 0.45 radians apart round it.
                int n = 2 + (int) (hash(cx, cz, 51) * 3);
                double from = hash(cx, cz, 52) * 2 * Math.PI;
                double bearing = Math.toRadians(pitYaw(p));
                double fx = -Math.sin(bearing), fz = Math.cos(bearing);
                for (int k = 0; k < n; k++) {
                    double ang = from + k * 0.45;
                    double ca = Math.cos(ang), sa = Math.sin(ang);
                    double gxd, gzd;
                    if (wide) {
                        // Just outside the body pit's lip.
                        double r = 1 / Math.hypot(ca / BODY_ACROSS, sa / BODY_ALONG) + LIP + 2 + 2 * hash(cx, cz, 53 + k);
                        // The ring point is the ellipse outline at angle ang, with ca across and
                        // sa along as in bodyReach, pushed out by LIP + 2 plus up to 2 more. That
                        // puts it 7.5 to 9.5 blocks outside the outline, beyond the raised lip.
                        gxd = p[0] + (sa * fx - ca * fz) * r;
                        gzd = p[1] + (sa * fz + ca * fx) * r;
                    } else {
                        // Just outside the narrow pit's wall.
                        double r = p[2] + 3.5 + 2 * hash(cx, cz, 53 + k);
                        gxd = p[0] + ca * r;
                        gzd = p[1] + sa * r;
                    }
                    int gx = (int) Math.floor(gxd), gz = (int) Math.floor(gzd);
                    // Each beast is added only by the chunk that holds its block. Neighbouring
                    // chunks that see the same pit or herd therefore never place it twice; check()
                    // tests this.
                    if (!inChunk(gx, gz, x0, z0)) continue;
                    if (!goliamiteFree(gx, gz)) continue;
                    // Facing away from the pit.
                    float yaw = (float) Math.toDegrees(Math.atan2(-(gx - p[0]), gz - p[1]));
                    out.add(new Beast(VampaBeast.Kind.GOLIAMITE, gx + 0.5, ground(gx, gz) + 1, gz + 0.5, yaw));
                }
            }
        // Herds of goliamites on the open waste.
        int M = GOLIAMITE_CELL;
        for (int cx = Math.floorDiv(x0 - 8, M); cx <= Math.floorDiv(x0 + 23, M); cx++)
            for (int cz = Math.floorDiv(z0 - 8, M); cz <= Math.floorDiv(z0 + 23, M); cz++) {
                if (hash(cx, cz, 60) > 0.45) continue; // about 45 per cent of cells carry a herd
                int mx = cx * M + 8 + (int) (hash(cx, cz, 61) * (M - 16));
                int mz = cz * M + 8 + (int) (hash(cx, cz, 62) * (M - 16));
                // A herd has 2 or 3 goliamites.
                int n = 2 + (int) (hash(cx, cz, 63) * 2);
                for (int k = 0; k < n; k++) {
                    // The cast truncates toward zero, giving offsets -5..5. A herd's centre keeps
                    // 8 from its cell edge, so the whole herd stays in its cell.
                    int gx = mx + (int) ((hash(cx, cz, 64 + k) - 0.5) * 12);
                    int gz = mz + (int) ((hash(cx, cz, 70 + k) - 0.5) * 12);
                    if (!inChunk(gx, gz, x0, z0)) continue;
                    if (!goliamiteFree(gx, gz)) continue;
                    out.add(new Beast(VampaBeast.Kind.GOLIAMITE, gx + 0.5, ground(gx, gz) + 1, gz + 0.5,
                            (float) (hash(cx, cz, 76 + k) * 360)));
                }
            }
        return out;
    }

    static Beast greatBeast(int[] p, int cx, int cz, int floor) {
        // This yaw equals pitYaw(p), because a pit centre always lies in its own cell; the body
        // lies along its ellipse.
        return new Beast(kindOf(p), p[0] + 0.5, floor + 1, p[1] + 0.5, (float) (hash(cx, cz, 50) * 360.0));
    }

    static VampaBeast.Kind kindOf(int[] p) {
        // A match needs the four-element array from pitOfCell. A three-element pitPlace array
        // never equals BA_PIT.
        return Arrays.equals(p, BA_PIT) ? VampaBeast.Kind.BA : VampaBeast.Kind.BEAST;
    }

    static void setDown(VampaBeast body, Beast b) {
        body.m_7678_(b.x(), b.y(), b.z(), b.yaw(), 0.0F);
        body.m_5616_(b.yaw());
        body.m_5618_(b.yaw());
        BlockPos at = BlockPos.m_274561_(b.x(), b.y(), b.z());
        if (b.kind() == VampaBeast.Kind.BA) body.m_6593_(Component.m_237113_("Ba"));
        if (b.kind().great()) {
            body.home(at, BEAST_TERRITORY);
        } else {
            body.m_21530_();
            body.home(at, VampaBeast.RIM_LEASH);
        }
    }

    /** Whether a rib bone of an old carcass lies at (x,y,z) in a body pit; few pits have one. */
    static boolean boneAt(int[] p, int x, int y, int z) {
        if (p == null || p[2] < BEAST_PIT) return false;
        int floor = beastFloor(p);
        int cx = Math.floorDiv(p[0], PIT_CELL);
        int cz = Math.floorDiv(p[1], PIT_CELL);
        // About one body pit in five has a carcass.
        if (hash(cx, cz, 80) > 0.2) return false;
        double yaw = Math.toRadians(hash(cx, cz, 50) * 360.0);
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        // Beside the body, on one side or the other.
        double side = hash(cx, cz, 81) < 0.5 ? -11.0 : 11.0;
        double dx = x + 0.5 - (p[0] + 0.5 - side * fz);
        double dz = z + 0.5 - (p[1] + 0.5 + side * fx);
        double along = dx * fx + dz * fz;
        double across = -dx * fz + dz * fx;
        double h = y - floor - 0.5;
        // Arched ribs every second block along the carcass.
        double rib = Math.abs(along) <= 4.5 ? Math.abs(along - 2.0 * Math.round(along / 2.0)) : 1.0;
        // Each rib is the upper half of a ring of radius 3.5, 1.2 blocks thick.
        return rib < 0.5 && h >= 0.0 && Math.abs(Math.hypot(across, h) - 3.5) < 0.6;
    }

    private static boolean inChunk(int x, int z, int x0, int z0) {
        return x >= x0 && x < x0 + 16 && z >= z0 && z < z0 + 16;
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.m_159774_();
        // This feature only writes in the Vampa dimension.
        if (level.m_6018_().m_46472_() != Vampa.VAMPA) return false;
        ChunkPos chunk = new ChunkPos(context.m_159777_());
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        BlockState pad = Blocks.f_50471_.m_49966_();
        BlockState[] rock = Palette.OF;
        boolean nearHome = Math.abs(chunk.m_151390_() - CENTRE_X) < 140.0 && Math.abs(chunk.m_151393_() - CENTRE_Z) < 140.0;
        int x0 = chunk.m_45604_(), z0 = chunk.m_45605_();
        // The ground of the chunk and a one-block border round it.
        int[][] grid = new int[18][18];
        for (int i = 0; i < 18; i++)
            for (int j = 0; j < 18; j++)
                grid[i][j] = ground(x0 - 1 + i, z0 - 1 + j);
        for (int x = x0; x <= chunk.m_45608_(); x++) {
            for (int z = z0; z <= chunk.m_45609_(); z++) {
                int i = x - x0 + 1, j = z - z0 + 1;
                int g = grid[i][j];
                // A column is an edge when any neighbour is lower, which marks the terrace rims.
                boolean edge = grid[i + 1][j] < g || grid[i - 1][j] < g || grid[i][j + 1] < g || grid[i][j - 1] < g;
                int[] b = beastPit(x, z);
                int[] p = pit(x, z);
                double out = b == null ? Double.MAX_VALUE : outOfBody(b, x, z);
                double narrow = p != null && p[2] < BEAST_PIT ? Math.hypot(x - p[0], z - p[1]) - p[2] : Double.MAX_VALUE;
                // A column is floor only where the ground reaches the floor height exactly.
                boolean floor = out <= 0.0 ? g == beastFloor(b) : narrow <= 0.0 && g == p[3];
                boolean crater = floor || out <= WALL || narrow <= WALL;
                // y 0 is left as it was.
                for (int y = 1; y <= g; y++)
                    level.m_7731_(at.m_122178_(x, y, z), rock[rock(x, y, z, g, edge, crater, floor)], 2);
                if (floor && out <= 0.0) {
                    for (int y = g + 1; y <= g + 5; y++)
                        if (boneAt(b, x, y, z)) level.m_7731_(at.m_122178_(x, y, z), Blocks.f_50453_.m_49966_(), 2);
                }
                if (onPad(x, z)) level.m_7731_(at.m_122178_(x, g, z), pad, 2);
                int[] t = tower(x, z);
                if (t != null) {
                    int tg = ground(t[0], t[1]);
                    // Below the needle's own ground, its foot fills down to this column's ground.
                    boolean foot = towerAt(t, x, tg + 1, z, tg);
                    // Where this column's ground is below the needle's, the foot's outline at its
                    // first block fills the gap.
                    for (int y = g + 1; y <= tg + t[3]; y++)
                        if (y <= tg ? foot : towerAt(t, x, y, z, tg))
                            level.m_7731_(at.m_122178_(x, y, z), rock[needleRock(x, y, z)], 2);
                }
                if (nearHome) {
                    // massifTop is at most 92 + 3 = 95, so 96 covers the dwelling. It is written
                    // after the ground so the cave carves it.
                    for (int y = GROUND + 1; y <= 96; y++) {
                        BlockState s = dwelling(x, y, z, false);
                        if (s != null) level.m_7731_(at.m_122178_(x, y, z), s, 2);
                    }
                }
            }
        }
        for (Beast b : beasts(chunk.f_45578_, chunk.f_45579_)) {
            VampaBeast body = Vampa.BEASTS.get(b.kind()).get().m_20615_(level.m_6018_());
            // Entity creation can give null, and then the beast is skipped.
            if (body == null) continue;
            setDown(body, b);
            level.m_7967_(body);
        }
        return true;
    }

    // ---- measurements of the layout.

    private static boolean solid(int x, int y, int z, int ledge) {
        BlockState s = dwelling(x, y, z, true, ledge);
        // Where the dwelling names a block, that decides; only elsewhere does the ground height
        // count.
        if (s != null) return !s.m_60795_();
        return y <= ground(x, z);
    }

    static boolean standsFree(double fx, double fy, double fz) {
        return standsFree(fx, fy, fz, LEDGE);
    }

    /** Whether one can stand at the point: solid below, two blocks of room above. */
    static boolean standsFree(double fx, double fy, double fz, int ledge) {
        int x = (int) Math.floor(fx), y = (int) Math.floor(fy), z = (int) Math.floor(fz);
        return solid(x, y - 1, z, ledge) && !solid(x, y, z, ledge) && !solid(x, y + 1, z, ledge);
    }

    /** What is wrong with the layout; empty when it is right. */
    static List<String> check() {
        List<String> wrong = new ArrayList<>();
        if (!standsFree(BROLY_X, BROLY_Y, BROLY_Z) || !standsFree(CHEELAI_X, CHEELAI_Y, CHEELAI_Z)
                || !standsFree(LEMO_X, LEMO_Y, LEMO_Z)) {
            wrong.add("a resident does not stand free on the ledge or in the chamber");
        }
        if (!standsFree(LANDING_X, LANDING_Y, LANDING_Z) || !standsFree(ARENA_X, ARENA_Y, ARENA_Z)) {
            wrong.add("the landing point or the fighting ground is not open ground");
        }
        for (int x = -MOUTH_HALF; x <= MOUTH_HALF; x++) {
            if (!standsFree(x + 0.5, 78.0, 20.5)) {
                wrong.add("the cave mouth is shut at x " + x);
                break;
            }
        }
        if (dwelling(0, 78, 11, true) == null || dwelling(0, 78, 11, true).m_60734_() != Blocks.f_50683_) {
            wrong.add("the fire is not in the chamber");
        }
        List<Change> settling = settling();
        boolean fire = false, moss = false, tent = false, other = false;
        for (Change c : settling) {
            fire |= c.settled().m_60734_() == Blocks.f_50683_;
            moss |= c.settled().m_60734_() == Blocks.f_152544_;
            tent |= c.settled().m_60734_() == Blocks.f_50102_;
            other |= c.settled().m_60734_() != Blocks.f_50683_ && c.settled().m_60734_() != Blocks.f_152544_
                    && c.settled().m_60734_() != Blocks.f_50102_ && c.settled().m_60734_() != Blocks.f_50299_;
        }
        if (!fire || !moss || !tent || other) {
            wrong.add("the dwelling is generated before the film, or the settling does more than fire, floor and tent");
        }
        if (dwelling(0, 77, 11, false) == null || dwelling(0, 77, 11, false).m_60795_()
                || dwelling(0, 78, 11, false) == null || !dwelling(0, 78, 11, false).m_60795_()) {
            wrong.add("the bare cave has no floor, or something stands in it");
        }
        if (BA_PIT == null || BA_PIT[2] < BEAST_PIT) {
            wrong.add("there is no pit for Ba");
        }
        int ba = 0, beasts = 0, goliamites = 0;
        for (int cx = -24; cx < 24; cx++) {
            for (int cz = -24; cz < 24; cz++) {
                for (Beast b : beasts(cx, cz)) {
                    int bx = (int) Math.floor(b.x()), bz = (int) Math.floor(b.z());
                    // >> 4 is floor division by 16, also for negative coordinates.
                    if (bx >> 4 != cx || bz >> 4 != cz) {
                        wrong.add("a beast is written by a chunk it does not stand in");
                        return wrong;
                    }
                    if (b.kind() == VampaBeast.Kind.GOLIAMITE) {
                        goliamites++;
                        if (b.y() != ground(bx, bz) + 1 || !goliamiteFree(bx, bz)) {
                            wrong.add("a goliamite stands in a pit, a tower or near home at " + bx + " " + bz);
                            return wrong;
                        }
                        continue;
                    }
                    beasts++;
                    ba += b.kind() == VampaBeast.Kind.BA ? 1 : 0;
                    if (!pitFloor(bx, bz) || b.y() != ground(bx, bz) + 1) {
                        wrong.add("a beast does not lie on its pit's floor at " + bx + " " + bz);
                        return wrong;
                    }
                }
            }
        }
        if (ba != 1 || beasts < 8 || goliamites < 40) {
            wrong.add("round home there are " + ba + " Ba, " + beasts + " beasts and " + goliamites + " goliamites");
        }
        if (rampHalves(-14, 28) != 151 || rampHalves(-14, 37) != 142) {
            wrong.add("the earlier cliff's ramp does not join its ledge and the ground");
        }
        // down is 2; the residents stand two blocks lower on that ledge.
        int down = lower(LEDGE_R2);
        if (!standsFree(BROLY_X, BROLY_Y - down, BROLY_Z, LEDGE_R2) || !standsFree(CHEELAI_X, CHEELAI_Y - down, CHEELAI_Z, LEDGE_R2)
                || !standsFree(LEMO_X, LEMO_Y - down, LEMO_Z, LEDGE_R2) || settling(LEDGE_R2).isEmpty()) {
            wrong.add("on an earlier build's cliff the residents do not stand free on its lower ledge");
        }
        // Walk the stairs from the ground to the ledge, one block up at a time.
        double sx = -18.5, sz = 25.5;
        List<double[]> path = new ArrayList<>();
        path.add(new double[]{sx, 71.0, 30.5});
        for (int i = 0; i < 3; i++) path.add(new double[]{sx, 72 + i, 29 - i + 0.5});
        path.add(new double[]{sx, 74.0, sz});
        for (int i = 1; i <= 3; i++) path.add(new double[]{-18 + i + 0.5, 74 + i, sz});
        path.add(new double[]{-13.5, 78.0, sz});
        for (int i = 0; i < path.size(); i++) {
            double[] f = path.get(i);
            if (!standsFree(f[0], f[1], f[2]) || i > 0 && f[1] - path.get(i - 1)[1] > 1.0) {
                wrong.add("the stairs break at " + f[0] + " " + f[1] + " " + f[2]);
                break;
            }
        }
        int boned = 0, bodies = 0;
        for (int c = -20; c <= 20; c++) {
            for (int d = -20; d <= 20; d++) {
                int[] p = pitOfCell(c, d);
                if (p == null || p[2] < BEAST_PIT) continue;
                bodies++;
                boolean any = false;
                int floor = beastFloor(p);
                for (int x = p[0] - 22; x <= p[0] + 22; x++) {
                    for (int z = p[1] - 22; z <= p[1] + 22; z++) {
                        for (int y = floor + 1; y <= floor + 6; y++) {
                            if (!boneAt(p, x, y, z)) continue;
                            any = true;
                            double q = bodyReach(p, x, z);
                            // The back's height falls from 6.5 blocks above the floor at the
                            // centre to 4.3 on the outline.
                            double back = floor + 1 + BACK_MIDDLE - 2.2 * q * q;
                            if (!pitFloor(x, z) || Math.hypot(x - p[0], z - p[1]) < 5.0 || y + 1 > back) {
                                wrong.add("a bone lies outside its pit's floor, under the beast's middle or out of its back at "
                                        + x + " " + y + " " + z);
                                return wrong;
                            }
                        }
                    }
                }
                boned += any ? 1 : 0;
                double yaw = Math.toRadians(pitYaw(p));
                double fx = -Math.sin(yaw), fz = Math.cos(yaw);
                // Ahead of the body, to its side, and beyond its outline.
                int ax = (int) Math.floor(p[0] + 0.5 + fx * 20.5);
                int az = (int) Math.floor(p[1] + 0.5 + fz * 20.5);
                int cx = (int) Math.floor(p[0] + 0.5 - fz * 16.5);
                int cz = (int) Math.floor(p[1] + 0.5 + fx * 16.5);
                int wx = (int) Math.floor(p[0] + 0.5 + fx * 23.5);
                int wz = (int) Math.floor(p[1] + 0.5 + fz * 23.5);
                if (!pitFloor(p[0], p[1]) || !pitFloor(ax, az) || !pitFloor(cx, cz) || pitFloor(wx, wz)
                        || !craterRock(wx, wz) || ground(ax, az) != floor
                        || waste(p[0], p[1]) - (floor + 1 + BACK_MIDDLE) != 4.5) {
                    wrong.add("the pit at " + p[0] + " " + p[1]
                            + " is not the body's outline with its wall, or not so deep that the back lies 4.5 under its rim");
                    return wrong;
                }
            }
        }
        if (boned == 0 || boned > 120 || bodies < 100) {
            wrong.add(boned + " of " + bodies + " body pits round home have bones - none, or not sparingly");
        }
        int[] seen = new int[9];
        for (int x = 0; x < 256; x += 3) {
            for (int z = 0; z < 256; z += 3) {
                // With floor and crater false and y equal to top, only the column decides the
                // colour.
                int top = rock(x, 80, z, 80, false, false, false);
                for (int y = 45; y <= 130; y += 5) {
                    if (rock(x, y, z, y, false, false, false) != top) {
                        wrong.add("a terrace's top changes colour with its height at " + x + " " + z
                                + " - rings round the hills");
                        return wrong;
                    }
                }
                seen[top]++;
                seen[rock(x, 70 + x % 9, z, 82, false, true, false)]++;
                seen[needleRock(x, 70 + z % 13, z)]++;
            }
        }
        int tops = seen[END_STONE] + seen[SANDSTONE] + seen[OCHRE];
        // End stone must be at least a third of tops and sandstone at least a tenth.
        if (seen[END_STONE] * 3 < tops || seen[SANDSTONE] * 10 < tops || seen[OCHRE] == 0 || seen[POROUS] == 0
                || seen[DRIPSTONE] == 0 || seen[BROWN] == 0) {
            wrong.add("the waste's colours are not spread as in the vignette: " + Arrays.toString(seen));
        }
        for (int c = -40; c <= 40; c++) {
            for (int d = -40; d <= 40; d++) {
                int[] t = tower(c * TOWER_CELL, d * TOWER_CELL);
                int[] b = t == null ? null : beastPit(t[0], t[1]);
                if (b != null && outOfBody(b, t[0], t[1]) < 14.5) {
                    wrong.add("a needle stands in a crater or on its lip at " + t[0] + " " + t[1]);
                    return wrong;
                }
            }
        }
        if (pit(PAD_X, PAD_Z) != null || tower(0, 46) != null || ground(40, 46) != GROUND) {
            wrong.add("a pit or a tower reaches the dwelling's flat ground");
        }
        if (waste(1000, -2000) != waste(1000, -2000) || hash(3, 4, 5) == hash(4, 3, 5)) {
            wrong.add("the waste is not one function of its column");
        }
        boolean sunk = false;
        for (int c = 3; c < 40 && !sunk; c++) {
            // Points run down the diagonal at the middle of cells 3..39.
            int[] p = pit(c * PIT_CELL + 40, c * PIT_CELL + 40);
            sunk = p != null && p[3] < waste(p[0] + p[2] + 2, p[1]) - 4 && pitFloor(p[0], p[1]);
        }
        if (!sunk) {
            wrong.add("no pit sinks below the waste");
        }
        return wrong;
    }
}
