package com.nornelio.dmzsparking.beehay;

import com.nornelio.dmzsparking.block.SparkingBlocks;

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
 * How Beehay looks: a flat middle of radius {@link #FLAT_R}, and round it a rough field of swells and craters
 * that ramps up over {@link #BLEND} blocks.
 */
public final class BeehayLand extends Feature<NoneFeatureConfiguration> {

    /** Ground level of the flat middle. */
    static final int GROUND = 63;

    /** Radius of the flat middle. */
    static final int FLAT_R = 200;

    /** Width of the ramp from the flat middle to the full roughness of the field. */
    static final int BLEND = 60;

    /** Size of one crater cell. */
    static final int CELL = 58;

    public BeehayLand() {
        super(NoneFeatureConfiguration.CODEC);
    }

    /** Deterministic hash of two ints, in [0, 1). */
    static double hash(int a, int b) {
        // Multiplying by large odd constants spreads neighbouring cells apart before the xor-shift
        // mixing.
        long h = a * 374761393L + b * 668265263L;
        h = (h ^ (h >>> 13)) * 1274126177L;
        h ^= h >>> 16;
        // The low 24 bits divided by 2^24 give [0, 1); the largest, 0xFFFFFF, gives 0.99999994.
        return (h & 0xFFFFFFL) / 1.6777216E07;
    }

    /** Broad swells of the ground. */
    static double swells(int x, int z) {
        // Amplitudes add up to at most 9.2 blocks above or below.
        return 5.0 * Math.sin(x * 0.021) * Math.cos(z * 0.018)
             + 3.0 * Math.sin((x - z) * 0.031)
             + 1.2 * Math.sin(x * 0.09 + z * 0.07);
    }

    /** Depth of the deepest crater at this spot, from the cell and its neighbours; negative on a raised rim. */
    static double crater(int x, int z) {
        double bestDepth = 0;
        int cx0 = Math.floorDiv(x, CELL), cz0 = Math.floorDiv(z, CELL);
        for (int cx = cx0 - 1; cx <= cx0 + 1; cx++)
        for (int cz = cz0 - 1; cz <= cz0 + 1; cz++) {
            // Cells above 0.62 are skipped, so about 38% of cells have no crater.
            if (hash(cx, cz) > 0.62) continue;   // cell without a crater
            // The centre sits 20% to 80% into the cell, 11.6 to 46.4 blocks from its edge.
            double mx = cx * CELL + CELL * (0.2 + 0.6 * hash(cx + 17, cz));
            double mz = cz * CELL + CELL * (0.2 + 0.6 * hash(cx, cz + 29));
            // Radius 8 to 24; with the rim at 1.25 times that, a crater reaches at most 30 blocks,
            // so the 3x3 neighbour cells cover every crater that can touch this column.
            double rad = 8 + 16 * hash(cx + 5, cz + 7);
            double t = Math.hypot(x - mx, z - mz) / rad;
            // The bowl is deepest at the centre, 0.9 times the radius, 7.2 to 21.6 blocks; a rim
            // only counts where no bowl was found yet, and a later bowl still wins through max.
            if (t < 1) bestDepth = Math.max(bestDepth, (1 - t * t * t) * rad * 0.9);   // bowl
            else if (t < 1.25 && bestDepth == 0) bestDepth = -2.5 * (1.25 - t) / 0.25; // raised rim
        }
        // A negative result raises the ground, since height subtracts it.
        return bestDepth;
    }

    /** Surface height at a column. */
    static int height(int x, int z) {
        double r = Math.hypot(x, z);
        if (r < FLAT_R) return GROUND;
        // ramp runs from 0 at r = 200 to 1 at r = 260; at r = 230 with no swell or crater the
        // surface is 63 + 0.5 * 10 = 68.
        double ramp = Math.min(1.0, (r - FLAT_R) / BLEND);
        return GROUND + (int) Math.round(ramp * (swells(x, z) + 10.0 - crater(x, z)));
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.level();
        // ResourceKey.create interns its keys, so the reference comparison matches the Beehay
        // dimension; other dimensions get nothing.
        if (level.getLevel().dimension() != Beehay.BEEHAY) return false;

        ChunkPos cp = new ChunkPos(ctx.origin());
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = cp.getMinBlockX(); x <= cp.getMaxBlockX(); x++)
        for (int z = cp.getMinBlockZ(); z <= cp.getMaxBlockZ(); z++) {
            int top = height(x, z);
            // Broad, soft patches of calcite on the surface.
            double strata = Math.sin(x * 0.06 + 1.5 * Math.sin(z * 0.05))
                          + Math.sin(z * 0.07 + 1.5 * Math.sin(x * 0.04));
            BlockState rock = SparkingBlocks.BEEHAY_ROCK.get().defaultBlockState();
            // The two sines reach at most 2, so only the peaks above 1.55 get calcite.
            BlockState surf = strata > 1.55 ? Blocks.CALCITE.defaultBlockState() : rock;
            // y = 0 is never set; the top block is the surface, the next three are rock,
            // everything below is dark rock.
            for (int y = 1; y <= top; y++) {
                BlockState s = y == top ? surf
                    : y > top - 4 ? rock : SparkingBlocks.BEEHAY_ROCK_DARK.get().defaultBlockState();
                // Flag 2 sends the change to clients without neighbour block updates.
                level.setBlock(p.set(x, y, z), s, 2);
            }
        }
        return true;
    }

    public static List<String> selfTest() {
        List<String> out = new ArrayList<>();
        // All four points lie inside radius 200; 140/140 is about 198 and 0/199 is just inside the
        // edge.
        for (int[] q : new int[][]{{0, 0}, {140, 140}, {-180, 40}, {0, 199}}) {
            if (height(q[0], q[1]) != GROUND)
                out.add("beehay land: the mound's ground is not flat at " + q[0] + "/" + q[1]);
        }
        boolean crat = false;
        // A coarse 9 by 11 grid; the outer condition and the inner break stop the search at the
        // first crater deeper than 8.
        for (int x = -2000; x <= 2000 && !crat; x += 9)
            for (int z = -2000; z <= 2000; z += 11)
                if (crater(x, z) > 8) { crat = true; break; }
        if (!crat) out.add("beehay land: no deep crater in 2000 blocks round the middle");
        return out;
    }
}
