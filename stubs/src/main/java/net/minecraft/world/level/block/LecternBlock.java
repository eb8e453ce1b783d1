// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.LecternBlock (Minecraft can't be had here).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** A lectern (its block entity type is not modelled here). */
public class LecternBlock extends BaseEntityBlock {
    public static final net.minecraft.world.level.block.state.properties.DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final net.minecraft.world.level.block.state.properties.DirectionProperty f_54465_ = FACING;
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty HAS_BOOK = net.minecraft.world.level.block.state.properties.BlockStateProperties.HAS_BOOK;

    public LecternBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Gives null in this stub, where Minecraft makes a lectern block entity for the position.
        return null;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }
}
