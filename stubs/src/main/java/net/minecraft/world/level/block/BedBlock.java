// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.BedBlock (Minecraft can't be had here).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** A bed: two halves (foot and head), facing the head's side. */
public class BedBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.BedPart> PART = net.minecraft.world.level.block.state.properties.BlockStateProperties.BED_PART;
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.BedPart> f_49440_ = PART;
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty OCCUPIED = net.minecraft.world.level.block.state.properties.BlockStateProperties.OCCUPIED;
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty f_49441_ = OCCUPIED;

    private final net.minecraft.world.item.DyeColor color;

    public BedBlock(net.minecraft.world.item.DyeColor color, BlockBehaviour.Properties properties) {
        super(properties);
        this.color = color;
    }

    public net.minecraft.world.item.DyeColor getColor() { return color; }

    @Override
    protected void m_7926_(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART, OCCUPIED);
    }

    /**
     * Gives no block entity in this stub, unlike the game, which makes a BedBlockEntity carrying
     * the bed's color; here the color is kept only in the block.
     */
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return null;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }
}
