// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.StructureType (Minecraft can't be had here).
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.Codec;

/** A kind of structure, known by its codec. */
public interface StructureType<S extends Structure> {
    /** Registers the vanilla structure kinds the data files name. */
    static void bootstrap() {
        net.minecraftforge.registries.RegistryManager.registry(net.minecraft.core.registries.Registries.f_256938_)
                .add(new net.minecraft.resources.ResourceLocation("minecraft", "jigsaw"),
                        net.minecraft.world.level.levelgen.structure.structures.JigsawStructure.TYPE);
    }

    Codec<S> m_214015_();

    default Codec<S> codec() { return m_214015_(); }
}
