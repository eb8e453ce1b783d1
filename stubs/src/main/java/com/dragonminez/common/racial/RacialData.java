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

    public void copyFrom(RacialData o) {
        assimilations.clear(); assimilations.addAll(o.assimilations);
        ownedBonusNames.clear(); ownedBonusNames.addAll(o.ownedBonusNames);
    }
}
