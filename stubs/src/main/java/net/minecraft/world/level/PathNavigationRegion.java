// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.PathNavigationRegion (Minecraft can't be had here).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A box of a level for path finding: the level's blocks inside, air outside. */
public class PathNavigationRegion implements BlockGetter {
    protected final Level level;
    private final BlockPos from;
    private final BlockPos to;

    public PathNavigationRegion(Level level, BlockPos from, BlockPos to) {
        this.level = level;
        this.from = from;
        this.to = to;
    }

    /**
     * Tests x and z against the box itself; the game's region keeps whole chunks covering the box,
     * so blocks past the box's edge inside those chunks still read as the level's there.
     */
    private boolean inside(BlockPos p) {
        return p.m_123341_() >= Math.min(from.m_123341_(), to.m_123341_()) && p.m_123341_() <= Math.max(from.m_123341_(), to.m_123341_())
                && p.m_123343_() >= Math.min(from.m_123343_(), to.m_123343_()) && p.m_123343_() <= Math.max(from.m_123343_(), to.m_123343_());
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return inside(pos) ? level.m_8055_(pos) : Blocks.AIR.defaultBlockState();
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) { return inside(pos) ? level.m_7702_(pos) : null; }

    @Override
    public int m_141928_() { return level.m_141928_(); }

    @Override
    public int m_141937_() { return level.m_141937_(); }
}
