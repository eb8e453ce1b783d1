// Stand-in for DragonMineZ's com.dragonminez.common.init.MainFluids (DragonMineZ can't be had here).
package com.dragonminez.common.init;

import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.RegistryObject;

/** DragonMineZ's entries of this registry, by name; each is found once DragonMineZ has registered it. */
public final class MainFluids {
    private static final ResourceKey<Registry<FlowingFluid>> KEY = ResourceKey.createRegistryKey(new ResourceLocation("fluid"));

    public static final RegistryObject<FlowingFluid> SOURCE_HEALING = RegistryObject.create(new ResourceLocation("dragonminez", "source_healing"), KEY, "dragonminez");

    private MainFluids() {
    }
}
