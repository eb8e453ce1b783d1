// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType (Minecraft can't be had here).
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.Codec;

/** A kind of structure placement, known by its codec. */
public interface StructurePlacementType<SP extends StructurePlacement> {
    StructurePlacementType<RandomSpreadStructurePlacement> RANDOM_SPREAD = () -> RandomSpreadStructurePlacement.CODEC;

    /** Registers the vanilla placement kinds the data files name. */
    static void bootstrap() {
        net.minecraftforge.registries.RegistryManager.registry(net.minecraft.core.registries.Registries.f_256888_)
                .add(new net.minecraft.resources.ResourceLocation("minecraft", "random_spread"), RANDOM_SPREAD);
    }
    Codec<SP> m_205049_();

    default Codec<SP> codec() { return m_205049_(); }
}
