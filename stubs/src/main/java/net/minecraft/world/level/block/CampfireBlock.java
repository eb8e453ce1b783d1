// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.CampfireBlock (Minecraft can't be had here).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** A campfire (its block entity type is not modelled here). */
public class CampfireBlock extends BaseEntityBlock {
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty LIT = net.minecraft.world.level.block.state.properties.BlockStateProperties.LIT;
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty f_51227_ = LIT;
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty SIGNAL_FIRE = net.minecraft.world.level.block.state.properties.BlockStateProperties.SIGNAL_FIRE;
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty f_51228_ = SIGNAL_FIRE;
    public static final net.minecraft.world.level.block.state.properties.DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    public CampfireBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void m_7926_(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, BlockState> builder) {
        // Adds no WATERLOGGED property, which Minecraft's campfire also registers.
        builder.add(LIT, SIGNAL_FIRE, FACING);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // This stub gives null, while Minecraft's campfire creates a CampfireBlockEntity here.
        return null;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }
}
