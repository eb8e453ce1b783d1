// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.chunk.ChunkSource (Minecraft can't be had here).
package net.minecraft.world.level.chunk;

/** Where a level gets its chunks from. */
public abstract class ChunkSource {
    protected ChunkSource() {
    }

    /** The chunk at chunk coordinates, made when {@code load} is set; null when absent. */
    public abstract ChunkAccess m_7587_(int x, int z, ChunkStatus status, boolean load);

    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) { return m_7587_(x, z, status, load); }

    /** The full chunk if it is present (never loads). */
    public LevelChunk m_7131_(int x, int z) { return m_62227_(x, z, false); }

    /** The full chunk, loading it when {@code load} is set. */
    public LevelChunk m_62227_(int x, int z, boolean load) {
        ChunkAccess c = m_7587_(x, z, ChunkStatus.FULL, load);
        return c instanceof LevelChunk l ? l : null;
    }

    /** Whether the chunk is present. */
    public boolean m_5563_(int x, int z) { return m_7587_(x, z, ChunkStatus.FULL, false) != null; }
}
