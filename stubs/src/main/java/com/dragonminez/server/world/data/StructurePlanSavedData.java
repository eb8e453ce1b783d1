// Stand-in for DragonMineZ's com.dragonminez.server.world.data.StructurePlanSavedData (DragonMineZ can't be had here).
package com.dragonminez.server.world.data;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

/** DragonMineZ's plan of unique structure positions, keyed by placement salt. */
public class StructurePlanSavedData extends SavedData {
    /** The file the plan is kept in, in the overworld's data. */
    public static final String FILE = "dragonminez_structure_plan";

    /**
     * DragonMineZ' planner: the chunk of each once-a-world or fixed structure set of the overworld,
     * by its salt (kept once planned); the plan is resolved once every such set has its place.
     */
    public static StructurePlanSavedData plan(net.minecraft.server.level.ServerLevel overworld) {
        StructurePlanSavedData data = overworld.m_8895_().m_164861_(StructurePlanSavedData::load, StructurePlanSavedData::new, FILE);
        net.minecraft.world.level.chunk.ChunkGeneratorStructureState state = overworld.m_7726_().m_255415_();
        for (var set : state.possibleStructureSets()) {
            if (set.m_203334_().placement() instanceof com.dragonminez.server.world.structure.placement.BiomeAwareUniquePlacement unique)
                data.positions.putIfAbsent(unique.placementSalt(), unique.getStructureChunk(state.m_254887_(), state.biomeSource(), state.m_255046_(), state));
            else if (set.m_203334_().placement() instanceof com.dragonminez.server.world.structure.placement.FixedStructurePlacement fixed)
                data.positions.putIfAbsent(fixed.placementSalt(), new ChunkPos(fixed.getFixedX(), fixed.getFixedZ()));
        }
        data.setResolved(true);
        return data;
    }

    private boolean resolved;
    private final Map<Integer, ChunkPos> positions = new HashMap<>();
    private final Set<Integer> built = new HashSet<>();
    private final Set<Integer> exhausted = new HashSet<>();

    public static StructurePlanSavedData load(CompoundTag tag) {
        StructurePlanSavedData data = new StructurePlanSavedData();
        data.resolved = tag.m_128471_("resolved");
        CompoundTag pos = tag.m_128469_("positions");
        for (String key : pos.m_128431_()) {
            int[] xz = pos.m_128465_(key);
            if (xz.length >= 2) data.positions.put(Integer.parseInt(key), new ChunkPos(xz[0], xz[1]));
        }
        for (int salt : tag.m_128465_("built")) data.built.add(salt);
        for (int salt : tag.m_128465_("exhausted")) data.exhausted.add(salt);
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128379_("resolved", resolved);
        CompoundTag pos = new CompoundTag();
        for (Map.Entry<Integer, ChunkPos> e : positions.entrySet())
            pos.m_128385_(String.valueOf(e.getKey()), new int[]{e.getValue().f_45578_, e.getValue().f_45579_});
        tag.m_128365_("positions", pos);
        tag.m_128385_("built", built.stream().mapToInt(Integer::intValue).toArray());
        tag.m_128385_("exhausted", exhausted.stream().mapToInt(Integer::intValue).toArray());
        return tag;
    }

    public boolean isResolved() { return resolved; }

    public void setResolved(boolean resolved) { this.resolved = resolved; m_77762_(); }

    public Map<Integer, ChunkPos> getPositions() { return positions; }

    public boolean isBuilt(int salt) { return built.contains(salt); }

    public void markBuilt(int salt) { built.add(salt); m_77762_(); }

    public Set<Integer> getExhausted() { return exhausted; }
}
