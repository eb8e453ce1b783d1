// Stand-in for Forge's net.minecraftforge.common.util.BlockSnapshot (Forge can't be had here).
package net.minecraftforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

/** What stood at a block position before a change: the state and its block entity data. */
public class BlockSnapshot {
    private final ResourceKey<Level> dim;
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState replacedBlock;
    private final CompoundTag nbt;
    private final int flags;

    public BlockSnapshot(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos, BlockState state, CompoundTag nbt, int flags) {
        this.dim = dim;
        this.level = level;
        this.pos = pos.m_7949_();
        this.replacedBlock = state;
        this.nbt = nbt;
        this.flags = flags;
    }

    /** The block that stood there before. */
    public BlockState getReplacedBlock() {
        return replacedBlock;
    }

    public BlockPos getPos() {
        return pos;
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public ResourceKey<Level> getDimension() {
        return dim;
    }

    public CompoundTag getTag() {
        return nbt;
    }

    public int getFlag() {
        return flags;
    }
}
