// Stand-in for DragonMineZ's com.dragonminez.common.config.CombatConfig (DragonMineZ can't be had here).
package com.dragonminez.common.config;

import java.util.LinkedHashMap;
import java.util.Map;

/** combat.json: combat numbers and ki weapon settings. */
public class CombatConfig {
    /** One ki weapon (blade, scythe ...). */
    public static class KiWeaponConfig {
        private Double baseDamage = 5.0;
        private Double kiScalingDamage = 1.0;

        public double getBaseDamage() { return baseDamage; }
        public double getKiScalingDamage() { return kiScalingDamage; }
    }

    private Integer baselineFormDrain = 1;
    private Boolean enableSpeedSystem = true;
    private Boolean enableSpeedDodge = true;
    private Boolean accurateMobBattlePower = false;
    private Double kiInfusionDamagePerLevel = 0.01;
    private Double kiProtectionMitigationPerLevel = 0.01;
    private Double staminaConsumptionRatio = 0.1;
    private Double baseDamageReductionCap = 0.8;
    private Double speedMovementCap = 2.0;
    private Integer speedReferenceStat = 1000;
    private Double enchantmentDamageReductionCap = 0.9;

    public double getSpeedMovementCap() { return speedMovementCap; }
    public int getSpeedReferenceStat() { return speedReferenceStat; }
    public double getEnchantmentDamageReductionCap() { return enchantmentDamageReductionCap; }
    private Map<String, KiWeaponConfig> kiWeapons = new LinkedHashMap<>();

    public Integer getBaselineFormDrain() { return baselineFormDrain; }
    public boolean getEnableSpeedSystem() { return Boolean.TRUE.equals(enableSpeedSystem); }
    public boolean getEnableSpeedDodge() { return Boolean.TRUE.equals(enableSpeedDodge); }
    public boolean getAccurateMobBattlePower() { return Boolean.TRUE.equals(accurateMobBattlePower); }
    public double getKiInfusionDamagePerLevel() { return kiInfusionDamagePerLevel; }
    public double getKiProtectionMitigationPerLevel() { return kiProtectionMitigationPerLevel; }
    public double getStaminaConsumptionRatio() { return staminaConsumptionRatio; }
    public double getBaseDamageReductionCap() { return baseDamageReductionCap; }
    public Map<String, KiWeaponConfig> getKiWeapons() { return kiWeapons; }
    public KiWeaponConfig getKiWeaponConfig(String type) { return type == null ? null : kiWeapons.get(type.toLowerCase(java.util.Locale.ROOT)); }
}
