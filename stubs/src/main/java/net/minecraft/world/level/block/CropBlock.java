// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.CropBlock (Minecraft can't be had here).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A crop. */
public class CropBlock extends Block {
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty AGE = net.minecraft.world.level.block.state.properties.BlockStateProperties.AGE_7;
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty f_52244_ = AGE;

    public CropBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
