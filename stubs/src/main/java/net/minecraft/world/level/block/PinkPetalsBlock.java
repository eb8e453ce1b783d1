// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.PinkPetalsBlock (Minecraft can't be had here).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** Pink petals. */
public class PinkPetalsBlock extends Block {
    public static final net.minecraft.world.level.block.state.properties.DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty AMOUNT = net.minecraft.world.level.block.state.properties.BlockStateProperties.FLOWER_AMOUNT;
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty f_271373_ = AMOUNT;

    /**
     * Unlike Minecraft, nothing here adds FACING or AMOUNT to the block's states.
     */
    public PinkPetalsBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
