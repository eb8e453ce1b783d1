package com.nornelio.dmzsparking.afterlife;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The hell quarters beside the administration. Every hell is authored as a
 * block-exact plan, so the same numbers build the world and check it.
 */
public final class HellQuarters {

    public static final boolean IN_WORLD = true;

    /** The highest block a quarter's plan may set; everything above is kept. */
    static final int CLEAR_TOP = 91;

    /** The bone spines around the blood lake. */
    private static final int SPINES = 12;

    /** A quarter: its id, its structure key, where its centre stands, its
     *  half-width in blocks, and the z of its entry on column 0. */
    public enum Quarter {
        BLOOD_LAKE("bloodlake", "blutsee_2",       -150, -630, 20, 20),
        PRISON("prison",        "gefaengnis_2",    150,  -630, 22, 22, "gefaengnisse"),
        BATTLEFIELD("battlefield","kampfgebiet_2", 0,    -760, 40, 36, "kampfgebiete"),
        FLOWERS("flowers",      "blumenhoelle",    -320, -660, 26, 24, "blumenhoellen"),
        ICE("ice",              "eisregion",       330,  -660, 40, 38, "eisregionen"),
        POOL("pool",            "zuschauerbecken_2",    -170, -760, 28, 24, "zuschauerbecken"),
        CLEANER("soulcleaner",  "seelenreiniger_2",    170,  -750, 18, 17, "seelenreiniger");

        public final String id;
        public final String key;
        public final int anchorX, anchorZ;
        public final int half;

        /** The z of the entry on column 0. */
        final int entryZ;

        /** A second key, or {@code null} if the quarter has none. */
        final String probeKey;

        Quarter(String id, String key, int anchorX, int anchorZ, int half, int entryZ) {
            this(id, key, anchorX, anchorZ, half, entryZ, null);
        }

        /**
         * entryZ must give a standable spot at column 0 on the floor level; check() reports it
         * otherwise.
         */
        Quarter(String id, String key, int anchorX, int anchorZ, int half, int entryZ,
                String probeKey) {
            this.id = id; this.key = key; this.anchorX = anchorX;
            this.anchorZ = anchorZ; this.half = half; this.entryZ = entryZ;
            this.probeKey = probeKey;
        }

        /**
         * Returns null for an unknown id.
         */
        public static Quarter of(String id) {
            for (Quarter q : values()) if (q.id.equals(id)) return q;
            return null;
        }
    }

    private HellQuarters() {}

    /**
     * What goes at a position of a quarter's plan. Outside the quarter's box
     * and above {@link #CLEAR_TOP} everything is kept.
     */
    public static HellAdministration.Part part(Quarter q, int x, int y, int z, int f) {
        // This cut lets every plan method assume |x|, |z| ≤ half and y ≤ CLEAR_TOP. The round
        // plans then return KEEP for the corners as well.
        if (Math.abs(x) > q.half || Math.abs(z) > q.half || y > CLEAR_TOP) return HellAdministration.Part.KEEP;
        // The switch expression must cover every Quarter, so a new constant without a plan method
        // does not compile.
        return switch (q) {
            case BLOOD_LAKE -> lake(x, y, z, f);
            case PRISON -> prison(x, y, z, f);
            case BATTLEFIELD -> battlefield(x, y, z, f);
            case FLOWERS -> flowers(x, y, z, f);
            case ICE -> ice(x, y, z, f);
            case POOL -> pool(x, y, z, f);
            case CLEANER -> cleaner(x, y, z, f);
        };
    }

    /** The ellipse the lake is drawn in: 1.0 on its edge. */
    static double lakeShape(int x, int z) { return (x / 16.0) * (x / 16.0) + (z / 12.0) * (z / 12.0); }

    /** How deep the blood is here: four in the middle, one at the edge. */
    static int lakeDepth(int x, int z) {
        // Worked values: at the centre the shape is 0, giving 1 + 3 = 4. At x = 8 the shape is
        // 0.25, giving 1 + (int) 2.25 = 3. On the edge at x = 16 the shape is 1.0, giving 1. The
        // clamp holds the depth in 1..4, and check() asserts the two end values.
        return Math.max(1, Math.min(4, 1 + (int) (3 * (1.0 - lakeShape(x, z)))));
    }

    private static HellAdministration.Part lake(int x, int y, int z, int f) {
        double e = lakeShape(x, z);
        // The pier runs out over the lake from the south, with a lantern post
        // on each side of it.
        boolean pier = Math.abs(x) <= 1 && z >= 2;
        boolean pierPost = Math.abs(x) == 2 && z == 3;
        if (pier || pierPost) {
            if (y == f) return e <= 1.0 || pierPost ? HellAdministration.Part.BRICK : HellAdministration.Part.HELL_STONE;
            if (y < f) return e <= 1.0
                    ? (y >= f - lakeDepth(x, z) + 1 ? HellAdministration.Part.BLOOD
                    : y == f - lakeDepth(x, z) ? HellAdministration.Part.HELL_DEEPSTONE : HellAdministration.Part.FOUNDATION)
                    : HellAdministration.Part.FOUNDATION;
            if (pierPost && y == f + 1) return HellAdministration.Part.BRICK;
            if (pierPost && y == f + 2) return HellAdministration.Part.LANTERN;
            return HellAdministration.Part.AIR;
        }
        if (e <= 1.0) {
            int d = lakeDepth(x, z);
            if (y > f) return HellAdministration.Part.AIR;
            // The blood up to the floor, on a bed of deepstone.
            return y >= f - d + 1 ? HellAdministration.Part.BLOOD
                    : y == f - d
                    ? HellAdministration.Part.HELL_DEEPSTONE
                    : HellAdministration.Part.FOUNDATION;
        } else if (e <= 1.6) {
            // The bank, with the spines standing on it.
            int spine = spineHeight(x, z);
            if (y > f) {
                if (spine > 0 && y <= f + spine) return HellAdministration.Part.BONE;
                return spine > 0 && y == f + spine + 1 ? HellAdministration.Part.LANTERN : HellAdministration.Part.AIR;
            }
            if (y == f) return HellAdministration.Part.HELL_STONE;
            return y >= f - 5 ? HellAdministration.Part.HELL_DEEPSTONE : HellAdministration.Part.FOUNDATION;
        }
        return HellAdministration.Part.KEEP;
    }

    /** The height of the bone spine standing at this column, or 0: the spines
     *  stand on a ring around the lake, none of them in front of the pier. */
    static int spineHeight(int x, int z) {
        for (int k = 0; k < SPINES; k++) {
            double a = Math.toRadians(30 * k);
            // The ring radii are 18/16 of the lake's semi-axes, each about 1.18. For example, k =
            // 0 lands at (19, 0), where lakeShape is about 1.41. That keeps every spine on the
            // bank band (1.0, 1.6], the only place lake() asks for them.
            int sx = (int) Math.round(18.88 * Math.cos(a));
            int sz = (int) Math.round(14.16 * Math.sin(a));
            // The test drops the spine at k = 3, which lands at (0, 14) in front of the pier.
            // Heights cycle through 3, 4, 5 as k grows.
            if (sx == x && sz == z && (Math.abs(sx) > 3 || sz <= 0)) return 3 + (k * 7) % 3;
        }
        return 0;
    }

    // ─── The prison ──────────────────────────────────────────────────────────────
    // A walled yard with a tower on each corner and a gate to the south, lantern
    // posts in the yard, and in the middle a cell block of eight barred cells
    // either side of a hall.

    /** The walls between the cells, along z. */
    static final int[] CELL_WALLS = {-14, -10, -6, -2, 3};

    private static HellAdministration.Part prison(int x, int y, int z, int f) {
        int h = Quarter.PRISON.half;
        int ring = Math.max(Math.abs(x), Math.abs(z));
        if (y < f) return HellAdministration.Part.FOUNDATION;
        // The ring and the cell block's footprint are floored with deepstone; the rest of the yard
        // is stone.
        if (y == f) return ring == h || (x >= -12 && x <= 12 && z >= -14 && z <= 3)
                ? HellAdministration.Part.HELL_DEEPSTONE : HellAdministration.Part.HELL_STONE;
        int up = y - f;
        // A square tower on each corner, crenellated, a lantern on top.
        if (Math.abs(x) >= h - 4 && Math.abs(z) >= h - 4) {
            if (up <= 11) return HellAdministration.Part.BRICK;
            if (up == 12) {
                boolean centre = Math.abs(x) == h - 2 && Math.abs(z) == h - 2;
                return centre ? HellAdministration.Part.LANTERN
                        : (ring == h && ((x + z) & 1) == 0) ? HellAdministration.Part.BRICK : HellAdministration.Part.AIR;
            }
            return HellAdministration.Part.AIR;
        }
        // The perimeter wall and its barred gate to the south.
        if (ring == h) {
            // The gate is three wide with bars at up 4. The entry at z = h stands in it.
            boolean gate = z == h && Math.abs(x) <= 1;
            if (gate && up <= 3) return HellAdministration.Part.AIR;
            if (gate && up == 4) return HellAdministration.Part.BARS_X;
            if (up <= 7) return HellAdministration.Part.BRICK;
            return up == 8 && ((x + z) & 1) == 0 ? HellAdministration.Part.BRICK : HellAdministration.Part.AIR;
        }
        // The cell block: twenty-five blocks across, its roof six up.
        boolean building = x >= -12 && x <= 12 && z >= -14 && z <= 3;
        if (!building) {
            // Lantern posts in the yard.
            if ((Math.abs(x) == 8 && (z == 12 || z == -18))
                    || (Math.abs(x) == 16 && (z == 0 || z == 12))) {
                if (up <= 2) return HellAdministration.Part.BRICK;
                return up == 3 ? HellAdministration.Part.LANTERN : HellAdministration.Part.AIR;
            }
            return HellAdministration.Part.AIR;
        }
        if (up == 6) return HellAdministration.Part.BRICK;      // roof
        // Crenellations use the parity of x + z. The & 1 gives the same 0 or 1 for negative sums,
        // so the pattern alternates across the origin.
        if (up > 6) return (up == 7 && (Math.abs(x) == 12 || z == -14 || z == 3) && ((x + z) & 1) == 0)
                ? HellAdministration.Part.BRICK : HellAdministration.Part.AIR;
        if (Math.abs(x) == 12 || z == -14) return HellAdministration.Part.BRICK;   // side walls and north wall
        // The cell block's south wall has a three-wide, three-high door in line with the hall, so
        // the hall can be walked into from the yard.
        if (z == 3) return Math.abs(x) <= 1 && up <= 3 ? HellAdministration.Part.AIR : HellAdministration.Part.BRICK;
        if (Math.abs(x) <= 1) {
            // The hall, with two hanging lanterns.
            return up == 5 && Math.abs(x) == 0 && (z == -11 || z == -4)
                    ? HellAdministration.Part.HANGING_LANTERN : HellAdministration.Part.AIR;
        }
        // Cells.
        boolean partition = false;
        for (int w : CELL_WALLS) partition |= z == w;
        if (partition) return HellAdministration.Part.BRICK;
        // The bars face the hall only up to three high, and brick fills the two blocks below the
        // roof. The chains at |x| == 7 hang from the roof down to up == 4.
        if (Math.abs(x) == 2) return up <= 3 ? HellAdministration.Part.BARS_Z : HellAdministration.Part.BRICK;
        boolean middle = Math.abs(x) == 7 && cellMiddle(z);
        if (middle && up >= 4) return HellAdministration.Part.CHAIN;   // a chain hung in each cell
        return HellAdministration.Part.AIR;
    }

    static boolean cellMiddle(int z) {
        // Integer division truncates toward zero, so the last cell, between -2 and 3, has its
        // middle at z = 0. The other middles are -12, -8 and -4.
        for (int i = 0; i + 1 < CELL_WALLS.length; i++) if (z == (CELL_WALLS[i] + CELL_WALLS[i + 1]) / 2) return true;
        return false;
    }

    /** The number of cells: one on each side of the hall between two walls. */
    static int cells() { return 2 * (CELL_WALLS.length - 1); }

    // ─── The battlefield ─────────────────────────────────────────────────────────
    // A round field of stone with a brick centre ringed by pillars, a deepstone
    // rim, and ruined posts standing on the rim.

    static final int FIELD_RADIUS = 36;   // the stone field
    static final int RIM_RADIUS = 38;     // the deepstone rim around it
    static final int CENTRE_RADIUS = 9;   // the brick centre and its pillar ring

    /** The ruined posts on the rim. */
    private static final int RUINS = 16;

    static final int MEADOW_RADIUS = 20;

    private static HellAdministration.Part battlefield(int x, int y, int z, int f) {
        double r = Math.sqrt((double) x * x + (double) z * z);
        if (r > RIM_RADIUS + 0.5) return HellAdministration.Part.KEEP;
        if (y < f) return HellAdministration.Part.FOUNDATION;
        if (y == f) {
            // Floor bands by radius: brick to 8.5, a pillar ring to 9.5, the field to 36.5, then
            // the deepstone rim to 38.5.
            return r <= CENTRE_RADIUS - 0.5 ? HellAdministration.Part.BRICK
                    : r <= CENTRE_RADIUS + 0.5 ? HellAdministration.Part.PILLAR
                    // The field, flecked with deepstone, and the deepstone rim.
                    : r <= FIELD_RADIUS + 0.5
                    ? (Math.floorMod(x * 7 + z * 13, 16) == 0 ? HellAdministration.Part.HELL_DEEPSTONE : HellAdministration.Part.HELL_STONE)
                    : HellAdministration.Part.HELL_DEEPSTONE;
        }
        int ruin = ruinHeight(x, z);
        if (ruin > 0) {
            int up = y - f;
            // Every third block of a post is bone, counting up from the floor.
            if (up <= ruin) return up % 3 == 0 ? HellAdministration.Part.BONE : HellAdministration.Part.BRICK;
            return up == ruin + 1 && ruin >= 5 ? HellAdministration.Part.LANTERN : HellAdministration.Part.AIR;
        }
        return HellAdministration.Part.AIR;
    }

    /** The height of the ruined post standing at this column, or 0. */
    static int ruinHeight(int x, int z) {
        for (int k = 0; k < RUINS; k++) {
            double a = Math.toRadians(22.5 * k + 11.25);
            // The posts stand at radius 37, half a slot off the axes, which puts them on the
            // deepstone rim and off column 0, where the entry is. Heights run 2..7, and only those
            // of 5 or more carry a lantern.
            int px = (int) Math.round(37 * Math.cos(a));
            int pz = (int) Math.round(37 * Math.sin(a));
            if (px == x && pz == z) return 2 + ((k * 5) % 6);
        }
        return 0;
    }

    // ─── The flower hell ─────────────────────────────────────────────────────────
    // A meadow of grass and moss strewn with flowers and azalea bushes, a great
    // tree in the middle, a brick ring with lantern posts around, and a cocoon
    // hanging on a chain from the tree's south branch.

    static final int[] TREE = {0, -4};
    static final int TRUNK_TOP = 11;       // the highest log above the floor
    /** The flowers strewn on the meadow. */
    private static final HellAdministration.Part[] FLOWERS = {
            HellAdministration.Part.AMARYLLIS, HellAdministration.Part.MARIGOLD, HellAdministration.Part.CHRYSANTHEMUM,
            HellAdministration.Part.POPPY, HellAdministration.Part.DANDELION
    };
    /** Where the cocoon hangs. */
    static final int[] BOUND = {0, 3};
    /** How far the flower hell's figure is lifted. */
    public static final int COCOON_LIFT = 4;
    /** The height of the south branch the cocoon hangs from. */
    static final int SOUTH_BRANCH = 10;

    private static HellAdministration.Part flowers(int x, int y, int z, int f) {
        double r = Math.hypot(x, z);
        // Everything past radius 25.5 is kept, even inside the square box.
        if (r > Quarter.FLOWERS.half - 0.5) return HellAdministration.Part.KEEP;
        if (y < f) return HellAdministration.Part.FOUNDATION;
        int up = y - f;
        if (y == f) {
            if (r <= 20.5) return Math.floorMod(x + z, 3) == 0 ? HellAdministration.Part.MOSS : HellAdministration.Part.GRASS;
            return r <= 22.5 ? HellAdministration.Part.BRICK : HellAdministration.Part.HELL_STONE;
        }
        // The tree and the cocoon are asked before the meadow rules, so their blocks take the
        // place of bushes and flowers.
        HellAdministration.Part t = tree(x - TREE[0], up, z - TREE[1]);
        if (t != null) return t;
        HellAdministration.Part cocoon = cocoon(x - BOUND[0], up, z - BOUND[1]);
        if (cocoon != null) return cocoon;
        // Outside the meadow: lantern posts on the brick ring.
        if (r > 20.5) {
            if (r <= 22.5) {
                if (lanternPost(x, z)) return up <= 2 ? HellAdministration.Part.BONE
                        : up == 3 ? HellAdministration.Part.LANTERN : HellAdministration.Part.AIR;
            }
            return HellAdministration.Part.AIR;
        }
        // Bushes come before flowers, so a bush column never carries a flower.
        if (up <= 2 && bush(x, z)) return HellAdministration.Part.AZALEA;
        // About three columns in four get a flower, and a second hash of x and z picks which one.
        if (up == 1 && Math.floorMod(x * 31 + z * 17, 4) != 0)
            return FLOWERS[Math.floorMod(x * 5 + z * 3, FLOWERS.length)];
        return HellAdministration.Part.AIR;
    }

    /** The tree in tree-local coordinates; {@code null} lets the rest answer. */
    static HellAdministration.Part tree(int dx, int up, int dz) {
        // A trunk three by three, crowned with leaves.
        boolean core = Math.abs(dx) <= 1 && Math.abs(dz) <= 1;
        if (core) return up <= TRUNK_TOP
                ? HellAdministration.Part.TRUNK : leaf(dx, up, dz);
        // Roots to the four sides at its foot.
        boolean root = (Math.abs(dx) == 2 && dz == 0) || (Math.abs(dz) == 2 && dx == 0);
        if (root && up == 1) return HellAdministration.Part.TRUNK;
        // Four branches at different heights.
        if (dx == 0 && dz >= 2 && dz <= BOUND[1] - TREE[1] && up == SOUTH_BRANCH)
            return HellAdministration.Part.BRANCH_Z;    // south, out over the cocoon
        if (dx == 0 && dz <= -2 && dz >= -6 && up == 11)
            return HellAdministration.Part.BRANCH_Z;    // north
        if (dz == 0 && dx >= 2 && dx <= 6 && up == 9)
            return HellAdministration.Part.BRANCH_X;    // east
        if (dz == 0 && dx <= -2 && dx >= -6 && up == 12)
            return HellAdministration.Part.BRANCH_X;    // west
        return leaf(dx, up, dz);
    }

    /** The crown in tree-local coordinates: an ellipsoid of leaves above the
     *  south branch; {@code null} outside it. */
    private static HellAdministration.Part leaf(int dx, int up, int dz) {
        double e = (dx / 7.5) * (dx / 7.5) + (dz / 7.5) * (dz / 7.5)
                + ((up - 13) / 3.5) * ((up - 13) / 3.5);
        // The crown is an ellipsoid centred 13 up, 7.5 across and 3.5 high, cut at the south
        // branch. It spans up 11..16, so over the trunk core the leaves start at 12, above
        // TRUNK_TOP.
        if (e > 1.0 || up <= SOUTH_BRANCH) return null;
        return Math.floorMod(dx * 7 + dz * 3 + up * 5, 4) == 0
                ? HellAdministration.Part.AZALEA : HellAdministration.Part.LEAVES;
    }

    /**
     * The cocoon relative to where it hangs, {@code up} measured from the
     * floor; {@code null} lets the rest answer. A shell open to the south
     * around a two-block room for its figure, hung on a chain from the south
     * branch.
     */
    static HellAdministration.Part cocoon(int dx, int up, int dz) {
        // The figure stands on the cap at up 4 with its feet at up 5, one floor plus COCOON_LIFT.
        // checkPunishments uses the same 5.
        int feet = 5;
        int ring = Math.max(Math.abs(dx), Math.abs(dz));
        boolean cross = Math.abs(dx) + Math.abs(dz) <= 1;
        if (ring > 1) return null;
        if (up == feet - 2) return dx == 0 && dz == 0 ? HellAdministration.Part.COCOON : null;
        boolean front = dx == 0 && dz >= 0;
        // The block south of the cap is left out of the cross, so the shell is open to the south
        // from the cap upward.
        if (up == feet - 1) return cross && !(dx == 0 && dz == 1) ? HellAdministration.Part.COCOON : null;
        // At feet height the centre and the block south of it are air: the room and its opening.
        // At feet + 1 only the cross minus that front is shell.
        if (up == feet) return front ? HellAdministration.Part.AIR : HellAdministration.Part.COCOON;
        if (up == feet + 1) return front ? HellAdministration.Part.AIR : cross ? HellAdministration.Part.COCOON : null;
        if (dx == 0 && dz == 0 && up == feet + 2) return HellAdministration.Part.COCOON;
        // The chain fills up 8 and 9, stopping just under the south branch at SOUTH_BRANCH.
        if (dx == 0 && dz == 0 && up > feet + 2 && up < SOUTH_BRANCH) return HellAdministration.Part.CHAIN;
        return null;
    }
    static final int ICE_FIELD = 37;                             // the radius of the ice region's icy field

    /** Whether an azalea bush stands here: eight, on a ring of radius sixteen. */
    static boolean bush(int x, int z) {
        for (int k = 0; k < 8; k++) {
            double a = Math.toRadians(45 * k + 20);
            int bx = (int) Math.round(16 * Math.cos(a));
            int bz = (int) Math.round(16 * Math.sin(a));
            if (Math.abs(x - bx) <= 1 && Math.abs(z - bz) <= 1) return true;
        }
        return false;
    }

    /** Whether a lantern post stands here: six around the brick ring, less
     *  those that would stand south near the middle. */
    private static boolean lanternPost(int x, int z) {
        for (int k = 0; k < 6; k++) {
            double a = Math.toRadians(60 * k + 30);
            int px = (int) Math.round(21.5 * Math.cos(a));
            int pz = (int) Math.round(21.5 * Math.sin(a));
            // Of the six posts, the one at 90° lands at (0, 22) and is left out because of the
            // south entry at z = 24. The others, such as (19, 11), stand on the brick ring between
            // 20.5 and 22.5.
            if (px == x && pz == z && (pz <= 0 || Math.abs(px) >= 8)) return true;
        }
        return false;
    }

    // ─── The ice region ──────────────────────────────────────────────────────────
    // A flat field of snow and ice with peaks around it, rare spikes of blue
    // ice, and two crystals each holding a frozen figure in a small room.

    static final int[][] FROZEN = {{-7, -4}, {7, -4}};

    static final double CRYSTAL_RADIUS = 2.5; // the crystal's radius
    static final int CRYSTAL_HEIGHT = 7;      // its height in the middle
    static final int FROZEN_ROOM = 3;         // the room its figure stands in

    /** The peaks: x, z, reach, height. */
    static final int[][] PEAKS = {
            {-22, -26, 6, 14}, {-6, -31, 7, 15}, {12, -29, 6, 13}, {27, -18, 5, 12},
            {-31, -10, 5, 11}, {31, 4, 4, 9}, {-32, 9, 4, 8}, {22, 22, 4, 7}, {-21, 25, 4, 6}
    };

    /** Seven spots on an arc of radius eleven on the pool's north side. */
    static int[][] watchers() {
        int n = 7;
        int[][] out = new int[n][];
        for (int i = 0; i < n; i++) {
            double a = Math.toRadians(200.0 + 140.0 * i / (n - 1));
            out[i] = new int[]{(int) Math.round(11 * Math.cos(a)), (int) Math.round(11 * Math.sin(a))};
        }
        return out;
    }

    /** Where the pool's two ogres stand. */
    static final int[][] POOL_OGRES = {{-13, 2}, {13, 2}};

    /** The soul cleaner's tank: its centre, radius and height. */
    static final int TANK_X = -2, TANK_Z = -2;
    static final int TANK_RADIUS = 5, TANK_HEIGHT = 15;
    /** The booth's north-west corner. */
    static final int[] BOOTH = {7, 7};
    /** Where the soul cleaner's ogre stands. */
    static final int[] CLEANER_OGRE = {9, 9};

    private static HellAdministration.Part ice(int x, int y, int z, int f) {
        double r = Math.hypot(x, z);
        if (r > Quarter.ICE.half - 0.5) return HellAdministration.Part.KEEP;
        if (y < f) return HellAdministration.Part.FOUNDATION;
        int up = y - f;
        if (y == f) {
            if (r > ICE_FIELD + 0.5) return HellAdministration.Part.HELL_STONE;   // beyond the icy field
            int k = Math.floorMod(x * 3 + z * 5, 7);
            return k == 0 ? HellAdministration.Part.SNOW
                    : k == 1 ? HellAdministration.Part.BLUE_ICE : HellAdministration.Part.PACKED_ICE;
        }
        // The crystals: ice around a room the figure stands in, lower towards
        // the edge.
        for (int[] c : FROZEN) {
            double d = Math.hypot(x - c[0], z - c[1]);
            if (d <= CRYSTAL_RADIUS) {
                if (x == c[0] && z == c[1] && up <= FROZEN_ROOM) {
                    return HellAdministration.Part.AIR;     // the room the figure stands in
                }
                // The ice drops by the rounded distance from the crystal's centre: 7 at the
                // middle, 6 at distance 1, and 5 at hypot(1, 2) ≈ 2.24. The centre column is
                // hollow up to FROZEN_ROOM, with ice above it from up 4 to 7.
                return up <= CRYSTAL_HEIGHT - (int) Math.round(d)
                        ? HellAdministration.Part.ICE : HellAdministration.Part.AIR;

            }
        }
        int peak = peak(x, z, up);
        if (peak != 0) return peak == 2 ? HellAdministration.Part.SNOW
                : peak == 3 ? HellAdministration.Part.BLUE_ICE : HellAdministration.Part.PACKED_ICE;
        if (r <= ICE_FIELD + 0.5 && up <= spikeHeight(x, z)) return HellAdministration.Part.BLUE_ICE;
        return HellAdministration.Part.AIR;
    }

    /** Which peak answers here: 0 none, 1 packed ice, 2 a snow cap, 3 blue
     *  ice at a peak's core. */
    static int peak(int x, int z, int up) {
        for (int[] p : PEAKS) {
            double d = Math.hypot(x - p[0], z - p[1]);
            if (d > p[2]) continue;
            // The top falls off linearly with distance. For {-22, -26, 6, 14}, the centre gives 14
            // and d = 6 gives round(14 × 1/7) = 2. The first peak in PEAKS that covers a column
            // answers, so overlapping peaks do not stack.
            int top = (int) Math.round(p[3] * (1.0 - d / (p[2] + 1.0)));
            if (up <= top) {
                // A snow cap is laid only on the top two blocks of columns reaching at least half
                // the peak's height. Lower edges stay packed ice, and d ≤ 1.5 gives a blue-ice
                // core.
                return up >= top - 1 && up >= p[3] / 2 ? 2 : d <= 1.5 ? 3 : 1;
            }
        }
        return 0;
    }

    /** The height of a rare blue ice spike on the open field, two to seven
     *  blocks, or 0; none near the crystals. */
    static int spikeHeight(int x, int z) {
        double r = Math.hypot(x, z);
        // The hash picks roughly one column in 47. Spikes are kept off column 0 (|x| ≤ 3), so the
        // walk from the entry is not blocked. They are also kept off the centre within 12 and off
        // the field's last 4 blocks.
        if (Math.floorMod(x * 13 + z * 7, 47) != 0 || Math.abs(x) <= 3
                || r < FROZEN_ROOM * 4 || r > ICE_FIELD - 4) return 0;
        for (int[] k : FROZEN) if (Math.abs(x - k[0]) <= 5 && Math.abs(z - k[1]) <= 5) return 0;
        return 2 + Math.floorMod(x + z, 6);
    }

    /** How far a quarter's figure is lifted: only the flower hell's hangs. */
    public static int lift(Quarter q) { return q == Quarter.FLOWERS ? COCOON_LIFT : 0; }

    // ─── The pool ────────────────────────────────────────────────────────────────
    // A round basin of water with a paved rim, a parapet and stepped seats on
    // the north side, and bone lantern posts around.

    static final int POOL_RADIUS = 9;
    static final int POOL_GROUND = 26;

    private static HellAdministration.Part pool(int x, int y, int z, int f) {
        double r = Math.hypot(x, z);
        if (r > Quarter.POOL.half - 2 + 0.5) return HellAdministration.Part.KEEP;
        boolean basin = r <= POOL_RADIUS + 0.5;
        boolean rim = !basin && r <= POOL_RADIUS + 1.5;
        if (y < f) {
            // The water is two deep, at f-2 and f-1, and the floor level above the basin is air.
            // The brick bed sits at f-3.
            if (basin) return y >= f - 2 ? HellAdministration.Part.WATER
                    : y == f - 3 ? HellAdministration.Part.BRICK : HellAdministration.Part.FOUNDATION;
            // The rim is brick down to f-3, so the water has walls on every side; check() would
            // report water next to foundation-less air.
            return rim && y >= f - 3 ? HellAdministration.Part.BRICK : HellAdministration.Part.FOUNDATION;
        }
        if (y == f) {
            return basin ? HellAdministration.Part.AIR
                    : rim ? HellAdministration.Part.PAVING : HellAdministration.Part.HELL_STONE;
        }
        int up = y - f;
        // A parapet on the north half of the rim.
        if (rim) return (z < 0 && up == 1 && Math.floorMod(x + z, 2) == 1)
                ? HellAdministration.Part.PARAPET : HellAdministration.Part.AIR;
        // The stepped seats, rising a block every two outwards.
        if (z < 0 && r > POOL_RADIUS + 3.5 && r <= 18.5) {
            // Worked steps: r = 13 gives 1, r = 14.5 gives 2, and r = 18.5 gives 4. Odd steps are
            // pillars and even steps brick.
            int step = 1 + (int) ((r - POOL_RADIUS - 3.5) / 2.0);
            return up <= step
                    ? (step % 2 == 1 ? HellAdministration.Part.PILLAR : HellAdministration.Part.BRICK)
                    : HellAdministration.Part.AIR;
        }
        // Bone lantern posts around the south side of the water.
        for (int k = 0; k < 6; k++) {
            // Angles run 20° to 160°, so every sine is positive and all six posts stand south of
            // the basin, at radius 12.
            double a = Math.toRadians(20 + 28 * k);
            if (x == (int) Math.round(12.0 * Math.cos(a))
                    && z == (int) Math.round(12.0 * Math.sin(a))) {
                return up <= 3 ? HellAdministration.Part.BONE
                        : up == 4 ? HellAdministration.Part.LANTERN : HellAdministration.Part.AIR;
            }
        }
        return HellAdministration.Part.AIR;
    }

    // ─── The soul cleaner ────────────────────────────────────────────────────────
    // A round tank of soul glass in a banded shell on a brick plinth, four
    // chains up to its copper lid, a railed gallery around it, and a booth.

    private static HellAdministration.Part cleaner(int x, int y, int z, int f) {
        if (Math.hypot(x, z) > Quarter.CLEANER.half - 0.5) return HellAdministration.Part.KEEP;
        if (y < f) return HellAdministration.Part.FOUNDATION;
        double r = Math.hypot(x - TANK_X, z - TANK_Z);
        int up = y - f;
        if (y == f) return r <= TANK_RADIUS + 2.5 ? HellAdministration.Part.BRICK : HellAdministration.Part.HELL_STONE;
        if (r <= TANK_RADIUS + 2.5 && up == 1) return HellAdministration.Part.BRICK;   // the plinth
        // Four chains from the plinth up to the lid.
        for (int k = 0; k < 4; k++) {
            double a = Math.toRadians(90 * k + 45);
            // With cos 45° × 6 ≈ 4.24, rounding to 4, the chains stand at offsets (±4, ±4),
            // distance about 5.66, between the tank and the gallery's outer edge. They are tested
            // before the gallery, so they pass through its slab at up 9.
            if (x == TANK_X + (int) Math.round(6.0 * Math.cos(a)) && z == TANK_Z + (int) Math.round(6.0 * Math.sin(a))
                    && up >= 2 && up <= TANK_HEIGHT + 2) return HellAdministration.Part.CHAIN;
        }
        if (r <= TANK_RADIUS + 0.5) {
            if (up >= 2 && up < TANK_HEIGHT + 2) {
                boolean shell = r > TANK_RADIUS - 0.5;
                // The shell gets an iron band every five blocks from the plinth up, at up 2, 7 and
                // 12. The copper lid closes it at TANK_HEIGHT + 2 = 17.
                return shell ? ((up - 2) % 5 == 0 ? HellAdministration.Part.IRON : HellAdministration.Part.GLASS)
                        : HellAdministration.Part.SOUL_GLASS;
            }
            return up == TANK_HEIGHT + 2 ? HellAdministration.Part.COPPER : HellAdministration.Part.AIR;
        }
        // The gallery around the tank, railed with bars.
        if (r <= TANK_RADIUS + 2.5) {
            if (up == 9) return HellAdministration.Part.SLAB;
            // The railing's orientation follows whichever axis offset from the tank is larger.
            if (up == 10 && r > TANK_RADIUS + 1.5) return Math.abs(x - TANK_X) > Math.abs(z - TANK_Z)
                    ? HellAdministration.Part.BARS_Z : HellAdministration.Part.BARS_X;
            return HellAdministration.Part.AIR;
        }
        // The booth: a window to the west, a door to the south.
        int bx = x - BOOTH[0];
        int bz = z - BOOTH[1];
        if (bx >= 0 && bx <= 5 && bz >= 0 && bz <= 4 && up <= 5) {
            // The booth is six by five and five high, hollow inside up to 4. A two-wide,
            // three-high door sits in its south wall, and the check walks in to BOOTH + (3, 2).
            if (bx >= 1 && bx <= 4 && bz >= 1 && bz <= 3 && up <= 4) return HellAdministration.Part.AIR;
            if (bx == 0 && bz >= 1 && bz <= 3 && (up == 2 || up == 3)) return HellAdministration.Part.GLASS;
            if (bz == 4 && (bx == 2 || bx == 3) && up <= 3) return HellAdministration.Part.AIR;
            return HellAdministration.Part.WALL;
        }
        return HellAdministration.Part.AIR;
    }

    /** The block the lake is filled with: lava, water, or blood otherwise. */
    public static BlockState liquid(String choice) {
        return switch (choice) {
            // choice must not be null: a switch on a null String throws NullPointerException. Any
            // other unmatched string gives blood.
            case "lava" -> Blocks.f_49991_.m_49966_();
            case "water" -> Blocks.f_49990_.m_49966_();
            default -> HellBlood.source();
        };
    }

    /**
     * Builds one quarter at its anchor and backs it with foundation below;
     * returns the blocks written.
     */
    public static int place(LevelAccessor level, Quarter q, int ax, int az, int f,
                            BlockState blood, int flags) {
        // The quarter's own box as bounds: the full int range overflowed in maxZ - az (and
        // minX - ax) below for anchors off zero, e.g. z -601, and then nothing was written.
        return place(level, q, ax, az, f, blood, flags,
                ax - q.half, ax + q.half, az - q.half, az + q.half);
    }

    /** As above, but writes only the columns inside the given world bounds. */
    static int place(LevelAccessor level, Quarter q, int ax, int az, int f,
                     BlockState blood, int flags,
                     int minX, int maxX, int minZ, int maxZ) {
        int written = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int bottom = Math.max(level.m_141937_(), f - 64);
        BlockState foundation = HellAdministrationFeature.state(HellAdministration.Part.FOUNDATION);
        // A column counts as filled only if the plan sets something other than KEEP or FOUNDATION
        // in it. Columns the round plans leave as KEEP get no foundation, so the cut-off corners
        // of the square box stay untouched.
        for (int x = Math.max(-q.half, minX - ax); x <= Math.min(q.half, maxX - ax); x++) {
        for (int z = Math.max(-q.half, minZ - az); z <= Math.min(q.half, maxZ - az); z++) {
            boolean filled = false;
            for (int y = Math.max(f - 6, level.m_141937_());
                    y <= Math.min(CLEAR_TOP, level.m_151558_() - 1); y++) {
                HellAdministration.Part part = part(q, x, y, z, f);
                // FOUNDATION is never written in this pass. It is laid only by the downward pass
                // below, which stops at the first solid block.
                if (part == HellAdministration.Part.KEEP || part == HellAdministration.Part.FOUNDATION) continue;
                filled = true;
                // Only BLOOD takes the caller's state, so the same plan can be filled with any
                // liquid from liquid().
                BlockState want = part == HellAdministration.Part.BLOOD ? blood : HellAdministrationFeature.state(part);
                pos.m_122178_(ax + x, y, az + z);
                // A position already holding the wanted state is skipped and not counted, so
                // placing the same quarter twice reports nothing written the second time.
                if (level.m_8055_(pos).equals(want)) continue;
                level.m_7731_(pos, want, flags);
                written++;
            }
            if (!filled) continue;
            // Foundation goes down through air and replaceable blocks only,
            // stopping at the first solid one.
            for (int y = f - 1; y >= bottom; y--) {
                // Parts below the floor other than FOUNDATION, such as blood, water, deepstone or
                // brick, are skipped here but do not end the pass. Foundation can still go in
                // beneath them.
                if (part(q, x, y, z, f) != HellAdministration.Part.FOUNDATION) continue;
                pos.m_122178_(ax + x, y, az + z);
                BlockState here = level.m_8055_(pos);
                // Every column's foundation stops at bottom, which lies at most 64 below the
                // floor.
                if (!here.m_60795_() && !here.m_247087_()) break;
                level.m_7731_(pos, foundation, flags);
                written++;
            }
        }
        }
        return written;
    }

    // ─── Checks ──────────────────────────────────────────────────────────────────

    /** Floors at which the plans are checked. */
    static final int[] TEST_FLOORS = {-40, -14, 30, 76};

    /** Spots in each quarter that must be reachable on foot from its entry. */
    static int[][] goals(Quarter q) {
        return switch (q) {
            case BLOOD_LAKE -> new int[][]{{0, 2}, {0, 10}};
            case PRISON -> new int[][]{{0, 0}, {0, -13}, {10, 12}, {-10, -18}};
            case BATTLEFIELD -> new int[][]{{0, 0}, {20, -20}, {-30, 0}};
            case FLOWERS -> new int[][]{{0, 0}, BOUND, {10, -10}, {-12, 8}};
            case ICE -> new int[][]{{0, 0}, {FROZEN[0][0], 0}, {FROZEN[1][0], 0}, {0, -14}};
            case POOL -> new int[][]{{0, 10}, {0, -11}, POOL_OGRES[0], POOL_OGRES[1]};
            case CLEANER -> new int[][]{{0, 12}, {BOOTH[0] + 3, BOOTH[1] + 2}};
        };
    }

    /** Everything about the hells that can be checked without a world; the
     *  list of what is wrong. */
    public static List<String> check() {
        List<String> problems = new ArrayList<>();
        Quarter[] qs = Quarter.values();
        for (Quarter q : qs) {
            String site = HellRules.REAL.site(q.anchorX, q.anchorZ, q.half);
            if (site != null) problems.add(q.id + "'s site breaks the site rule: " + site);
            double toAdministration = HellRules.boxGap(q.anchorX - q.half, q.anchorX + q.half,
                    q.anchorZ - q.half, q.anchorZ + q.half,
                    -24, 24, -624, -576);
            // The administration's box is ±24 around (0, -600), the same centre and half-width
            // layoutBox starts from.
            if (toAdministration < MIN_GAP) problems.add(String.format(Locale.ROOT,
                    "%s lies %.1f from the administration's box (at least %d)",
                    q.id, toAdministration, MIN_GAP));
            for (Quarter o : qs) {
                // Each pair is measured once, with the later constant against the earlier.
                if (o.ordinal() <= q.ordinal()) continue;
                double gap = HellRules.boxGap(q.anchorX - q.half, q.anchorX + q.half,
                        q.anchorZ - q.half, q.anchorZ + q.half,
                        o.anchorX - o.half, o.anchorX + o.half,
                        o.anchorZ - o.half, o.anchorZ + o.half);
                if (gap < MIN_GAP) problems.add(String.format(Locale.ROOT,
                        "%s and %s lie %.1f apart (at least %d)", q.id, o.id, gap, MIN_GAP));
            }
            // Several floors are checked because the CLEAR_TOP cut depends on f. Tall parts of a
            // high floor fall under KEEP.
            for (int f : TEST_FLOORS) problems.addAll(check(q, f));
        }
        problems.addAll(checkGatekeepers());
        problems.addAll(checkPunishments());
        problems.addAll(HellWays.check());
        problems.addAll(HellInmates.check());
        problems.addAll(HellBattlefield.check());
        if (cells() != 8) problems.add("the prison holds " + cells() + " cells, not 8");
        if (lakeDepth(0, 0) != 4 || lakeDepth(16, 0) != 1) problems.add("the lake is not 4 deep in the middle and 1 at the rim");
        return problems;
    }

    /** The gatekeepers' spots in the administration's plan. */
    public static final int[][] GATEKEEPERS = {{-4, 23}, {4, 23}};

    /** The least gap between two boxes of the layout. */
    static final int MIN_GAP = 16;


    /** The box covering the administration and every quarter, relative to
     *  the administration's centre: west, east, north, south. */
    public static int[] layoutBox() {
        int h = 24;
        int[] box = {-h, h, -h, h};
        for (Quarter q : Quarter.values()) {
            int x = q.anchorX - 0, z = q.anchorZ - -600;
            box[0] = Math.min(box[0], x - q.half); box[1] = Math.max(box[1], x + q.half);
            box[2] = Math.min(box[2], z - q.half); box[3] = Math.max(box[3], z + q.half);
        }
        return box;
    }

    /** Each gatekeeper stands on a floor with room above it for its box. */
    static List<String> checkGatekeepers() {
        List<String> problems = new ArrayList<>();
        // The ceilings give a four-high box and one block each side, so a 3×3 column four blocks
        // tall must be passable above a real floor.
        int up = (int) Math.ceil(3.200000047683716);          // the box's height
        int side = (int) Math.ceil(0.10000002384185791);      // the box's half-width
        for (int f : TEST_FLOORS) {
            for (int[] k : GATEKEEPERS) {
                HellAdministration.Part floor = HellAdministration.part(k[0], f, k[1], f);
                boolean free = floor != HellAdministration.Part.KEEP && floor != HellAdministration.Part.AIR;
                for (int dx = -side; dx <= side && free; dx++)
                    for (int dz = -side; dz <= side && free; dz++)
                        for (int y = 1; y <= up && free; y++)
                            free = HellAdministration.part(k[0] + dx, f + y, k[1] + dz, f).passable();
                if (!free) problems.add("a gatekeeper's spot " + k[0] + "," + k[1]
                        + " has no room for its box (floor " + f + ")");
            }
        }
        return problems;
    }

    /**
     * The punishments: the flower hell and the ice region kept far apart, the
     * cocoon hanging on its chain from the south branch with room for its
     * figure over open ground, and each frozen figure standing in its room
     * inside a crystal.
     */
    static List<String> checkPunishments() {
        List<String> problems = new ArrayList<>();
        double apart = HellRules.boxGap(Quarter.FLOWERS.anchorX - Quarter.FLOWERS.half,
                Quarter.FLOWERS.anchorX + Quarter.FLOWERS.half,
                Quarter.FLOWERS.anchorZ - Quarter.FLOWERS.half,
                Quarter.FLOWERS.anchorZ + Quarter.FLOWERS.half,
                Quarter.ICE.anchorX - Quarter.ICE.half, Quarter.ICE.anchorX + Quarter.ICE.half,
                Quarter.ICE.anchorZ - Quarter.ICE.half, Quarter.ICE.anchorZ + Quarter.ICE.half);
        // The two quarters' boxes must be at least 300 apart. That is far stricter than MIN_GAP.
        if (apart < 300) problems.add(String.format(Locale.ROOT,
                "the flower hell and the ice region lie %.1f apart - neighbours again (at least 300)", apart));
        int feet = 5;
        for (int f : TEST_FLOORS) {
            HellAdministration.Part cap = part(Quarter.FLOWERS, BOUND[0], f + feet - 1, BOUND[1], f);
            boolean open = part(Quarter.FLOWERS, BOUND[0], f + feet, BOUND[1], f) == HellAdministration.Part.AIR
                    && part(Quarter.FLOWERS, BOUND[0], f + feet + 1, BOUND[1], f) == HellAdministration.Part.AIR;
            boolean wrapped = part(Quarter.FLOWERS, BOUND[0] + 1, f + feet, BOUND[1], f) == HellAdministration.Part.COCOON
                    && part(Quarter.FLOWERS, BOUND[0], f + feet, BOUND[1] - 1, f) == HellAdministration.Part.COCOON
                    && part(Quarter.FLOWERS, BOUND[0] - 1, f + feet + 1, BOUND[1], f) == HellAdministration.Part.COCOON
                    && part(Quarter.FLOWERS, BOUND[0], f + feet, BOUND[1] + 1, f) == HellAdministration.Part.AIR
                    && part(Quarter.FLOWERS, BOUND[0], f + feet + 1, BOUND[1] + 1, f) == HellAdministration.Part.AIR;
            boolean hung = part(Quarter.FLOWERS, BOUND[0], f + feet + 2, BOUND[1], f) == HellAdministration.Part.COCOON
                    && part(Quarter.FLOWERS, BOUND[0], f + SOUTH_BRANCH, BOUND[1], f) == HellAdministration.Part.BRANCH_Z;
            for (int y = f + feet + 3; y < f + SOUTH_BRANCH && hung; y++)
                hung = part(Quarter.FLOWERS, BOUND[0], y, BOUND[1], f) == HellAdministration.Part.CHAIN;
            if (cap != HellAdministration.Part.COCOON || !open || !wrapped || !hung
                    || part(Quarter.FLOWERS, BOUND[0], f + 2, BOUND[1], f) != HellAdministration.Part.AIR) {
                problems.add("Frieza's cocoon does not hang from the south branch with him in it over open ground (floor " + f + ")");
            }
            for (int[] k : FROZEN) {
                // The figure's room needs a real floor, three air blocks, ice directly above, and
                // ice beside it to the south.
                boolean room = part(Quarter.ICE, k[0], f, k[1], f) != HellAdministration.Part.AIR;
                for (int y = 1; y <= FROZEN_ROOM && room; y++)
                    room = part(Quarter.ICE, k[0], f + y, k[1], f) == HellAdministration.Part.AIR;
                if (!room || part(Quarter.ICE, k[0], f + FROZEN_ROOM + 1, k[1], f) != HellAdministration.Part.ICE
                        || part(Quarter.ICE, k[0], f + 2, k[1] + 1, f) != HellAdministration.Part.ICE) {
                    problems.add("the crystal at " + k[0] + "," + k[1]
                            + " does not hold its figure in clear ice (floor " + f + ")");
                }
            }
        }
        if (lift(Quarter.FLOWERS) != COCOON_LIFT || lift(Quarter.PRISON) != 0 || lift(Quarter.ICE) != 0) {
            problems.add("only the flower hell's figure hangs");
        }
        return problems;
    }

    private static List<String> check(Quarter q, int f) {
        List<String> problems = new ArrayList<>();
        String at = " (" + q.id + ", floor " + f + ")";
        // Nothing set outside the box or above the clear top, and no liquid
        // next to air or kept space.
        int pad = 2;
        for (int x = -q.half - pad; x <= q.half + pad; x++) {
        for (int z = -q.half - pad; z <= q.half + pad; z++) {
            for (int y = f - 8; y <= CLEAR_TOP + 2; y++) {
                HellAdministration.Part p = part(q, x, y, z, f);
                boolean inBox = Math.abs(x) <= q.half && Math.abs(z) <= q.half;
                if ((!inBox || y > CLEAR_TOP) && p != HellAdministration.Part.KEEP) {
                    problems.add("the plan sets " + p + " outside its box at " + x + "," + y + "," + z + at);
                    return problems;
                }
                if (p != HellAdministration.Part.BLOOD && p != HellAdministration.Part.WATER) continue;
                // Neighbours are the four sides and the block below, not above, so an open liquid
                // surface under air is allowed.
                for (int[] d : new int[][]{{1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}, {0, -1, 0}}) {
                    HellAdministration.Part n = part(q, x + d[0], y + d[1], z + d[2], f);
                    if (n == HellAdministration.Part.AIR || n == HellAdministration.Part.KEEP) {
                        problems.add("the lake runs out at " + (x + d[0]) + "," + (y + d[1]) + "," + (z + d[2]) + at);
                        return problems;
                    }
                }
            }
        }
        }
        Walk w = new Walk(q, f);
        // The walk runs before the entry test, but it returns all false when the entry cannot be
        // stood on. The entry problem is then reported alone.
        boolean[] reach = w.walk(0, f + 1, q.entryZ);
        if (!w.standable(0, f + 1, q.entryZ)) {
            problems.add("the entry is no place to stand" + at);
            return problems;
        }
        for (int[] g : goals(q)) {
            if (!w.standable(g[0], f + 1, g[1])) problems.add(g[0] + "," + g[1] + " is no place to stand" + at);
            else if (!reach[w.index(g[0], f + 1, g[1])]) problems.add(g[0] + "," + g[1] + " cannot be walked to from the entry" + at);
        }
        return problems;
    }

    /** Reachability on foot over one level of a quarter's plan. */
    static final class Walk {
        final Quarter q; final int f; final int side;

        Walk(Quarter q, int f) { this.q = q; this.f = f; this.side = 2 * q.half + 1; }

        /**
         * This flattens (x, z) into 0 .. side² - 1, ignoring y. For half 20, side is 41: (-20,
         * -20) maps to 0 and (20, 20) to 1680.
         */
        int index(int x, int y, int z) { return ((z + q.half) * side + (x + q.half)); }

        boolean standable(int x, int y, int z) {
            if (Math.abs(x) > q.half || Math.abs(z) > q.half) return false;
            HellAdministration.Part floor = part(q, x, y - 1, z, f);
            // A spot needs a solid, non-liquid floor that is not a lantern, chain or flower, plus
            // two passable blocks for the body.
            return floor != HellAdministration.Part.KEEP && floor != HellAdministration.Part.AIR
                    && floor != HellAdministration.Part.BLOOD && floor != HellAdministration.Part.WATER
                    && floor != HellAdministration.Part.LANTERN
                    && floor != HellAdministration.Part.HANGING_LANTERN
                    && floor != HellAdministration.Part.SOUL_LANTERN && floor != HellAdministration.Part.CHAIN
                    && !floor.flower()
                    && part(q, x, y, z, f).passable() && part(q, x, y + 1, z, f).passable();
        }

        /**
         * A breadth-first fill over one level through the four side neighbours only. There are no
         * steps up or down, so every goal must be on the floor level.
         */
        boolean[] walk(int sx, int y, int sz) {
            boolean[] seen = new boolean[side * side];
            if (!standable(sx, y, sz)) return seen;
            ArrayDeque<int[]> open = new ArrayDeque<>();
            open.add(new int[]{sx, sz});
            seen[index(sx, y, sz)] = true;
            int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
            while (!open.isEmpty()) {
                int[] c = open.poll();
                for (int[] d : dirs) {
                    int nx = c[0] + d[0], nz = c[1] + d[1];
                    if (standable(nx, y, nz) && !seen[index(nx, y, nz)]) {
                        seen[index(nx, y, nz)] = true;
                        open.add(new int[]{nx, nz});
                    }
                }
            }
            return seen;
        }
    }
}
