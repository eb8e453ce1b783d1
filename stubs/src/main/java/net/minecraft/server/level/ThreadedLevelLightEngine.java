// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ThreadedLevelLightEngine (Minecraft can't be had here).
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** The server's light engine; lighting a chunk completes at once (no light is computed). */
public class ThreadedLevelLightEngine extends LevelLightEngine {
    /** Rechecks the light at a block; no light is kept here. */
    public void m_7174_(net.minecraft.core.BlockPos pos) {
    }

    public CompletableFuture<ChunkAccess> m_9353_(ChunkAccess chunk, boolean lit) {
        return CompletableFuture.completedFuture(chunk);
    }
}
