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

    /** Leaves hold nothing on any face: what stands on them does not count them as ground. */
    @Override
    public net.minecraft.world.phys.shapes.VoxelShape getBlockSupportShape(net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        return net.minecraft.world.phys.shapes.Shapes.empty();
    }
}
