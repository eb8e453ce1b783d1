// Stand-in for a levelgen-package NoiseColumn as the mod names it (a generated column; same as net.minecraft.world.level.NoiseColumn).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

/** One column of generated blocks from a min y up (the mod names this package's spelling). */
public class NoiseColumn extends net.minecraft.world.level.NoiseColumn {
    public NoiseColumn(int minY, BlockState[] column) {
        super(minY, column);
    }
}
