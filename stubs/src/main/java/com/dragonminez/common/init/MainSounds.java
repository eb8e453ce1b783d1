// Stand-in for DragonMineZ's com.dragonminez.common.init.MainSounds (DragonMineZ can't be had here).
package com.dragonminez.common.init;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** DragonMineZ's sounds; created when {@link #register} has attached them to DragonMineZ's mod bus. */
public final class MainSounds {
    public static final DeferredRegister<SoundEvent> REGISTRY = DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "dragonminez");

    public static final RegistryObject<SoundEvent> AURA_START = REGISTRY.register("aura_start", () -> SoundEvent.m_262824_(new ResourceLocation("dragonminez", "aura_start")));
    public static final RegistryObject<SoundEvent> BLOCK1 = REGISTRY.register("block1", () -> SoundEvent.m_262824_(new ResourceLocation("dragonminez", "block1")));
    public static final RegistryObject<SoundEvent> BLOCK2 = REGISTRY.register("block2", () -> SoundEvent.m_262824_(new ResourceLocation("dragonminez", "block2")));
    public static final RegistryObject<SoundEvent> BLOCK3 = REGISTRY.register("block3", () -> SoundEvent.m_262824_(new ResourceLocation("dragonminez", "block3")));
    public static final RegistryObject<SoundEvent> CRITICO1 = REGISTRY.register("critico1", () -> SoundEvent.m_262824_(new ResourceLocation("dragonminez", "critico1")));
    public static final RegistryObject<SoundEvent> CRITICO2 = REGISTRY.register("critico2", () -> SoundEvent.m_262824_(new ResourceLocation("dragonminez", "critico2")));
    public static final RegistryObject<SoundEvent> CRITICO3 = REGISTRY.register("critico3", () -> SoundEvent.m_262824_(new ResourceLocation("dragonminez", "critico3")));
    public static final RegistryObject<SoundEvent> DRAGONBALLS = REGISTRY.register("dragonballs", () -> SoundEvent.m_262824_(new ResourceLocation("dragonminez", "dragonballs")));
    public static final RegistryObject<SoundEvent> EVASION1 = REGISTRY.register("evasion1", () -> SoundEvent.m_262824_(new ResourceLocation("dragonminez", "evasion1")));
    public static final RegistryObject<SoundEvent> EVASION2 = REGISTRY.register("evasion2", () -> SoundEvent.m_262824_(new ResourceLocation("dragonminez", "evasion2")));
    public static final RegistryObject<SoundEvent> FUSION = REGISTRY.register("fusion", () -> SoundEvent.m_262824_(new ResourceLocation("dragonminez", "fusion")));
    public static final RegistryObject<SoundEvent> GOLPE1 = REGISTRY.register("golpe1", () -> SoundEvent.m_262824_(new ResourceLocation("dragonminez", "golpe1")));
    public static final RegistryObject<SoundEvent> GOLPE2 = REGISTRY.register("golpe2", () -> SoundEvent.m_262824_(new ResourceLocation("dragonminez", "golpe2")));
    public static final RegistryObject<SoundEvent> GOLPE3 = REGISTRY.register("golpe3", () -> SoundEvent.m_262824_(new ResourceLocation("dragonminez", "golpe3")));
    public static final RegistryObject<SoundEvent> GOLPE4 = REGISTRY.register("golpe4", () -> SoundEvent.m_262824_(new ResourceLocation("dragonminez", "golpe4")));
    public static final RegistryObject<SoundEvent> GOLPE5 = REGISTRY.register("golpe5", () -> SoundEvent.m_262824_(new ResourceLocation("dragonminez", "golpe5")));
    public static final RegistryObject<SoundEvent> GOLPE6 = REGISTRY.register("golpe6", () -> SoundEvent.m_262824_(new ResourceLocation("dragonminez", "golpe6")));
    public static final RegistryObject<SoundEvent> KATANA_SLASH = REGISTRY.register("katana_slash", () -> SoundEvent.m_262824_(new ResourceLocation("dragonminez", "katana_slash")));
    public static final RegistryObject<SoundEvent> KIBLAST_ATTACK = REGISTRY.register("kiblast_attack", () -> SoundEvent.m_262824_(new ResourceLocation("dragonminez", "kiblast_attack")));
    public static final RegistryObject<SoundEvent> KI_BEAM_FIRE = REGISTRY.register("ki_beam_fire", () -> SoundEvent.m_262824_(new ResourceLocation("dragonminez", "ki_beam_fire")));
    public static final RegistryObject<SoundEvent> KI_CHARGE_LOOP = REGISTRY.register("ki_charge_loop", () -> SoundEvent.m_262824_(new ResourceLocation("dragonminez", "ki_charge_loop")));
    public static final RegistryObject<SoundEvent> KI_EXPLOSION_CHARGE = REGISTRY.register("ki_explosion_charge", () -> SoundEvent.m_262824_(new ResourceLocation("dragonminez", "ki_explosion_charge")));
    public static final RegistryObject<SoundEvent> KI_EXPLOSION_IMPACT = REGISTRY.register("ki_explosion_impact", () -> SoundEvent.m_262824_(new ResourceLocation("dragonminez", "ki_explosion_impact")));
    public static final RegistryObject<SoundEvent> KI_SPARKS = REGISTRY.register("ki_sparks", () -> SoundEvent.m_262824_(new ResourceLocation("dragonminez", "ki_sparks")));
    public static final RegistryObject<SoundEvent> KI_SPIRITBOMB_CHARGE = REGISTRY.register("ki_spiritbomb_charge", () -> SoundEvent.m_262824_(new ResourceLocation("dragonminez", "ki_spiritbomb_charge")));
    public static final RegistryObject<SoundEvent> LOCKON = REGISTRY.register("lockon", () -> SoundEvent.m_262824_(new ResourceLocation("dragonminez", "lockon")));
    public static final RegistryObject<SoundEvent> OOZARU_HEARTBEAT = REGISTRY.register("oozaru_heartbeat", () -> SoundEvent.m_262824_(new ResourceLocation("dragonminez", "oozaru_heartbeat")));
    public static final RegistryObject<SoundEvent> PIP_MENU = REGISTRY.register("pip_menu", () -> SoundEvent.m_262824_(new ResourceLocation("dragonminez", "pip_menu")));
    public static final RegistryObject<SoundEvent> SENZU_BEAN = REGISTRY.register("senzu_bean", () -> SoundEvent.m_262824_(new ResourceLocation("dragonminez", "senzu_bean")));
    public static final RegistryObject<SoundEvent> SHENRON = REGISTRY.register("shenron", () -> SoundEvent.m_262824_(new ResourceLocation("dragonminez", "shenron")));
    public static final RegistryObject<SoundEvent> SWITCH_OFF = REGISTRY.register("switch_off", () -> SoundEvent.m_262824_(new ResourceLocation("dragonminez", "switch_off")));
    public static final RegistryObject<SoundEvent> SWITCH_ON = REGISTRY.register("switch_on", () -> SoundEvent.m_262824_(new ResourceLocation("dragonminez", "switch_on")));
    public static final RegistryObject<SoundEvent> TP = REGISTRY.register("tp", () -> SoundEvent.m_262824_(new ResourceLocation("dragonminez", "tp")));
    public static final RegistryObject<SoundEvent> TRANSFORM_ON = REGISTRY.register("transform_on", () -> SoundEvent.m_262824_(new ResourceLocation("dragonminez", "transform_on")));
    public static final RegistryObject<SoundEvent> UI_MENU_SWITCH = REGISTRY.register("ui_menu_switch", () -> SoundEvent.m_262824_(new ResourceLocation("dragonminez", "ui_menu_switch")));
    public static final RegistryObject<SoundEvent> UI_NAVE_COOLDOWN = REGISTRY.register("ui_nave_cooldown", () -> SoundEvent.m_262824_(new ResourceLocation("dragonminez", "ui_nave_cooldown")));
    public static final RegistryObject<SoundEvent> VEGETA_OOZARU_GROWL = REGISTRY.register("vegeta_oozaru_growl", () -> SoundEvent.m_262824_(new ResourceLocation("dragonminez", "vegeta_oozaru_growl")));
    public static final RegistryObject<SoundEvent> VEHICLE_FRIEZA_CAPSULE_ENGINE = REGISTRY.register("vehicle_frieza_capsule_engine", () -> SoundEvent.m_262824_(new ResourceLocation("dragonminez", "vehicle_frieza_capsule_engine")));
    public static final RegistryObject<SoundEvent> VEHICLE_FRIEZA_CAPSULE_LAND = REGISTRY.register("vehicle_frieza_capsule_land", () -> SoundEvent.m_262824_(new ResourceLocation("dragonminez", "vehicle_frieza_capsule_land")));

    private MainSounds() {
    }

    public static void register(IEventBus bus) {
        REGISTRY.register(bus);
    }
}
