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

    public void copyFrom(FormsUsedBefore o) {
        groups.clear();
        o.groups.forEach((k, v) -> groups.put(k, new ArrayList<>(v)));
    }
}
