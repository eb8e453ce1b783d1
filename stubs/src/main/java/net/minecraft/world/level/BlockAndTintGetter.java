// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.BlockAndTintGetter (Minecraft can't be had here).
package net.minecraft.world.level;

/** A block view that also knows colour tints (biome colours, light). */
public interface BlockAndTintGetter extends BlockGetter {
}
