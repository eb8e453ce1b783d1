// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.StairBlock (Minecraft can't be had here).
package net.minecraft.world.level.block;

import java.util.function.Supplier;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** Stairs, modelled on a base block state. */
public class StairBlock extends Block {
    public static final net.minecraft.world.level.block.state.properties.DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final net.minecraft.world.level.block.state.properties.DirectionProperty f_56841_ = FACING;
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.Half> HALF = net.minecraft.world.level.block.state.properties.BlockStateProperties.HALF;
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.Half> f_56842_ = HALF;
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty WATERLOGGED = net.minecraft.world.level.block.state.properties.BlockStateProperties.WATERLOGGED;

    private final Supplier<BlockState> base;

    public StairBlock(Supplier<BlockState> base, BlockBehaviour.Properties properties) {
        super(properties);
        this.base = base;
    }

    public StairBlock(BlockState base, BlockBehaviour.Properties properties) {
        this(() -> base, properties);
    }

    @Override
    protected void m_7926_(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, BlockState> builder) {
        // Minecraft also adds the stairs SHAPE property; this stub builds states from facing, half
        // and waterlogged only.
        builder.add(FACING, HALF, WATERLOGGED);
    }

    public BlockState baseState() { return base.get(); }
}
