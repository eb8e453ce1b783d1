// Stand-in for DragonMineZ's secondary stat effects of a player (DragonMineZ can't be had here).
package com.dragonminez.common.stats.extras;

import java.util.HashMap;
import java.util.Map;

/** Multipliers on stats from effects (potions, items); 1.0 when none. */
public class SecondaryStatEffects {
    private final Map<String, Double> multipliers = new HashMap<>();

    public double getMultiplier(String stat) { return multipliers.getOrDefault(stat, 1.0); }
    public void setMultiplier(String stat, double value) { multipliers.put(stat, value); }
    public void clear() { multipliers.clear(); }
    public net.minecraft.nbt.CompoundTag save() {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        multipliers.forEach(tag::m_128347_);
        return tag;
    }

    public void load(net.minecraft.nbt.CompoundTag tag) {
        multipliers.clear();
        for (String stat : tag.m_128431_()) multipliers.put(stat, tag.m_128459_(stat));
    }

    public void copyFrom(SecondaryStatEffects o) { multipliers.clear(); multipliers.putAll(o.multipliers); }
}
