// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.RenderShape (Minecraft can't be had here).
package net.minecraft.world.level.block;

/** How a block is drawn. */
public enum RenderShape {
    INVISIBLE, ENTITYBLOCK_ANIMATED, MODEL;
}
