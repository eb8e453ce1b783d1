// Stand-in for DragonMineZ's com.dragonminez.common.stats.character.Cooldowns (DragonMineZ can't be had here).
package com.dragonminez.common.stats.character;

import java.util.LinkedHashMap;
import java.util.Map;

/** Named cooldowns in ticks. */
public class Cooldowns {
    private final Map<String, Integer> cooldowns = new LinkedHashMap<>();

    public void setCooldown(String name, int ticks) {
        if (ticks <= 0) cooldowns.remove(name); else cooldowns.put(name, ticks);
    }

    public int getCooldown(String name) { return cooldowns.getOrDefault(name, 0); }
    public boolean hasCooldown(String name) { return getCooldown(name) > 0; }
    public void removeCooldown(String name) { cooldowns.remove(name); }
    public Map<String, Integer> getCooldowns() { return cooldowns; }

    /** Counts every cooldown down by one tick. */
    public void tick() {
        cooldowns.replaceAll((k, v) -> v - 1);
        cooldowns.values().removeIf(v -> v <= 0);
    }

    public net.minecraft.nbt.CompoundTag save() {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        cooldowns.forEach(tag::m_128405_);
        return tag;
    }

    public void load(net.minecraft.nbt.CompoundTag tag) {
        cooldowns.clear();
        for (String name : tag.m_128431_()) setCooldown(name, tag.m_128451_(name));
    }

    public void copyFrom(Cooldowns o) { cooldowns.clear(); cooldowns.putAll(o.cooldowns); }
}
