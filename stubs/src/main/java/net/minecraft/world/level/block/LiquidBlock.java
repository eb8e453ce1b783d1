// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.LiquidBlock (Minecraft can't be had here).
package net.minecraft.world.level.block;

import java.util.function.Supplier;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;

/** The block of a fluid (water, lava, ...). */
public class LiquidBlock extends Block {
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty LEVEL = net.minecraft.world.level.block.state.properties.BlockStateProperties.LEVEL;
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty f_54688_ = LEVEL;

    private final Supplier<? extends FlowingFluid> fluid;

    public LiquidBlock(Supplier<? extends FlowingFluid> fluid, BlockBehaviour.Properties properties) {
        super(properties);
        this.fluid = fluid;
    }

    public LiquidBlock(FlowingFluid fluid, BlockBehaviour.Properties properties) {
        this(() -> fluid, properties);
    }

    @Override
    protected void m_7926_(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LEVEL);
    }

    public FlowingFluid getFluid() { return fluid.get(); }

    /** Level 0 is a source; 1..7 flowing; 8 and up falling. */
    @Override
    public FluidState m_5888_(BlockState state) {
        int level = state.getValue(LEVEL);
        FlowingFluid f = fluid.get();
        if (f == null) return super.m_5888_(state);
        // For level 8 and up this stub gives flowing amount 1 (8 - 7) with falling set, where
        // Minecraft gives amount 8 with falling set.
        return level == 0 ? f.getSource(false) : f.getFlowing(Math.max(1, 8 - Math.min(level, 7)), level >= 8);
    }

    /**
     * Takes the fluid out when it is a source (the block becomes air); returns the filled bucket
     * (empty here: buckets of fluids are not modelled).
     */
    public net.minecraft.world.item.ItemStack m_142598_(net.minecraft.world.level.LevelAccessor level,
            net.minecraft.core.BlockPos pos, BlockState state) {
        if (state.getValue(LEVEL) == 0) {
            level.m_7731_(pos, Blocks.AIR.defaultBlockState(), 11);
        }
        return net.minecraft.world.item.ItemStack.f_41583_;
    }
    public net.minecraft.world.item.ItemStack pickupBlock(net.minecraft.world.level.LevelAccessor level,
            net.minecraft.core.BlockPos pos, BlockState state) {
        return m_142598_(level, pos, state);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public net.minecraft.world.phys.shapes.VoxelShape m_5940_(BlockState state, net.minecraft.world.level.BlockGetter level,
            net.minecraft.core.BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext context) {
        // Always empty in this stub, while Minecraft gives a source block a solid top for an
        // entity above it that can stand on the fluid.
        return net.minecraft.world.phys.shapes.Shapes.empty();
    }
}
