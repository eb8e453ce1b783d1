// Stand-in for DragonMineZ's com.dragonminez.common.init.MainEffects (DragonMineZ can't be had here).
package com.dragonminez.common.init;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** DragonMineZ's mob effects; created when {@link #register} has attached them to DragonMineZ's mod bus. */
public final class MainEffects {
    public static final DeferredRegister<MobEffect> REGISTRY = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "dragonminez");

    public static final RegistryObject<MobEffect> CANDY = REGISTRY.register("candy", () -> new DMZEffect());
    public static final RegistryObject<MobEffect> FUSED = REGISTRY.register("fused", () -> new DMZEffect());
    public static final RegistryObject<MobEffect> MAJIN = REGISTRY.register("majin", () -> new DMZEffect());
    public static final RegistryObject<MobEffect> MUTANT = REGISTRY.register("mutant", () -> new DMZEffect());
    public static final RegistryObject<MobEffect> STACK_TRANSFORMED = REGISTRY.register("stack_transformed", () -> new DMZEffect());
    public static final RegistryObject<MobEffect> STUN = REGISTRY.register("stun", () -> new DMZEffect());
    public static final RegistryObject<MobEffect> TP_GAIN = REGISTRY.register("tp_gain", () -> new DMZEffect());
    public static final RegistryObject<MobEffect> TRANSFORMED = REGISTRY.register("transformed", () -> new DMZEffect());

    private MainEffects() {
    }

    /** An effect that only marks its holder; DragonMineZ reads it where it matters. */
    static final class DMZEffect extends MobEffect {
        DMZEffect() {
            super(net.minecraft.world.effect.MobEffectCategory.NEUTRAL, 0xFFFFFF);
        }
    }

    public static void register(IEventBus bus) {
        REGISTRY.register(bus);
    }
}
