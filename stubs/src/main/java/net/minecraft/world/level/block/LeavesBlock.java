// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.LeavesBlock (Minecraft can't be had here).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** Leaves. */
public class LeavesBlock extends Block {
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty DISTANCE = net.minecraft.world.level.block.state.properties.BlockStateProperties.DISTANCE;
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty PERSISTENT = net.minecraft.world.level.block.state.properties.BlockStateProperties.PERSISTENT;
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty f_54419_ = PERSISTENT;

    public LeavesBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
