// Stand-in for DragonMineZ's com.dragonminez.common.racial.RacialData (DragonMineZ can't be had here).
package com.dragonminez.common.racial;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Racial state of a player: Namekian assimilations in order, and the bonus names racial skills own. */
public class RacialData {
    /** One assimilation: who was absorbed, their shown name, and the bonus name of the stats gained. */
    public record AssimilationSlot(java.util.UUID sourceId, String sourceName, String bonusName, double boost) {
    }

    private final List<AssimilationSlot> assimilations = new ArrayList<>();
    private final Set<String> ownedBonusNames = new LinkedHashSet<>();

    public List<AssimilationSlot> getAssimilations() { return assimilations; }
    public Set<String> getOwnedBonusNames() { return ownedBonusNames; }
    public void addOwnedBonusName(String name) { ownedBonusNames.add(name); }
    public void removeOwnedBonusName(String name) { ownedBonusNames.remove(name); }

    public net.minecraft.nbt.CompoundTag save() {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        net.minecraft.nbt.ListTag slots = new net.minecraft.nbt.ListTag();
        for (AssimilationSlot slot : assimilations) {
            net.minecraft.nbt.CompoundTag one = new net.minecraft.nbt.CompoundTag();
            if (slot.sourceId() != null) one.m_128362_("sourceId", slot.sourceId());
            one.m_128359_("sourceName", slot.sourceName() == null ? "" : slot.sourceName());
            one.m_128359_("bonusName", slot.bonusName() == null ? "" : slot.bonusName());
            one.m_128347_("boost", slot.boost());
            slots.add(one);
        }
        tag.m_128365_("assimilations", slots);
        net.minecraft.nbt.ListTag names = new net.minecraft.nbt.ListTag();
        ownedBonusNames.forEach(name -> names.add(net.minecraft.nbt.StringTag.m_129297_(name)));
        tag.m_128365_("ownedBonusNames", names);
        return tag;
    }

    public void load(net.minecraft.nbt.CompoundTag tag) {
        assimilations.clear();
        net.minecraft.nbt.ListTag slots = tag.m_128437_("assimilations", 10);
        for (int i = 0; i < slots.size(); i++) {
            net.minecraft.nbt.CompoundTag one = slots.m_128728_(i);
            assimilations.add(new AssimilationSlot(one.m_128403_("sourceId") ? one.m_128342_("sourceId") : null,
                    one.m_128461_("sourceName"), one.m_128461_("bonusName"), one.m_128459_("boost")));
        }
        ownedBonusNames.clear();
        net.minecraft.nbt.ListTag names = tag.m_128437_("ownedBonusNames", 8);
        for (int i = 0; i < names.size(); i++) ownedBonusNames.add(names.m_128778_(i));
    }

    public void copyFrom(RacialData o) {
        assimilations.clear(); assimilations.addAll(o.assimilations);
        ownedBonusNames.clear(); ownedBonusNames.addAll(o.ownedBonusNames);
    }
}
