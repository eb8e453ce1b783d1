// Stand-in for DragonMineZ's com.dragonminez.common.stats.skills.Skill (DragonMineZ can't be had here).
package com.dragonminez.common.stats.skills;

/** One learned skill: its level, highest level and whether it is switched on. */
public class Skill {
    private final String name;
    private int level;
    private int maxLevel;
    private boolean active;

    public Skill(String name, int level, int maxLevel) {
        this.name = name;
        this.level = level;
        this.maxLevel = maxLevel;
    }

    public Skill(String name, int level, boolean active, int maxLevel) {
        this(name, level, maxLevel);
        this.active = active;
    }

    public String getName() { return name; }
    public boolean isUnlockedAt(int required) { return level >= required; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = Math.max(0, level); }
    public int getMaxLevel() { return maxLevel; }
    public void setMaxLevel(int maxLevel) { this.maxLevel = maxLevel; }
    public boolean isMaxLevel() { return level >= maxLevel; }
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }

    public Skill copy() {
        Skill s = new Skill(name, level, maxLevel);
        s.active = active;
        return s;
    }
}
