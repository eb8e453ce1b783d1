// Stand-in for DragonMineZ's com.dragonminez.server.world.dimension.OtherworldDimension (DragonMineZ can't be had here).
package com.dragonminez.server.world.dimension;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** The Otherworld, where the dead arrive. */
public class OtherworldDimension {
    public static final ResourceKey<Level> OTHERWORLD_KEY =
            ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("dragonminez", "otherworld"));

    /** Where a spirit arrives in the Otherworld. */
    public static final Vec3 SPIRIT_ARRIVAL = new Vec3(0.5, 41.0, -44.5);
}
