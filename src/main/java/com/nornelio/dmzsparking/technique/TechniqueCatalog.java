/*
 * Keeps a fixed table of ki-attack templates, keyed by id, and copies them into the shared
 * PredefinedTechniques.REGISTRY at startup. registerCatalog walks the table in insertion order,
 * builds a fresh KiAttackData for each id the registry does not already hold, applies the template
 * to it, stores it, and records the id in a private set. isOurs and dmzOwns read that set together
 * with the registry, so their answers are only meaningful once registerCatalog has run. learned
 * resolves an id for one player, preferring that player's own unlocked copy over the shared
 * registry entry.
 */
package com.nornelio.dmzsparking.technique;

import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.PredefinedTechniques;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Final with a private constructor and only static members, so all state lives in the two static
 * collections and is shared process-wide.
 */
public final class TechniqueCatalog {

    /**
     * Template table. LinkedHashMap keeps put order, so ids() and registerCatalog both see entries
     * in the order written below. Each value is a setter sequence, not a built object, so every
     * application fills a new KiAttackData. The keys are all distinct, so no entry overwrites
     * another.
     */
    private static final Map<String, Consumer<KiAttackData>> CATALOG = new LinkedHashMap<>();
    /**
     * Ids that registerCatalog actually placed in the registry. Ids skipped because the registry
     * already held them, or whose template threw, never enter this set. That difference is what
     * separates isOurs from dmzOwns.
     */
    private static final Set<String> REGISTERED = new HashSet<>();

    static {
        // The lambda body does not run at class load. It runs only when registerCatalog or a
        // caller of template(id) applies it. In every entry the name is a translation key equal to
        // "technique.dmzsparking." plus the map key, so renaming an id means changing both
        // strings.
        CATALOG.put("dodonpa", t -> {
            t.setName("technique.dmzsparking.dodonpa");
            t.setAuthor("Mercenary Tao");
            t.setKiType(KiAttackData.KiType.LASER);
            // Across the catalog the damage multiplier runs from this 1.1 up to 4.90 on
            // spiritbomb_super.
            t.setDamageMultiplier(1.1f);
            t.setColorInterior(0xFFD24A);
            t.setColorExterior(0xE08A20);
            t.setColorOutline(0xFFF0C0);
            t.setSpeed(1.80f);
            t.setSize(0.50f);
            // Armor penetration is 0 in every entry of the table.
            t.setArmorPenetration(0);
            t.setCooldown(8);
            t.setCastTime(100);
            // The animation is a key string, separate from the technique id. Several entries share
            // one key, so editing an animation key can affect more than one technique.
            t.setAnimation("ki.dodonpa");
        });

        CATALOG.put("light_grenade", t -> {
            t.setName("technique.dmzsparking.light_grenade");
            t.setAuthor("Piccolo");
            t.setKiType(KiAttackData.KiType.MEDIUM_BALL);
            t.setDamageMultiplier(2.00f);
            t.setColorInterior(0xFFE83A);
            t.setColorExterior(0xE0A000);
            t.setColorOutline(0xFFF8B0);
            t.setSpeed(1.30f);
            t.setSize(2.20f);
            t.setArmorPenetration(0);
            t.setCooldown(12);
            t.setCastTime(100);
            t.setAnimation("ki.light_grenade");
        });

        CATALOG.put("kamehameha_super", t -> {
            t.setName("technique.dmzsparking.kamehameha_super");
            t.setAuthor("Goku");
            t.setKiType(KiAttackData.KiType.WAVE);
            t.setDamageMultiplier(2.45f);
            t.setColorInterior(0x7FFFFF);
            t.setColorExterior(0x2090FF);
            t.setColorOutline(0xE0FFFF);
            t.setSpeed(1.10f);
            t.setSize(1.40f);
            t.setArmorPenetration(0);
            t.setCooldown(12);
            t.setCastTime(100);
            // ki.kameha is reused by most of the WAVE entries below, including big_bang_kamehameha
            // and kamehameha_10x.
            t.setAnimation("ki.kameha");
        });

        CATALOG.put("kamehameha_true", t -> {
            t.setName("technique.dmzsparking.kamehameha_true");
            t.setAuthor("Goku");
            t.setKiType(KiAttackData.KiType.WAVE);
            t.setDamageMultiplier(2.80f);
            t.setColorInterior(0x8FE8FF);
            t.setColorExterior(0x2ACDEE);
            t.setColorOutline(0xFFFFFF);
            t.setSpeed(1.00f);
            t.setSize(2.20f);
            t.setArmorPenetration(0);
            t.setCooldown(18);
            t.setCastTime(100);
            t.setAnimation("ki.kameha");
        });

        CATALOG.put("kamehameha_black", t -> {
            t.setName("technique.dmzsparking.kamehameha_black");
            t.setAuthor("Goku Black");
            t.setKiType(KiAttackData.KiType.WAVE);
            t.setDamageMultiplier(2.27f);
            t.setColorInterior(0x1A1A2E);
            t.setColorExterior(0x3A3A8C);
            t.setColorOutline(0x8080FF);
            t.setSpeed(1.20f);
            t.setSize(1.30f);
            t.setArmorPenetration(0);
            t.setCooldown(12);
            t.setCastTime(100);
            t.setAnimation("ki.kameha");
        });

        CATALOG.put("kamehameha_divine", t -> {
            t.setName("technique.dmzsparking.kamehameha_divine");
            t.setAuthor("Goku");
            t.setKiType(KiAttackData.KiType.WAVE);
            t.setDamageMultiplier(3.00f);
            t.setColorInterior(0xE8F4FF);
            t.setColorExterior(0x6FA8FF);
            t.setColorOutline(0xFFFFFF);
            t.setSpeed(1.10f);
            t.setSize(1.80f);
            t.setArmorPenetration(0);
            t.setCooldown(16);
            t.setCastTime(100);
            t.setAnimation("ki.kameha");
        });

        CATALOG.put("kamehameha_supreme", t -> {
            t.setName("technique.dmzsparking.kamehameha_supreme");
            t.setAuthor("Goku");
            t.setKiType(KiAttackData.KiType.WAVE);
            t.setDamageMultiplier(3.40f);
            t.setColorInterior(0xD8F0FF);
            t.setColorExterior(0x2E7BFF);
            t.setColorOutline(0xF4FAFF);
            t.setSpeed(1.00f);
            t.setSize(2.40f);
            t.setArmorPenetration(0);
            t.setCooldown(20);
            t.setCastTime(100);
            t.setAnimation("ki.kameha");
        });

        CATALOG.put("unpolished_instinct", t -> {
            t.setName("technique.dmzsparking.unpolished_instinct");
            t.setAuthor("Goku");
            // A BARRAGE entry with a cast time of 40, shorter than the 100 used by most entries.
            t.setKiType(KiAttackData.KiType.BARRAGE);
            t.setDamageMultiplier(2.40f);
            t.setColorInterior(0xF2F2FF);
            t.setColorExterior(0xA9B4D6);
            t.setColorOutline(0xFFFFFF);
            t.setSpeed(1.50f);
            t.setSize(0.60f);
            t.setArmorPenetration(0);
            t.setCooldown(14);
            t.setCastTime(40);
            t.setAnimation("ki.barrage");
        });

        CATALOG.put("kamehameha_majin", t -> {
            t.setName("technique.dmzsparking.kamehameha_majin");
            t.setAuthor("Majin Buu");
            t.setKiType(KiAttackData.KiType.WAVE);
            t.setDamageMultiplier(2.10f);
            t.setColorInterior(0xFF9ECF);
            t.setColorExterior(0xE0559F);
            t.setColorOutline(0xFFD0E8);
            t.setSpeed(1.20f);
            t.setSize(1.30f);
            t.setArmorPenetration(0);
            t.setCooldown(12);
            t.setCastTime(100);
            t.setAnimation("ki.kameha");
        });

        CATALOG.put("kamehameha_black_super", t -> {
            t.setName("technique.dmzsparking.kamehameha_black_super");
            t.setAuthor("Goku Black");
            t.setKiType(KiAttackData.KiType.WAVE);
            t.setDamageMultiplier(2.98f);
            t.setColorInterior(0x2A0A2A);
            t.setColorExterior(0xFF3AA0);
            t.setColorOutline(0xFFB0E0);
            t.setSpeed(1.10f);
            t.setSize(1.80f);
            t.setArmorPenetration(0);
            t.setCooldown(16);
            t.setCastTime(100);
            t.setAnimation("ki.kameha");
        });

        CATALOG.put("final_burst_cannon", t -> {
            t.setName("technique.dmzsparking.final_burst_cannon");
            t.setAuthor("Vegeta");
            t.setKiType(KiAttackData.KiType.WAVE);
            t.setDamageMultiplier(3.15f);
            t.setColorInterior(0xF0E0FF);
            t.setColorExterior(0xA060E0);
            t.setColorOutline(0xFFFFFF);
            t.setSpeed(1.00f);
            t.setSize(2.00f);
            t.setArmorPenetration(0);
            t.setCooldown(18);
            t.setCastTime(100);
            t.setAnimation("ki.finalflash");
        });

        CATALOG.put("super_galick_gun", t -> {
            t.setName("technique.dmzsparking.super_galick_gun");
            t.setAuthor("Future Trunks");
            t.setKiType(KiAttackData.KiType.WAVE);
            t.setDamageMultiplier(2.45f);
            // These three colors are the same values used by kamehameha_true and
            // final_spirit_cannon, so the three look alike unless one is changed.
            t.setColorInterior(0x8FE8FF);
            t.setColorExterior(0x2ACDEE);
            t.setColorOutline(0xFFFFFF);
            t.setSpeed(1.10f);
            t.setSize(1.60f);
            t.setArmorPenetration(0);
            t.setCooldown(14);
            t.setCastTime(100);
            t.setAnimation("ki.galick");
        });

        CATALOG.put("final_shine_attack", t -> {
            t.setName("technique.dmzsparking.final_shine_attack");
            t.setAuthor("Vegeta");
            t.setKiType(KiAttackData.KiType.WAVE);
            t.setDamageMultiplier(2.98f);
            t.setColorInterior(0xE8FFC0);
            t.setColorExterior(0x66E020);
            t.setColorOutline(0xFFFFFF);
            t.setSpeed(1.00f);
            t.setSize(2.00f);
            t.setArmorPenetration(0);
            t.setCooldown(17);
            t.setCastTime(100);
            t.setAnimation("ki.final_shine_attack");
        });

        CATALOG.put("buster_cannon", t -> {
            t.setName("technique.dmzsparking.buster_cannon");
            t.setAuthor("Future Trunks");
            t.setKiType(KiAttackData.KiType.WAVE);
            t.setDamageMultiplier(2.45f);
            t.setColorInterior(0xCCF2FF);
            t.setColorExterior(0x3AA0F0);
            t.setColorOutline(0xFFFFFF);
            t.setSpeed(1.10f);
            t.setSize(1.10f);
            t.setArmorPenetration(0);
            t.setCooldown(14);
            t.setCastTime(100);
            t.setAnimation("ki.buster_cannon");
        });

        CATALOG.put("finish_buster", t -> {
            t.setName("technique.dmzsparking.finish_buster");
            t.setAuthor("Trunks");
            t.setKiType(KiAttackData.KiType.MEDIUM_BALL);
            t.setDamageMultiplier(2.60f);
            t.setColorInterior(0xFFFFC0);
            t.setColorExterior(0xFFF700);
            t.setColorOutline(0xFFFFFF);
            t.setSpeed(1.40f);
            t.setSize(2.20f);
            t.setArmorPenetration(0);
            t.setCooldown(12);
            t.setCastTime(100);
            t.setAnimation("ki.finish_buster");
        });

        CATALOG.put("big_bang_crash", t -> {
            t.setName("technique.dmzsparking.big_bang_crash");
            t.setAuthor("Cell");
            t.setKiType(KiAttackData.KiType.MEDIUM_BALL);
            t.setDamageMultiplier(2.40f);
            t.setColorInterior(0xFD4603);
            t.setColorExterior(0xE32636);
            t.setColorOutline(0xFFC080);
            t.setSpeed(1.40f);
            t.setSize(2.20f);
            t.setArmorPenetration(0);
            t.setCooldown(12);
            t.setCastTime(100);
            t.setAnimation("ki.bigbang");
        });

        CATALOG.put("super_masenko", t -> {
            t.setName("technique.dmzsparking.super_masenko");
            t.setAuthor("Gohan");
            t.setKiType(KiAttackData.KiType.WAVE);
            t.setDamageMultiplier(2.27f);
            t.setColorInterior(0xFFF700);
            t.setColorExterior(0xE0B000);
            t.setColorOutline(0xFFFFFF);
            t.setSpeed(1.10f);
            t.setSize(1.40f);
            t.setArmorPenetration(0);
            t.setCooldown(12);
            t.setCastTime(100);
            t.setAnimation("ki.masenko");
        });

        CATALOG.put("ultimate_masenko", t -> {
            t.setName("technique.dmzsparking.ultimate_masenko");
            t.setAuthor("Gohan");
            t.setKiType(KiAttackData.KiType.WAVE);
            t.setDamageMultiplier(2.80f);
            t.setColorInterior(0xFFFFFF);
            t.setColorExterior(0xFFD700);
            t.setColorOutline(0xFFF8C0);
            t.setSpeed(1.00f);
            t.setSize(1.80f);
            t.setArmorPenetration(0);
            t.setCooldown(15);
            t.setCastTime(100);
            t.setAnimation("ki.masenko");
        });

        CATALOG.put("explosive_demon_wave", t -> {
            t.setName("technique.dmzsparking.explosive_demon_wave");
            t.setAuthor("King Piccolo");
            t.setKiType(KiAttackData.KiType.WAVE);
            t.setDamageMultiplier(2.27f);
            t.setColorInterior(0xFFFFF0);
            t.setColorExterior(0xFFE880);
            t.setColorOutline(0xFFFFFF);
            t.setSpeed(1.20f);
            t.setSize(1.50f);
            t.setArmorPenetration(0);
            t.setCooldown(12);
            t.setCastTime(100);
            t.setAnimation("ki.explosive_demon_wave");
        });

        // The only BEAM entry in the table. Its speed of 2.00 ties galaxy_breaker for the highest
        // in the catalog.
        CATALOG.put("full_power_special_beam_cannon", t -> {
            t.setName("technique.dmzsparking.full_power_special_beam_cannon");
            t.setAuthor("Piccolo");
            t.setKiType(KiAttackData.KiType.BEAM);
            t.setDamageMultiplier(1.50f);
            t.setColorInterior(0xC060FF);
            t.setColorExterior(0xFFE83A);
            t.setColorOutline(0xFFF0C0);
            t.setSpeed(2.00f);
            t.setSize(2.80f);
            t.setArmorPenetration(0);
            t.setCooldown(15);
            t.setCastTime(100);
            t.setAnimation("ki.makkako");
        });

        CATALOG.put("death_ball", t -> {
            t.setName("technique.dmzsparking.death_ball");
            t.setAuthor("Frieza");
            t.setKiType(KiAttackData.KiType.GIANT_BALL);
            // The GIANT_BALL entries pair low speeds (0.45 to 0.50, or 0.35 for spiritbomb_super)
            // with long cooldowns of 20 to 60.
            t.setDamageMultiplier(3.33f);
            t.setColorInterior(0x1A0A2E);
            t.setColorExterior(0x8A2BE2);
            t.setColorOutline(0xFF60C0);
            t.setSpeed(0.50f);
            t.setSize(5.00f);
            t.setArmorPenetration(0);
            t.setCooldown(20);
            t.setCastTime(100);
            t.setAnimation("ki.death_ball");
        });

        CATALOG.put("supercharged_death_ball", t -> {
            t.setName("technique.dmzsparking.supercharged_death_ball");
            t.setAuthor("Frieza");
            t.setKiType(KiAttackData.KiType.GIANT_BALL);
            t.setDamageMultiplier(3.92f);
            t.setColorInterior(0x1A0A2E);
            t.setColorExterior(0x9B30E8);
            t.setColorOutline(0xFF70D0);
            t.setSpeed(0.45f);
            t.setSize(3.20f);
            t.setArmorPenetration(0);
            t.setCooldown(30);
            t.setCastTime(100);
            t.setAnimation("ki.supercharged_death_ball");
        });

        CATALOG.put("golden_death_ball", t -> {
            t.setName("technique.dmzsparking.golden_death_ball");
            t.setAuthor("Golden Frieza");
            t.setKiType(KiAttackData.KiType.GIANT_BALL);
            t.setDamageMultiplier(4.31f);
            t.setColorInterior(0xFFFFFF);
            t.setColorExterior(0xFF3AA0);
            t.setColorOutline(0xFFC0E8);
            t.setSpeed(0.50f);
            t.setSize(3.40f);
            t.setArmorPenetration(0);
            t.setCooldown(25);
            t.setCastTime(100);
            t.setAnimation("ki.golden_death_ball");
        });

        CATALOG.put("vanishing_ball", t -> {
            t.setName("technique.dmzsparking.vanishing_ball");
            t.setAuthor("Kid Buu");
            t.setKiType(KiAttackData.KiType.GIANT_BALL);
            t.setDamageMultiplier(3.72f);
            t.setColorInterior(0xFFFFFF);
            t.setColorExterior(0xEE3A8C);
            t.setColorOutline(0xFF6EB4);
            t.setSpeed(0.50f);
            t.setSize(2.80f);
            t.setArmorPenetration(0);
            t.setCooldown(25);
            t.setCastTime(100);
            t.setAnimation("ki.vanishing_ball");
        });

        CATALOG.put("death_cannon", t -> {
            t.setName("technique.dmzsparking.death_cannon");
            t.setAuthor("Frieza");
            t.setKiType(KiAttackData.KiType.WAVE);
            t.setDamageMultiplier(2.62f);
            t.setColorInterior(0xFFC0E8);
            t.setColorExterior(0xD030A0);
            t.setColorOutline(0xFFFFFF);
            t.setSpeed(1.10f);
            t.setSize(1.80f);
            t.setArmorPenetration(0);
            t.setCooldown(15);
            t.setCastTime(100);
            t.setAnimation("ki.death_cannon");
        });

        CATALOG.put("beerus_ball", t -> {
            t.setName("technique.dmzsparking.beerus_ball");
            t.setAuthor("Beerus");
            t.setKiType(KiAttackData.KiType.GIANT_BALL);
            t.setDamageMultiplier(4.51f);
            t.setColorInterior(0xFFFDE8);
            t.setColorExterior(0xFF7A16);
            t.setColorOutline(0xFFC94A);
            t.setSpeed(0.50f);
            t.setSize(3.60f);
            t.setArmorPenetration(0);
            t.setCooldown(28);
            t.setCastTime(100);
            t.setAnimation("ki.beerus_ball");
        });

        CATALOG.put("omega_blaster", t -> {
            t.setName("technique.dmzsparking.omega_blaster");
            t.setAuthor("Broly");
            t.setKiType(KiAttackData.KiType.MEDIUM_BALL);
            t.setDamageMultiplier(3.00f);
            t.setColorInterior(0xE8FFC0);
            t.setColorExterior(0x99FF66);
            t.setColorOutline(0xFFFFFF);
            t.setSpeed(1.20f);
            t.setSize(2.60f);
            t.setArmorPenetration(0);
            t.setCooldown(20);
            t.setCastTime(100);
            t.setAnimation("ki.omega_blaster");
        });

        CATALOG.put("big_bang_kamehameha", t -> {
            t.setName("technique.dmzsparking.big_bang_kamehameha");
            t.setAuthor("Vegito");
            t.setKiType(KiAttackData.KiType.WAVE);
            t.setDamageMultiplier(3.15f);
            t.setColorInterior(0xE8FFFF);
            t.setColorExterior(0x2AA8FF);
            t.setColorOutline(0xFFFFFF);
            t.setSpeed(1.00f);
            t.setSize(2.10f);
            t.setArmorPenetration(0);
            t.setCooldown(18);
            t.setCastTime(100);
            t.setAnimation("ki.kameha");
        });

        CATALOG.put("kamehameha_guided", t -> {
            t.setName("technique.dmzsparking.kamehameha_guided");
            t.setAuthor("Goku");
            t.setKiType(KiAttackData.KiType.WAVE);
            t.setDamageMultiplier(2.10f);
            t.setColorInterior(0xEDF4FF);
            t.setColorExterior(0x29D8FF);
            t.setColorOutline(0x0077FF);
            t.setSpeed(1.00f);
            t.setSize(1.00f);
            t.setArmorPenetration(0);
            t.setCooldown(12);
            t.setCastTime(80);
            t.setAnimation("ki.kameha");
        });

        CATALOG.put("death_saucer", t -> {
            t.setName("technique.dmzsparking.death_saucer");
            t.setAuthor("Frieza");
            // The only DISK entry. Like dodonpa's LASER, its ki type appears nowhere else in the
            // table.
            t.setKiType(KiAttackData.KiType.DISK);
            t.setDamageMultiplier(1.75f);
            t.setColorInterior(0xFF59FF);
            t.setColorExterior(0xD859FF);
            t.setColorOutline(0x9238F2);
            t.setSpeed(1.30f);
            t.setSize(1.00f);
            t.setArmorPenetration(0);
            t.setCooldown(12);
            t.setCastTime(60);
            t.setAnimation("ki.kienzan");
        });

        CATALOG.put("negative_karma_ball", t -> {
            t.setName("technique.dmzsparking.negative_karma_ball");
            t.setAuthor("Omega Shenron");
            t.setKiType(KiAttackData.KiType.GIANT_BALL);
            t.setDamageMultiplier(4.12f);
            t.setColorInterior(0xFF8090);
            t.setColorExterior(0xE32636);
            t.setColorOutline(0xFFC0C8);
            t.setSpeed(0.50f);
            t.setSize(3.00f);
            t.setArmorPenetration(0);
            t.setCooldown(26);
            t.setCastTime(100);
            t.setAnimation("ki.negative_karma_ball");
        });

        CATALOG.put("revenge_death_ball", t -> {
            t.setName("technique.dmzsparking.revenge_death_ball");
            t.setAuthor("Baby");
            t.setKiType(KiAttackData.KiType.GIANT_BALL);
            t.setDamageMultiplier(3.92f);
            t.setColorInterior(0x0A0620);
            t.setColorExterior(0x160C44);
            t.setColorOutline(0x3C8CFF);
            t.setSpeed(0.50f);
            t.setSize(3.20f);
            t.setArmorPenetration(0);
            t.setCooldown(26);
            t.setCastTime(100);
            t.setAnimation("ki.revenge_death_ball");
        });

        // Only the two SHIELD entries set speed to 0. Both use cooldown 30, cast time 40 and the
        // ki.explosion animation.
        CATALOG.put("perfect_barrier", t -> {
            t.setName("technique.dmzsparking.perfect_barrier");
            t.setAuthor("Cell");
            t.setKiType(KiAttackData.KiType.SHIELD);
            t.setDamageMultiplier(4.00f);
            t.setColorInterior(0xC080FF);
            t.setColorExterior(0x7D26CD);
            t.setColorOutline(0xE8D0FF);
            t.setSpeed(0.00f);
            t.setSize(2.40f);
            t.setArmorPenetration(0);
            t.setCooldown(30);
            t.setCastTime(40);
            t.setAnimation("ki.explosion");
        });

        CATALOG.put("android_barrier", t -> {
            t.setName("technique.dmzsparking.android_barrier");
            t.setAuthor("Android 17");
            t.setKiType(KiAttackData.KiType.SHIELD);
            t.setDamageMultiplier(4.60f);
            t.setColorInterior(0x80E8DC);
            t.setColorExterior(0x00A693);
            t.setColorOutline(0xD0FFF8);
            t.setSpeed(0.00f);
            t.setSize(2.60f);
            t.setArmorPenetration(0);
            t.setCooldown(30);
            t.setCastTime(40);
            t.setAnimation("ki.explosion");
        });

        CATALOG.put("power_blitz", t -> {
            t.setName("technique.dmzsparking.power_blitz");
            t.setAuthor("Android 18");
            t.setKiType(KiAttackData.KiType.WAVE);
            t.setDamageMultiplier(2.10f);
            t.setColorInterior(0xFFD0E8);
            t.setColorExterior(0xFF66B0);
            t.setColorOutline(0xFFFFFF);
            t.setSpeed(1.30f);
            t.setSize(1.30f);
            t.setArmorPenetration(0);
            t.setCooldown(11);
            t.setCastTime(100);
            t.setAnimation("ki.power_blitz");
        });

        CATALOG.put("eraser_cannon", t -> {
            t.setName("technique.dmzsparking.eraser_cannon");
            t.setAuthor("Broly");
            t.setKiType(KiAttackData.KiType.MEDIUM_BALL);
            t.setDamageMultiplier(2.60f);
            t.setColorInterior(0xA0FF60);
            t.setColorExterior(0x40C000);
            t.setColorOutline(0xD0FFB0);
            t.setSpeed(1.40f);
            t.setSize(2.20f);
            t.setArmorPenetration(0);
            t.setCooldown(12);
            t.setCastTime(100);
            t.setAnimation("ki.eraser_cannon");
        });

        CATALOG.put("final_spirit_cannon", t -> {
            t.setName("technique.dmzsparking.final_spirit_cannon");
            t.setAuthor("Bardock");
            t.setKiType(KiAttackData.KiType.MEDIUM_BALL);
            t.setDamageMultiplier(2.40f);
            t.setColorInterior(0x8FE8FF);
            t.setColorExterior(0x2ACDEE);
            t.setColorOutline(0xFFFFFF);
            t.setSpeed(1.40f);
            t.setSize(2.00f);
            t.setArmorPenetration(0);
            t.setCooldown(12);
            t.setCastTime(100);
            t.setAnimation("ki.final_spirit_cannon");
        });

        CATALOG.put("photon_flash", t -> {
            t.setName("technique.dmzsparking.photon_flash");
            t.setAuthor("Android 17");
            t.setKiType(KiAttackData.KiType.WAVE);
            t.setDamageMultiplier(2.27f);
            t.setColorInterior(0xFFE83A);
            t.setColorExterior(0xE0A000);
            t.setColorOutline(0xFFF8C0);
            t.setSpeed(1.30f);
            t.setSize(1.30f);
            t.setArmorPenetration(0);
            t.setCooldown(10);
            t.setCastTime(100);
            t.setAnimation("ki.photon_flash");
        });

        CATALOG.put("kamehameha_angry", t -> {
            t.setName("technique.dmzsparking.kamehameha_angry");
            t.setAuthor("Goku");
            t.setKiType(KiAttackData.KiType.WAVE);
            t.setDamageMultiplier(2.54f);
            t.setColorInterior(0xFFF700);
            t.setColorExterior(0xE0A000);
            t.setColorOutline(0xFFF8C0);
            t.setSpeed(1.20f);
            t.setSize(1.30f);
            t.setArmorPenetration(0);
            t.setCooldown(12);
            t.setCastTime(100);
            t.setAnimation("ki.kamehameha_angry");
        });

        // Holds the catalog extremes: size 30.00 against a next-largest of 5.00, cooldown 60
        // against a next-largest of 30, and the slowest non-zero speed at 0.35.
        CATALOG.put("spiritbomb_super", t -> {
            t.setName("technique.dmzsparking.spiritbomb_super");
            t.setAuthor("Goku");
            t.setKiType(KiAttackData.KiType.GIANT_BALL);
            t.setDamageMultiplier(4.90f);
            t.setColorInterior(0xE8FFFF);
            t.setColorExterior(0x30C8FF);
            t.setColorOutline(0xFFFFFF);
            t.setSpeed(0.35f);
            t.setSize(30.00f);
            t.setArmorPenetration(0);
            t.setCooldown(60);
            t.setCastTime(100);
            t.setAnimation("ki.large_ball");
        });

        CATALOG.put("kamehameha_10x", t -> {
            t.setName("technique.dmzsparking.kamehameha_10x");
            t.setAuthor("Goku");
            t.setKiType(KiAttackData.KiType.WAVE);
            t.setDamageMultiplier(3.50f);
            t.setColorInterior(0xFF3020);
            t.setColorExterior(0xFF6040);
            t.setColorOutline(0xFFC0A0);
            t.setSpeed(1.00f);
            t.setSize(1.60f);
            t.setArmorPenetration(0);
            t.setCooldown(15);
            t.setCastTime(100);
            t.setAnimation("ki.kameha");
        });

        CATALOG.put("galaxy_breaker", t -> {
            t.setName("technique.dmzsparking.galaxy_breaker");
            t.setAuthor("Vegeta");
            t.setKiType(KiAttackData.KiType.WAVE);
            t.setDamageMultiplier(2.20f);
            t.setColorInterior(0xF4FAFF);
            t.setColorExterior(0xB8ECFF);
            t.setColorOutline(0x2E9BFF);
            t.setSpeed(2.00f);
            t.setSize(1.60f);
            t.setArmorPenetration(0);
            t.setCooldown(14);
            t.setCastTime(50);
            t.setAnimation("ki.galaxy_breaker");
        });

        CATALOG.put("hakai", t -> {
            t.setName("technique.dmzsparking.hakai");
            t.setAuthor("Beerus");
            t.setKiType(KiAttackData.KiType.SMALL_BALL);
            t.setDamageMultiplier(4.00f);
            t.setColorInterior(0xC9A0FF);
            t.setColorExterior(0x7A2FD0);
            t.setColorOutline(0xF0E0FF);
            t.setSpeed(1.00f);
            t.setSize(0.50f);
            t.setArmorPenetration(0);
            t.setCooldown(30);
            // Cast time 20, one of the shortest in the table. Only mystic_attack, at 10, is lower.
            t.setCastTime(20);
            t.setAnimation("ki.laser");
        });

        CATALOG.put("scattering_bullet", t -> {
            t.setName("technique.dmzsparking.scattering_bullet");
            t.setAuthor("Krillin");
            t.setKiType(KiAttackData.KiType.BARRAGE);
            t.setDamageMultiplier(1.60f);
            t.setColorInterior(0xFFF2A0);
            t.setColorExterior(0xF0B020);
            t.setColorOutline(0xFFFBE0);
            t.setSpeed(1.20f);
            t.setSize(0.60f);
            t.setArmorPenetration(0);
            t.setCooldown(12);
            t.setCastTime(40);
            t.setAnimation("ki.scattering_bullet");
        });

        CATALOG.put("mystic_attack", t -> {
            t.setName("technique.dmzsparking.mystic_attack");
            t.setAuthor("Piccolo");
            t.setKiType(KiAttackData.KiType.SMALL_BALL);
            t.setDamageMultiplier(1.75f);
            t.setColorInterior(0x9CE070);
            t.setColorExterior(0x3E8F2A);
            t.setColorOutline(0xE0FFD0);
            t.setSpeed(1.00f);
            t.setSize(0.50f);
            t.setArmorPenetration(0);
            t.setCooldown(10);
            // Cast time 10, the shortest value in the catalog.
            t.setCastTime(10);
            t.setAnimation("ki.mystic_attack");
        });

        CATALOG.put("evil_containment_wave", t -> {
            t.setName("technique.dmzsparking.evil_containment_wave");
            t.setAuthor("Master Roshi");
            t.setKiType(KiAttackData.KiType.SMALL_BALL);
            t.setDamageMultiplier(1.60f);
            t.setColorInterior(0xB0FFC0);
            t.setColorExterior(0x30C060);
            t.setColorOutline(0xE8FFF0);
            t.setSpeed(0.80f);
            t.setSize(0.50f);
            t.setArmorPenetration(0);
            t.setCooldown(30);
            t.setCastTime(20);
            t.setAnimation("ki.evil_containment_wave");
        });
    }

    /**
     * Blocks instantiation. Everything is reached through the static methods.
     */
    private TechniqueCatalog() {
    }

    /**
     * Package-private lookup for one player. It walks getTechniques() and getUnlockedTechniques()
     * with null checks, so a null StatsData or missing techniques data falls through to the shared
     * registry instead of throwing. The pattern match accepts the player's entry only when it is a
     * KiAttackData. An absent entry, or an entry of another technique type, also falls through.
     * For example, a player with an unlocked "hakai" copy gets that copy, with any changes it
     * carries, instead of the registry's template-built one.
     */
    static KiAttackData learned(StatsData data, String id) {
        if (data != null && data.getTechniques() != null && data.getTechniques().getUnlockedTechniques() != null) {
            // La copia propia del jugador se mira primero.
            if (data.getTechniques().getUnlockedTechniques().get(id) instanceof KiAttackData own) return own;
        }
        // The fallback is whatever the shared registry holds for the id. For a catalog id that
        // registerCatalog skipped, this is the entry that was already there, not the one built
        // from the template here.
        return PredefinedTechniques.REGISTRY.get(id);
    }

    /**
     * Gives the raw setter sequence for an id, or null when the id is not in the table, since
     * CATALOG is a plain LinkedHashMap. Applying it overwrites the listed fields on whatever
     * KiAttackData is passed, but leaves the id alone, because setId is called only in
     * registerCatalog.
     */
    public static Consumer<KiAttackData> template(String id) {
        return CATALOG.get(id);
    }

    /**
     * Returns the map's live key view in put order, not a copy. It lists every template, including
     * ids that were skipped or failed at registration. Removing through this view also removes the
     * template from CATALOG.
     */
    public static Set<String> ids() {
        return CATALOG.keySet();
    }

    /**
     * True only for ids this class put into the registry. Before registerCatalog runs it is false
     * for every id, and it stays false for a catalog id skipped as taken.
     */
    public static boolean isOurs(String id) {
        return REGISTERED.contains(id);
    }

    /**
     * True when the registry holds the id and this class did not put it there. For example, if
     * "hakai" were already registered before registerCatalog, that id is skipped, so
     * isOurs("hakai") is false and dmzOwns("hakai") is true. Called before registerCatalog, it
     * treats every registered id as foreign, because REGISTERED is still empty.
     */
    public static boolean dmzOwns(String id) {
        return PredefinedTechniques.REGISTRY.containsKey(id) && !REGISTERED.contains(id);
    }

    /**
     * Must run after the registry exists and before anything calls isOurs, dmzOwns or learned for
     * these ids. It is not idempotent in its logging: a second call finds every id it added the
     * first time already present, so it warns for each one, counts them as taken, and adds
     * nothing.
     */
    public static void registerCatalog() {
        // Counts templates built and stored in this call.
        int fresh = 0;
        // Counts ids skipped because the registry already held them. Template failures are counted
        // by neither counter, so fresh plus taken can fall short of the catalog size.
        int taken = 0;

        for (Map.Entry<String, Consumer<KiAttackData>> entry : CATALOG.entrySet()) {
            String id = entry.getKey();

            // The check comes before any object is built, so an id already present is never
            // replaced and keeps its existing data.
            if (PredefinedTechniques.REGISTRY.containsKey(id)) {
                DMZSparking.LOGGER.warn(
                        "[Technique] {} now exists in DMZ itself. Skipped.", id);
                taken++;
                continue;
            }

            // Each id gets a new KiAttackData. The id is set before the template runs, since no
            // template sets it. If the template or the put throws, the partly built object is
            // dropped, the id is neither stored nor recorded, and the loop moves on to the next
            // entry.
            try {
                KiAttackData t = new KiAttackData();
                t.setId(id);
                entry.getValue().accept(t);
                // The put comes before the set update, so REGISTERED never names an id that did
                // not reach the registry.
                PredefinedTechniques.REGISTRY.put(id, t);
                REGISTERED.add(id);
                fresh++;
            } catch (RuntimeException e) {
                DMZSparking.LOGGER.error(
                        "[Technique] {} could not be created: {}", id, e.toString());
            }
        }

        // The total is the size of the whole registry, so it includes techniques this class never
        // added. For example, with all 46 templates new and none failing, fresh is 46 and the
        // suffix is empty. With 2 ids already present, fresh is 44 and the message adds " (2
        // skipped)".
        DMZSparking.LOGGER.info(
                "[Technique] {} learnable techniques registered{}, DMZ has {} in total.",
                fresh, taken > 0 ? " (" + taken + " skipped)" : "",
                PredefinedTechniques.REGISTRY.size());
    }
}
