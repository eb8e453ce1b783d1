// Stand-in for DragonMineZ's com.dragonminez.common.init.MainSounds (DragonMineZ can't be had here).
package com.dragonminez.common.init;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** DragonMineZ's entries of this registry, by name; each is found once DragonMineZ has registered it. */
public final class MainSounds {
    public static final RegistryObject<SoundEvent> AURA_START = RegistryObject.create(new ResourceLocation("dragonminez", "aura_start"), ForgeRegistries.SOUND_EVENTS);
    public static final RegistryObject<SoundEvent> BLOCK1 = RegistryObject.create(new ResourceLocation("dragonminez", "block1"), ForgeRegistries.SOUND_EVENTS);
    public static final RegistryObject<SoundEvent> BLOCK2 = RegistryObject.create(new ResourceLocation("dragonminez", "block2"), ForgeRegistries.SOUND_EVENTS);
    public static final RegistryObject<SoundEvent> BLOCK3 = RegistryObject.create(new ResourceLocation("dragonminez", "block3"), ForgeRegistries.SOUND_EVENTS);
    public static final RegistryObject<SoundEvent> CRITICO1 = RegistryObject.create(new ResourceLocation("dragonminez", "critico1"), ForgeRegistries.SOUND_EVENTS);
    public static final RegistryObject<SoundEvent> CRITICO2 = RegistryObject.create(new ResourceLocation("dragonminez", "critico2"), ForgeRegistries.SOUND_EVENTS);
    public static final RegistryObject<SoundEvent> CRITICO3 = RegistryObject.create(new ResourceLocation("dragonminez", "critico3"), ForgeRegistries.SOUND_EVENTS);
    public static final RegistryObject<SoundEvent> DRAGONBALLS = RegistryObject.create(new ResourceLocation("dragonminez", "dragonballs"), ForgeRegistries.SOUND_EVENTS);
    public static final RegistryObject<SoundEvent> EVASION1 = RegistryObject.create(new ResourceLocation("dragonminez", "evasion1"), ForgeRegistries.SOUND_EVENTS);
    public static final RegistryObject<SoundEvent> EVASION2 = RegistryObject.create(new ResourceLocation("dragonminez", "evasion2"), ForgeRegistries.SOUND_EVENTS);
    public static final RegistryObject<SoundEvent> FUSION = RegistryObject.create(new ResourceLocation("dragonminez", "fusion"), ForgeRegistries.SOUND_EVENTS);
    public static final RegistryObject<SoundEvent> GOLPE1 = RegistryObject.create(new ResourceLocation("dragonminez", "golpe1"), ForgeRegistries.SOUND_EVENTS);
    public static final RegistryObject<SoundEvent> GOLPE2 = RegistryObject.create(new ResourceLocation("dragonminez", "golpe2"), ForgeRegistries.SOUND_EVENTS);
    public static final RegistryObject<SoundEvent> GOLPE3 = RegistryObject.create(new ResourceLocation("dragonminez", "golpe3"), ForgeRegistries.SOUND_EVENTS);
    public static final RegistryObject<SoundEvent> GOLPE4 = RegistryObject.create(new ResourceLocation("dragonminez", "golpe4"), ForgeRegistries.SOUND_EVENTS);
    public static final RegistryObject<SoundEvent> GOLPE5 = RegistryObject.create(new ResourceLocation("dragonminez", "golpe5"), ForgeRegistries.SOUND_EVENTS);
    public static final RegistryObject<SoundEvent> GOLPE6 = RegistryObject.create(new ResourceLocation("dragonminez", "golpe6"), ForgeRegistries.SOUND_EVENTS);
    public static final RegistryObject<SoundEvent> KATANA_SLASH = RegistryObject.create(new ResourceLocation("dragonminez", "katana_slash"), ForgeRegistries.SOUND_EVENTS);
    public static final RegistryObject<SoundEvent> KIBLAST_ATTACK = RegistryObject.create(new ResourceLocation("dragonminez", "kiblast_attack"), ForgeRegistries.SOUND_EVENTS);
    public static final RegistryObject<SoundEvent> KI_BEAM_FIRE = RegistryObject.create(new ResourceLocation("dragonminez", "ki_beam_fire"), ForgeRegistries.SOUND_EVENTS);
    public static final RegistryObject<SoundEvent> KI_CHARGE_LOOP = RegistryObject.create(new ResourceLocation("dragonminez", "ki_charge_loop"), ForgeRegistries.SOUND_EVENTS);
    public static final RegistryObject<SoundEvent> KI_EXPLOSION_CHARGE = RegistryObject.create(new ResourceLocation("dragonminez", "ki_explosion_charge"), ForgeRegistries.SOUND_EVENTS);
    public static final RegistryObject<SoundEvent> KI_EXPLOSION_IMPACT = RegistryObject.create(new ResourceLocation("dragonminez", "ki_explosion_impact"), ForgeRegistries.SOUND_EVENTS);
    public static final RegistryObject<SoundEvent> KI_SPARKS = RegistryObject.create(new ResourceLocation("dragonminez", "ki_sparks"), ForgeRegistries.SOUND_EVENTS);
    public static final RegistryObject<SoundEvent> KI_SPIRITBOMB_CHARGE = RegistryObject.create(new ResourceLocation("dragonminez", "ki_spiritbomb_charge"), ForgeRegistries.SOUND_EVENTS);
    public static final RegistryObject<SoundEvent> LOCKON = RegistryObject.create(new ResourceLocation("dragonminez", "lockon"), ForgeRegistries.SOUND_EVENTS);
    public static final RegistryObject<SoundEvent> OOZARU_HEARTBEAT = RegistryObject.create(new ResourceLocation("dragonminez", "oozaru_heartbeat"), ForgeRegistries.SOUND_EVENTS);
    public static final RegistryObject<SoundEvent> PIP_MENU = RegistryObject.create(new ResourceLocation("dragonminez", "pip_menu"), ForgeRegistries.SOUND_EVENTS);
    public static final RegistryObject<SoundEvent> SENZU_BEAN = RegistryObject.create(new ResourceLocation("dragonminez", "senzu_bean"), ForgeRegistries.SOUND_EVENTS);
    public static final RegistryObject<SoundEvent> SHENRON = RegistryObject.create(new ResourceLocation("dragonminez", "shenron"), ForgeRegistries.SOUND_EVENTS);
    public static final RegistryObject<SoundEvent> SWITCH_OFF = RegistryObject.create(new ResourceLocation("dragonminez", "switch_off"), ForgeRegistries.SOUND_EVENTS);
    public static final RegistryObject<SoundEvent> SWITCH_ON = RegistryObject.create(new ResourceLocation("dragonminez", "switch_on"), ForgeRegistries.SOUND_EVENTS);
    public static final RegistryObject<SoundEvent> TP = RegistryObject.create(new ResourceLocation("dragonminez", "tp"), ForgeRegistries.SOUND_EVENTS);
    public static final RegistryObject<SoundEvent> TRANSFORM_ON = RegistryObject.create(new ResourceLocation("dragonminez", "transform_on"), ForgeRegistries.SOUND_EVENTS);
    public static final RegistryObject<SoundEvent> UI_MENU_SWITCH = RegistryObject.create(new ResourceLocation("dragonminez", "ui_menu_switch"), ForgeRegistries.SOUND_EVENTS);
    public static final RegistryObject<SoundEvent> UI_NAVE_COOLDOWN = RegistryObject.create(new ResourceLocation("dragonminez", "ui_nave_cooldown"), ForgeRegistries.SOUND_EVENTS);
    public static final RegistryObject<SoundEvent> VEGETA_OOZARU_GROWL = RegistryObject.create(new ResourceLocation("dragonminez", "vegeta_oozaru_growl"), ForgeRegistries.SOUND_EVENTS);
    public static final RegistryObject<SoundEvent> VEHICLE_FRIEZA_CAPSULE_ENGINE = RegistryObject.create(new ResourceLocation("dragonminez", "vehicle_frieza_capsule_engine"), ForgeRegistries.SOUND_EVENTS);
    public static final RegistryObject<SoundEvent> VEHICLE_FRIEZA_CAPSULE_LAND = RegistryObject.create(new ResourceLocation("dragonminez", "vehicle_frieza_capsule_land"), ForgeRegistries.SOUND_EVENTS);

    private MainSounds() {
    }
}
