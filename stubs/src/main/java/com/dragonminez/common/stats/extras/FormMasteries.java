// Stand-in for DragonMineZ's com.dragonminez.common.stats.extras.FormMasteries (DragonMineZ can't be had here).
package com.dragonminez.common.stats.extras;

import java.util.LinkedHashMap;
import java.util.Map;

/** Mastery per form, keyed "group:form". */
public class FormMasteries {
    private final Map<String, Double> masteries = new LinkedHashMap<>();

    private static String key(String group, String form) { return group + ":" + form; }

    public double getMastery(String group, String form) { return masteries.getOrDefault(key(group, form), 0.0); }

    /** Sets the mastery, clamped to 0..max. */
    public void setMastery(String group, String form, double value, double max) {
        masteries.put(key(group, form), Math.max(0.0, Math.min(max, value)));
    }

    public void addMastery(String group, String form, double amount, double max) {
        setMastery(group, form, getMastery(group, form) + amount, max);
    }

    /** A copy of every entry. */
    public Map<String, Double> entries() { return new LinkedHashMap<>(masteries); }

    /** Keeps the higher of the held and the given value. */
    public void putMax(String key, double value) { masteries.merge(key, value, Math::max); }

    public void clear() { masteries.clear(); }

    public net.minecraft.nbt.CompoundTag save() {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        masteries.forEach(tag::m_128347_);
        return tag;
    }

    public void load(net.minecraft.nbt.CompoundTag tag) {
        masteries.clear();
        for (String key : tag.m_128431_()) masteries.put(key, tag.m_128459_(key));
    }

    public void copyFrom(FormMasteries o) { masteries.clear(); masteries.putAll(o.masteries); }
}
