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

    /** The learned techniques (each with its kind), the equipped slots and the one being charged. */
    public net.minecraft.nbt.CompoundTag save() {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        net.minecraft.nbt.CompoundTag learned = new net.minecraft.nbt.CompoundTag();
        unlocked.forEach((id, data) -> {
            net.minecraft.nbt.CompoundTag one = data.save();
            one.m_128359_("kind", data instanceof KiAttackData ? "ki" : data instanceof StrikeAttackData ? "strike"
                    : data instanceof EvasionAttackData ? "evasion" : "");
            learned.m_128365_(id, one);
        });
        tag.m_128365_("unlocked", learned);
        net.minecraft.nbt.ListTag slots = new net.minecraft.nbt.ListTag();
        for (String slot : equippedSlots) slots.add(net.minecraft.nbt.StringTag.m_129297_(slot == null ? "" : slot));
        tag.m_128365_("equipped", slots);
        if (chargingTechniqueId != null) tag.m_128359_("charging", chargingTechniqueId);
        return tag;
    }

    public void load(net.minecraft.nbt.CompoundTag tag) {
        unlocked.clear();
        net.minecraft.nbt.CompoundTag learned = tag.m_128469_("unlocked");
        for (String id : learned.m_128431_()) {
            net.minecraft.nbt.CompoundTag one = learned.m_128469_(id);
            TechniqueData data = switch (one.m_128461_("kind")) {
                case "ki" -> new KiAttackData();
                case "strike" -> new StrikeAttackData();
                case "evasion" -> new EvasionAttackData();
                default -> new TechniqueData();
            };
            data.load(one);
            unlocked.put(id, data);
        }
        net.minecraft.nbt.ListTag slots = tag.m_128437_("equipped", 8);
        equippedSlots = new String[Math.max(4, slots.size())];
        for (int i = 0; i < slots.size(); i++) equippedSlots[i] = slots.m_128778_(i).isEmpty() ? null : slots.m_128778_(i);
        chargingTechniqueId = tag.m_128441_("charging") ? tag.m_128461_("charging") : null;
    }

    public void copyFrom(Techniques o) {
        unlocked.clear();
        o.unlocked.forEach((k, v) -> unlocked.put(k, v.copy()));
        equippedSlots = o.equippedSlots.clone();
        chargingTechniqueId = o.chargingTechniqueId;
    }
}
