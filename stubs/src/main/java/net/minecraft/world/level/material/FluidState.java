// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.FluidState (Minecraft can't be had here).
package net.minecraft.world.level.material;

import java.util.Map;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;

/** A fluid with property values. */
public class FluidState extends StateHolder<Fluid, FluidState> {
    public FluidState(Fluid owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    public Fluid getType() { return owner; }
    public Fluid m_76152_() { return getType(); }

    public boolean isEmpty() { return owner.isEmpty(); }
    public boolean m_76178_() { return isEmpty(); }

    public boolean isSource() { return owner.isSource(this); }
    public boolean m_76170_() { return isSource(); }

    public int getAmount() { return owner.getAmount(this); }

    /**
     * Tag membership here comes only from tags added to the fluid with addTag, not from the
     * registry's tag data as in the game.
     */
    public boolean is(TagKey<Fluid> tag) { return owner.is(tag); }
    public boolean m_205070_(TagKey<Fluid> tag) { return is(tag); }

    public boolean is(Fluid fluid) { return owner == fluid; }
    public boolean m_192917_(Fluid fluid) { return is(fluid); }

    public boolean isSourceOfType(Fluid fluid) { return owner == fluid && isSource(); }
    public boolean m_164512_(Fluid fluid) { return isSourceOfType(fluid); }

    public BlockState createLegacyBlock() { return owner.createLegacyBlock(this); }

    public net.minecraftforge.fluids.FluidType getFluidType() { return owner.getFluidType(); }
}
