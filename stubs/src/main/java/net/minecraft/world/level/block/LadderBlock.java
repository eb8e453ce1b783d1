// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.LadderBlock (Minecraft can't be had here).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A ladder. */
public class LadderBlock extends Block {
    public static final net.minecraft.world.level.block.state.properties.DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final net.minecraft.world.level.block.state.properties.DirectionProperty f_54337_ = FACING;

    public LadderBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
