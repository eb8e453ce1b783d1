// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.placement.PlacementModifier (Minecraft can't be had here).
package net.minecraft.world.level.levelgen.placement;

import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

/** Turns one position into the positions a feature is placed at. */
public abstract class PlacementModifier {
    protected PlacementModifier() {
    }

    public abstract Stream<BlockPos> m_213676_(PlacementContext context, RandomSource random, BlockPos pos);

    public Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos pos) {
        return m_213676_(context, random, pos);
    }

    public abstract PlacementModifierType<?> m_183327_();

    public PlacementModifierType<?> type() { return m_183327_(); }
}
