// Stand-in for DragonMineZ's com.dragonminez.common.stats.StatsData (DragonMineZ can't be had here).
package com.dragonminez.common.stats;

import java.util.Map;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.TpSource;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.racial.RacialData;
import com.dragonminez.common.stats.character.BonusStats;
import com.dragonminez.common.stats.character.Character;
import com.dragonminez.common.stats.character.Cooldowns;
import com.dragonminez.common.stats.character.Resources;
import com.dragonminez.common.stats.character.Stats;
import com.dragonminez.common.stats.character.Status;
import com.dragonminez.common.stats.extras.DynamicGrowth;
import com.dragonminez.common.stats.extras.FormTransition;
import com.dragonminez.common.stats.extras.SecondaryStatEffects;
import com.dragonminez.common.stats.skills.Skill;
import com.dragonminez.common.stats.skills.Skills;
import com.dragonminez.common.stats.techniques.Techniques;
import net.minecraft.world.entity.player.Player;

/**
 * All DragonMineZ data of one player: character, status, resources, stats, skills, techniques,
 * cooldowns and quest progress. Derived values are computed from what is held.
 */
public class StatsData {
    private Player player;
    private final Character character = new Character();
    private final Status status = new Status();
    private final Resources resources = new Resources();
    private final Stats stats = new Stats();
    private final BonusStats bonusStats = new BonusStats();
    private final Skills skills = new Skills();
    private final Skills baseSkills = new Skills();
    private final Techniques techniques = new Techniques();
    private final Techniques baseTechniques = new Techniques();
    private final Cooldowns cooldowns = new Cooldowns();
    private final PlayerQuestData playerQuestData = new PlayerQuestData();
    private final RacialData racialData = new RacialData();
    private final DynamicGrowth dynamicGrowth = new DynamicGrowth();
    private final SecondaryStatEffects secondaryStatEffects = new SecondaryStatEffects();
    private final FormTransition formTransition = new FormTransition();
    private int wishCount = 1;
    private final java.util.Set<String> activeFlags = new java.util.HashSet<>();

    public StatsData(Player player) {
        this.player = player;
        stats.setPlayer(player);
        resources.setPlayer(player);
    }

    public Player getPlayer() { return player; }
    public void setPlayer(Player player) { this.player = player; stats.setPlayer(player); resources.setPlayer(player); }
    public Character getCharacter() { return character; }
    public Status getStatus() { return status; }
    public Resources getResources() { return resources; }
    public Stats getStats() { return stats; }
    public BonusStats getBonusStats() { return bonusStats; }
    public Skills getSkills() { return skills; }
    public Skills getBaseSkills() { return baseSkills; }
    public Techniques getTechniques() { return techniques; }
    public Techniques getBaseTechniques() { return baseTechniques; }
    public Cooldowns getCooldowns() { return cooldowns; }
    public PlayerQuestData getPlayerQuestData() { return playerQuestData; }
    public RacialData getRacialData() { return racialData; }
    public DynamicGrowth getDynamicGrowth() { return dynamicGrowth; }
    public SecondaryStatEffects getSecondaryStatEffects() { return secondaryStatEffects; }
    public FormTransition getFormTransition() { return formTransition; }
    public int getWishCount() { return wishCount; }
    /** Named on/off states of the player (e.g. "senses"). */
    public java.util.Set<String> getActiveFlags() { return activeFlags; }
    public void setWishCount(int wishCount) { this.wishCount = wishCount; }

    /** Takes over everything another sheet holds. */
    public void copyFrom(StatsData other) {
        if (other == null || other == this) return;
        character.copyFrom(other.character);
        status.copyFrom(other.status);
        resources.copyFrom(other.resources);
        stats.copyFrom(other.stats);
        bonusStats.copyFrom(other.bonusStats);
        skills.copyFrom(other.skills);
        baseSkills.copyFrom(other.baseSkills);
        techniques.copyFrom(other.techniques);
        baseTechniques.copyFrom(other.baseTechniques);
        cooldowns.copyFrom(other.cooldowns);
        playerQuestData.copyFrom(other.playerQuestData);
        racialData.copyFrom(other.racialData);
        dynamicGrowth.copyFrom(other.dynamicGrowth);
        secondaryStatEffects.copyFrom(other.secondaryStatEffects);
        formTransition.copyFrom(other.formTransition);
        activeFlags.clear();
        activeFlags.addAll(other.activeFlags);
        wishCount = other.wishCount;
    }

    // ---- saving ----

    /** Everything kept across sessions, as NBT: each part of the sheet under its own key. */
    public net.minecraft.nbt.CompoundTag save() {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        net.minecraft.nbt.CompoundTag ch = new net.minecraft.nbt.CompoundTag();
        character.save(ch);
        tag.m_128365_("character", ch);
        net.minecraft.nbt.CompoundTag st = new net.minecraft.nbt.CompoundTag();
        stats.asMap().forEach(st::m_128405_);
        tag.m_128365_("stats", st);
        tag.m_128365_("resources", resources.save());
        tag.m_128365_("skills", skills.save());
        tag.m_128365_("baseSkills", baseSkills.save());
        tag.m_128365_("techniques", techniques.save());
        tag.m_128365_("baseTechniques", baseTechniques.save());
        tag.m_128365_("status", status.save());
        tag.m_128365_("bonusStats", bonusStats.save());
        tag.m_128365_("cooldowns", cooldowns.save());
        tag.m_128365_("quests", playerQuestData.serializeNBT());
        tag.m_128365_("racial", racialData.save());
        tag.m_128365_("dynamicGrowth", dynamicGrowth.save());
        tag.m_128365_("effects", secondaryStatEffects.save());
        tag.m_128405_("formTransition", formTransition.getTicksLeft());
        tag.m_128405_("wishCount", wishCount);
        net.minecraft.nbt.ListTag flags = new net.minecraft.nbt.ListTag();
        activeFlags.forEach(flag -> flags.add(net.minecraft.nbt.StringTag.m_129297_(flag)));
        tag.m_128365_("activeFlags", flags);
        return tag;
    }

    /** Reads what {@link #save} wrote. */
    public void load(net.minecraft.nbt.CompoundTag tag) {
        if (tag == null) return;
        character.load(tag.m_128469_("character"));
        net.minecraft.nbt.CompoundTag st = tag.m_128469_("stats");
        for (String k : st.m_128431_()) stats.setStat(k, st.m_128451_(k));
        resources.load(tag.m_128469_("resources"));
        skills.load(tag.m_128469_("skills"));
        baseSkills.load(tag.m_128469_("baseSkills"));
        techniques.load(tag.m_128469_("techniques"));
        baseTechniques.load(tag.m_128469_("baseTechniques"));
        // A sheet saved before the status had its own part kept "created" and "alive" at the top.
        status.load(tag.m_128441_("status") ? tag.m_128469_("status") : tag);
        bonusStats.load(tag.m_128469_("bonusStats"));
        cooldowns.load(tag.m_128469_("cooldowns"));
        playerQuestData.deserializeNBT(tag.m_128469_("quests"));
        racialData.load(tag.m_128469_("racial"));
        dynamicGrowth.load(tag.m_128469_("dynamicGrowth"));
        secondaryStatEffects.load(tag.m_128469_("effects"));
        formTransition.start(tag.m_128451_("formTransition"));
        wishCount = tag.m_128441_("wishCount") ? tag.m_128451_("wishCount") : 1;
        activeFlags.clear();
        net.minecraft.nbt.ListTag flags = tag.m_128437_("activeFlags", 8);
        for (int i = 0; i < flags.size(); i++) activeFlags.add(flags.m_128778_(i));
    }

    // ---- level and points ----

    public int getLevel() {
        long total = stats.getTotalStats();
        int perLevel = Math.max(1, ConfigManager.getServerConfig().getGameplay().getStatsPerLevel());
        return 1 + (int) Math.max(0, (total - 30) / perLevel);
    }

    public int getPendingAttributePoints() { return resources.getPendingAttributePoints(); }

    public int getConfiguredMaxValue() { return ConfigManager.getServerConfig().getGameplay().getMaxValue(); }

    public int getConfiguredMaxTotalStats() { return getConfiguredMaxValue() * Stats.KEYS.length; }

    public boolean isMaxLevelValueInsteadOfStats() { return ConfigManager.getServerConfig().getGameplay().isMaxLevelValueInsteadOfStats(); }

    public int getTpCostTotalStats() { return (int) Math.min(Integer.MAX_VALUE, stats.getTotalStats()); }

    /** TP one stat point costs at the given total of stats. */
    public int getSingleStatCost(int totalStats) {
        double base = ConfigManager.getServerConfig().getGameplay().getMinTPCost();
        double growth = ConfigManager.getServerConfig().getGameplay().getTpCostGrowth();
        return (int) Math.max(1, Math.round(base + growth * Math.max(0, totalStats)));
    }

    /** TP that buying {@code points} stat points costs, from the current total on. */
    public int calculateRecursiveCost(int points, int max) {
        long cost = 0;
        int total = getTpCostTotalStats();
        for (int i = 0; i < points && i < Math.max(0, max); i++) cost += getSingleStatCost(total + i);
        return (int) Math.min(Integer.MAX_VALUE, cost);
    }

    /** Stat points the given TP buy, at most {@code max}. */
    public int calculateStatIncrease(int room, double tps, int max) {
        int bought = 0;
        int total = getTpCostTotalStats();
        double left = tps;
        while (bought < room && bought < max) {
            int c = getSingleStatCost(total + bought);
            if (left < c) break;
            left -= c;
            bought++;
        }
        return bought;
    }

    public int getRemainingAssignableStats() {
        return (int) Math.max(0, getConfiguredMaxTotalStats() - stats.getTotalStats());
    }

    /** Points of a stat one purchase at that multiplier may add: the multiplier, capped by the stat's maximum. */
    public int getMaxAllowedIncreaseForStat(String stat, int multiplier) {
        int room = Math.max(0, getConfiguredMaxValue() - stats.getStat(stat));
        return Math.min(room, Math.max(0, multiplier));
    }

    public int attributeRewardPointShare(int points) { return Math.max(0, points); }

    public double estimateAttributeRewardTp(int points) {
        return calculateRecursiveCost(points, Math.max(0, points));
    }

    public void grantSkillLevel(String skill, int level) {
        if (!skills.hasSkill(skill)) skills.registerDefaultSkill(skill, Math.max(level, 1));
        skills.setSkillLevel(skill, Math.max(skills.getSkillLevel(skill), level));
    }

    public void updateTransformationSkillLimits(String race) {
        ConfigManager.getSkillsConfig().getSkills().forEach((name, costs) -> {
            Skill s = skills.getSkill(name);
            if (s != null) s.setMaxLevel(Math.max(s.getMaxLevel(), costs.getCosts().size()));
        });
        var rc = ConfigManager.getRaceCharacter(race);
        if (rc != null) rc.getFormSkillsCosts().forEach((name, costs) -> {
            Skill s = skills.getSkill(name);
            if (s != null) s.setMaxLevel(Math.max(s.getMaxLevel(), costs.getCosts().size()));
        });
    }

    // ---- multipliers ----

    public double getStatScaling(String stat) {
        return ConfigManager.getRaceStats(character.getRaceName()).getScaling(character.getCharacterClass(), stat);
    }

    public double getFormMultiplier(String stat) {
        var form = character.getActiveFormData();
        return form == null ? 1.0 : form.getMultiplier(stat);
    }

    public double getStackFormMultiplier(String stat) {
        var form = character.getActiveStackFormData();
        return form == null ? 1.0 : form.getMultiplier(stat);
    }

    public double getEffectsMultiplier(String stat) {
        return secondaryStatEffects.getMultiplier(stat);
    }

    public double getPowerReleaseMultiplier() { return resources.getPowerRelease() / 100.0; }

    public double getTotalMultiplier(String stat) {
        return getFormMultiplier(stat) * getStackFormMultiplier(stat) * getEffectsMultiplier(stat);
    }

    public double getLoadDrainMultiplier() { return 1.0; }

    public double getAdjustedStaminaDrainMultiplier() { return getFormMultiplier("STM_DRAIN"); }

    public int getMaxPowerRelease() { return 50 + 5 * Math.max(0, skills.getSkillLevel("potentialunlock")); }

    public double getMaxMastery() {
        var form = character.getActiveFormData();
        return form == null ? 0.0 : form.getMaxMastery();
    }

    private double stat(String key, int value) {
        return value * getStatScaling(key) * getTotalMultiplier(key) * getPowerReleaseMultiplier() + bonusStats.total(key);
    }

    public double getMeleeDamage() { return stat("STR", stats.getStrength()); }
    public double getMeleeDamageNoMultipliers() { return stats.getStrength() * getStatScaling("STR"); }
    public double getStrikeDamage() { return stat("SKP", stats.getStrikePower()); }
    public double getKiDamage() { return stat("PWR", stats.getKiPower()); }
    public double getDefense() { return stat("DEF", stats.getResistance()); }
    public double getFlatDefense() { return stats.getResistance() * getStatScaling("DEF"); }
    public double getFlatMitigation() { return getDefense(); }
    public double getSpeed() { return 1.0 + stats.getStrikePower() * 0.001 * getTotalMultiplier("SPD"); }
    public float getMaxHealth() { return (float) (20 + stat("VIT", stats.getVitality())); }
    public int getMaxEnergy() { return (int) Math.round(30 + stat("ENE", stats.getEnergy())); }
    public int getMaxStamina() { return (int) Math.round(30 + stat("STM", stats.getResistance())); }
    public int getMaxPoise() { return (int) Math.round(10 + stats.getResistance() * 0.5); }

    private double max(String key) { return getConfiguredMaxValue() * getStatScaling(key) * getTotalMultiplier(key); }
    public double getMaxMeleeDamage() { return max("STR"); }
    public double getMaxStrikeDamage() { return max("SKP"); }
    public double getMaxKiDamage() { return max("PWR"); }
    public double getMaxFlatMitigation() { return max("DEF"); }

    public double getStaminaRegenPerSecond() { return getMaxStamina() * 0.05; }
    public double getEffectiveHealthDrain() { return getFormMultiplier("HP_DRAIN"); }
    public double getEffectiveStaminaDrain() { return getFormMultiplier("STM_DRAIN"); }
    public double getEffectiveEnergyDrain() { return getAdjustedEnergyDrain(); }
    /** The energy the worn form drains. */
    public double getAdjustedEnergyDrain() { return getFormMultiplier("ENE_DRAIN"); }

    public double getVitalityScalingAt(int vitality) { return getStatScaling("VIT") * (1.0 + vitality / (vitality + getVitalityCurveKnee())); }
    public double getVitalityScalingMax() { return getStatScaling("VIT") * 2.0; }
    public double getVitalityCurveKnee() { return Math.max(1, getConfiguredMaxValue() / 2.0); }
    public double getDefenseScalingAt(int resistance) { return getStatScaling("DEF") * (1.0 + resistance / (resistance + getDefenseCurveKnee())); }
    public double getDefenseScalingMax() { return getStatScaling("DEF") * 2.0; }
    public double getDefenseCurveKnee() { return Math.max(1, getConfiguredMaxValue() / 2.0); }

    /** Damage left after this player's defense; {@code piercing} ignores the flat part. */
    public double calculatePostMitigationDamage(double raw, boolean piercing, double penetration) {
        double mitigation = piercing ? 0.0 : getFlatMitigation() * Math.max(0.0, 1.0 - penetration);
        return Math.max(raw * 0.1, raw - mitigation);
    }

    public double getBattlePowerExact() {
        return (getMeleeDamage() + getStrikeDamage() + getKiDamage() + getDefense() + getMaxHealth() + getMaxEnergy()) * 10.0;
    }

    public long getBattlePower() { return Math.round(getBattlePowerExact()); }

    // ---- training points ----

    public double getTpGlobalMultiplier() { return ConfigManager.getServerConfig().getGameplay().getTpMultiplier(); }
    public double getTpClassMultiplier() { return 1.0; }
    public double getTpHTCMultiplier() { return ConfigManager.getServerConfig().getGameplay().getHtcTpMultiplier(); }
    public double getTpGravityMultiplier() { return 1.0; }
    public double getTpPotionEffectMultiplier() { return 1.0; }
    public double getMutantTpMultiplier() { return 1.0; }
    public double getProgressionTpGainMultiplier() { return 1.0; }
    public boolean isFrostDemonTpPassiveActive() { return "frostdemon".equals(character.getRaceName()) && !character.hasActiveForm(); }
    public double getTpFrostDemonMultiplier() { return isFrostDemonTpPassiveActive() ? 1.25 : 1.0; }
    public double getTpSourceMultiplier(TpSource source) { return source == null ? 1.0 : source.multiplier(); }

    public double getTpTotalMultiplier() {
        return getTpGlobalMultiplier() * getTpClassMultiplier() * getTpPotionEffectMultiplier() * getMutantTpMultiplier()
                * getProgressionTpGainMultiplier() * getTpFrostDemonMultiplier();
    }

    // ---- multiplier resources kept over a form change ----

    public float[] snapshotMultiplierResources() {
        return new float[]{resources.getCurrentEnergy() / (float) Math.max(1, getMaxEnergy()),
                resources.getCurrentStamina() / (float) Math.max(1, getMaxStamina())};
    }

    public void restoreMultiplierGains(Player player, float[] kept) {
        if (kept == null || kept.length < 2) return;
        resources.setCurrentEnergy(Math.round(kept[0] * getMaxEnergy()));
        resources.setCurrentStamina(Math.round(kept[1] * getMaxStamina()));
    }

    public Map<String, Integer> statMap() { return stats.asMap(); }
}
