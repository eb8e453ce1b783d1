// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.AbstractGlassBlock (Minecraft can't be had here).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A glass-like block. */
public abstract class AbstractGlassBlock extends HalfTransparentBlock {

    protected AbstractGlassBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
