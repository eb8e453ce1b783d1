// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.LanternBlock (Minecraft can't be had here).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A lantern. */
public class LanternBlock extends Block {
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty HANGING = net.minecraft.world.level.block.state.properties.BlockStateProperties.HANGING;
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty f_153459_ = HANGING;

    public LanternBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
