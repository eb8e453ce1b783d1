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

    public void copyFrom(BonusStats o) {
        bonuses.clear();
        o.bonuses.forEach((k, v) -> {
            List<StatBonus> copy = new ArrayList<>();
            for (StatBonus b : v) copy.add(new StatBonus(b.name, b.operation, b.value, b.split));
            bonuses.put(k, copy);
        });
    }
}
