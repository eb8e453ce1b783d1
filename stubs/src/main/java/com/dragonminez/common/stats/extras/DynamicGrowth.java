// Stand-in for DragonMineZ's dynamic growth data of a player (DragonMineZ can't be had here).
package com.dragonminez.common.stats.extras;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/** Practice XP per stat and which stats grow by practice. */
public class DynamicGrowth {
    private boolean enabled = true;
    private final Set<DynamicGrowthStat> growing = EnumSet.allOf(DynamicGrowthStat.class);
    private final Map<DynamicGrowthStat, Double> practiceXp = new EnumMap<>(DynamicGrowthStat.class);

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean v) { enabled = v; }
    public boolean isGrowthEnabled(DynamicGrowthStat stat) { return growing.contains(stat); }
    public void setGrowthEnabled(DynamicGrowthStat stat, boolean on) { if (on) growing.add(stat); else growing.remove(stat); }
    public double getPracticeXp(DynamicGrowthStat stat) { return practiceXp.getOrDefault(stat, 0.0); }
    public void addPracticeXp(DynamicGrowthStat stat, double xp) { practiceXp.merge(stat, xp, Double::sum); }
    public void setPracticeXp(DynamicGrowthStat stat, double xp) { practiceXp.put(stat, xp); }

    public net.minecraft.nbt.CompoundTag save() {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        tag.m_128379_("enabled", enabled);
        for (DynamicGrowthStat stat : DynamicGrowthStat.values()) {
            tag.m_128379_("grows" + stat.name(), growing.contains(stat));
            tag.m_128347_("xp" + stat.name(), getPracticeXp(stat));
        }
        return tag;
    }

    public void load(net.minecraft.nbt.CompoundTag tag) {
        if (tag.m_128456_()) return;
        enabled = tag.m_128471_("enabled");
        for (DynamicGrowthStat stat : DynamicGrowthStat.values()) {
            setGrowthEnabled(stat, tag.m_128471_("grows" + stat.name()));
            practiceXp.put(stat, tag.m_128459_("xp" + stat.name()));
        }
    }

    public void copyFrom(DynamicGrowth o) {
        enabled = o.enabled;
        growing.clear(); growing.addAll(o.growing);
        practiceXp.clear(); practiceXp.putAll(o.practiceXp);
    }
}
