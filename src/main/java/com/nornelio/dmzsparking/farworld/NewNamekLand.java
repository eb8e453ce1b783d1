/*
 * Generates one island terrain for a world-generation feature, chunk by chunk, with a level
 * village plateau, a landing pad, offshore rock tables, paths, flower beds, a terrace ringed with
 * stair seats, ground cover and trees. Column heights come from ground(): a rock table's flat top
 * wins, otherwise the wavy-shore heightfield of natural() is pulled toward GROUND near the spring
 * and the pad through level(). The placement method does nothing outside FarWorlds.NEW_NAMEK.
 * Inside it, it gathers the trees whose canopy can reach the chunk, then fills every column with
 * stone, dirt, a chosen surface block, water up to SEA, decoration and tree blocks. Block states
 * are resolved once and cached by states(), and check() is a self-test that reports layout rules
 * broken by the constants, with box() and turn() working out house footprints for it.
 */
package com.nornelio.dmzsparking.farworld;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraftforge.registries.ForgeRegistries;

public final class NewNamekLand extends Feature<NoneFeatureConfiguration> {

    /**
     * Water fills each column from just above its ground up to and including this height, and
     * columns with ground at or below it get a dirt top and no decoration or trees.
     */
    static final int SEA = 62;
    /**
     * Height that ground() blends the levelled areas toward; check() requires the spring, the pad
     * and two terrace-side points to sit exactly here.
     */
    static final int GROUND = 70;
    /**
     * Centre of the village; toSpring() measures from here for the plateau, sacred land, tree
     * exclusion and ground-cover rules.
     */
    static final int SPRING_X = 20;
    static final int SPRING_Z = 0;
    /**
     * Only check() reads this, as the corner of a 13 by 13 footprint (origin to origin + 12) that
     * must keep its distance from the houses.
     */
    static final BlockPos PLAZA_ORIGIN = new BlockPos(14, GROUND, -6);
    /**
     * Within 66 blocks of the spring the ground is fully level, and it fades back to natural
     * height over the next 20, so blending ends at 86.
     */
    static final double PLATEAU = 66;
    static final double PLATEAU_BLEND = 20;
    /**
     * The pad is fully level within radius 9 and blends out by radius 22.
     */
    static final int PAD_X = -62;
    static final int PAD_Z = 70;
    static final double PAD = 9;
    static final double PAD_BLEND = 13;
    /**
     * Terrace disc of radius 8 around (37, 0); seat() carves a stair ring inside it.
     */
    static final int TERRACE_X = 37;
    static final int TERRACE_Z = 0;
    static final double TERRACE = 8;
    /**
     * check() floors these to (39, 0) and requires that column to be on the terrace but not on a
     * seat.
     */
    static final double MOORI_X = 39.5;
    static final double MOORI_Y = 71;
    static final double MOORI_Z = 0.5;
    static final float MOORI_YAW = 90;
    /**
     * Centre of the island shape; natural() and islandRadius() measure distance and angle from
     * here.
     */
    static final double ISLAND_X = 10;
    static final double ISLAND_Z = 10;
    /**
     * Columns within 110 of the spring get the sacred variants of grass, tufts, flowers and trees.
     */
    static final double SACRED = 110;
    /**
     * Columns are filled from FLOOR + 1 upward, so this layer itself is never written.
     */
    static final int FLOOR = 0;

    static final String SMALL = "dragonminez:village_sacred/houses/residence/sacred_house_small";
    static final String BIG = "dragonminez:village_sacred/houses/residence/sacred_house_big";
    static final String CENTRE = "dragonminez:village_sacred/sacred_center/sacred_center";

    /**
     * door is the world column the entrance must land on, width and depth are the template size,
     * and entrance is the entrance offset inside the unrotated template; box() rotates that offset
     * and subtracts it from the door to find the template origin.
     */
    record House(String template, Rotation rotation, int doorX, int doorZ, int width, int depth, int entranceX, int entranceZ) {
    }

    /**
     * check() requires exactly six houses, each inside the plateau and with a path beside its
     * door.
     */
    static final List<House> HOUSES = List.of(
            new House(SMALL, Rotation.NONE, 6, -24, 23, 29, 11, 28),
            new House(BIG, Rotation.NONE, 36, -22, 29, 19, 9, 18),
            new House(BIG, Rotation.CLOCKWISE_90, 48, 0, 29, 19, 9, 18),
            new House(SMALL, Rotation.CLOCKWISE_180, 36, 24, 23, 29, 11, 28),
            new House(BIG, Rotation.CLOCKWISE_180, 4, 22, 29, 19, 9, 18),
            new House(SMALL, Rotation.COUNTERCLOCKWISE_90, -8, 0, 23, 29, 11, 28)
    );

    static final int ENTRANCE_Y = 14;
    /**
     * Each row is a segment x1, z1, x2, z2; columns within 1 block of a segment become street, a
     * strip about three wide. The last two segments run from the village to the pad at (-62, 70).
     */
    static final int[][] PATHS = {
            {20, -7, 20, -14},
            {6, -14, 36, -14},
            {6, -14, 6, -23},
            {36, -14, 36, -21},
            {27, 0, 47, 0},
            {20, 7, 20, 14},
            {-20, 14, 36, 14},
            {4, 14, 4, 21},
            {36, 14, 36, 23},
            {13, 0, -7, 0},
            {-20, 14, -20, 62},
            {-20, 62, -56, 68}
    };

    /**
     * Inclusive rectangles minX, minZ, maxX, maxZ.
     */
    static final int[][] BEDS = {
            {9, -12, 17, -8},
            {23, -12, 31, -8}
    };

    // x, z, radius, top height
    static final int[][] TABLES = {
            {-200, -70, 8, 96},
            {215, -30, 7, 104},
            {150, 185, 9, 92},
            {-140, 180, 6, 100},
            {40, -225, 8, 108}
    };

    /**
     * The world is cut into 10 by 10 cells with at most one tree each; the trunk is offset 2 to 7
     * into the cell, so a canopy of reach 2 stays within its cell.
     */
    static final int TREE_CELL = 10;

    /**
     * Shared cache for states(), written once after the array is fully built so other threads
     * never see a partly filled one.
     */
    private static volatile BlockState[] states;

    /**
     * Indices into the states() array; they must match the order of its array literal.
     */
    static final int STONE = 0;
    static final int DIRT = 1;
    static final int GRASS = 2;
    static final int SACRED_GRASS = 3;
    static final int STREET = 4;
    static final int LOG = 5;
    static final int LEAVES = 6;
    static final int SACRED_LOG = 7;
    static final int SACRED_LEAVES = 8;
    static final int TUFT = 9;
    static final int SACRED_TUFT = 10;
    static final int FLOWER = 11;
    static final int SACRED_FLOWER = 12;
    static final int COBBLE = 13;

    public NewNamekLand() {
        super(NoneFeatureConfiguration.f_67815_);
    }

    /**
     * Three sines of whole multiples of the angle keep the shoreline closed around the circle;
     * their amplitudes add up to 40, so the radius always lies between 120 and 200.
     */
    static double islandRadius(double angle) {
        return 160
                + 22 * Math.sin(3 * angle + 1.0)
                + 12 * Math.sin(5 * angle + 2.5)
                + 6 * Math.sin(9 * angle);
    }

    /**
     * Clamps t to 0..1 and eases it, giving 0 at 0, 0.5 at 0.5 and 1 at 1 with flat slopes at both
     * ends.
     */
    static double smooth(double t) {
        double x = Math.max(0, Math.min(1, t));
        return x * x * (3 - 2 * x);
    }

    /**
     * Outside the shoreline the sea floor drops from 60 at the shore to at most 48, reached 60
     * blocks out (62 - (2 + 60 / 5)). Inside, height starts at 63 on the shore and rises over 40
     * blocks, with hills adding up to 3 either way, so fully inland ground lies between 68 and 74.
     */
    static int natural(int x, int z) {
        double dx = x - ISLAND_X;
        double dz = z - ISLAND_Z;
        double d = Math.sqrt(dx * dx + dz * dz);
        double r = islandRadius(Math.atan2(dz, dx));
        if (d > r) {
            return SEA - (int) Math.min(14, 2 + (d - r) / 5);
        }
        double t = smooth((r - d) / 40);
        double hills = 0.5 * Math.sin(x * 0.045 + z * 0.03) + 0.5 * Math.sin(z * 0.05 - x * 0.02 + 1.3);
        return (SEA + 1) + (int) Math.round(8 * t + 3 * hills * t);
    }

    /**
     * Weight 1 up to inner, 0 from inner + blend on, eased between; for the plateau, a distance of
     * 76 gives 1 - smooth(0.5) = 0.5.
     */
    static double level(double d, double inner, double blend) {
        return d <= inner ? 1 : d >= inner + blend ? 0 : 1 - smooth((d - inner) / blend);
    }

    static double toSpring(int x, int z) {
        return Math.hypot(x - SPRING_X, z - SPRING_Z);
    }

    static double toPad(int x, int z) {
        return Math.hypot(x - PAD_X, z - PAD_Z);
    }

    /**
     * Returns the first table whose edge, wobbling by 1.2 in five lobes phased by the table's x,
     * contains the column, or null when none does.
     */
    static int[] table(int x, int z) {
        for (int[] t : TABLES) {
            double d = Math.hypot(x - t[0], z - t[1]);
            double wobble = 1.2 * Math.sin(Math.atan2(z - t[1], x - t[0]) * 5 + t[0]);
            if (d <= t[2] + wobble) {
                return t;
            }
        }
        return null;
    }

    /**
     * Tables override everything with their flat top. Otherwise the stronger of the plateau and
     * pad weights pulls the natural height toward GROUND: natural 65 with weight 0.5 gives
     * round(67.5) = 68.
     */
    static int ground(int x, int z) {
        int[] t = table(x, z);
        if (t != null) {
            return t[3];
        }
        int own = natural(x, z);
        double v = level(toSpring(x, z), PLATEAU, PLATEAU_BLEND);
        double p = level(toPad(x, z), PAD, PAD_BLEND);
        double w = Math.max(v, p);
        return (int) Math.round(own + (GROUND - own) * w);
    }

    /**
     * Projects the point onto the segment and clamps the position to the ends, so past an end the
     * distance is to that endpoint; a zero-length segment acts as a single point.
     */
    static double toSegment(double x, double z, int[] s) {
        double ax = s[0], az = s[1], bx = s[2], bz = s[3];
        double vx = bx - ax, vz = bz - az;
        double len = vx * vx + vz * vz;
        double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((x - ax) * vx + (z - az) * vz) / len));
        return Math.hypot(x - (ax + t * vx), z - (az + t * vz));
    }

    /**
     * Same test as nearPath() with a reach of 1; it stops at the first matching segment.
     */
    static boolean onPath(int x, int z) {
        for (int[] s : PATHS) {
            if (toSegment(x, z, s) <= 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Used with reach 4 by treeRoom() to keep trunks away from the streets.
     */
    static boolean nearPath(int x, int z, double reach) {
        for (int[] s : PATHS) {
            if (toSegment(x, z, s) <= reach) {
                return true;
            }
        }
        return false;
    }

    // 0: no bed, 1: flower row (odd x), 2: bare dirt row (even x)
    static int bed(int x, int z) {
        // Bounds are inclusive; x & 1 also gives 1 for odd negative x under two's complement, so
        // row parity holds on both sides of zero.
        for (int[] b : BEDS) {
            if (x >= b[0] && x <= b[2] && z >= b[1] && z <= b[3]) {
                return (x & 1) == 1 ? 1 : 2;
            }
        }
        return 0;
    }

    /**
     * Inclusive disc of radius 8, so its edge columns still count as terrace.
     */
    static boolean onTerrace(int x, int z) {
        return Math.hypot(x - TERRACE_X, z - TERRACE_Z) <= TERRACE;
    }

    static boolean seat(int x, int z) {
        double d = Math.hypot(x - TERRACE_X, z - TERRACE_Z);
        // A ring one block wide at distance 5.5 to 6.5 from the centre, cut where |dz| is at most
        // 1 so it has gaps on its east and west sides.
        return d >= TERRACE - 2.5 && d < TERRACE - 1.5 && Math.abs(z - TERRACE_Z) > 1;
    }

    public static boolean shipKeepOff(int x, int z) {
        // True within 72 of the spring, the same limit treeRoom() uses to keep trees off the
        // village.
        return toSpring(x, z) <= PLATEAU + 6;
    }

    static boolean sacredLand(int x, int z) {
        // Inclusive distance test against SACRED from the spring.
        return toSpring(x, z) <= SACRED;
    }

    // Deterministic non-negative hash of a position and salt
    static long hash(int x, int z, int salt) {
        // The coordinates are widened to long and multiplication wraps on overflow; the salt
        // separates streams (7 for tree cells, 3 for ground cover), and the final mask clears the
        // sign bit so later % results are never negative.
        long h = x * 0x9E3779B97F4A7C15L + z * 0xC2B2AE3D27D4EB4FL + salt * 1609587929392839161L;
        h ^= h >>> 29;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 32;
        return h & 0x7fffffffffffffffL;
    }

    /**
     * base is the ground height; the trunk runs from base + 1 to top, and the canopy spans top - 1
     * to top + 1.
     */
    record Tree(int x, int z, int base, int top, boolean sacred) {
    }

    static boolean treeRoom(int x, int z) {
        // Needs more than 72 from the spring, more than 22 from the pad and more than 4 from every
        // path segment.
        return toSpring(x, z) > PLATEAU + 6 && toPad(x, z) > PAD + 13 && !nearPath(x, z, 4);
    }

    /**
     * Depends only on the cell, so neighbouring chunks agree on trees that cross their border. The
     * cell holding a table's centre always gets a non-sacred tree on the table top. Other cells
     * keep a tree only one time in three, and only off the tables, with room and on ground above
     * 63. Height is 14 to 16, or 16 to 18 when sacred: ground 70 with (h >>> 16) % 3 = 2 gives top
     * 86.
     */
    static Tree treeOfCell(int cx, int cz) {
        long h = hash(cx, cz, 7);
        int x = cx * TREE_CELL + 2 + (int) (h % (TREE_CELL - 4));
        int z = cz * TREE_CELL + 2 + (int) ((h >>> 8) % (TREE_CELL - 4));
        for (int[] t : TABLES) {
            if (Math.floorDiv(t[0], TREE_CELL) == cx && Math.floorDiv(t[1], TREE_CELL) == cz) {
                return new Tree(t[0], t[1], t[3], t[3] + 14 + (int) ((h >>> 16) % 3), false);
            }
        }
        if ((h >>> 20) % 3 != 0 || table(x, z) != null || !treeRoom(x, z)) {
            return null;
        }
        int g = ground(x, z);
        if (g <= SEA + 1) {
            return null;
        }
        boolean sacred = sacredLand(x, z);
        return new Tree(x, z, g, g + (sacred ? 16 : 14) + (int) ((h >>> 16) % 3), sacred);
    }

    // 0: nothing, 1: trunk, 2: leaves
    static int treePart(Tree t, int x, int y, int z) {
        // The trunk starts above base so the ground block is kept, and this test runs before the
        // canopy one, so the centre of the top layer is log.
        if (x == t.x() && z == t.z() && y > t.base() && y <= t.top()) {
            return 1;
        }
        int dy = y - t.top();
        if (dy < -1 || dy > 1) {
            return 0;
        }
        int dx = Math.abs(x - t.x());
        int dz = Math.abs(z - t.z());
        // The top layer is 5 by 5 minus its four corners and the layers above and below it are 3
        // by 3.
        int reach = dy == 0 ? 2 : 1;
        if (dx <= reach && dz <= reach && !(dx == 2 && dz == 2)) {
            return 2;
        }
        return 0;
    }

    /**
     * Looks the id up in the dragonminez namespace. On a null result, or on the block compared on
     * the next line, it logs an error and returns the fallback; otherwise it takes the block's
     * default state and sets that boolean property to true where the state has it.
     */
    private static BlockState dmz(String name, BlockState fallback) {
        Block b = ForgeRegistries.BLOCKS.getValue(ResourceLocation.fromNamespaceAndPath("dragonminez", name));
        if (b == null || b == Blocks.f_50016_) {
            DMZSparking.LOGGER.error("[FarWorlds] DragonMineZ' block {} is missing - New Namek uses {} instead.",
                    name, fallback.m_60734_());
            return fallback;
        }
        BlockState s = b.m_49966_();
        return s.m_61138_(BlockStateProperties.f_61447_) ? s.m_61124_(BlockStateProperties.f_61447_, true) : s;
    }

    // Indexed by STONE .. COBBLE
    static BlockState[] states() {
        // The volatile field is read once, so the null test and the return use the same reference.
        BlockState[] s = states;
        if (s == null) {
            // Registry lookups run only when the cache is empty; their order follows the STONE ..
            // COBBLE indices.
            s = new BlockState[]{
                    dmz("namek_stone", Blocks.f_50069_.m_49966_()),
                    dmz("namek_dirt", Blocks.f_50493_.m_49966_()),
                    dmz("namek_grass_block", Blocks.f_50440_.m_49966_()),
                    dmz("namek_sacred_grass_block", Blocks.f_50440_.m_49966_()),
                    dmz("namek_block", Blocks.f_50471_.m_49966_()),
                    dmz("namek_ajissa_log", Blocks.f_49999_.m_49966_()),
                    dmz("namek_ajissa_leaves", Blocks.f_50050_.m_49966_()),
                    dmz("namek_sacred_log", Blocks.f_50001_.m_49966_()),
                    dmz("namek_sacred_leaves", Blocks.f_50052_.m_49966_()),
                    dmz("namek_grass", Blocks.f_50034_.m_49966_()),
                    dmz("namek_sacred_grass", Blocks.f_50034_.m_49966_()),
                    dmz("amaryllis_flower", Blocks.f_50112_.m_49966_()),
                    dmz("sacred_amaryllis_flower", Blocks.f_50112_.m_49966_()),
                    dmz("namek_cobblestone", Blocks.f_50652_.m_49966_())
            };
            states = s;
        }
        return s;
    }

    /**
     * Builds every column of the context's chunk in one call and returns true, returning false
     * without placing anything when the level is not the New Namek dimension.
     */
    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.m_159774_();
        if (level.m_6018_().m_46472_() != FarWorlds.NEW_NAMEK) {
            return false;
        }
        ChunkPos chunk = new ChunkPos(context.m_159777_());
        BlockState[] s = states();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        BlockState water = Blocks.f_49990_.m_49966_();

        List<Tree> trees = new ArrayList<>();
        // Three blocks of margin take in the neighbouring cells whose canopies, reaching 2 from
        // the trunk, can overhang this chunk: a chunk from x 0 to 15 scans cells -1 to 1.
        int c0x = Math.floorDiv(chunk.m_45604_() - 3, TREE_CELL);
        int c1x = Math.floorDiv(chunk.m_45608_() + 3, TREE_CELL);
        int c0z = Math.floorDiv(chunk.m_45605_() - 3, TREE_CELL);
        int c1z = Math.floorDiv(chunk.m_45609_() + 3, TREE_CELL);
        for (int cx = c0x; cx <= c1x; cx++) {
            for (int cz = c0z; cz <= c1z; cz++) {
                Tree t = treeOfCell(cx, cz);
                if (t != null) {
                    trees.add(t);
                }
            }
        }

        for (int x = chunk.m_45604_(); x <= chunk.m_45608_(); x++) {
            for (int z = chunk.m_45605_(); z <= chunk.m_45609_(); z++) {
                int g = ground(x, z);
                boolean sacred = sacredLand(x, z);
                boolean underwater = g < SEA;
                // Path tests are skipped for columns with ground below sea level, which never get
                // street.
                boolean path = !underwater && onPath(x, z);
                boolean terrace = onTerrace(x, z);
                boolean pad = toPad(x, z) <= PAD;
                int bed = bed(x, z);

                // With ground 70, stone fills 1 to 66, dirt 67 to 69 and the top block sits at 70;
                // the max keeps the dirt above FLOOR when ground is low.
                for (int y = FLOOR + 1; y < g - 3; y++) {
                    level.m_7731_(at.m_122178_(x, y, z), s[STONE], 2);
                }
                for (int y = Math.max(FLOOR + 1, g - 3); y < g; y++) {
                    level.m_7731_(at.m_122178_(x, y, z), s[DIRT], 2);
                }
                BlockState top;
                // The first matching rule picks the top: submerged or shore dirt, then terrace,
                // then street, with the outer pad ring (distance over 8 up to 9) in cobble, then
                // bare rows of a bed, then grass.
                if (underwater || g <= SEA) {
                    top = s[DIRT];
                } else if (terrace) {
                    top = Blocks.f_50333_.m_49966_();
                } else if (path || pad) {
                    top = pad && toPad(x, z) > PAD - 1 ? s[COBBLE] : s[STREET];
                } else if (bed == 2) {
                    top = s[DIRT];
                } else {
                    top = sacred ? s[SACRED_GRASS] : s[GRASS];
                }
                level.m_7731_(at.m_122178_(x, g, z), top, 2);
                // Runs only when the ground is below SEA.
                for (int y = g + 1; y <= SEA; y++) {
                    level.m_7731_(at.m_122178_(x, y, z), water, 2);
                }

                // Columns at or below sea level end here, so leaves of nearby trees are never
                // placed over them either.
                if (underwater || g <= SEA) {
                    continue;
                }

                if (terrace && seat(x, z)) {
                    // The stair faces away from the terrace centre along the dominant axis.
                    level.m_7731_(at.m_122178_(x, g + 1, z),
                            Blocks.f_50284_.m_49966_().m_61124_(StairBlock.f_56841_, outward(x - TERRACE_X, z - TERRACE_Z)), 2);
                } else if (bed == 1) {
                    level.m_7731_(at.m_122178_(x, g + 1, z), s[SACRED_FLOWER], 2);
                } else if (!path && !pad && !terrace && bed == 0 && toSpring(x, z) > PLATEAU - 54) {
                    long h = hash(x, z, 3) % 100;
                    if (h < 9) {
                        level.m_7731_(at.m_122178_(x, g + 1, z), sacred ? s[SACRED_TUFT] : s[TUFT], 2);
                    } else if (h < 10) {
                        level.m_7731_(at.m_122178_(x, g + 1, z), sacred ? s[SACRED_FLOWER] : s[FLOWER], 2);
                    }
                }

                for (Tree t : trees) {
                    // Only trees whose trunk is within 2 on both axes can touch this column.
                    if (Math.abs(x - t.x()) > 2 || Math.abs(z - t.z()) > 2) {
                        continue;
                    }
                    for (int y = t.base() + 1; y <= t.top() + 1; y++) {
                        int part = treePart(t, x, y, z);
                        if (part == 1) {
                            level.m_7731_(at.m_122178_(x, y, z), s[t.sacred() ? SACRED_LOG : LOG], 2);
                        } else if (part == 2) {
                            // Logs are written without a check but leaves skip positions already
                            // holding either log block, so when several trees reach the column a
                            // trunk always wins over leaves, whatever their order in the list.
                            BlockState there = level.m_8055_(at.m_122178_(x, y, z));
                            if (!there.m_60713_(s[LOG].m_60734_()) && !there.m_60713_(s[SACRED_LOG].m_60734_())) {
                                level.m_7731_(at, s[t.sacred() ? SACRED_LEAVES : LEAVES], 2);
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Picks the axis with the larger offset; ties go to x, and (0, 0) gives EAST.
     */
    static Direction outward(int dx, int dz) {
        if (Math.abs(dx) >= Math.abs(dz)) {
            return dx >= 0 ? Direction.EAST : Direction.WEST;
        }
        return dz >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    // minX, minZ, maxX, maxZ, originX, originZ of a placed house
    static int[] box(House h) {
        // Places the template origin so that the rotated entrance lands on the door, then rotates
        // the four corners and keeps their min and max. For the west house, entrance (11, 28)
        // turns to (28, -11), so the origin is (-36, 11) and the box runs from x -36 to -8 and z
        // -11 to 11.
        int[] e = turn(h.rotation(), h.entranceX(), h.entranceZ());
        int ox = h.doorX() - e[0];
        int oz = h.doorZ() - e[1];
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (int[] c : new int[][]{{0, 0}, {h.width() - 1, 0}, {0, h.depth() - 1}, {h.width() - 1, h.depth() - 1}}) {
            int[] t = turn(h.rotation(), c[0], c[1]);
            minX = Math.min(minX, ox + t[0]);
            maxX = Math.max(maxX, ox + t[0]);
            minZ = Math.min(minZ, oz + t[1]);
            maxZ = Math.max(maxZ, oz + t[1]);
        }
        return new int[]{minX, minZ, maxX, maxZ, ox, oz};
    }

    static int[] turn(Rotation r, int x, int z) {
        // Rotation about the template origin in the x-z plane: CLOCKWISE_90 sends (1, 0) to (0, 1)
        // and (0, 1) to (-1, 0); any other value is left as is.
        return switch (r) {
            case CLOCKWISE_90 -> new int[]{-z, x};
            case CLOCKWISE_180 -> new int[]{-x, -z};
            case COUNTERCLOCKWISE_90 -> new int[]{z, -x};
            default -> new int[]{x, z};
        };
    }

    /**
     * Collects one message per broken layout rule, so an empty list means every rule held; it only
     * reads the constants and generator functions.
     */
    static List<String> check() {
        List<String> wrong = new ArrayList<>();
        List<int[]> boxes = new ArrayList<>();
        for (House h : HOUSES) {
            int[] b = box(h);
            boxes.add(b);
            // The corner of the box farthest from the spring must lie within the fully level
            // radius of 66.
            double far = Math.max(Math.max(Math.hypot(b[0] - SPRING_X, b[1] - SPRING_Z), Math.hypot(b[2] - SPRING_X, b[3] - SPRING_Z)),
                    Math.max(Math.hypot(b[0] - SPRING_X, b[3] - SPRING_Z), Math.hypot(b[2] - SPRING_X, b[1] - SPRING_Z)));
            if (far > PLATEAU) {
                wrong.add("a house reaches off the village's level ground: " + h);
            }
            boolean doorOnPath = false;
            // Any one of the four columns beside the door being on a path counts as reaching it.
            for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                doorOnPath |= onPath(h.doorX() + d[0], h.doorZ() + d[1]);
            }
            if (!doorOnPath) {
                wrong.add("no path reaches the door of " + h);
            }
        }
        // Added after the houses, so in messages indices 0 to 5 are houses, 6 is the plaza and 7
        // the terrace.
        boxes.add(new int[]{PLAZA_ORIGIN.m_123341_(), PLAZA_ORIGIN.m_123343_(), PLAZA_ORIGIN.m_123341_() + 12, PLAZA_ORIGIN.m_123343_() + 12});
        boxes.add(new int[]{TERRACE_X - 8, TERRACE_Z - 8, TERRACE_X + 8, TERRACE_Z + 8});
        for (int i = 0; i < boxes.size(); i++) {
            for (int j = i + 1; j < boxes.size(); j++) {
                int[] a = boxes.get(i), b = boxes.get(j);
                // Flags a pair unless two or more empty columns part them on x or z: maxX 10
                // beside minX 13 passes, while minX 12 fails.
                if (a[2] + 2 >= b[0] && b[2] + 2 >= a[0] && a[3] + 2 >= b[1] && b[3] + 2 >= a[1]) {
                    wrong.add("two parts of the village stand closer than two blocks: " + i + " and " + j);
                }
            }
        }
        if (HOUSES.size() != 6) {
            wrong.add("the village has not six houses (N7)");
        }
        for (int[] p : new int[][]{{SPRING_X, SPRING_Z, 86}, {PAD_X, PAD_Z, 22}}) {
            // Distance from the island centre plus the full blend radius (86 for the spring, 22
            // for the pad) must stay within 120, the smallest shoreline radius.
            double d = Math.hypot(p[0] - ISLAND_X, p[1] - ISLAND_Z) + p[2];
            if (d > 120.0) {
                wrong.add("the level ground at " + p[0] + "/" + p[1] + " reaches the island's shore");
            }
        }
        for (int[] t : TABLES) {
            double d = Math.hypot(t[0] - ISLAND_X, t[1] - ISLAND_Z);
            // Each table plus 3 blocks must stand beyond the shoreline at its own angle, and its
            // top must lie between 87 and 112.
            if (d - t[2] - 3 <= islandRadius(Math.atan2(t[1] - ISLAND_Z, t[0] - ISLAND_X)) || t[3] < SEA + 25 || t[3] > SEA + 50) {
                wrong.add("a rock table does not stand in the sea, 25-50 over the water: " + t[0] + "/" + t[1]);
            }
        }
        // Spot checks that these columns come out at exactly GROUND after rounding.
        if (ground(SPRING_X, SPRING_Z) != GROUND || ground(PAD_X, PAD_Z) != GROUND
                || ground(39, 0) != GROUND || ground(80, 0) != GROUND) {
            wrong.add("the village, Moori's terrace or the pad is not level at " + GROUND);
        }
        if (!onTerrace((int) Math.floor(MOORI_X), (int) Math.floor(MOORI_Z))
                || seat((int) Math.floor(MOORI_X), (int) Math.floor(MOORI_Z))) {
            wrong.add("Moori does not stand on his terrace, or on a seat");
        }
        // A far point at (400, 400) must be below sea level and the island centre above it.
        if (ground(400, 400) >= SEA || natural((int) ISLAND_X, (int) ISLAND_Z) <= SEA) {
            wrong.add("the open sea is land, or the island's middle is water");
        }
        // Scans cells -25 to 25, covering x and z from -250 to 259; trees on tables are exempt.
        for (int cx = -25; cx <= 25; cx++) {
            for (int cz = -25; cz <= 25; cz++) {
                Tree t = treeOfCell(cx, cz);
                if (t != null && table(t.x(), t.z()) == null && (!treeRoom(t.x(), t.z()) || t.base() <= SEA)) {
                    wrong.add("a tree stands in the village, on a path or in the water at " + t.x() + "/" + t.z());
                }
            }
        }
        int[] west = box(HOUSES.get(5));
        // Expected bounds from the worked example in box(): maxX -8, minZ -11, maxZ 11.
        if (west[2] != -8 || west[1] != -11 || west[3] != 11) {
            wrong.add("a house turned counter-clockwise does not stand west of its door: " + Arrays.toString(west));
        }
        return wrong;
    }
}
