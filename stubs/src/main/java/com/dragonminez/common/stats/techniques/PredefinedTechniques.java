// Stand-in for DragonMineZ's com.dragonminez.common.stats.techniques.PredefinedTechniques (DragonMineZ can't be had here).
package com.dragonminez.common.stats.techniques;

import java.util.LinkedHashMap;
import java.util.Map;

/** The techniques DragonMineZ ships, by id; mods may put their own. */
public final class PredefinedTechniques {
    public static final Map<String, KiAttackData> REGISTRY = new LinkedHashMap<>();
    public static final Map<String, StrikeAttackData> STRIKE_REGISTRY = new LinkedHashMap<>();
    public static final Map<String, EvasionAttackData> EVASION_REGISTRY = new LinkedHashMap<>();

    private PredefinedTechniques() {
    }

    public static boolean isPredefinedTechniqueId(String id) {
        return REGISTRY.containsKey(id) || STRIKE_REGISTRY.containsKey(id) || EVASION_REGISTRY.containsKey(id);
    }

    public static String nameKey(String id) {
        return "technique.dragonminez." + id;
    }
}
