// Stand-in for DragonMineZ's com.dragonminez.common.init.MainParticles (DragonMineZ can't be had here).
package com.dragonminez.common.init;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryManager;
import net.minecraftforge.registries.RegistryObject;

/** DragonMineZ's particle types; created when {@link #register} has attached them to DragonMineZ's mod bus. */
public final class MainParticles {
    public static final ResourceKey<Registry<ParticleType<?>>> KEY = ResourceKey.createRegistryKey(new ResourceLocation("particle_type"));
    public static final DeferredRegister<ParticleType<?>> REGISTRY = DeferredRegister.create(KEY, "dragonminez");

    static {
        RegistryManager.registry(KEY);
    }

    public static final RegistryObject<SimpleParticleType> AURA = REGISTRY.register("aura", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> DIVINE = REGISTRY.register("divine", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> DUST = REGISTRY.register("dust", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> KI_EXPLOSION = REGISTRY.register("ki_explosion", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> KI_EXPLOSION_FLASH = REGISTRY.register("ki_explosion_flash", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> KI_LIGHTNING = REGISTRY.register("ki_lightning", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> KI_SHEDDING = REGISTRY.register("ki_shedding", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> KI_TRAIL = REGISTRY.register("ki_trail", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> PUNCH_PARTICLE = REGISTRY.register("punch_particle", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> ROCK = REGISTRY.register("rock", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> SPARKS = REGISTRY.register("sparks", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> STARDUST = REGISTRY.register("stardust", () -> new SimpleParticleType(false));

    private MainParticles() {
    }

    public static void register(IEventBus bus) {
        REGISTRY.register(bus);
    }
}
