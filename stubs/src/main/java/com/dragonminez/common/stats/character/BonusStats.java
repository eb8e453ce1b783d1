// Stand-in for DragonMineZ's com.dragonminez.common.stats.character.BonusStats (DragonMineZ can't be had here).
package com.dragonminez.common.stats.character;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Named bonuses added to a stat, each with an operation ("+", "-", "*") and a value. */
public class BonusStats {
    public static class StatBonus {
        public String name;
        public String operation;
        public double value;
        public boolean split;

        public StatBonus(String name, String operation, double value, boolean split) {
            this.name = name;
            this.operation = operation;
            this.value = value;
            this.split = split;
        }
    }

    private final Map<String, List<StatBonus>> bonuses = new LinkedHashMap<>();

    public List<StatBonus> getBonuses(String stat) {
        return bonuses.computeIfAbsent(stat, k -> new ArrayList<>());
    }

    public Map<String, List<StatBonus>> getAllBonuses() { return bonuses; }

    public void addBonus(String stat, String name, String operation, double value) {
        addBonusSplit(stat, name, operation, value, false);
    }

    /** Adds (or replaces) the bonus of that name on that stat. */
    public void addBonusSplit(String stat, String name, String operation, double value, boolean split) {
        List<StatBonus> list = getBonuses(stat);
        list.removeIf(b -> b.name.equals(name));
        list.add(new StatBonus(name, operation, value, split));
    }

    public void removeBonus(String stat, String name) { removeBonusSplit(stat, name); }

    public void removeBonusSplit(String stat, String name) { getBonuses(stat).removeIf(b -> b.name.equals(name)); }

    /** Removes every bonus of that stat whose name starts with the prefix. */
    public void clearBonusSplit(String stat, String prefix) { getBonuses(stat).removeIf(b -> b.name.startsWith(prefix)); }

    public void removeAllBonuses(String name) { bonuses.values().forEach(l -> l.removeIf(b -> b.name.equals(name))); }

    /** Sum of the "+" and "-" bonuses of a stat. */
    public double total(String stat) {
        double sum = 0;
        for (StatBonus b : getBonuses(stat)) {
            if ("+".equals(b.operation)) sum += b.value;
            else if ("-".equals(b.operation)) sum -= b.value;
        }
        return sum;
    }

    public net.minecraft.nbt.CompoundTag save() {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        bonuses.forEach((stat, list) -> {
            net.minecraft.nbt.ListTag saved = new net.minecraft.nbt.ListTag();
            for (StatBonus b : list) {
                net.minecraft.nbt.CompoundTag one = new net.minecraft.nbt.CompoundTag();
                one.m_128359_("name", b.name);
                one.m_128359_("operation", b.operation);
                one.m_128347_("value", b.value);
                one.m_128379_("split", b.split);
                saved.add(one);
            }
            tag.m_128365_(stat, saved);
        });
        return tag;
    }

    public void load(net.minecraft.nbt.CompoundTag tag) {
        bonuses.clear();
        for (String stat : tag.m_128431_()) {
            net.minecraft.nbt.ListTag saved = tag.m_128437_(stat, 10);
            for (int i = 0; i < saved.size(); i++) {
                net.minecraft.nbt.CompoundTag one = saved.m_128728_(i);
                addBonusSplit(stat, one.m_128461_("name"), one.m_128461_("operation"), one.m_128459_("value"), one.m_128471_("split"));
            }
        }
    }

    public void copyFrom(BonusStats o) {
        bonuses.clear();
        o.bonuses.forEach((k, v) -> {
            List<StatBonus> copy = new ArrayList<>();
            for (StatBonus b : v) copy.add(new StatBonus(b.name, b.operation, b.value, b.split));
            bonuses.put(k, copy);
        });
    }
}
