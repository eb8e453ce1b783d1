// Stand-in for DragonMineZ's com.dragonminez.common.config.EntitiesConfig (DragonMineZ can't be had here).
package com.dragonminez.common.config;

/** entities.json: settings of DragonMineZ's mobs, e.g. how they transform and their default stats. */
public class EntitiesConfig {
    /** When and how a mob transforms during a fight. */
    public static class TransformSettings {
        private Boolean enabled = true;
        private Double healthThreshold = 0.5;
        private Double multiplier = 1.5;

        public boolean isEnabled() { return Boolean.TRUE.equals(enabled); }
        public double getHealthThreshold() { return healthThreshold; }
        public double getMultiplier() { return multiplier; }
        private Double healthMultiplier;
        private Double meleeMultiplier;
        private Double kiMultiplier;

        public double healthMultiplierOr(double fallback) { return healthMultiplier == null ? fallback : healthMultiplier; }
        public double meleeMultiplierOr(double fallback) { return meleeMultiplier == null ? fallback : meleeMultiplier; }
        public double kiMultiplierOr(double fallback) { return kiMultiplier == null ? fallback : kiMultiplier; }
    }

    private TransformSettings transformDefaults = new TransformSettings();
    /** Health, melee and ki damage by entity id, for the mobs that have their own. */
    private java.util.Map<String, java.util.Map<String, Double>> defaultEntityStats = new java.util.LinkedHashMap<>();

    public TransformSettings getTransformDefaults() { return transformDefaults; }
}
