// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ChunkLevel (Minecraft can't be had here).
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkStatus;

/**
 * Chunk ticket levels: 33 is a fully loaded chunk, lower levels are more active (32 block
 * ticking, 31 entity ticking), higher levels hold chunks at earlier generation steps.
 */
public final class ChunkLevel {
    private static final int FULL_LEVEL = 33;

    private ChunkLevel() {
    }

    public static int m_287154_(FullChunkStatus status) {
        switch (status) {
            case ENTITY_TICKING: return FULL_LEVEL - 2;
            case BLOCK_TICKING: return FULL_LEVEL - 1;
            case FULL: return FULL_LEVEL;
            default: return FULL_LEVEL + 1;
        }
    }

    public static int m_287141_(ChunkStatus status) {
        return FULL_LEVEL + (ChunkStatus.f_62326_.m_62445_() - status.m_62445_());
    }
}
