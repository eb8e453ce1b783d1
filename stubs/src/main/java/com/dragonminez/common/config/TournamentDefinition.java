// Stand-in for DragonMineZ's com.dragonminez.common.config.TournamentDefinition (DragonMineZ can't be had here).
package com.dragonminez.common.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One tournament as read from config/dragonminez/tournaments/&lt;id&gt;.json. */
public class TournamentDefinition {
    /** Host NPC id to the tournament it opens; filled from the loaded definitions' hostNpc. */
    public static final Map<String, String> HOST_NPCS = new LinkedHashMap<>(Map.of("world_tournament_announcer", "budokai"));

    public enum Format { BRACKET, ROUND_ROBIN, SURVIVAL }

    /** A computer fighter of the tournament. */
    public static class Fighter {
        private String entityId = "";
        private Double health;
        private Double meleeDamage;
        private Double kiDamage;
        private Integer aiTier;
        private Double perRoundScaling = 1.0;

        public String getEntityId() { return entityId; }
        public void setEntityId(String v) { entityId = v; }
        public void setHealth(double v) { health = v; }
        public void setMeleeDamage(double v) { meleeDamage = v; }
        public void setKiDamage(double v) { kiDamage = v; }
        public void setAiTier(int v) { aiTier = v; }
        public double getPerRoundScaling() { return perRoundScaling == null ? 1.0 : perRoundScaling; }
        public void setPerRoundScaling(double v) { perRoundScaling = v; }
        public double healthOr(double fallback) { return health == null ? fallback : health; }
        public double meleeDamageOr(double fallback) { return meleeDamage == null ? fallback : meleeDamage; }
        public double kiDamageOr(double fallback) { return kiDamage == null ? fallback : kiDamage; }
        public int aiTierOr(int fallback) { return aiTier == null ? fallback : aiTier; }
        public boolean isEmpty() { return entityId == null || entityId.isEmpty(); }
        public boolean isUsable() { return !isEmpty(); }
    }

    /** Where the ring lies relative to the arena anchor, and its size. */
    public static class RingOffset {
        private int x;
        private int y;
        private int z;
        private int radius = 8;

        public int x() { return x; }
        public int y() { return y; }
        public int z() { return z; }
        public int radius() { return radius; }
        public void setRadius(int v) { radius = v; }
        public void setOffset(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }
    }

    /** What the winner gets. */
    public static class Rewards {
        private int trainingPoints;
        private int alignment;
        private List<String> commands = new ArrayList<>();

        public int getTrainingPoints() { return trainingPoints; }
        public void setTrainingPoints(int v) { trainingPoints = v; }
        public int getAlignment() { return alignment; }
        public void setAlignment(int v) { alignment = v; }
        public List<String> getCommands() { return commands; }
        public void setCommands(List<String> v) { commands = v; }
    }

    private String configVersion = "";
    private boolean enabled = true;
    private String displayName = "";
    private String hostNpc;
    private Format format = Format.BRACKET;
    private Integer difficultyStars;
    private int qualifierSlots = 16;
    private boolean lethal;
    private int reentryCooldownSeconds;
    private int victoryCooldownSeconds;
    private int matchTimeoutSeconds = 300;
    private int nextRoundSeconds = 30;
    private int rulesAcceptSeconds = 60;
    private int returnSeconds = 15;
    private int arrivalSeconds = 60;
    private RingOffset ring = new RingOffset();
    private Rewards rewards = new Rewards();
    private Fighter champion;
    private Fighter finalist;
    private Fighter semifinalist;
    private List<Fighter> contenders = new ArrayList<>();

    public String getConfigVersion() { return configVersion; }
    public void setConfigVersion(String v) { configVersion = v; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean v) { enabled = v; }
    public String getDisplayName() { return displayName; }
    public String displayNameOr(String fallback) { return displayName == null || displayName.isEmpty() ? fallback : displayName; }
    public int rulesAcceptSecondsOr(int fallback) { return rulesAcceptSeconds > 0 ? rulesAcceptSeconds : fallback; }
    public void setDisplayName(String v) { displayName = v; }
    public String getHostNpc() { return hostNpc; }
    public Format getFormat() { return format; }
    public void setFormat(Format v) { format = v; }
    public int difficultyStarsOr(int fallback) { return difficultyStars == null ? fallback : difficultyStars; }
    public void setDifficultyStars(int v) { difficultyStars = v; }
    public int getQualifierSlots() { return qualifierSlots; }
    public void setQualifierSlots(int v) { qualifierSlots = v; }
    public boolean isLethal() { return lethal; }
    public void setLethal(boolean v) { lethal = v; }
    public int getReentryCooldownSeconds() { return reentryCooldownSeconds; }
    public void setReentryCooldownSeconds(int v) { reentryCooldownSeconds = v; }
    public int getVictoryCooldownSeconds() { return victoryCooldownSeconds; }
    public void setVictoryCooldownSeconds(int v) { victoryCooldownSeconds = v; }
    public int getMatchTimeoutSeconds() { return matchTimeoutSeconds; }
    public void setMatchTimeoutSeconds(int v) { matchTimeoutSeconds = v; }
    public int getNextRoundSeconds() { return nextRoundSeconds; }
    public void setNextRoundSeconds(int v) { nextRoundSeconds = v; }
    public int getRulesAcceptSeconds() { return rulesAcceptSeconds; }
    public void setRulesAcceptSeconds(int v) { rulesAcceptSeconds = v; }
    public int getReturnSeconds() { return returnSeconds; }
    public void setReturnSeconds(int v) { returnSeconds = v; }
    public int getArrivalSeconds() { return arrivalSeconds; }
    public void setArrivalSeconds(int v) { arrivalSeconds = v; }
    public RingOffset getRing() { return ring; }
    public void setRing(RingOffset v) { ring = v; }
    public Rewards getRewards() { return rewards; }
    public void setRewards(Rewards v) { rewards = v; }
    public Fighter getChampion() { return champion; }
    public void setChampion(Fighter v) { champion = v; }
    public Fighter getFinalist() { return finalist; }
    public void setFinalist(Fighter v) { finalist = v; }
    public boolean hasFinalist() { return finalist != null && !finalist.isEmpty(); }
    public Fighter getSemifinalist() { return semifinalist; }
    public void setSemifinalist(Fighter v) { semifinalist = v; }
    public List<Fighter> getContenders() { if (contenders == null) contenders = new ArrayList<>(); return contenders; }
    public void setContenders(List<Fighter> v) { contenders = v; }

    /** A definition needs a champion and a ring to be run. */
    public boolean isUsable() { return enabled && champion != null && !champion.isEmpty() && ring != null; }
}
