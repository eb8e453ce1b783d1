// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.placement.PlacementModifierType (Minecraft can't be had here).
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.Codec;

/** A kind of placement modifier, known by its codec. */
public interface PlacementModifierType<P extends PlacementModifier> {
    Codec<P> m_191845_();

    default Codec<P> codec() { return m_191845_(); }
}
