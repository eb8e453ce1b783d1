// Stand-in for DragonMineZ's com.dragonminez.common.stats.skills.Skills (DragonMineZ can't be had here).
package com.dragonminez.common.stats.skills;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** The skills of a player by name. */
public class Skills {
    private final Map<String, Skill> skills = new LinkedHashMap<>();

    private static String key(String name) { return name == null ? "" : name.toLowerCase(Locale.ROOT); }

    public Map<String, Skill> getAllSkills() { return skills; }
    public Skill getSkill(String name) { return skills.get(key(name)); }
    public boolean hasSkill(String name) { return skills.containsKey(key(name)); }
    public int getSkillLevel(String name) { Skill s = getSkill(name); return s == null ? 0 : s.getLevel(); }
    public int getMaxSkillLevel(String name) { Skill s = getSkill(name); return s == null ? 0 : s.getMaxLevel(); }
    public boolean isSkillActive(String name) { Skill s = getSkill(name); return s != null && s.isActive() && s.getLevel() > 0; }

    public void setSkillActive(String name, boolean active) { Skill s = getSkill(name); if (s != null) s.setActive(active); }

    /** Makes the skill known at level 0 with the given highest level, if not known yet. */
    public void registerDefaultSkill(String name, int maxLevel) {
        skills.computeIfAbsent(key(name), k -> new Skill(k, 0, maxLevel));
    }

    public void setSkillLevel(String name, int level) {
        Skill s = skills.computeIfAbsent(key(name), k -> new Skill(k, 0, Math.max(level, 1)));
        if (level > s.getMaxLevel()) s.setMaxLevel(level);
        s.setLevel(level);
    }

    public void addSkill(String name, Skill skill) { skills.put(key(name), skill); }
    public void removeSkill(String name) { skills.remove(key(name)); }
    public void clear() { skills.clear(); }

    public void copyFrom(Skills o) {
        skills.clear();
        o.skills.forEach((k, v) -> skills.put(k, v.copy()));
    }
}
