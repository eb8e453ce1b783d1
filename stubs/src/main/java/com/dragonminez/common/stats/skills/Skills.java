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

    /** Each skill as [level, highest level, switched on]. */
    public net.minecraft.nbt.CompoundTag save() {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        skills.forEach((k, v) -> tag.m_128385_(k, new int[]{v.getLevel(), v.getMaxLevel(), v.isActive() ? 1 : 0}));
        return tag;
    }

    public void load(net.minecraft.nbt.CompoundTag tag) {
        skills.clear();
        for (String k : tag.m_128431_()) {
            int[] v = tag.m_128465_(k);
            if (v.length < 3) continue;
            setSkillLevel(k, v[0]);
            getSkill(k).setMaxLevel(v[1]);
            getSkill(k).setActive(v[2] == 1);
        }
    }

    public void copyFrom(Skills o) {
        skills.clear();
        o.skills.forEach((k, v) -> skills.put(k, v.copy()));
    }
}
