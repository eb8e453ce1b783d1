// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.FlowingFluid (Minecraft can't be had here).
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** A fluid that has a still (source) and a flowing form. Subclasses name both. */
public abstract class FlowingFluid extends Fluid {
    public static final BooleanProperty FALLING = BlockStateProperties.FALLING;
    public static final BooleanProperty f_75947_ = FALLING;
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL_FLOWING;

    protected FlowingFluid() {
        super();
    }

    @Override
    protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) {
        builder.add(FALLING);
    }

    /** The still form (this fluid unless a subclass says otherwise). */
    public Fluid getSource() { return this; }

    /** The flowing form (this fluid unless a subclass says otherwise). */
    public Fluid getFlowing() { return this; }

    public FluidState getSource(boolean falling) {
        return getSource().defaultFluidState().setValue(FALLING, falling);
    }

    public FluidState getFlowing(int level, boolean falling) {
        FluidState s = getFlowing().defaultFluidState().setValue(FALLING, falling);
        return getFlowing() == getSource() ? s : s.setValue(LEVEL, level);
    }

    @Override
    public int getAmount(FluidState state) {
        return isSource(state) ? 8 : state.hasProperty(LEVEL) ? state.getValue(LEVEL) : 8;
    }
}
