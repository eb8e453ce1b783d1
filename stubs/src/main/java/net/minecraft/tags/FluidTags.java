// Stand-in for Minecraft 1.20.1's net.minecraft.tags.FluidTags (Minecraft can't be had here).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

/**
 * The vanilla Fluid tags the mod asks about. Their real names are not known here, so each is
 * named minecraft:<its field name>; which entries a tag holds is kept with the entries.
 */
public final class FluidTags {
    private FluidTags() {
    }

    private static TagKey<Fluid> create(String name) {
        return TagKey.m_203882_(Registries.FLUID, new ResourceLocation("minecraft", name));
    }

    public static final TagKey<Fluid> f_13131_ = create("f_13131_");
    public static final TagKey<Fluid> f_13132_ = create("f_13132_");
}
