// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.FenceGateBlock (Minecraft can't be had here).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A fence gate. */
public class FenceGateBlock extends HorizontalDirectionalBlock {

    public FenceGateBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
