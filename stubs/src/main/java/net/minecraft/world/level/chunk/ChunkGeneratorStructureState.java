// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.chunk.ChunkGeneratorStructureState (Minecraft can't be had here).
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/** What placing structures needs: seed, random state, biome source and the structure sets. */
public class ChunkGeneratorStructureState {
    private final RandomState randomState;
    private final BiomeSource biomeSource;
    private final long levelSeed;
    private final List<Holder<StructureSet>> possibleStructureSets;

    public ChunkGeneratorStructureState(RandomState randomState, BiomeSource biomeSource, long levelSeed,
                                        List<Holder<StructureSet>> sets) {
        this.randomState = randomState;
        this.biomeSource = biomeSource;
        this.levelSeed = levelSeed;
        // Copies the sets given. Then, on each call, getPlacementsForStructure scans every set;
        // the game's class looks placements up in a map it fills from the sets and also works out
        // concentric-ring positions, which this stub does not.
        this.possibleStructureSets = Collections.unmodifiableList(new ArrayList<>(sets));
    }

    public long getLevelSeed() { return levelSeed; }
    public long m_254887_() { return getLevelSeed(); }

    public RandomState randomState() { return randomState; }
    public RandomState m_255046_() { return randomState(); }

    public BiomeSource biomeSource() { return biomeSource; }

    public List<Holder<StructureSet>> possibleStructureSets() { return possibleStructureSets; }
    public List<Holder<StructureSet>> m_255252_() { return possibleStructureSets(); }

    /** The placements of the sets that hold the structure. */
    public List<StructurePlacement> getPlacementsForStructure(Holder<Structure> structure) {
        List<StructurePlacement> out = new ArrayList<>();
        for (Holder<StructureSet> set : possibleStructureSets)
            for (StructureSet.StructureSelectionEntry e : set.m_203334_().structures())
                if (e.f_210026_().m_203334_() == structure.m_203334_()) out.add(set.m_203334_().placement());
        return out;
    }
    public List<StructurePlacement> m_255260_(Holder<Structure> structure) { return getPlacementsForStructure(structure); }
}
