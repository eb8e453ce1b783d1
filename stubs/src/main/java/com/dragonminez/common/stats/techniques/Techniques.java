// Stand-in for DragonMineZ's com.dragonminez.common.stats.techniques.Techniques (DragonMineZ can't be had here).
package com.dragonminez.common.stats.techniques;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** The techniques a player has learned, the equipped slots and the one being charged. */
public class Techniques {
    private final Map<String, TechniqueData> unlocked = new LinkedHashMap<>();
    private String[] equippedSlots = new String[4];
    private String chargingTechniqueId;

    public Map<String, TechniqueData> getUnlockedTechniques() { return unlocked; }
    public String[] getEquippedSlots() { return equippedSlots; }
    public void setEquippedSlots(String[] slots) { equippedSlots = slots == null ? new String[4] : slots; }

    public void equip(int slot, String id) {
        if (slot >= equippedSlots.length) equippedSlots = Arrays.copyOf(equippedSlots, slot + 1);
        equippedSlots[slot] = id;
    }

    public void unlock(String id, TechniqueData data) { if (data.getId() == null || data.getId().isEmpty()) data.setId(id); unlocked.put(id, data); }
    /** Learns the technique under its own id. */
    public void unlockTechnique(TechniqueData data) {
        String id = data.getId() == null || data.getId().isEmpty() ? data.getName() : data.getId();
        unlock(id, data);
    }

    public void remove(String id) { unlocked.remove(id); }
    public String getChargingTechniqueId() { return chargingTechniqueId; }
    public void setChargingTechniqueId(String id) { chargingTechniqueId = id; }
    public boolean isTechniqueCharging() { return chargingTechniqueId != null && !chargingTechniqueId.isEmpty(); }

    public void copyFrom(Techniques o) {
        unlocked.clear();
        o.unlocked.forEach((k, v) -> unlocked.put(k, v.copy()));
        equippedSlots = o.equippedSlots.clone();
        chargingTechniqueId = o.chargingTechniqueId;
    }
}
