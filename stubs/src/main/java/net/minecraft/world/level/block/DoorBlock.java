// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.DoorBlock (Minecraft can't be had here).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A door. */
public class DoorBlock extends Block {
    public static final net.minecraft.world.level.block.state.properties.DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final net.minecraft.world.level.block.state.properties.DirectionProperty f_52726_ = FACING;
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty OPEN = net.minecraft.world.level.block.state.properties.BlockStateProperties.OPEN;
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.DoubleBlockHalf> HALF = net.minecraft.world.level.block.state.properties.BlockStateProperties.DOUBLE_BLOCK_HALF;
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.DoubleBlockHalf> f_52730_ = HALF;

    /**
     * This stub has no HINGE or POWERED fields and no state-definition override, while Minecraft's
     * door registers FACING, OPEN, HINGE, POWERED and HALF.
     */
    public DoorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
