// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.StructureManager (Minecraft can't be had here).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureCheckResult;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** Structure questions about a level, answered from the starts and references its chunks hold. */
public class StructureManager {
    private final LevelAccessor level;
    private final boolean generateStructures;

    public StructureManager(LevelAccessor level, boolean generateStructures) {
        this.level = level;
        this.generateStructures = generateStructures;
    }

    public StructureManager(LevelAccessor level) {
        this(level, true);
    }

    public boolean shouldGenerateStructures() { return generateStructures; }

    /** The valid starts of structures passing {@code test} referenced by the chunk (or whose box is over it). */
    public List<StructureStart> startsForStructure(ChunkPos chunk, Predicate<Structure> test) {
        List<StructureStart> out = new ArrayList<>();
        Map<Structure, LongSet> refs = level.m_6325_(chunk.x, chunk.z).getAllReferences();
        for (Map.Entry<Structure, LongSet> e : refs.entrySet()) {
            if (!test.test(e.getKey())) continue;
            for (long home : e.getValue()) {
                StructureStart s = level.m_6325_(ChunkPos.getX(home), ChunkPos.getZ(home)).getStartForStructure(e.getKey());
                if (s != null && s.isValid() && !out.contains(s)) out.add(s);
            }
        }
        StructureStart own;
        for (Map.Entry<Structure, StructureStart> e : level.m_6325_(chunk.x, chunk.z).getAllStarts().entrySet()) {
            own = e.getValue();
            if (test.test(e.getKey()) && own.isValid() && !out.contains(own)) out.add(own);
        }
        // A start seated farther from its own chunk than references reach (a town the mod seats away) is found over its box.
        if (level instanceof net.minecraft.server.level.ServerLevel server)
            for (StructureStart over : server.m_7726_().startsOver(chunk))
                if (test.test(over.getStructure()) && !out.contains(over)) out.add(over);
        return out;
    }
    public List<StructureStart> m_220477_(ChunkPos chunk, Predicate<Structure> test) { return startsForStructure(chunk, test); }

    /** The valid starts of the structure referenced by the section's chunk. */
    public List<StructureStart> startsForStructure(net.minecraft.core.SectionPos section, Structure structure) {
        return startsForStructure(new ChunkPos(section.m_123170_(), section.m_123222_()), s -> s == structure);
    }
    public List<StructureStart> m_220504_(net.minecraft.core.SectionPos section, Structure structure) {
        return startsForStructure(section, structure);
    }

    /** Structures referenced by the chunk holding {@code pos}, with their referencing chunks. */
    public Map<Structure, LongSet> getAllStructuresAt(BlockPos pos) {
        ChunkAccess c = level.m_46865_(pos);
        return new HashMap<>(c.getAllReferences());
    }
    public Map<Structure, LongSet> m_220522_(BlockPos pos) { return getAllStructuresAt(pos); }

    /** The start of the structure whose box holds {@code pos} (the invalid start when none). */
    public StructureStart getStructureAt(BlockPos pos, Structure structure) {
        for (StructureStart s : startsForStructure(new ChunkPos(pos), t -> t == structure))
            if (s.getBoundingBox().isInside(pos)) return s;
        return StructureStart.INVALID_START;
    }
    public StructureStart m_220494_(BlockPos pos, Structure structure) { return getStructureAt(pos, structure); }

    /** The start of the structure one of whose pieces holds {@code pos} (the invalid start when none). */
    public StructureStart getStructureWithPieceAt(BlockPos pos, Structure structure) {
        for (StructureStart s : startsForStructure(new ChunkPos(pos), t -> t == structure))
            for (StructurePiece p : s.getPieces())
                if (p.getBoundingBox().isInside(pos)) return s;
        return StructureStart.INVALID_START;
    }
    public StructureStart m_220524_(BlockPos pos, Structure structure) { return getStructureWithPieceAt(pos, structure); }

    /** As above, for the structure registered under {@code key} (looked up in the level's registries). */
    public StructureStart getStructureWithPieceAt(BlockPos pos, ResourceKey<Structure> key) {
        ResourceLocation want = key.m_135782_();
        for (Structure s : getAllStructuresAt(pos).keySet()) {
            ResourceLocation id = level instanceof Level l ? l.m_9598_().m_175515_(Registries.f_256944_).m_7981_(s) : null;
            if (want.equals(id)) {
                StructureStart start = getStructureWithPieceAt(pos, s);
                if (start.isValid()) return start;
            }
        }
        return StructureStart.INVALID_START;
    }
    public StructureStart m_220488_(BlockPos pos, ResourceKey<Structure> key) { return getStructureWithPieceAt(pos, key); }

    /** Whether the chunk holds a start of the structure (chunks are all present here, so never "load needed"). */
    public StructureCheckResult checkStructurePresence(ChunkPos chunk, Structure structure, boolean skipKnown) {
        StructureStart s = level.m_6325_(chunk.x, chunk.z).getStartForStructure(structure);
        return s != null && s.isValid() ? StructureCheckResult.START_PRESENT : StructureCheckResult.START_NOT_PRESENT;
    }
    public StructureCheckResult m_220507_(ChunkPos chunk, Structure structure, boolean skipKnown) {
        return checkStructurePresence(chunk, structure, skipKnown);
    }
}
