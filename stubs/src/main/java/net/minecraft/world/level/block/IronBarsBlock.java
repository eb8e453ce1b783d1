// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.IronBarsBlock (Minecraft can't be had here).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** Iron bars (and panes). */
public class IronBarsBlock extends Block {
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty NORTH = net.minecraft.world.level.block.state.properties.BlockStateProperties.NORTH;
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty EAST = net.minecraft.world.level.block.state.properties.BlockStateProperties.EAST;
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty SOUTH = net.minecraft.world.level.block.state.properties.BlockStateProperties.SOUTH;
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty WEST = net.minecraft.world.level.block.state.properties.BlockStateProperties.WEST;
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty f_52309_ = NORTH;
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty f_52310_ = EAST;
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty f_52311_ = SOUTH;
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty f_52312_ = WEST;

    /**
     * Unlike Minecraft, whose iron bars also carry a waterlogged property, this stub has no state
     * definition here, so these four sides are never added to the block's states.
     */
    public IronBarsBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
