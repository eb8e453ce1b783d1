// Stand-in for DragonMineZ's com.dragonminez.common.config.GeneralServerConfig (DragonMineZ can't be had here).
package com.dragonminez.common.config;

import java.util.ArrayList;
import java.util.List;

/** general-server.json: gameplay numbers, world generation, racial skills, gravity, god ritual. */
public class GeneralServerConfig {
    public static class GameplayConfig {
        private Integer maxValue = 5000;
        private Integer statsPerLevel = 5;
        private Boolean maxLevelValueInsteadOfStats = false;
        private Integer minTPCost = 10;
        private Double tpCostGrowth = 0.1;
        private Double tpMultiplier = 1.0;
        private Double htcTpMultiplier = 2.0;
        private Integer tpPerHit = 2;
        private Double storyResetTPMultiplier = 0.5;
        private Integer senzuCooldownTicks = 200;
        private Integer metamoruFusionThreshold = 100;
        private Integer fusionDurationSeconds = 300;
        private List<String> fusionBoosts = new ArrayList<>(List.of("STR", "SKP", "RES", "VIT", "PWR", "ENE"));
        private Boolean storyModeEnabled = true;
        private Boolean sideQuestsEnabled = true;
        private Boolean createDefaultSagas = true;

        public int getMaxValue() { return maxValue; }
        public void setMaxValue(int v) { maxValue = v; }
        public int getStatsPerLevel() { return statsPerLevel; }
        public boolean isMaxLevelValueInsteadOfStats() { return Boolean.TRUE.equals(maxLevelValueInsteadOfStats); }
        public Integer getMinTPCost() { return minTPCost; }
        public double getTpCostGrowth() { return tpCostGrowth; }
        public double getTpMultiplier() { return tpMultiplier; }
        public double getHtcTpMultiplier() { return htcTpMultiplier; }
        public double getHTCTpMultiplier() { return htcTpMultiplier; }
        public Integer getTpPerHit() { return tpPerHit; }
        public double getStoryResetTPMultiplier() { return storyResetTPMultiplier; }
        public int getSenzuCooldownTicks() { return senzuCooldownTicks; }
        public int getMetamoruFusionThreshold() { return metamoruFusionThreshold; }
        public int getFusionDurationSeconds() { return fusionDurationSeconds; }
        public List<String> getFusionBoosts() { return fusionBoosts; }
        public Boolean getStoryModeEnabled() { return storyModeEnabled; }
        public Boolean getSideQuestsEnabled() { return sideQuestsEnabled; }
        public Boolean getCreateDefaultSagas() { return createDefaultSagas; }
    }

    public static class WorldGenConfig {
        private Boolean generateCustomStructures = true;
        private Boolean generateDragonBalls = true;

        public Boolean getGenerateCustomStructures() { return generateCustomStructures; }
        public Boolean getGenerateDragonBalls() { return generateDragonBalls; }
    }

    public static class HumanRacialConfig {
        private Double androidBarrierKiConversion = 0.5;
        private Boolean androidBarrierEnabled = true;
        private Double androidBarrierMaxSeconds = 5.0;
        private Double androidBarrierCooldownSeconds = 30.0;

        public Double getAndroidBarrierKiConversion() { return androidBarrierKiConversion; }
        public Boolean getAndroidBarrierEnabled() { return androidBarrierEnabled; }
        public Double getAndroidBarrierMaxSeconds() { return androidBarrierMaxSeconds; }
        public Double getAndroidBarrierCooldownSeconds() { return androidBarrierCooldownSeconds; }
    }

    public static class NamekianRacialConfig {
        private Double assimilationStatBoost = 0.1;
        private Integer assimilationAmount = 3;
        private Boolean enabled = true;
        private Double regenChannelSeconds = 3.0;
        private Double regenCooldownSeconds = 60.0;
        private Double regenHealthRatio = 0.3;

        public Boolean getEnabled() { return enabled; }
        public Double getRegenChannelSeconds() { return regenChannelSeconds; }
        public Double getRegenCooldownSeconds() { return regenCooldownSeconds; }
        public Double getRegenHealthRatio() { return regenHealthRatio; }

        public Double getAssimilationStatBoost() { return assimilationStatBoost; }
        public Integer getAssimilationAmount() { return assimilationAmount; }
    }

    public static class BioAndroidRacialConfig {
        private Boolean enabled = true;
        private Integer cooldownSeconds = 60;
        private Double drainRatio = 0.2;

        public Boolean getEnabled() { return enabled; }
        public Integer getCooldownSeconds() { return cooldownSeconds; }
        public Double getDrainRatio() { return drainRatio; }
    }

    public static class RacialSkillsConfig {
        private Boolean enableRacialSkills = true;
        private HumanRacialConfig human = new HumanRacialConfig();
        private NamekianRacialConfig namekian = new NamekianRacialConfig();
        private BioAndroidRacialConfig bioandroid = new BioAndroidRacialConfig();
        private List<String> majinAbsorptionBoosts = new ArrayList<>(List.of("STR", "SKP", "RES", "VIT", "PWR", "ENE"));

        public Boolean getEnableRacialSkills() { return enableRacialSkills; }
        public HumanRacialConfig getHuman() { return human; }
        public NamekianRacialConfig getNamekian() { return namekian; }
        public BioAndroidRacialConfig getBioandroid() { return bioandroid; }
        public List<String> getMajinAbsorptionBoosts() { return majinAbsorptionBoosts; }
    }

    public static class GravityConfig {
        private Boolean enabled = true;
        private Double defaultWorldGravity = 1.0;
        private Double consumptionPerGravity = 1.0;
        private Double hardStopThreshold = 75.0;
        private Double tpIdealRatioLow = 0.8;
        private Double tpIdealRatioHigh = 1.2;

        public double getTpIdealRatioLow() { return tpIdealRatioLow; }
        public double getTpIdealRatioHigh() { return tpIdealRatioHigh; }

        public boolean isEnabled() { return Boolean.TRUE.equals(enabled); }
        public double getDefaultWorldGravity() { return defaultWorldGravity; }
        public double getConsumptionPerGravity() { return consumptionPerGravity; }
        public double getHardStopThreshold() { return hardStopThreshold; }
        private java.util.Map<String, Double> gravityPerWorld = new java.util.LinkedHashMap<>();
        /** Gravity per dimension id, for the dimensions that differ from the default. */
        public java.util.Map<String, Double> getGravityPerWorld() { if (gravityPerWorld == null) gravityPerWorld = new java.util.LinkedHashMap<>(); return gravityPerWorld; }
        /** The gravity of a dimension: its own entry, else the default world gravity. */
        public Double getWorldGravity(String dimension) { Double own = getGravityPerWorld().get(dimension); return own != null ? own : defaultWorldGravity; }
    }

    public static class DynamicGrowthConfig {
        private Boolean enabled = false;

        public boolean isEnabled() { return Boolean.TRUE.equals(enabled); }
    }

    public static class GodRitualConfig {
        private Boolean enabled = true;
        private String groupName = "godforms";
        private String formName = "supersaiyangod";
        private Integer requiredDonors = 5;
        private Double ritualRadius = 8.0;
        private Double ritualVerticalRange = 3.0;
        private Integer channelTicks = 200;
        private Integer cooldownTicks = 24000;
        private Integer durationTicks = 6000;
        private Integer pureGoodMinAlignment = 80;
        /** Donors stand in base or in Super Saiyan; the one who receives stands in base. */
        private List<String> donorForms = new ArrayList<>(List.of("base", "superforms.supersaiyan"));
        private List<String> recipientForms = new ArrayList<>(List.of("base"));

        public boolean getEnabled() { return Boolean.TRUE.equals(enabled); }
        public String getGroupName() { return groupName; }
        public String getFormName() { return formName; }
        public int getRequiredDonors() { return requiredDonors; }
        public double getRitualRadius() { return ritualRadius; }
        public double getRitualVerticalRange() { return ritualVerticalRange; }
        public int getChannelTicks() { return channelTicks; }
        public int getCooldownTicks() { return cooldownTicks; }
        public int getDurationTicks() { return durationTicks; }
        public int getPureGoodMinAlignment() { return pureGoodMinAlignment; }
        public List<String> getDonorForms() { return donorForms; }
        public List<String> getRecipientForms() { return recipientForms; }
    }

    private GameplayConfig gameplay = new GameplayConfig();
    private WorldGenConfig worldGen = new WorldGenConfig();
    private RacialSkillsConfig racialSkills = new RacialSkillsConfig();
    private GravityConfig gravity = new GravityConfig();
    private DynamicGrowthConfig dynamicGrowth = new DynamicGrowthConfig();
    private GodRitualConfig godRitual = new GodRitualConfig();

    public GameplayConfig getGameplay() { return gameplay; }
    public WorldGenConfig getWorldGen() { return worldGen; }
    public RacialSkillsConfig getRacialSkills() { return racialSkills; }
    public GravityConfig getGravity() { return gravity; }
    public DynamicGrowthConfig getDynamicGrowth() { return dynamicGrowth; }
    public GodRitualConfig getGodRitual() { return godRitual; }
}
