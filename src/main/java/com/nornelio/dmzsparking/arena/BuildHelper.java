package com.nornelio.dmzsparking.arena;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Places a city plan into an already generated chunk.
 */
public final class BuildHelper {

    /**
     * Since y stays below plan.height(), no placed block ever sits at this lid, so carries stays
     * false.
     */
    public static final int WHOLE = Integer.MAX_VALUE;

    private BuildHelper() {}

    /**
     * Places everything a plan shows for the given chunk.
     *
     * <p>Afterwards air gaps in each column are filled upwards from the column's lowest
     * placed block, using that block's state, up to the lid or the column's top.
     *
     * @param chunk   the chunk to build into
     * @param path    path of the plan
     * @param cornerX world X of the plan's corner
     * @param cornerY world Y of the plan's corner
     * @param cornerZ world Z of the plan's corner
     * @param lid     plan level up to which columns may be filled; {@link #WHOLE} for no limit
     * @return number of blocks placed
     */
    public static int set(ChunkAccess chunk, String path, int cornerX, int cornerY, int cornerZ, int lid) {
        CityPlan plan = CityPlan.fetchOne(path);
        if (plan == null) {
            return 0;
        }

        ChunkPos pos = chunk.m_7697_();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        int placed = 0;

        // Column arrays indexed x * 16 + z. For example, x 2, z 5 gives 37.
        int[] bottom = new int[16 * 16];
        int[] top = new int[16 * 16];
        BlockState[] blockKind = new BlockState[16 * 16];
        boolean[] carries = new boolean[16 * 16];
        // -1 means no block has been placed in the column yet.
        Arrays.fill(bottom, -1);
        Arrays.fill(top, -1);

        for (int y = 0; y < plan.height(); y++) {
            for (int z = 0; z < 16; z++) {
                int pz = pos.m_45605_() + z - cornerZ;
                if (pz < 0 || pz >= plan.length()) {
                    continue;
                }

                // px is the plan column under the chunk's X 0. For example, chunk X 32 and corner
                // 40 give px -8 and begin 8. A begin of 16 or more means the plan starts past this
                // chunk.
                int px = pos.m_45604_() - cornerX;
                int begin = Math.max(0, -px);
                if (begin >= 16) {
                    continue;
                }

                // The line is read in order from column px + begin. Every x must call nextOne, air
                // included, to keep entries aligned.
                CityPlan.Line line = plan.line(y, pz, px + begin);

                for (int x = begin; x < 16; x++) {
                    if (px + x >= plan.width()) {
                        break;
                    }

                    BlockState state = line.nextOne();
                    if (state == null || state.m_60795_()) {
                        // Air and missing entries leave the world as it is.
                        continue;
                    }

                    at.m_122178_(pos.m_45604_() + x, cornerY + y, pos.m_45605_() + z);
                    chunk.m_6978_(at, state, false);
                    placed++;

                    int column = x * 16 + z;
                    // y only increases, so the first block placed in a column is its lowest and
                    // sets the fill state.
                    if (bottom[column] < 0) {
                        bottom[column] = y;
                        blockKind[column] = state;
                    }
                    top[column] = y;
                    if (y == lid) {
                        carries[column] = true;
                    }
                }
            }
        }

        if (placed == 0) {
            return 0;
        }

        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int i = x * 16 + z;
                if (bottom[i] < 0 || blockKind[i] == null) {
                    continue;
                }

                int upTo;
                // With WHOLE the fill goes to the column top. A column with a block at the lid
                // fills up to the lid.
                if (lid == WHOLE || carries[i]) {
                    upTo = lid == WHOLE ? top[i] : lid;
                } else if (top[i] >= lid && bottom[i] <= lid) {
                    // Spans the lid level but has no block there: leave the gap open.
                    continue;
                } else {
                    upTo = top[i];
                }

                if (upTo <= bottom[i]) {
                    continue;
                }

                // Fills strictly between bottom and upTo and replaces only air. For example,
                // bottom 2 and upTo 6 fills 3 to 5.
                for (int y = bottom[i] + 1; y < upTo; y++) {
                    at.m_122178_(pos.m_45604_() + x, cornerY + y, pos.m_45605_() + z);
                    if (chunk.m_8055_(at).m_60795_()) {
                        chunk.m_6978_(at, blockKind[i], false);
                        placed++;
                    }
                }
            }
        }

        return placed;
    }
}
