// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.StructureSet (Minecraft can't be had here).
package net.minecraft.world.level.levelgen.structure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/** Structures (with weights) placed together by one placement. */
public record StructureSet(List<StructureSet.StructureSelectionEntry> f_210003_, StructurePlacement f_210004_) {
    /** A structure and its weight. */
    public record StructureSelectionEntry(Holder<Structure> f_210026_, int f_210027_) {
        public static final com.mojang.serialization.Codec<StructureSelectionEntry> CODEC =
                com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
                        net.minecraft.resources.RegistryOps.holder(net.minecraft.core.registries.Registries.f_256944_, null)
                                .fieldOf("structure").forGetter(StructureSelectionEntry::f_210026_),
                        com.mojang.serialization.Codec.intRange(1, Integer.MAX_VALUE).fieldOf("weight").forGetter(StructureSelectionEntry::f_210027_)
                ).apply(i, StructureSelectionEntry::new));

        public Holder<Structure> structure() { return f_210026_; }
        public int weight() { return f_210027_; }
    }

    /** A structure set as its data file gives it: "structures" and their "placement". */
    public static final com.mojang.serialization.Codec<StructureSet> DIRECT_CODEC =
            com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
                    StructureSelectionEntry.CODEC.listOf().fieldOf("structures").forGetter(StructureSet::f_210003_),
                    StructurePlacement.CODEC.fieldOf("placement").forGetter(StructureSet::f_210004_)
            ).apply(i, StructureSet::new));

    public StructureSet(List<StructureSelectionEntry> f_210003_, StructurePlacement f_210004_) {
        // This stub copies the given list into an unmodifiable one, so later changes to the
        // caller's list do not show through and adding to structures() throws; the real record
        // keeps the list it is handed.
        this.f_210003_ = Collections.unmodifiableList(new ArrayList<>(f_210003_));
        this.f_210004_ = f_210004_;
    }

    public StructureSet(Holder<Structure> structure, StructurePlacement placement) {
        this(List.of(new StructureSelectionEntry(structure, 1)), placement);
    }

    public List<StructureSelectionEntry> structures() { return f_210003_; }
    public StructurePlacement placement() { return f_210004_; }
}
