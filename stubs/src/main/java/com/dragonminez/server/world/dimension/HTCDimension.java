// Stand-in for DragonMineZ's com.dragonminez.server.world.dimension.HTCDimension (DragonMineZ can't be had here).
package com.dragonminez.server.world.dimension;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/** The Hyperbolic Time Chamber dimension. */
public class HTCDimension {
    public static final ResourceKey<Level> HTC_KEY =
            ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("dragonminez", "time_chamber"));
}
