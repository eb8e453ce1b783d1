// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.placement.PlacementModifierType (Minecraft can't be had here).
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.Codec;

/** A kind of placement modifier, known by its codec. */
public interface PlacementModifierType<P extends PlacementModifier> {
    PlacementModifierType<PlacedFeature.Count> COUNT = register("count", PlacedFeature.Count.CODEC);
    PlacementModifierType<PlacedFeature.InSquare> IN_SQUARE = register("in_square", PlacedFeature.InSquare.CODEC);
    PlacementModifierType<PlacedFeature.OnHeightmap> HEIGHTMAP = register("heightmap", PlacedFeature.OnHeightmap.CODEC);
    PlacementModifierType<PlacedFeature.InBiome> BIOME = register("biome", PlacedFeature.InBiome.CODEC);

    Codec<P> m_191845_();

    /** Registers the vanilla kinds held here (the fields above, when first asked). */
    static void bootstrap() {
    }

    default Codec<P> codec() { return m_191845_(); }

    private static <P extends PlacementModifier> PlacementModifierType<P> register(String name, Codec<P> codec) {
        PlacementModifierType<P> type = () -> codec;
        net.minecraft.core.Registry.register(net.minecraftforge.registries.RegistryManager.registry(
                net.minecraft.core.registries.Registries.f_256843_), new net.minecraft.resources.ResourceLocation("minecraft", name), type);
        return type;
    }
}
