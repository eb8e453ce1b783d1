/*
 * Fills one chunk of the Yardrat dimension per call as a world-generation feature. For each column
 * it asks YardratPlan for an array of block codes indexed by height, then writes every non-zero
 * code using a palette that is built once and maps codes to block states. Code 41 water also gets
 * a scheduled fluid tick after it is placed. The class re-exports the plan's layout constants and
 * tables and hands the start and keep-off checks to the plan; YardratMend reuses the same palette
 * to compare and restore blocks.
 */
package com.nornelio.dmzsparking.farworld;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Builds Yardrat chunk by chunk from {@link YardratPlan}: each column's codes
 * are read from the plan and written with the palette from {@link #states()}.
 */
public final class YardratLand extends Feature<NoneFeatureConfiguration> {

    static final int FLOOR = 60;
    static final int UPPER = 78;
    static final int PAD_X = 0, PAD_Z = -34;
    static final int PAD_R = 13, PAD_TOP = 79;
    static final int HALL_FLOOR = 79;
    static final double PYBARA_X = 42.5;
    static final double PYBARA_Y = 80.0;
    static final double PYBARA_Z = -76.5;
    static final float PYBARA_YAW = 0.0F;
    static final double START_X = 66.5;
    static final double START_Y = 80.0;
    static final double START_Z = -23.5;
    static final double START_R = 2.0;
    /** Yaw a yardrat faces, taken from its table entry. */
    static float yardratYaw(double[] yardrat) {
        // Each entry must have at least six elements, and index 5 is narrowed from double to
        // float.
        return (float) yardrat[5];
    }
    /**
     * These names point to the plan's own arrays and do not copy them, so both classes see the
     * same contents.
     */
    static final int[][] PILLARS = YardratPlan.PILLARS;
    static final double[][] YARDRATS = YardratPlan.YARDRATS;

    public YardratLand() {
        // The feature takes no configuration, so the codec for the empty configuration is passed
        // up.
        super(NoneFeatureConfiguration.f_67815_);
    }

    static boolean onStart(int x, int z) {
        return YardratPlan.onStart(x, z);
    }

    public static boolean shipKeepOff(int x, int z) {
        return YardratPlan.shipKeepOff(x, z);
    }

    // Palette indexed by the plan's block codes; built once.
    private static BlockState[] states;

    private static BlockState slab(net.minecraft.world.level.block.Block block,
                                   net.minecraft.world.level.block.state.properties.SlabType part) {
        return block.m_49966_()
                .m_61124_(net.minecraft.world.level.block.SlabBlock.f_56353_, part);
    }

    static BlockState[] states() {
        if (states == null) {
            // Size 43 covers codes 0 to 42. Index 0 is left null, and placement never reads it
            // because code 0 is skipped. Codes 40 to 42 are filled further down, out of numeric
            // order.
            BlockState[] s = new BlockState[43];
            s[1] = Blocks.f_50016_.m_49966_();
            s[2] = Blocks.f_50069_.m_49966_();
            s[3] = Blocks.f_152550_.m_49966_();
            s[4] = Blocks.f_152496_.m_49966_();
            s[5] = Blocks.f_152497_.m_49966_();
            s[6] = Blocks.f_152597_.m_49966_();
            s[7] = Blocks.f_152555_.m_49966_();
            s[8] = Blocks.f_50440_.m_49966_();
            s[9] = Blocks.f_50493_.m_49966_();
            s[10] = Blocks.f_50129_.m_49966_();
            s[11] = Blocks.f_49994_.m_49966_();
            s[12] = Blocks.f_49990_.m_49966_();
            s[13] = Blocks.f_49990_.m_49966_()
                    .m_61124_(net.minecraft.world.level.block.LiquidBlock.f_54688_, 8);
            // Shallow water (level 1), ticked once when placed.
            s[41] = Blocks.f_49990_.m_49966_()
                    .m_61124_(net.minecraft.world.level.block.LiquidBlock.f_54688_, 1);
            s[14] = Blocks.f_50290_.m_49966_();
            s[15] = Blocks.f_50298_.m_49966_();
            s[16] = Blocks.f_50472_.m_49966_();
            s[17] = slab(Blocks.f_50650_, SlabType.BOTTOM);
            s[40] = slab(Blocks.f_50650_, SlabType.TOP);
            s[18] = Blocks.f_50471_.m_49966_();
            s[19] = slab(Blocks.f_50649_, SlabType.BOTTOM);
            s[20] = Blocks.f_152507_.m_49966_();
            s[21] = slab(Blocks.f_152567_, SlabType.BOTTOM);
            s[22] = Blocks.f_50207_.m_49966_();
            s[23] = Blocks.f_50203_.m_49966_();
            s[24] = Blocks.f_50492_.m_49966_();
            s[25] = Blocks.f_50281_.m_49966_();
            s[42] = slab(Blocks.f_50646_, SlabType.BOTTOM);
            // Persistent, so the leaves never decay.
            s[26] = Blocks.f_50050_.m_49966_()
                    .m_61124_(net.minecraft.world.level.block.LeavesBlock.f_54419_, true);
            s[27] = Blocks.f_50009_.m_49966_();
            s[28] = Blocks.f_50034_.m_49966_();
            s[29] = Blocks.f_50035_.m_49966_();
            s[30] = Blocks.f_50681_.m_49966_();
            s[31] = Blocks.f_50615_.m_49966_();
            s[32] = Blocks.f_50545_.m_49966_();
            s[33] = Blocks.f_50006_.m_49966_()
                    .m_61124_(net.minecraft.world.level.block.RotatedPillarBlock.f_55923_,
                            net.minecraft.core.Direction.Axis.X);
            s[34] = Blocks.f_220861_.m_49966_();
            s[35] = Blocks.f_50184_.m_49966_();
            s[36] = Blocks.f_50301_.m_49966_();
            s[37] = Blocks.f_50542_.m_49966_();
            s[38] = Blocks.f_50346_.m_49966_();
            s[39] = Blocks.f_50336_.m_49966_();
            // The field is set only after every entry is filled, so a later call in the same
            // thread never gets a partly built palette.
            states = s;
        }
        return states;
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.m_159774_();
        // Any other dimension returns false with nothing placed.
        if (level.m_6018_().m_46472_() != FarWorlds.YARDRAT) {
            return false;
        }
        BlockState[] palette = states();
        net.minecraft.world.level.ChunkPos chunk = new net.minecraft.world.level.ChunkPos(context.m_159777_());
        YardratPlan.Area area = new YardratPlan.Area(chunk.f_45578_, chunk.f_45579_);
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // One buffer is reused for all 256 columns of the chunk and is overwritten by each
        // YardratPlan.column call. Its 320 slots are indexed by y from 0 to 319.
        int[] column = new int[320];
        // The chunk's minimum and maximum block coordinates are inclusive, so x runs over 16
        // values, for example 16 to 31 for chunk x 1.
        for (int x = chunk.m_45604_(); x <= chunk.m_45608_(); x++) {
            for (int z = chunk.m_45605_(); z <= chunk.m_45609_(); z++) {
                YardratPlan.column(area, x, z, column);
                // The loop starts at 1, so y 0 is never written whatever the plan holds there.
                for (int y = 1; y < 320; y++) {
                    int code = column[y];
                    // Code 0 leaves the existing block as it is, while code 1 writes air
                    // explicitly and carves out whatever was generated before.
                    if (code != 0) {
                        // Flag 2 sends the change to clients without neighbour updates. The
                        // mutable position is reset for each cell and passed in directly.
                        level.m_7731_(at.m_122178_(x, y, z), palette[code], 2);
                        // Shallow water gets a scheduled tick so it starts flowing.
                        if (code == 41) {
                            // An immutable copy is scheduled because the mutable position changes
                            // on the next step. The water tick fires after a delay of one tick.
                            level.m_186469_(at.m_7949_(),
                                    net.minecraft.world.level.material.Fluids.f_76193_, 1);
                        }
                    }
                }
            }
        }
        // Returns true even when every code in the chunk was 0.
        return true;
    }

    /** Runs the plan's self-check in DevMode; otherwise logs and returns an empty list. */
    static java.util.List<String> check() {
        // Outside DevMode the plan's check is skipped entirely, and the empty list reports no
        // problems.
        if (!com.nornelio.dmzsparking.dev.DevMode.on()) {
            com.nornelio.dmzsparking.DMZSparking.LOGGER.info(
                    "[SelfTest] far worlds: Yardrat's ways, doors and pillars are walked "
                            + "at build time (yardratWays); here only in DevMode.");
            return java.util.List.of();
        }
        return YardratPlan.check();
    }
}
