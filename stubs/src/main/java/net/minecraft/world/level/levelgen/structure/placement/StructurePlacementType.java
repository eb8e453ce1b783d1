// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType (Minecraft can't be had here).
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.Codec;

/** A kind of structure placement, known by its codec. */
public interface StructurePlacementType<SP extends StructurePlacement> {
    Codec<SP> m_205049_();

    default Codec<SP> codec() { return m_205049_(); }
}
