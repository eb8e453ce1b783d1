// Stand-in for DragonMineZ's com.dragonminez.common.init.MainFluids (DragonMineZ can't be had here).
package com.dragonminez.common.init;

import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** DragonMineZ's fluids: the healing fluid's source, created when {@link #register} has attached them to the mod bus. */
public final class MainFluids {
    public static final DeferredRegister<Fluid> FLUIDS = DeferredRegister.create(ForgeRegistries.FLUIDS, "dragonminez");

    public static final RegistryObject<FlowingFluid> SOURCE_HEALING = FLUIDS.register("source_healing", () -> new FlowingFluid() { });

    private MainFluids() {
    }

    public static void register(IEventBus bus) {
        FLUIDS.register(bus);
    }
}
