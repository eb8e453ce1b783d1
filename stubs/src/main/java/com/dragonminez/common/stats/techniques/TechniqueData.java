// Stand-in for DragonMineZ's com.dragonminez.common.stats.techniques.TechniqueData (DragonMineZ can't be had here).
package com.dragonminez.common.stats.techniques;

import java.util.ArrayList;
import java.util.List;

import com.dragonminez.common.stats.StatsData;
import net.minecraft.nbt.CompoundTag;

/** A technique a player knows: look, numbers and upgrade levels. */
public class TechniqueData {
    protected String id = "";
    protected String name = "";
    protected String author = "";
    protected String animation = "";
    protected float damageMultiplier = 1.0F;
    protected int cooldown;
    protected int castTime;
    protected int experience;
    protected int damageLevel;
    protected int cooldownLevel;
    protected int castTimeLevel;
    protected float baseCost = 10.0F;
    protected final List<Integer> costs = new ArrayList<>();
    protected final List<String> allowedRaces = new ArrayList<>();

    public TechniqueData() {
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getAuthor() { return author; }
    public void setAuthor(String author) { this.author = author; }
    public String getAnimation() { return animation; }
    public void setAnimation(String animation) { this.animation = animation; }
    public float getDamageMultiplier() { return damageMultiplier; }
    public void setDamageMultiplier(float v) { this.damageMultiplier = v; }
    public int getCooldown() { return cooldown; }
    public void setCooldown(int v) { this.cooldown = v; }
    public int getCastTime() { return castTime; }
    public void setCastTime(int v) { this.castTime = v; }
    public int getExperience() { return experience; }
    public void setExperience(int v) { this.experience = v; }
    public int getDamageLevel() { return damageLevel; }
    public void setDamageLevel(int v) { this.damageLevel = v; }
    public int getCooldownLevel() { return cooldownLevel; }
    public void setCooldownLevel(int v) { this.cooldownLevel = v; }
    public int getCastTimeLevel() { return castTimeLevel; }
    public void setCastTimeLevel(int v) { this.castTimeLevel = v; }
    public List<Integer> getCosts() { return costs; }
    /** Races that may learn the technique; empty for all. */
    public List<String> getAllowedRaces() { return allowedRaces; }

    public float getActualDamageMultiplier() { return damageMultiplier * (1.0F + 0.05F * damageLevel); }
    public int getActualCooldown() { return Math.max(0, cooldown - cooldownLevel); }
    public int getActualCastTime() { return Math.max(0, castTime - 5 * castTimeLevel); }
    public boolean isInstantCast() { return getActualCastTime() <= 0; }
    public float getOutputMultiplier() { return 1.0F; }
    public float getConfiguredDamageMultiplier() { return 1.0F; }

    public double getCalculatedCost(StatsData stats) {
        return baseCost * damageMultiplier * (stats == null ? 1.0 : Math.max(1.0, stats.getMaxEnergy() / 100.0));
    }

    public double getActualHitDamage(StatsData stats) {
        return stats == null ? 0.0 : stats.getKiDamage() * getActualDamageMultiplier() * getOutputMultiplier();
    }

    /** XP an upgrade of the named property costs at its current level. */
    public int getUpgradeXpCost(String property) {
        int level = switch (property == null ? "" : property) {
            case "damage" -> damageLevel;
            case "cooldown" -> cooldownLevel;
            case "cast_time", "castTime" -> castTimeLevel;
            default -> 0;
        };
        return 100 * (level + 1);
    }

    /** Upgrades stop at level 10 per property. */
    public boolean canUpgradeStat(String property) {
        int level = switch (property == null ? "" : property) {
            case "damage" -> damageLevel;
            case "cooldown" -> cooldownLevel;
            case "cast_time", "castTime" -> castTimeLevel;
            default -> -1;
        };
        return level >= 0 && level < 10 && experience >= getUpgradeXpCost(property);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("id", id);
        tag.m_128359_("name", name);
        tag.m_128359_("author", author);
        tag.m_128359_("animation", animation);
        tag.m_128350_("damageMultiplier", damageMultiplier);
        tag.m_128405_("cooldown", cooldown);
        tag.m_128405_("castTime", castTime);
        tag.m_128405_("experience", experience);
        tag.m_128405_("damageLevel", damageLevel);
        tag.m_128405_("cooldownLevel", cooldownLevel);
        tag.m_128405_("castTimeLevel", castTimeLevel);
        tag.m_128350_("baseCost", baseCost);
        tag.m_128385_("costs", costs.stream().mapToInt(Integer::intValue).toArray());
        net.minecraft.nbt.ListTag races = new net.minecraft.nbt.ListTag();
        allowedRaces.forEach(race -> races.add(net.minecraft.nbt.StringTag.m_129297_(race)));
        tag.m_128365_("allowedRaces", races);
        return tag;
    }

    public void load(CompoundTag tag) {
        id = tag.m_128461_("id");
        name = tag.m_128461_("name");
        author = tag.m_128461_("author");
        animation = tag.m_128461_("animation");
        damageMultiplier = tag.m_128457_("damageMultiplier");
        cooldown = tag.m_128451_("cooldown");
        castTime = tag.m_128451_("castTime");
        experience = tag.m_128451_("experience");
        damageLevel = tag.m_128451_("damageLevel");
        cooldownLevel = tag.m_128451_("cooldownLevel");
        castTimeLevel = tag.m_128451_("castTimeLevel");
        if (tag.m_128441_("baseCost")) baseCost = tag.m_128457_("baseCost");
        costs.clear();
        for (int cost : tag.m_128465_("costs")) costs.add(cost);
        allowedRaces.clear();
        net.minecraft.nbt.ListTag races = tag.m_128437_("allowedRaces", 8);
        for (int i = 0; i < races.size(); i++) allowedRaces.add(races.m_128778_(i));
    }

    public TechniqueData copy() {
        try {
            TechniqueData fresh = getClass().getDeclaredConstructor().newInstance();
            fresh.load(save());
            return fresh;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
