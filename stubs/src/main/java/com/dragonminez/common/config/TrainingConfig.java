// Stand-in for DragonMineZ's com.dragonminez.common.config.TrainingConfig (DragonMineZ can't be had here).
package com.dragonminez.common.config;

import java.util.LinkedHashMap;
import java.util.Map;

/** training.json: settings of each training minigame. */
public class TrainingConfig {
    /** Settings of one minigame. */
    public static class MinigameSettings {
        private Boolean enabled = true;
        private Integer cooldownSeconds = 60;
        private Double tpReward = 10.0;
        private Integer durationSeconds = 60;
        // Unset in a config that names no master for the game: an empty name, as a config file would leave it.
        private String masterName = "";
        private Boolean unlockedByDefault = false;

        public boolean isUnlockedByDefault() { return Boolean.TRUE.equals(unlockedByDefault); }

        /** The master who teaches the game; empty when none is configured. */
        public String getMasterName() { return masterName; }

        public boolean isEnabled() { return Boolean.TRUE.equals(enabled); }
        public int getCooldownSeconds() { return cooldownSeconds; }
        public double getTpReward() { return tpReward; }
        public int getDurationSeconds() { return durationSeconds; }
    }

    /** The five games DragonMineZ ships, each taught by Mr. Popo. */
    private Map<String, MinigameSettings> minigames = new LinkedHashMap<>();

    {
        for (String game : new String[]{"rhythm", "control", "memory", "precision", "gravity"}) {
            MinigameSettings settings = new MinigameSettings();
            settings.masterName = "popo";
            minigames.put(game, settings);
        }
    }
    private Integer learnRequiredRuns = 3;
    private Integer learnRequiredLevel = 1;
    private Double minutesPerStatPoint = 10.0;

    public int getLearnRequiredRuns() { return learnRequiredRuns; }
    public int getLearnRequiredLevel() { return learnRequiredLevel; }

    /** TP a training minute pays: the price of a stat point spread over the minutes one point takes. */
    public double computeTpsPerMinute(int costPerPoint, Double minutesOverride) {
        double minutes = minutesOverride != null && minutesOverride > 0 ? minutesOverride : minutesPerStatPoint;
        return costPerPoint / Math.max(0.001, minutes);
    }

    public Map<String, MinigameSettings> getMinigames() { return minigames; }

    public MinigameSettings getSettings(String game) {
        return minigames.computeIfAbsent(game, k -> new MinigameSettings());
    }
}
