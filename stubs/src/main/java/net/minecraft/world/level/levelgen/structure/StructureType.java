// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.StructureType (Minecraft can't be had here).
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.Codec;

/** A kind of structure, known by its codec. */
public interface StructureType<S extends Structure> {
    Codec<S> m_214015_();

    default Codec<S> codec() { return m_214015_(); }
}
