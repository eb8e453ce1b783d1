// Stand-in for DragonMineZ's com.dragonminez.common.init.MainEffects (DragonMineZ can't be had here).
package com.dragonminez.common.init;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** DragonMineZ's entries of this registry, by name; each is found once DragonMineZ has registered it. */
public final class MainEffects {
    public static final RegistryObject<MobEffect> CANDY = RegistryObject.create(new ResourceLocation("dragonminez", "candy"), ForgeRegistries.MOB_EFFECTS);
    public static final RegistryObject<MobEffect> FUSED = RegistryObject.create(new ResourceLocation("dragonminez", "fused"), ForgeRegistries.MOB_EFFECTS);
    public static final RegistryObject<MobEffect> MAJIN = RegistryObject.create(new ResourceLocation("dragonminez", "majin"), ForgeRegistries.MOB_EFFECTS);
    public static final RegistryObject<MobEffect> MUTANT = RegistryObject.create(new ResourceLocation("dragonminez", "mutant"), ForgeRegistries.MOB_EFFECTS);
    public static final RegistryObject<MobEffect> STACK_TRANSFORMED = RegistryObject.create(new ResourceLocation("dragonminez", "stack_transformed"), ForgeRegistries.MOB_EFFECTS);
    public static final RegistryObject<MobEffect> STUN = RegistryObject.create(new ResourceLocation("dragonminez", "stun"), ForgeRegistries.MOB_EFFECTS);
    public static final RegistryObject<MobEffect> TP_GAIN = RegistryObject.create(new ResourceLocation("dragonminez", "tp_gain"), ForgeRegistries.MOB_EFFECTS);
    public static final RegistryObject<MobEffect> TRANSFORMED = RegistryObject.create(new ResourceLocation("dragonminez", "transformed"), ForgeRegistries.MOB_EFFECTS);

    private MainEffects() {
    }
}
