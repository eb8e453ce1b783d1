// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.DoublePlantBlock (Minecraft can't be had here).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A two-block-tall plant. */
public class DoublePlantBlock extends Block {
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.DoubleBlockHalf> HALF = net.minecraft.world.level.block.state.properties.BlockStateProperties.DOUBLE_BLOCK_HALF;
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.DoubleBlockHalf> f_52858_ = HALF;

    /**
     * Unlike Minecraft's, this stub extends Block instead of BushBlock and never registers HALF.
     */
    public DoublePlantBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
