// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.HalfTransparentBlock (Minecraft can't be had here).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A see-through block. */
public class HalfTransparentBlock extends Block {

    public HalfTransparentBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
