// Stand-in for DragonMineZ's com.dragonminez.common.init.MainParticles (DragonMineZ can't be had here).
package com.dragonminez.common.init;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.RegistryObject;

/** DragonMineZ's entries of this registry, by name; each is found once DragonMineZ has registered it. */
public final class MainParticles {
    private static final ResourceKey<Registry<SimpleParticleType>> KEY = ResourceKey.createRegistryKey(new ResourceLocation("particle_type"));

    public static final RegistryObject<SimpleParticleType> AURA = RegistryObject.create(new ResourceLocation("dragonminez", "aura"), KEY, "dragonminez");
    public static final RegistryObject<SimpleParticleType> DIVINE = RegistryObject.create(new ResourceLocation("dragonminez", "divine"), KEY, "dragonminez");
    public static final RegistryObject<SimpleParticleType> DUST = RegistryObject.create(new ResourceLocation("dragonminez", "dust"), KEY, "dragonminez");
    public static final RegistryObject<SimpleParticleType> KI_EXPLOSION = RegistryObject.create(new ResourceLocation("dragonminez", "ki_explosion"), KEY, "dragonminez");
    public static final RegistryObject<SimpleParticleType> KI_EXPLOSION_FLASH = RegistryObject.create(new ResourceLocation("dragonminez", "ki_explosion_flash"), KEY, "dragonminez");
    public static final RegistryObject<SimpleParticleType> KI_LIGHTNING = RegistryObject.create(new ResourceLocation("dragonminez", "ki_lightning"), KEY, "dragonminez");
    public static final RegistryObject<SimpleParticleType> KI_SHEDDING = RegistryObject.create(new ResourceLocation("dragonminez", "ki_shedding"), KEY, "dragonminez");
    public static final RegistryObject<SimpleParticleType> KI_TRAIL = RegistryObject.create(new ResourceLocation("dragonminez", "ki_trail"), KEY, "dragonminez");
    public static final RegistryObject<SimpleParticleType> PUNCH_PARTICLE = RegistryObject.create(new ResourceLocation("dragonminez", "punch_particle"), KEY, "dragonminez");
    public static final RegistryObject<SimpleParticleType> ROCK = RegistryObject.create(new ResourceLocation("dragonminez", "rock"), KEY, "dragonminez");
    public static final RegistryObject<SimpleParticleType> SPARKS = RegistryObject.create(new ResourceLocation("dragonminez", "sparks"), KEY, "dragonminez");
    public static final RegistryObject<SimpleParticleType> STARDUST = RegistryObject.create(new ResourceLocation("dragonminez", "stardust"), KEY, "dragonminez");

    private MainParticles() {
    }
}
