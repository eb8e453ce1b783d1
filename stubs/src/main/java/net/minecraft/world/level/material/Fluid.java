// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.Fluid (Minecraft can't be had here).
package net.minecraft.world.level.material;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/** A kind of fluid, with its states. */
public abstract class Fluid {
    protected final StateDefinition<Fluid, FluidState> stateDefinition;
    private FluidState defaultFluidState;
    private final Set<TagKey<Fluid>> tags = new HashSet<>();

    protected Fluid() {
        StateDefinition.Builder<Fluid, FluidState> builder = new StateDefinition.Builder<>(this);
        this.createFluidStateDefinition(builder);
        this.stateDefinition = builder.create(FluidState::new);
        this.registerDefaultState(this.stateDefinition.any());
    }

    protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) {
    }

    protected final void registerDefaultState(FluidState state) { this.defaultFluidState = state; }

    public StateDefinition<Fluid, FluidState> getStateDefinition() { return stateDefinition; }

    public final FluidState defaultFluidState() { return defaultFluidState; }
    public final FluidState m_76145_() { return defaultFluidState(); }

    public boolean isSame(Fluid other) { return other == this; }
    public boolean m_6212_(Fluid other) { return isSame(other); }

    public boolean is(TagKey<Fluid> tag) { return tags.contains(tag); }

    public void addTag(TagKey<Fluid> tag) { tags.add(tag); }

    public boolean isSource(FluidState state) { return false; }

    public int getAmount(FluidState state) { return 0; }

    public boolean isEmpty() { return false; }

    /** The block this fluid state stands as (air when there is none). */
    protected BlockState createLegacyBlock(FluidState state) { return Blocks.AIR.defaultBlockState(); }

    /** Forge: the fluid type (set by Forge fluids; none for the plain ones here). */
    public net.minecraftforge.fluids.FluidType getFluidType() { return null; }
}
