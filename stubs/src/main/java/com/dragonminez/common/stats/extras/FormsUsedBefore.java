// Stand-in for DragonMineZ's record of forms a player has used (DragonMineZ can't be had here).
package com.dragonminez.common.stats.extras;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Forms used before, per group. */
public class FormsUsedBefore {
    private final Map<String, List<String>> groups = new LinkedHashMap<>();

    public List<String> getFormGroup(String group) { return groups.getOrDefault(group, new ArrayList<>()); }

    public void putForm(String group, String form) {
        List<String> list = groups.computeIfAbsent(group, k -> new ArrayList<>());
        if (!list.contains(form)) list.add(form);
    }

    public net.minecraft.nbt.CompoundTag save() {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        groups.forEach((group, forms) -> {
            net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
            forms.forEach(form -> list.add(net.minecraft.nbt.StringTag.m_129297_(form)));
            tag.m_128365_(group, list);
        });
        return tag;
    }

    public void load(net.minecraft.nbt.CompoundTag tag) {
        groups.clear();
        for (String group : tag.m_128431_()) {
            net.minecraft.nbt.ListTag list = tag.m_128437_(group, 8);
            for (int i = 0; i < list.size(); i++) putForm(group, list.m_128778_(i));
        }
    }

    public void copyFrom(FormsUsedBefore o) {
        groups.clear();
        o.groups.forEach((k, v) -> groups.put(k, new ArrayList<>(v)));
    }
}
