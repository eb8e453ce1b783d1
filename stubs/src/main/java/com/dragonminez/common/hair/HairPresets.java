// Stand-in for DragonMineZ's com.dragonminez.common.hair.HairPresets (DragonMineZ can't be had here).
package com.dragonminez.common.hair;

import java.util.Set;
import java.util.TreeMap;

/**
 * Preset hairs by id, per style slot; registered presets are kept. DragonMineZ ships ids 0 to 20:
 * 0 and 5 bare (no hair of their own), the others with hair on the top of the head.
 */
public final class HairPresets {
    private static final TreeMap<Integer, CustomHair> PRESETS = new TreeMap<>();

    static {
        for (int id = 0; id <= 20; id++) {
            CustomHair hair = new CustomHair();
            if (id != 0 && id != 5) for (CustomHair.Strand s : hair.getStrands(CustomHair.HairFace.TOP)) s.setVisible(true);
            PRESETS.put(id, hair);
        }
    }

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
