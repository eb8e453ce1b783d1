// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.pathfinder.NodeEvaluator (Minecraft can't be had here).
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

/** Decides where a walker may stand. */
public abstract class NodeEvaluator {
    protected NodeEvaluator() {
    }

    /** Whether a walker of the given height may stand with its feet at {@code pos}. */
    public abstract boolean canStand(BlockGetter level, BlockPos pos, int height);
}
