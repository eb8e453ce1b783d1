package com.nornelio.dmzsparking.farworld;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Restores parts of Yardrat's seam cells that still stand exactly as
 * generated, replacing them part by part and logging each mended part.
 */
final class YardratMend {

    private static List<List<int[]>> parts; // built once, on the first sweep
    private YardratMend() {
    }

    // The logged part names, by part index (as built in parts()).
    private static final String[] NAMES = {
            "the ramp's head row", "the rim's rail", "the rail's last column by the start terrace",
            "the start terrace's rail", "the platform's rail"};

    /**
     * The seam cells split into the ramp's head row, the rim's rail, the
     * rail's last column, the start terrace's rail and the platform's rail.
     */
    private static List<List<int[]>> parts() {
        if (parts == null) {
            List<int[]> head = new ArrayList<>();
            List<int[]> rail = new ArrayList<>();
            List<int[]> last = new ArrayList<>();
            List<int[]> start = new ArrayList<>();
            List<int[]> pad = new ArrayList<>();
            for (int[] c : YardratPlan.seamCells()) {
                (YardratPlan.onStart(c[0], c[2]) ? start
                        : YardratPlan.onPad(c[0], c[2]) && YardratPlan.deckRail(c[0], c[2])
                        ? pad
                        : c[2] == -21 && Math.abs(c[0] - YardratLand.PAD_X) <= 5
                        ? head : c[0] == 59 ? last : rail).add(c);
            }
            parts = java.util.List.of(head, rail, last, start, pad);
        }
        return parts;
    }

    /**
     * For each part whose cells are all loaded, free of players and still as
     * generated, places the part's mended blocks and logs it; any other part
     * is left alone.
     */
    static void mend(ServerLevel level) {
        BlockState[] palette = YardratLand.states();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // Each part is all or nothing: one unloaded, occupied or changed cell skips the whole part
        // for this sweep.
        for (int i = 0; i < parts().size(); i++) {
            List<int[]> part = parts().get(i);
            boolean intact = true;
            for (int[] c : part) {
                // A cell is {x, y, z, generated code, mended code}.
                at.m_122178_(c[0], c[1], c[2]);
                // Loading is checked first, so an unloaded cell is never read; the player box is
                // the cell's own block.
                if (!level.m_46749_(at)
                        || !level.m_45976_(net.minecraft.world.entity.player.Player.class,
                                new net.minecraft.world.phys.AABB(at)).isEmpty()
                        || !was(level.m_8055_(at), c[3], palette)) {
                    intact = false;
                    break;
                }
            }
            if (!intact) {
                continue;
            }
            for (int[] c : part) {
                // Flag 3, unlike generation's 2, also updates neighbours. A later sweep mends the
                // part again only if these blocks still pass was() for the generated codes.
                level.m_7731_(at.m_122178_(c[0], c[1], c[2]), palette[c[4]], 3);
            }
            com.nornelio.dmzsparking.DMZSparking.LOGGER.info(
                    "[FarWorlds] Yardrat: {} still as generated - mended ({} blocks).", NAMES[i], part.size());
        }
    }

    /**
     * Whether a cell still holds what was generated there: air must be air,
     * codes 28 and 29 may also be air, grass and dirt count as each other,
     * anything else must be the same block.
     */
    private static boolean was(BlockState now, int code, BlockState[] palette) {
        // Only the block is compared, never its state properties.
        if (code == 1) {
            return now.m_60795_();
        }
        if (code == 28 || code == 29) {
            return now.m_60795_() || now.m_60713_(palette[code].m_60734_());
        }
        // Grass and dirt pass for each other, so grass that has turned to dirt, or dirt to grass,
        // still counts as generated.
        if (code == 8 || code == 9) {
            return now.m_60713_(Blocks.f_50440_) || now.m_60713_(Blocks.f_50493_);
        }
        return now.m_60713_(palette[code].m_60734_());
    }
}
