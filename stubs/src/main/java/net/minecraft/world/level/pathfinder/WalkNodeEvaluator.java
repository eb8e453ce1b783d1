// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.pathfinder.WalkNodeEvaluator (Minecraft can't be had here).
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

/** Walking: free space for the body, something solid to stand on. */
public class WalkNodeEvaluator extends NodeEvaluator {
    public WalkNodeEvaluator() {
    }

    @Override
    public boolean canStand(BlockGetter level, BlockPos pos, int height) {
        if (level.m_8055_(pos.m_7495_()).getCollisionShape(level, pos.m_7495_()).isEmpty()) return false;
        for (int i = 0; i < height; i++) {
            BlockPos p = pos.m_6630_(i);
            if (!level.m_8055_(p).getCollisionShape(level, p).isEmpty()) return false;
        }
        return true;
    }
}
