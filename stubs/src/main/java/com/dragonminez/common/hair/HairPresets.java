// Stand-in for DragonMineZ's com.dragonminez.common.hair.HairPresets (DragonMineZ can't be had here).
package com.dragonminez.common.hair;

import java.util.Set;
import java.util.TreeMap;

/** Preset hairs by id, per style slot; registered presets are kept. */
public final class HairPresets {
    private static final TreeMap<Integer, CustomHair> PRESETS = new TreeMap<>();

    private HairPresets() {
    }

    public static synchronized void register(int id, CustomHair hair) { PRESETS.put(id, hair); }
    public static synchronized boolean exists(int id) { return PRESETS.containsKey(id); }
    public static synchronized Set<Integer> ids() { return Set.copyOf(PRESETS.keySet()); }

    /** A copy of the preset (the same hair serves every slot), or null. */
    public static synchronized CustomHair get(int id, HairStyleSlot slot) {
        CustomHair h = PRESETS.get(id);
        return h == null ? null : h.copy();
    }
}
