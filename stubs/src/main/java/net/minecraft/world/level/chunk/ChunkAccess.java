// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.chunk.ChunkAccess (Minecraft can't be had here).
package net.minecraft.world.level.chunk;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** One chunk column: its position, structure starts and references, and flags. */
public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    private final Map<Structure, StructureStart> structureStarts = new HashMap<>();
    private final Map<Structure, LongSet> structureReferences = new HashMap<>();
    private final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    private boolean unsaved;
    private boolean lightCorrect;

    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor height) {
        this.chunkPos = pos;
        this.levelHeightAccessor = height;
    }

    public ChunkPos getPos() { return chunkPos; }
    public ChunkPos m_7697_() { return getPos(); }

    @Override
    public int m_141928_() { return levelHeightAccessor.m_141928_(); }

    @Override
    public int m_141937_() { return levelHeightAccessor.m_141937_(); }

    /** Sets a block of this chunk; returns the old state (null when nothing changed). */
    public abstract BlockState m_6978_(BlockPos pos, BlockState state, boolean moving);
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean moving) { return m_6978_(pos, state, moving); }

    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) {
        return heightmaps.computeIfAbsent(type, t -> new Heightmap(this, t));
    }

    /** The top counting block's y (one below the heightmap value) at local x, z. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // A heightmap not made yet is created unprimed here, so it does not reflect the chunk's
        // blocks; Minecraft primes a missing one from the blocks first.
        return getOrCreateHeightmapUnprimed(type).getFirstAvailable(x & 15, z & 15) - 1;
    }
    public int m_5885_(Heightmap.Types type, int x, int z) { return getHeight(type, x, z); }

    public StructureStart getStartForStructure(Structure s) { return structureStarts.get(s); }
    public StructureStart m_213652_(Structure s) { return getStartForStructure(s); }

    public void setStartForStructure(Structure s, StructureStart start) { structureStarts.put(s, start); unsaved = true; }
    public void m_213792_(Structure s, StructureStart start) { setStartForStructure(s, start); }

    public Map<Structure, StructureStart> getAllStarts() { return Collections.unmodifiableMap(structureStarts); }
    public Map<Structure, StructureStart> m_6633_() { return getAllStarts(); }

    public void setAllStarts(Map<Structure, StructureStart> starts) { structureStarts.clear(); structureStarts.putAll(starts); unsaved = true; }

    public LongSet getReferencesForStructure(Structure s) {
        LongSet set = structureReferences.get(s);
        return set == null ? new LongOpenHashSet() : set;
    }
    public LongSet m_213649_(Structure s) { return getReferencesForStructure(s); }

    public void addReferenceForStructure(Structure s, long chunk) {
        structureReferences.computeIfAbsent(s, k -> new LongOpenHashSet()).add(chunk);
        unsaved = true;
    }
    public void m_213843_(Structure s, long chunk) { addReferenceForStructure(s, chunk); }

    public Map<Structure, LongSet> getAllReferences() { return Collections.unmodifiableMap(structureReferences); }
    public Map<Structure, LongSet> m_62769_() { return getAllReferences(); }

    public void setUnsaved(boolean unsaved) { this.unsaved = unsaved; }
    public void m_8092_(boolean unsaved) { setUnsaved(unsaved); }

    public boolean isUnsaved() { return unsaved; }

    /**
     * Minecraft also marks the chunk unsaved when this flag is set, but this stub only stores it.
     */
    public void setLightCorrect(boolean correct) { this.lightCorrect = correct; }
    public void m_8094_(boolean correct) { setLightCorrect(correct); }

    public boolean isLightCorrect() { return lightCorrect; }

    public abstract LevelChunkSection[] getSections();
    public LevelChunkSection[] m_7103_() { return getSections(); }

    public LevelChunkSection getSection(int index) { return getSections()[index]; }
    public LevelChunkSection m_183278_(int index) { return getSection(index); }

    private long inhabitedTime;

    public long getInhabitedTime() { return inhabitedTime; }
    public long m_6319_() { return getInhabitedTime(); }

    public void setInhabitedTime(long t) { this.inhabitedTime = t; }

    /** Positions of the block entities in this chunk. */
    public abstract java.util.Set<BlockPos> getBlockEntitiesPos();
    public java.util.Set<BlockPos> m_5928_() { return getBlockEntitiesPos(); }

    /** Light sources are not tracked here; nothing to set up. */
    public void initializeLightSources() {
    }
    public void m_284190_() { initializeLightSources(); }

    /**
     * Every chunk reports FULL here; in Minecraft the method is abstract, and a proto chunk, for
     * example, reports the step it has reached.
     */
    public ChunkStatus getStatus() { return ChunkStatus.FULL; }
}
