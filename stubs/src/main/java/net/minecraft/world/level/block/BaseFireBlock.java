// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.BaseFireBlock (Minecraft can't be had here).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** Fire. */
public abstract class BaseFireBlock extends Block {

    protected BaseFireBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
