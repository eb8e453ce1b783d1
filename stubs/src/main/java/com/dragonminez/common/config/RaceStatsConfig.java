// Stand-in for DragonMineZ's com.dragonminez.common.config.RaceStatsConfig (DragonMineZ can't be had here).
package com.dragonminez.common.config;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** races/&lt;race&gt;/stats.json: per class base values and stat scalings. */
public class RaceStatsConfig {
    /** Base values and scalings of one character class. */
    public static class ClassStats {
        private Double baseEp5 = 30.0;
        private Double baseHp5 = 20.0;
        private Double ep5EneScaling = 1.0;
        private Double hp5VitScaling = 1.0;
        private Map<String, Double> scaling = new LinkedHashMap<>();

        public double getBaseEp5() { return baseEp5; }
        public double getBaseHp5() { return baseHp5; }
        public double getEp5EneScaling() { return ep5EneScaling; }
        public double getHp5VitScaling() { return hp5VitScaling; }
        public double getScaling(String stat) { return scaling.getOrDefault(stat.toUpperCase(Locale.ROOT), 1.0); }
        public void setScaling(String stat, double value) { scaling.put(stat.toUpperCase(Locale.ROOT), value); }
    }

    private Map<String, ClassStats> classes = new LinkedHashMap<>();

    public ClassStats getClassStats(String characterClass) {
        return characterClass == null ? null : classes.get(characterClass.toLowerCase(Locale.ROOT));
    }

    public Map<String, ClassStats> getClasses() { return classes; }

    public double getScaling(String characterClass, String stat) {
        ClassStats c = getClassStats(characterClass);
        return c == null ? 1.0 : c.getScaling(stat);
    }
}
