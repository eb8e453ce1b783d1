// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.Fluids (Minecraft can't be had here).
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

/** The vanilla fluids: none, water and lava (each still and flowing). */
public final class Fluids {
    /** No fluid. */
    static final class Empty extends Fluid {
        @Override
        public boolean isEmpty() { return true; }
    }

    /** Water or lava, still or flowing. */
    static final class Vanilla extends FlowingFluid {
        private final boolean water;
        private final boolean source;

        Vanilla(boolean water, boolean source) {
            this.water = water;
            this.source = source;
            addTag(water ? net.minecraft.tags.FluidTags.f_13131_ : net.minecraft.tags.FluidTags.f_13132_);
        }

        @Override
        protected void createFluidStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Fluid, FluidState> b) {
            super.createFluidStateDefinition(b);
            // Both still and flowing forms get LEVEL in this stub; in the game only the flowing
            // forms have it.
            b.add(LEVEL);
        }

        @Override
        public Fluid getSource() { return water ? WATER : LAVA; }

        @Override
        public Fluid getFlowing() { return water ? FLOWING_WATER : FLOWING_LAVA; }

        @Override
        public boolean isSame(Fluid other) { return other == getSource() || other == getFlowing(); }

        @Override
        public boolean isSource(FluidState state) { return source; }

        @Override
        protected BlockState createLegacyBlock(FluidState state) {
            int amount = getAmount(state);
            // A falling flowing fluid always gives level 8 here; the game adds 8 to the usual
            // level, so a falling state with amount 7 gives 9 there.
            int level = source ? 0 : state.getValue(FALLING) ? 8 : 8 - Math.min(amount, 8);
            BlockState block = (water ? Blocks.WATER : Blocks.LAVA).defaultBlockState();
            return block.setValue(LiquidBlock.LEVEL, level);
        }

        @Override
        public String toString() { return (source ? "" : "flowing_") + (water ? "water" : "lava"); }
    }

    public static final Fluid EMPTY = new Empty();
    public static final FlowingFluid FLOWING_WATER = new Vanilla(true, false);
    public static final FlowingFluid WATER = new Vanilla(true, true);
    public static final FlowingFluid FLOWING_LAVA = new Vanilla(false, false);
    public static final FlowingFluid LAVA = new Vanilla(false, true);
    public static final Fluid f_76191_ = EMPTY;
    public static final FlowingFluid f_76193_ = WATER;
    public static final FlowingFluid f_76195_ = LAVA;

    private Fluids() {
    }
}
