// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.TorchBlock (Minecraft can't be had here).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A torch. */
public class TorchBlock extends Block {

    public TorchBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
