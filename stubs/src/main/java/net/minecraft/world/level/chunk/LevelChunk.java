// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.chunk.LevelChunk (Minecraft can't be had here).
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A chunk of a level: a view onto the level's blocks within the column. */
public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final LevelChunkSection[] sections;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
        this.level = level;
        this.sections = new LevelChunkSection[level.m_151559_()];
        for (int i = 0; i < sections.length; i++)
            sections[i] = new LevelChunkSection(this, level.m_151568_(i));
    }

    public Level getLevel() { return level; }
    public Level m_62953_() { return getLevel(); }

    private BlockPos inside(BlockPos pos) {
        return new BlockPos(chunkPos.getMinBlockX() + (pos.m_123341_() & 15), pos.m_123342_(), chunkPos.getMinBlockZ() + (pos.m_123343_() & 15));
    }

    @Override
    public BlockState m_8055_(BlockPos pos) { return level.m_8055_(inside(pos)); }

    @Override
    public BlockEntity m_7702_(BlockPos pos) { return level.m_7702_(inside(pos)); }

    @Override
    public BlockState m_6978_(BlockPos pos, BlockState state, boolean moving) {
        BlockPos at = inside(pos);
        BlockState old = level.m_8055_(at);
        if (old == state) return null;
        // Writes through the level's setBlock, with flag 2 plus 64 when moving. The game's chunk
        // stores the state in its own section, and it is the level's setBlock that calls this
        // method.
        level.m_7731_(at, state, moving ? 64 | 2 : 2);
        setUnsaved(true);
        return old;
    }

    @Override
    public LevelChunkSection[] getSections() { return sections; }

    @Override
    public java.util.Set<BlockPos> getBlockEntitiesPos() {
        java.util.Set<BlockPos> out = new java.util.HashSet<>();
        for (BlockEntity be : level.blockEntities()) {
            BlockPos p = be.m_58899_();
            if ((p.m_123341_() >> 4) == chunkPos.x && (p.m_123343_() >> 4) == chunkPos.z) out.add(p);
        }
        return out;
    }

    public void removeBlockEntity(BlockPos pos) { level.removeBlockEntity(inside(pos)); }
    public void m_8114_(BlockPos pos) { removeBlockEntity(pos); }

    /** The block entities of this chunk by position. */
    public java.util.Map<BlockPos, BlockEntity> getBlockEntities() {
        // Builds a fresh map on each call by scanning all of the level's block entities; the
        // game's chunk returns its own live map.
        java.util.Map<BlockPos, BlockEntity> out = new java.util.HashMap<>();
        for (BlockPos p : getBlockEntitiesPos()) out.put(p, level.m_7702_(p));
        return out;
    }
    public java.util.Map<BlockPos, BlockEntity> m_62954_() { return getBlockEntities(); }

}
