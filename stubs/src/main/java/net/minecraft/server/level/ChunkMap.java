// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ChunkMap (Minecraft can't be had here).
package net.minecraft.server.level;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

/** The chunk storage of a level. Nothing is stored on disk here, so reads find nothing. */
public class ChunkMap {
    /** Reads a chunk's saved data. */
    public CompletableFuture<Optional<CompoundTag>> m_223454_(ChunkPos pos) {
        return CompletableFuture.completedFuture(Optional.empty());
    }
}
