package com.nornelio.dmzsparking.luud;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * The ground of Luud: flat ground round the castle in the middle, gentle swells blending in
 * beyond it, and needles rising out of the ground on a coarse grid away from the castle.
 */
public final class LuudLand extends Feature<NoneFeatureConfiguration> {
    public LuudLand() {
        super(NoneFeatureConfiguration.f_67815_);
    }

    static final int GROUND = 63;
    /** Flat radius of the castle's ground, in blocks from world origin. */
    static final int FLAT_R = 190;
    /** Width, in blocks past FLAT_R, over which the swells blend in. */
    static final int BLEND = 60;

    /** Deterministic 2D hash to unit, by integer mixing. */
    static double hash(int a, int b) {
        // The long constants force 64-bit arithmetic, so large cell or column coordinates do not
        // overflow in int.
        long h = a * 374761393L + b * 668265263L;
        h = (h ^ (h >>> 13)) * 1274126177L;
        h ^= h >>> 16;
        // Keeps the low 24 bits and divides by 2^24, so the result lies in [0, 1) and is never
        // negative.
        return (h & 0xFFFFFF) / 16777216.0D;
    }

    static double swells(int x, int z) {
        // Bounded by 1.1 + 0.8 = 1.9, so after rounding the surface stays within GROUND ± 2 (61 to
        // 65).
        return 1.1D * Math.sin(x * 0.045D) * Math.cos(z * 0.038D) + 0.8D * Math.sin((x - z) * 0.03D);
    }

    /** Surface height: flat inside FLAT_R, swells blending in over the next BLEND blocks. */
    static int height(int x, int z) {
        double r = Math.hypot(x, z);
        if (r < FLAT_R) return GROUND;
        // w is 0 at r = 190 and 1 from r = 250; at r = 220, w = 0.5. Starting from 0 means there
        // is no step at the flat edge.
        double w = Math.min(1.0D, (r - FLAT_R) / BLEND);
        return GROUND + (int) Math.round(w * swells(x, z));
    }

    /** One needle: center, radius, height, foot height, and whether it is ochre. */
    record Needle(int x, int z, int r, int tall, int foot, boolean ochre) {}

    static final int CELL = 64;

    /** The needle of one grid cell, or null. Pure, no world access - deterministic per cell. */
    static Needle needle(int cx, int cz) {
        // About 45% of cells grow a needle.
        if (hash(cx, cz) > 0.45D) return null; // not every cell grows one
        // The center sits 8 to 55 blocks into its 64-block cell. A needle reaches at most r + 3 =
        // 16 blocks, so it can spill only into the adjacent cells.
        int x = cx * CELL + 8 + (int) (hash(cx + 17, cz) * 48);
        int z = cz * CELL + 8 + (int) (hash(cx, cz + 29) * 48);
        // 190 + 72 = 262 lies past the end of the blend at 250, so needles stand only on fully
        // swelled ground.
        if (Math.hypot(x, z) < FLAT_R + 72) return null; // the castle's flat ground stays bare
        // Radius is 6 to 13 and height is 16 to 37.
        int r = 6 + (int) (hash(cx + 5, cz + 7) * 8);
        int tall = 16 + (int) (hash(cx + 11, cz + 3) * 22);
        // foot is the surface height at the center, so the stem starts at the local ground.
        return new Needle(x, z, r, tall, height(x, z), hash(cx + 2, cz + 9) < 0.5D);
    }

    /** {from, to} world-height span of one needle at column x,z, or null. */
    static int[] needleSpan(Needle n, int x, int z) {
        double d = Math.hypot(x - n.x, z - n.z);
        int top = n.foot + n.tall;
        if (d > n.r + 3) return null;
        int from = Integer.MAX_VALUE, to = Integer.MIN_VALUE;
        // Starting 3 below the foot sinks the stem where the ground under its width is lower than
        // at the center.
        for (int y = n.foot - 3; y < top; y++) { // the stem, tapering with height
            // Levels below the foot use the full 1.25r. For r = 8 the width narrows from 10 at the
            // foot toward 7.2 at the top.
            if (d <= n.r * (1.25D - 0.35D * Math.max(0, y - n.foot) / n.tall)) {
                from = Math.min(from, y);
                to = Math.max(to, y);
            }
        }
        for (int y = top; y < top + 3; y++) { // the cap, narrowing by a block per level
            // The cap's radius is r + 3 on its first level, then r + 2, then r + 1.
            if (d <= n.r + 3 - (y - top)) {
                from = Math.min(from, y);
                to = Math.max(to, y);
            }
        }
        // The hash is keyed on the column, so neighboring chunks agree on the drop. The drop is 0
        // to 3 blocks below top - 1.
        if (d > n.r + 1 && hash(x * 7, z * 13) < 0.4D) // some columns under the cap's rim hang a little lower
            from = Math.min(from, top - 1 - (int) (hash(x * 3, z * 5) * 4));
        // from > to means no level of the column matched.
        return from > to ? null : new int[]{from, to};
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.m_159774_();
        if (level.m_6018_().m_46472_() != Luud.LUUD) return false;
        ChunkPos chunk = new ChunkPos(context.m_159777_());
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int x = chunk.m_45604_(); x <= chunk.m_45608_(); x++) {
            for (int z = chunk.m_45605_(); z <= chunk.m_45609_(); z++) {
                int top = height(x, z);

                // Ground column from y = 1 up to the surface; noise patches vary the top block.
                double patch = Math.sin(x * 0.11D + 1.0D) * Math.cos(z * 0.09D)
                        + 0.5D * Math.sin((x + z) * 0.05D);
                BlockState surface = patch > 0.9D ? Blocks.f_49993_.m_49966_()
                        : patch < -0.9D ? Blocks.f_50352_.m_49966_()
                        : Blocks.f_50288_.m_49966_();
                // The column starts at y = 1, so y = 0 is never written.
                for (int y = 1; y <= top; y++) {
                    BlockState s = y == top ? surface
                            : y > top - 4 ? Blocks.f_50288_.m_49966_()
                            : Blocks.f_50352_.m_49966_();
                    // Flag 2 sends the change to clients without neighbor updates.
                    level.m_7731_(at.m_122178_(x, y, z), s, 2);
                }

                // Needles: one can reach over its cell's border, so check the nine cells round this one.
                int cx0 = Math.floorDiv(x, CELL), cz0 = Math.floorDiv(z, CELL);
                for (int cx = cx0 - 1; cx <= cx0 + 1; cx++) {
                    for (int cz = cz0 - 1; cz <= cz0 + 1; cz++) {
                        Needle n = needle(cx, cz);
                        int[] span = n == null ? null : needleSpan(n, x, z);
                        if (span == null) continue;
                        BlockState s = n.ochre ? Blocks.f_50291_.m_49966_()
                                : Blocks.f_50288_.m_49966_();
                        // The stem's part at or below the ground is skipped so it never overwrites
                        // the ground column.
                        for (int y = Math.max(span[0], top + 1); y <= span[1]; y++) // only above the ground
                            level.m_7731_(at.m_122178_(x, y, z), s, 2);
                    }
                }
            }
        }
        return true;
    }

    public static List<String> selfTest() {
        List<String> out = new ArrayList<>();
        // The castle's ground is flat.
        for (int[] p : new int[][]{{0, 0}, {111, 111}, {-112, 40}, {0, 129}}) {
            if (height(p[0], p[1]) != GROUND)
                out.add("luud land: the castle's ground is not flat at " + p[0] + "/" + p[1]);
        }
        // The blend starts exactly where the flat ground ends - no cliff on either side.
        int jump = 0;
        // Walks z = 3 from x = 188 to 251, across the flat edge and the whole blend. Each step
        // between neighbors may be at most 1.
        for (int x = FLAT_R - 2; x < FLAT_R + BLEND + 2; x++)
            jump = Math.max(jump, Math.abs(height(x + 1, 3) - height(x, 3)));
        if (jump > 1) out.add("luud land: the flat ground's edge has a step of " + jump);

        int needles = 0;
        boolean nearCastle = false;
        for (int cx = -20; cx <= 20; cx++) for (int cz = -20; cz <= 20; cz++) {
            Needle n = needle(cx, cz);
            if (n != null) {
                needles++;
                // Checks against 250, which every needle clears because needles need 262.
                nearCastle |= Math.hypot(n.x, n.z) < FLAT_R + 60;
            }
        }
        if (needles < 50 || nearCastle)
            out.add("luud land: " + needles + " needles round the middle, or one on the castle's flat ground");

        // A needle has a stem from just below its foot and a cap over its rim.
        Needle probe = new Needle(0, 0, 4, 20, 63, true);
        // For the probe, the rim column at x = 6 has d = 6. That is past r + 1 = 5 but inside the
        // cap's first radius of 7.
        int[] stem = needleSpan(probe, 0, 0), rim = needleSpan(probe, probe.r + 2, 0);
        // A foot of 63 puts the stem's bottom at 60. The top is 63 + 20 = 83, which the rim column
        // must reach down to.
        if (stem == null || stem[0] != GROUND - 3 || stem[1] < GROUND + 20
                || rim == null || rim[0] > GROUND + 20)
            out.add("luud land: a needle has no stem from its foot or no cap over its rim");
        return out;
    }
}
